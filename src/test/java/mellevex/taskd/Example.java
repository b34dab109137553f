/*
 * Runs against a live database: clears the example job, adds four tasks across queues, then prints
 * listings, moves, collected GUI info and a study delete to show how each Storage call behaves.
 */
package mellevex.taskd;

import java.util.Arrays;

/** Adds a few tasks of one job to the task queue table and prints what the storage jobs give for them. */
public class Example {
    public static void main(String[] args) throws Exception {
        Storage storage = new MySQLStorage();
        // Removes every task of example-job left by an earlier run; the null ids and null
        // exception list leave those filters out.
        storage.delete("example-job", null, null, null);

        storage.addTask(Queue.SCHEDULED, "example.1", "step=convert\n", "convert", "1.2.3", "peer", "example-job", "s1", "t1", "Doe^John", "P1", "A1", 10, 0);
        storage.addTask(Queue.SCHEDULED, "example.2", "step=send\n", "send", "1.2.3", "peer", "example-job", "s1", "t2", "Doe^John", "P1", "A1", 5, 0);
        storage.addTask(Queue.DELAY, "example.3", "step=archive\n", "archive", "1.2.3", "peer", "example-job", "s1", "t3", "Doe^John", "P1", "A1", 1, 0);
        storage.addTask(Queue.FAILED, "example.4", "step=print\nerror=no printer\n", "print", "1.2.3", "peer", "example-job", "s1", "t4", "Doe^John", "P1", "A1", 1, 0);

        System.out.println("scheduled: " + Arrays.toString(storage.getTaskNamesFromQueue(Queue.SCHEDULED)));
        // A limit of 1 ordered by priority gives the lowest priority value first, so example.2
        // with 5 comes ahead of example.1 with 10.
        System.out.println("first scheduled by priority: " + Arrays.toString(storage.getTaskNamesFromQueue(Queue.SCHEDULED, 1, true)));
        System.out.println("content of example.1: " + storage.readTask(Queue.SCHEDULED, "example.1").trim());
        // Scheduled, delay and future tasks count but failed ones don't, so this gives 3.
        System.out.println("live tasks of study 1.2.3: " + storage.liveTasksByStudy("1.2.3", null));

        storage.moveTask(Queue.SCHEDULED, "example.2", Queue.SUSPENDED, "example.2s");
        System.out.println("moved example.2 to suspended as example.2s: " + storage.isTaskExists(Queue.SUSPENDED, "example.2s"));
        // Moves task id t3 of the job out of the delay queue only, so example.3 lands in future.
        storage.move("example-job", null, "t3", null, "'delay'", Queue.FUTURE);
        System.out.println("future after move: " + Arrays.toString(storage.getTaskNamesFromQueue(Queue.FUTURE)));

        // With ten allowed, the one suspended task, example.2s, is collected along with failed
        // example.4.
        storage.fillInfoObjects(10);
        for (Queue queue : new Queue[]{Queue.FAILED, Queue.SUSPENDED}) {
            for (TaskObject task : Taskd.getInfoCollector().getTasks(queue)) {
                System.out.println("collected " + queue + ": " + task.getActFileName() + " " + task.getData());
            }
        }

        System.out.println("deleted by study, but t1: " + storage.deleteByStudy("1.2.3", "'t1'"));
        System.out.println("scheduled at the end: " + Arrays.toString(storage.getTaskNamesFromQueue(Queue.SCHEDULED)));
    }
}
