/*
 * Keeps named messages in one process-wide map: createMessage replaces any message of the same
 * name, delete removes it, and getMessage gives null for a name never created or already deleted.
 */
package mellevex.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Instant messages for the GUI's users, kept in memory by name. */
public class IMMessage {
    /**
     * ConcurrentHashMap lets threads use it without locking, but throws NullPointerException on a
     * null name.
     */
    private static final Map<String, IMMessage> messages = new ConcurrentHashMap<String, IMMessage>();

    private final List<String> lines;
    private final String[] users;
    private final String[] groups;
    // kept as the caller gives them
    private final long timeout;
    private final long delay;
    private final boolean flag;

    private IMMessage(List<String> lines, String[] users, String[] groups, long timeout, long delay, boolean flag) {
        // The caller's list and arrays are kept, not copied, so later changes to them show in the
        // message.
        this.lines = lines;
        this.users = users;
        this.groups = groups;
        this.timeout = timeout;
        this.delay = delay;
        this.flag = flag;
    }

    public static void createMessage(String name, List<String> lines, String[] users, String[] groups, long timeout, long delay, boolean flag) {
        messages.put(name, new IMMessage(lines, users, groups, timeout, delay, flag));
    }

    public static void delete(String name) {
        messages.remove(name);
    }

    public static IMMessage getMessage(String name) {
        return messages.get(name);
    }

    public List<String> getLines() {
        return lines;
    }
}
