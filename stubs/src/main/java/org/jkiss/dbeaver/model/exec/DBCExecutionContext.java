// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/** One JDBC connection. Sessions share it; close() closes it. */
public interface DBCExecutionContext {
    DBPDataSource getDataSource();

    DBCSession openSession(DBRProgressMonitor monitor, String title);

    DBCExecutionContextDefaults getContextDefaults();

    void close();
}
