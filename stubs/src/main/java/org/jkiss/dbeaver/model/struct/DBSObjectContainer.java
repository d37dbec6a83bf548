// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

import java.util.Collection;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/** The data source (children: schemas) and each schema (children: tables). */
public interface DBSObjectContainer extends DBSObject {
    Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException;

    /** The child of that exact name, else one whose name differs in case only, else null. */
    default DBSObject getChild(DBRProgressMonitor monitor, String name) throws DBException {
        return DBUtils.findObject(getChildren(monitor), name, true);
    }
}
