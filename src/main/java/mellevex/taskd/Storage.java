/*
 * Task-queue storage: every task has a name, a queue, text content, and job, subjob, task, study,
 * script and priority fields, and calls reach one task by queue and name or many by job ids or
 * study.
 */
package mellevex.taskd;

import java.sql.SQLException;

public interface Storage {
    String[] getTaskNamesFromQueue(Queue queue);

    String[] getTaskNamesFromQueue(Queue queue, int limit, boolean orderByPriority);

    boolean isTaskExists(Queue queue, String name);

    boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName);

    boolean deleteTask(Queue fromQueue, String taskName);

    /**
     * exceptTasks, fromQueues and queues are quoted comma lists, as in "'2'" or
     * "'scheduled','delay'" from the callers shown.
     */
    boolean delete(String jobid, String subjobid, String taskid, String exceptTasks);

    boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue);

    /**
     * MySQLStorage, as tested, gives an empty string for a task that is not in that queue.
     */
    String readTask(Queue fromQueue, String taskName);

    boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer,
            String jobid, String subjobid, String taskid, String pname, String pid, String accno, int pri, int relpri);

    boolean modifyContent(String taskName, String content);

    boolean fillInfoObjects(int suspendedLimit);

    boolean changeRelPri(int relpri, String jobid, String subjobid, String taskid, String queues);

    boolean renameTask(String fromName, String toName);

    void logSimilarTaskInfo(String taskID);

    int deleteByStudy(String studyUID, String exceptTasks) throws SQLException;

    int liveTasksByStudy(String studyUID, String filter);
}
