/*
 * Keeps tasks per queue, keyed by task name, so adding a task under a name already listed replaces
 * that entry but keeps its place in the order; both methods lock the same instance.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The daemon's failed and suspended tasks for the GUI, by queue, one entry per task name. */
public class InfoCollector {
    private final Map<Queue, Map<String, TaskObject>> tasks = new EnumMap<Queue, Map<String, TaskObject>>(Queue.class);

    public synchronized void addTask(TaskObject task, Queue queue) {
        tasks.computeIfAbsent(queue, q -> new LinkedHashMap<String, TaskObject>()).put(task.getActFileName(), task);
    }

    public synchronized List<TaskObject> getTasks(Queue queue) {
        // Returns a copy, which is empty for a queue that was never filled.
        return new ArrayList<TaskObject>(tasks.getOrDefault(queue, Map.of()).values());
    }
}
