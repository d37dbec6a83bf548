// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui;

import org.jkiss.dbeaver.model.DBIcon;

/** Icons of the host's UI (drawn plainly by DBeaverIcons when no image file is bundled). */
public class UIIcon {
    public static final DBIcon ARROW_RESET = new DBIcon("arrow_reset", "misc/arrow_reset.png");
    public static final DBIcon ASTERISK = new DBIcon("asterisk", "misc/asterisk.png");
    public static final DBIcon CHECK_ON = new DBIcon("check_on", "misc/check_on.png");
    public static final DBIcon CHECK_OFF = new DBIcon("check_off", "misc/check_off.png");
    public static final DBIcon DELETE = new DBIcon("delete", "misc/delete.png");
    public static final DBIcon EDIT_DATABASE = new DBIcon("edit_database", "misc/edit_database.png");
    public static final DBIcon EDIT_TABLE = new DBIcon("edit_table", "misc/edit_table.png");
    public static final DBIcon LINK_TO_EDITOR = new DBIcon("link_to_editor", "misc/link_to_editor.png");
    public static final DBIcon SEPARATOR_H = new DBIcon("separator_h", "misc/separator_h.png");
    public static final DBIcon SQL_PAGE_DATA_GRID = new DBIcon("sql_page_data_grid", "sql/page_data_grid.png");
    public static final DBIcon SQL_SCRIPT = new DBIcon("sql_script", "sql/script.png");
    public static final DBIcon SQL_SCRIPT_CREATE = new DBIcon("sql_script_create", "sql/script_create.png");
    public static final DBIcon SQL_TABLE = new DBIcon("sql_table", "sql/table.png");

    static {
        DBIcon.loadIcons(UIIcon.class);
    }
}
