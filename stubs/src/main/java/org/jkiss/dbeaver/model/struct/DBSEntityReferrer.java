// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

import java.util.List;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSEntityReferrer extends DBSEntityConstraint {
    List<? extends DBSEntityAttributeRef> getAttributeReferences(DBRProgressMonitor monitor) throws DBException;
}
