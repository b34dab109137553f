// Stand-in for the web front end's user group class, which is outside code that can't be had here:
// it holds only the constant that the task storage uses.
package com.erad.pacs.modules.gwt.session.user;

public class Group {
    public static final String ADMIN_GROUP_ID = "admin";
}
