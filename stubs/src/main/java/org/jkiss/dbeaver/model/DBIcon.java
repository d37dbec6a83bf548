// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

import java.lang.reflect.*;
import java.net.URL;

/** A named icon; loadIcons(cls) resolves the DBIcon fields of cls against its bundle ("icons/" + path). */
public class DBIcon implements DBPImage {
    public static final DBIcon TREE_DATABASE = new DBIcon("tree_database", "tree/database.png");
    public static final DBIcon TREE_SCHEMA = new DBIcon("tree_schema", "tree/schema.png");
    public static final DBIcon TREE_TABLE = new DBIcon("tree_table", "tree/table.png");
    public static final DBIcon TREE_TABLE_ADD = new DBIcon("tree_table_add", "tree/table_add.png");
    public static final DBIcon TREE_KEY = new DBIcon("tree_key", "tree/key.png");
    public static final DBIcon TREE_FOLDER = new DBIcon("tree_folder", "tree/folder.png");
    public static final DBIcon TYPE_UNKNOWN = new DBIcon("type_unknown", "types/unknown.png");
    public static final DBIcon SMALL_INFO = new DBIcon("small_info", "small/info.png");
    public static final DBIcon SMALL_WARNING = new DBIcon("small_warning", "small/warning.png");
    public static final DBIcon SMALL_ERROR = new DBIcon("small_error", "small/error.png");

    private final String id;
    private final String path;
    private URL url;

    public DBIcon(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getId() { return id; }
    @Override public String getLocation() { return path; }
    @Override public URL getURL() { return url; }
    @Override public String toString() { return id; }

    public static void loadIcons(Class<?> cls) {
        for (Field field : cls.getDeclaredFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof DBIcon icon) {
                    icon.url = cls.getResource("/icons/" + icon.path);
                }
            } catch (IllegalAccessException ignored) {
                // not public: skipped
            }
        }
    }
}
