// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class DBNUtils {
    public static DBNDatabaseNode getNodeByObject(DBSObject object) {
        return object == null ? null : DBWorkbench.getPlatform().getNavigatorModel().getNodeByObject(object);
    }

    public static DBNDatabaseNode getNodeByObject(DBRProgressMonitor monitor, DBSObject object, boolean load) {
        return object == null ? null : DBWorkbench.getPlatform().getNavigatorModel().getNodeByObject(monitor, object, load);
    }
}
