/*
 * Stores task-queue entries as rows of one database table, whose name is read from the
 * TASKQUEUETBL environment setting, and implements Storage by building SQL text and running it on
 * the connection returned by TaskdEnv.getDB() on each call. A task row is found by its queue
 * (TQQUEUE) and name (TQNAME). The row also carries content, script, study, job, subjob and task
 * ids, patient fields and two priorities, so rows can be moved, deleted, counted or re-prioritised
 * either by name or by those ids. Most methods catch every exception, log it, and report failure
 * as false, null, an empty string or zero. deleteByStudy instead lets SQLException reach its
 * caller. The table name set in the constructor is the only state the methods share.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.session.user.Group;
import com.mysql.cj.jdbc.exceptions.MySQLTransactionRollbackException;

import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.LocalizedMessage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class MySQLStorage implements Storage{
    /**
     * Set once by the constructor and pasted into almost every query, so the instance keeps the
     * table it was built with.
     */
    private String tableName = null;
    
    public MySQLStorage() throws SQLException {
        tableName = TaskdEnv.getEnv("TASKQUEUETBL");
    }

    public String[] getTaskNamesFromQueue(Queue queue) {
        // A limit of 0 adds no LIMIT clause, and without ordering the rows come back in whatever
        // order the database returns them.
        return getTaskNamesFromQueue(queue, 0, false);
    }
    
    /**
     * Each option appends to the query. For example, orderByPriority with limit 5 gives "... order
     * by TQPRI  limit 5", which returns the five rows with the lowest TQPRI values first.
     */
    public String[] getTaskNamesFromQueue(Queue queue, int limit, boolean orderByPriority) {
        String query = "SELECT TQNAME FROM "+tableName+" WHERE TQQUEUE='"+queue.getName()+"'";
        
        if (orderByPriority) {
            query += " order by TQPRI ";
        }
        
        if (limit != 0) {
            query += " limit " + limit;
        }
        
        // Stays null when getting the connection or running the query fails. Callers can tell a
        // failure (null) apart from an empty queue (an empty array).
        String[] result = null;

        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                ArrayList<String> names = new ArrayList<String>();
                while (rs.next()) {
                    names.add(rs.getString("TQNAME"));
                }

                result = names.toArray(new String[names.size()]);
            }

        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }

        return result;        
    }
    
    /**
     * Only checks whether at least one row exists. Because errors are logged and reported as
     * false, a failed query looks the same as a missing task.
     */
    public boolean isTaskExists(Queue queue, String name) {
        String query = "SELECT 1 FROM "+tableName+" WHERE TQQUEUE='"+queue.getName()+"' AND TQNAME='"+Helper.sqlEncode(name)+"'";
        Helper.DEBUG("taskexists query:"+query);

        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                boolean ret = rs.next();
                Helper.DEBUG("returns:"+ret);

                return ret;
            }

        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }

        return false;
    }
    
    /**
     * Changes queue and name in a single UPDATE. It returns true only when exactly one row was
     * reported as affected, so no match gives false.
     */
    public boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName) {
        String query = "UPDATE "+tableName+" SET TQQUEUE='"+toQueue.getName()+"', TQNAME='"+Helper.sqlEncode(toName)+"' WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+Helper.sqlEncode(fromName)+"'";
        Helper.DEBUG("query:"+query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement()) {
                int i = stmt.executeUpdate(query);
                return (i == 1);
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }

        return false;
    }
    
    /**
     * The existence check comes first, so false covers both a missing task and a failed delete.
     * The row count of the DELETE itself is not examined.
     */
    public boolean deleteTask(Queue fromQueue, String taskName) {
        if (isTaskExists(fromQueue, taskName)) {
            String query = "DELETE FROM "+tableName+" WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+Helper.sqlEncode(taskName)+"'";
            Helper.DEBUG("deletetask query:"+query);
            try {
                Connection db = TaskdEnv.getDB();
                try (Statement stmt = db.createStatement()) {
                    stmt.executeUpdate(query);
                    Helper.DEBUG("deletetask query returns true");
                    
                    return true;
                }
            } catch (Exception ex) {
                    Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
            }
        }
        Helper.DEBUG("deletetask query returns false");
        return false;
    }
    
    /**
     * jobid always filters, and subjobid and taskid narrow the match further. A non-null taskid
     * wins over exceptTasks. exceptTasks is pasted in unencoded as a ready-made SQL list, so
     * delete("J1", null, null, "'a','b'") runs "... WHERE TQJOBID='J1' AND TQTASKID NOT IN(
     * 'a','b' )". The method returns true whenever the statement runs, even if it deletes nothing.
     */
    public boolean delete(String jobid, String subjobid, String taskid, String exceptTasks) {
        String query = "DELETE FROM "+tableName+" WHERE TQJOBID='"+Helper.sqlEncode(jobid)+"'";
        
        if (subjobid != null) {
            query += " AND TQSUBJOBID='"+Helper.sqlEncode(subjobid)+"'";
        }
        
        if (taskid != null) {
            query += " AND TQTASKID='"+Helper.sqlEncode(taskid)+"'";
        } else if (exceptTasks != null) {
            query += " AND TQTASKID NOT IN( "+exceptTasks+" )";
        }
        
        Helper.DEBUG("storage delete query:"+query);
        
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement()) {
                stmt.executeUpdate(query);
                return true;
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        
        return false;
    }
    
    /**
     * Each non-null filter adds " AND ..." to the where text. If every filter is null, no WHERE
     * clause is added and every row in the table moves to toQueue. fromQueues, like exceptTasks,
     * must already be a formatted SQL list such as "'failed','suspended'".
     */
    public boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue) {
        String query = "UPDATE "+tableName+" SET TQQUEUE='"+toQueue.getName()+"'";
        
        String where = "";
        
        if (jobid != null) {
            where += " AND TQJOBID='"+Helper.sqlEncode(jobid)+"'";
        }
        
        if (subjobid != null) {            
            where += " AND TQSUBJOBID='"+Helper.sqlEncode(subjobid)+"'";
        }
        
        if (taskid != null) {
            where += " AND TQTASKID='"+Helper.sqlEncode(taskid)+"'";
        } else if (exceptTasks != null) {
            where += " AND TQTASKID NOT IN( "+exceptTasks+" )";
        }
        
        if (fromQueues != null) {
            where += " AND TQQUEUE IN( "+fromQueues+" )";
        }
        
        if (where.length()>0) {
            // " AND" is four characters long, so dropping them removes only the leading
            // conjunction. For example, " AND TQJOBID='J1' AND TQTASKID='T'" becomes "
            // TQJOBID='J1' AND TQTASKID='T'".
            query += " WHERE "+where.substring(4);
        }
        
        Helper.DEBUG("dbase move query:"+query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement()) {
                stmt.executeUpdate(query);
                return true;
            }
        } catch (Exception ex) {
            // Failures go through Helper.defaultCatch here rather than the ERRORLOG call used by
            // the single-task methods.
            Helper.defaultCatch(ex);
        }
        
        return false;
    }
    
    /**
     * Only the first matching row is read. If a row exists but its TQCONTENT is SQL NULL,
     * getString returns null and that null is returned.
     */
    public String readTask(Queue fromQueue, String taskName) {
        String query = "SELECT TQCONTENT FROM "+tableName+" WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+Helper.sqlEncode(taskName)+"'";
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                if (rs.next()) {
                    return rs.getString("TQCONTENT");
                }
            }
            
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        
        // Reached both when no row matches and after a logged exception, so callers get "" in
        // either case.
        Helper.ERRORLOG("Content is empty for task (orig):"+taskName+" Q:"+fromQueue);
        
        return "";
    }
    
    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer,
            String jobid, String subjobid, String taskid, String pname, String pid, String accno, int pri, int relpri) {
        // Only these three optional columns are defaulted to empty strings. Every other string is
        // handed to sqlEncode as given, and pri and relpri are written as unquoted numbers.
        if (scriptName == null) {
            scriptName = "";
        }
        if (studyUID == null) {
            studyUID = "";
        }
        if (peer == null) {
            peer = "";
        }
        String query = "INSERT INTO "+tableName+" "+
                "(TQQUEUE, TQNAME, TQCONTENT, TQSCRIPTNAME, STYIUID, TQPEER, TQJOBID, TQSUBJOBID, TQTASKID, TQPATIENTNAME, TQPATIENTID, TQACCNO, TQPRI, TQRELPRI) VALUES "+
                "('"+queue.getName()+"', '"+Helper.sqlEncode(taskName)+"', '"+Helper.sqlEncode(content)+"', '"+Helper.sqlEncode(scriptName)+"', '"+Helper.sqlEncode(studyUID)+"', '"+Helper.sqlEncode(peer)+"', '"+Helper.sqlEncode(jobid)+"', '"+Helper.sqlEncode(subjobid)+"', '"+Helper.sqlEncode(taskid)+"', '"+Helper.sqlEncode(pname)+"', '"+Helper.sqlEncode(pid)+"', '"+Helper.sqlEncode(accno)+"', "+pri+", "+relpri+" )";
        Helper.DEBUG("addTask insert query:"+query);
        
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement()) {
                stmt.executeUpdate(query);
            }
            // True means the INSERT ran without throwing. The affected row count is not checked.
            return true;
            
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        
        return false;
        
    }
    
    public boolean modifyContent(String taskName, String content) {
        // Matches on name alone, across every queue.
        String query = "UPDATE "+tableName+" SET TQCONTENT='"+Helper.sqlEncode(content)+"' WHERE TQNAME='"+Helper.sqlEncode(taskName)+"'";
        Helper.DEBUG("query:"+query);
        try {
            Connection db = TaskdEnv.getDB();
            // retry when the transaction is rolled back (e.g. deadlock)
            for (int i=0; i<20; i++) {
                try {
                    try (Statement stmt = db.createStatement()) {
                        int q = stmt.executeUpdate(query);
                        // Any outcome other than a rollback ends the loop at once. The method
                        // returns true only when exactly one row changed, so a missing name or a
                        // name present in several queues gives false.
                        return (q == 1);
                    }
                } catch (MySQLTransactionRollbackException rb) {
                    Helper.DEBUG("MySQLTransactionRollbackException, retry:"+i);
                }
            }
            // Reached only after all twenty attempts were rolled back. Any other exception leaves
            // the loop through the outer catch.
            Helper.ERRORLOG("MySQLTransactionRollbackException tried 20 times and didn't succeed");
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage(modifyContent-new)", Helper.toString(ex));
        }
        
        return false;
    }

    /**
     * Counts the suspended rows first, then loads every FAILED row. SUSPENDED rows are loaded too
     * only when their count is at or below suspendedLimit. For example, with a limit of 100 and
     * 150 suspended, only failed tasks are loaded and an admin-group message reporting 150 is
     * posted under "taskd-suspended-gui". Once the count drops to 100 or fewer, that message is
     * deleted. The method returns true even when individual rows fail.
     */
    public boolean fillInfoObjects(int suspendedLimit) {
        try {
            String mesName = "taskd-suspended-gui";
            Connection db = TaskdEnv.getDB();
            
            int actSuspended = 0;
            String countQuery = "SELECT count(*) FROM "+tableName+" WHERE TQQUEUE='"+Queue.SUSPENDED+"' ";
            Helper.DEBUG("countQuery:"+countQuery);
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(countQuery)) {
                // COUNT(*) yields exactly one row, so the loop just stores that single value.
                while (rs.next()) {
                    actSuspended = rs.getInt(1);
                }
            }

            Helper.DEBUG("actsuspended: "+actSuspended);
            String query = "SELECT * FROM "+tableName+" WHERE TQQUEUE='"+Queue.FAILED+"' ";
            // The limit is inclusive: a count equal to suspendedLimit still loads the suspended
            // tasks.
            if (actSuspended <= suspendedLimit) {                
                query += " OR TQQUEUE='"+Queue.SUSPENDED+"'";                
                IMMessage.delete(mesName);
            } else {
                List<String> mes = new ArrayList<String>();
                mes.add(LocalizedMessage.getCompoundMessage("TASKD_TOO_MUCH_SUSPENDED", new Format[]{null}, new Object[]{actSuspended}, false));
                IMMessage.createMessage(mesName, mes, null, new String[]{Group.ADMIN_GROUP_ID}, 10000000L, 0L, false);
            }
                            
            Helper.DEBUG("query:"+query);
            
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    String taskName = rs.getString("TQNAME");
                    String content = rs.getString("TQCONTENT");
                    String queue = rs.getString("TQQUEUE");
                    
                    if ((taskName != null) && (content != null) && (queue != null)) {

                        // Each usable row becomes a TaskObject built from its name and filled from
                        // its stored content.
                        TaskObject taskObj = Taskd.createTaskObjectFromName(taskName);
                        //wrap the content reading
                        try {                        
                            taskObj.loadFromTaskContent(content);
                            taskObj.generateTaskSpecificData();
                        } catch (Throwable ex) {
                            Helper.defaultCatch(ex);
                        }
                        try {
                            // The queue column is upper-cased to match a Queue constant. A value
                            // with no matching constant makes valueOf throw, and that is logged
                            // here for that row alone.
                            Taskd.getInfoCollector().addTask(taskObj, Queue.valueOf(queue.toUpperCase()));                    
                        }
                        catch (Throwable th) {
                            Helper.ERRORLOG("Couldn't add to infocollector this task:"+taskObj.getActFileName()+" error was:"+Helper.throwable2String(th));
                        }                    
                    } else {
                        // Rows with a null name, content or queue are skipped after logging, so
                        // one bad row does not stop the rest.
                        Helper.ERRORLOG("something is null! taskName: "+taskName+" content: "+content+" queue: "+queue);
                    }
                }
            }
            
            return true;

        } catch (Throwable ex) {
            Helper.defaultCatch(ex);
        }
        
        return false;
    }  
    
    /**
     * Single-table UPDATE assignments in MySQL are evaluated left to right, so TQPRI is
     * incremented by the new TQRELPRI. For example, TQPRI 10 with relpri 3 becomes TQRELPRI 3,
     * TQPRI 13.
     */
    public boolean changeRelPri(int relpri, String jobid, String subjobid, String taskid, String queues) {
        String query = "UPDATE "+tableName+" SET TQRELPRI="+relpri+",TQPRI=TQPRI+TQRELPRI, ";
        // The inner substring_index keeps the first six dot-separated fields of the name, and the
        // outer one takes the last of those, which is the sixth field. Every occurrence of that
        // text is then replaced by "R" plus relpri padded to four digits. For example, relpri 7
        // turns "a.b.c.d.e.R0002.x" into "a.b.c.d.e.R0007.x".
        query += "TQNAME=replace( TQNAME, substring_index( substring_index(TQNAME, '.', 6), '.', -1), 'R"+String.format("%04d", relpri)+"') ";
        
        String where = "";
        
        if (jobid != null) {
            where += " AND TQJOBID='"+Helper.sqlEncode(jobid)+"'";
        }
        
        if (subjobid != null) {            
            where += " AND TQSUBJOBID='"+Helper.sqlEncode(subjobid)+"'";
        }
        
        if (taskid != null) {
            where += " AND TQTASKID='"+Helper.sqlEncode(taskid)+"'";
        }

        if (queues != null) {
            where += " AND TQQUEUE IN( "+queues+" )";
        }
                
        // As in move, " AND" is stripped from the front. If every filter is null, all rows in the
        // table are re-prioritised and renamed.
        if (where.length()>0) {
            query += " WHERE "+where.substring(4);
        }
        
        Helper.DEBUG("changerelpri query:"+query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement()) {
                stmt.executeUpdate(query);
                return true;
            }
        } catch (Exception ex) {
            Helper.defaultCatch(ex);
        }
        
        return false;
    }       
    
    /**
     * Renames by name alone, across all queues. It returns true only when exactly one row changed.
     */
    public boolean renameTask(String fromName, String toName) {
        String query = "UPDATE "+tableName+" SET TQNAME='"+Helper.sqlEncode(toName)+"' WHERE TQNAME='"+Helper.sqlEncode(fromName)+"'";
        Helper.DEBUG("renameTask query:"+query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement()) {
                int i = stmt.executeUpdate(query);
                return (i == 1);
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage",Helper.toString(ex));
        }
        
        return false;
    }
    
    /**
     * Logs at error level, for diagnosis, the name and queue of only the first row found with this
     * task id. Nothing is returned.
     */
    public void logSimilarTaskInfo(String taskID) {
        String query = "SELECT TQNAME, TQQUEUE FROM TaskQueue WHERE TQTASKID='"+Helper.sqlEncode(taskID)+"'";
        Helper.ERRORLOG("similar task query:"+query);
        
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                if (rs.next()) {
                    String name = rs.getString("TQNAME");
                    String q = rs.getString("TQQUEUE");
                    Helper.ERRORLOG("similar task name:"+name+" queue:"+q);
                }
            }
            
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }

    }

    /**
     * Unlike the other methods, database errors are not caught and reach the caller. The return
     * value is the number of rows the DELETE removed. exceptTasks is a ready-made SQL list, as in
     * delete.
     */
    public int deleteByStudy(String studyUID, String exceptTasks) throws SQLException {
        String query = "DELETE FROM "+tableName+" WHERE STYIUID='"+Helper.sqlEncode(studyUID)+"'";
        if(exceptTasks!=null)
            query += " AND TQTASKID NOT IN( "+exceptTasks+" )";
        Helper.DEBUG("storage delete by study query:"+query);

        Connection db = TaskdEnv.getDB();
        try (Statement stmt = db.createStatement()) {
            int deleted = stmt.executeUpdate(query);
            Helper.DEBUG("Number of deleted tasks:"+deleted);
            return deleted;
        }
    }	

    /**
     * Returns the number of all live tasks (scheduled, delay, future) of a study
     * @param studyUID The study unique identifier
     * @param filter Optional list of script names the count is restricted to
     * @return The number of live tasks
     */
    public int liveTasksByStudy(String studyUID, String filter){
        // Only the SCHEDULED, DELAY and FUTURE queues count. filter is pasted in as a ready-made
        // list such as "'s1','s2'".
        String query = "SELECT COUNT(*) AS ALLLIVE FROM "+tableName+" WHERE STYIUID='"+Helper.sqlEncode(studyUID)+
                                        "' AND TQQUEUE IN ('"+Queue.SCHEDULED.getName()+"','"+Queue.DELAY.getName()+"','"+Queue.FUTURE.getName()+"')";
        if(filter!=null){
            query += " AND TQSCRIPTNAME IN ("+filter+")";
        }
        Helper.DEBUG("liveTasks query:"+query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                if (rs.next()) {
                    int ret = rs.getInt("ALLLIVE");
                    Helper.DEBUG("liveTasks for "+studyUID+":"+ret);
                    return ret;
                }
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTasd.MySQLStorage", Helper.toString(ex));
        }
        // Returned both on error and when no row comes back, so zero does not prove the study has
        // no live tasks.
        return 0;
    }
}
