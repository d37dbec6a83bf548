// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public interface DBCExecutionSource {
    DBSDataContainer getDataContainer();
}
