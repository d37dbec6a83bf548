// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

/** A result set viewer as seen by its users. */
public interface IResultSetController {
    ResultSetModel getModel();

    DBSDataContainer getDataContainer();

    DBCExecutionContext getExecutionContext();
}
