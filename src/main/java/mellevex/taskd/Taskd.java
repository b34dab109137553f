/*
 * Holds the one process-wide InfoCollector, created at class load and never replaced, and makes
 * TaskObjects from a name.
 */
package mellevex.taskd;

public class Taskd {
    private static final InfoCollector infoCollector = new InfoCollector();

    public static TaskObject createTaskObjectFromName(String name) {
        return new TaskObject(name);
    }

    public static InfoCollector getInfoCollector() {
        return infoCollector;
    }
}
