/*
 * Loads a pattern from the "messages" resource bundle and formats it with MessageFormat, first
 * swapping in the caller's Format for each argument index whose entry in formats is not null.
 */
package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalizedMessage {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("messages");

    public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean flag) {
        MessageFormat format = new MessageFormat(bundle.getString(key));
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] != null) {
                format.setFormatByArgumentIndex(i, formats[i]);
            }
        }
        return format.format(args);
    }
}
