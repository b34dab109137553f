/*
 * Reads settings from environment variables first and from taskd.properties on the classpath
 * second, and keeps one JDBC connection for the whole process, opened from TASKDBURL.
 */
package mellevex.taskd;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class TaskdEnv {
    private static final Properties settings = new Properties();
    private static Connection db = null;

    static {
        try (InputStream in = TaskdEnv.class.getResourceAsStream("/taskd.properties")) {
            settings.load(in);
        } catch (IOException ex) {
            // A read failure fails class initialization, so every later use of TaskdEnv throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static String getEnv(String name) {
        String value = System.getenv(name);
        return (value != null) ? value : settings.getProperty(name);
    }

    public static synchronized Connection getDB() throws SQLException {
        // A closed connection is replaced; the lock keeps two threads from each opening one.
        if (db == null || db.isClosed()) {
            db = DriverManager.getConnection(getEnv("TASKDBURL"));
        }
        return db;
    }
}
