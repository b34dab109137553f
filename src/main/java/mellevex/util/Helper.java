/*
 * Logs through the java.util.logging logger "mellevex", with errors at SEVERE and debug text at
 * FINE; also turns stack traces into strings and escapes values for quoted SQL.
 */
package mellevex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public class Helper {
    private static final Logger log = Logger.getLogger("mellevex");

    public static void ERRORLOG(String where, String message) {
        log.severe(where + ": " + message);
    }

    public static void ERRORLOG(String message) {
        log.severe(message);
    }

    public static void DEBUG(String message) {
        log.fine(message);
    }

    public static String toString(Exception ex) {
        return throwable2String(ex);
    }

    public static String throwable2String(Throwable th) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the trace with its causes into the buffer instead of standard
        // error.
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void defaultCatch(Throwable th) {
        ERRORLOG(throwable2String(th));
    }

    /** Escapes a value for a quoted MySQL string literal. */
    public static String sqlEncode(String value) {
        // For example it's becomes it''s and a\b becomes a\\b; a null value throws
        // NullPointerException.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
