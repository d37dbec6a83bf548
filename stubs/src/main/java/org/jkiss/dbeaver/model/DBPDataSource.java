// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/** A connected data source: its default context (one connection) and isolated contexts (new connections). */
public interface DBPDataSource {
    DBPDataSourceContainer getContainer();

    DBCExecutionContext getDefaultContext();

    DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose) throws DBException;
}
