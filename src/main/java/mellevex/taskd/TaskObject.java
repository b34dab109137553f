/*
 * Holds one task's name and text content; generateTaskSpecificData parses that content as
 * Properties lines, so it must run after loadFromTaskContent, and getData hands out the live
 * Properties object.
 */
package mellevex.taskd;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class TaskObject {
    private final String actFileName;
    private String content = "";
    private final Properties data = new Properties();

    public TaskObject(String actFileName) {
        this.actFileName = actFileName;
    }

    public String getActFileName() {
        return actFileName;
    }

    public void loadFromTaskContent(String content) {
        this.content = content;
    }

    /** Reads the content's key=value lines into the task's data. */
    public void generateTaskSpecificData() throws IOException {
        // Cleared first so keys from earlier content don't survive a reload.
        data.clear();
        data.load(new StringReader(content));
    }

    public Properties getData() {
        return data;
    }
}
