// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.struct.rdb.*;

public class DBStructUtils {
    /** Name of the catalog the object is (or is in), or null. */
    public static String getObjectCatalogName(DBSObject object) {
        DBSObject o = find(object, DBSCatalog.class);
        return o == null ? null : o.getName();
    }

    /** Name of the schema the object is (or is in), or null. */
    public static String getObjectSchemaName(DBSObject object) {
        DBSObject o = find(object, DBSSchema.class);
        return o == null ? null : o.getName();
    }

    private static DBSObject find(DBSObject object, Class<?> type) {
        for (DBSObject o = object; o != null; o = o.getParentObject()) {
            if (type.isInstance(o)) {
                return o;
            }
        }
        return null;
    }
}
