// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/** A table. Primary and unique keys are its constraints (DBSEntityReferrer). */
public interface DBSEntity extends DBSObject {
    List<? extends DBSEntityAttribute> getAttributes(DBRProgressMonitor monitor) throws DBException;

    Collection<? extends DBSEntityConstraint> getConstraints(DBRProgressMonitor monitor) throws DBException;

    default DBSEntityAttribute getAttribute(DBRProgressMonitor monitor, String name) throws DBException {
        return DBUtils.findObject(getAttributes(monitor), name);
    }
}
