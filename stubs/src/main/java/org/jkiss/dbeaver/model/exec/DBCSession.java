// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.exec;

import java.sql.Connection;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/** Work on a context's connection; close() keeps the connection open. */
public interface DBCSession extends AutoCloseable {
    DBRProgressMonitor getProgressMonitor();

    Connection getConnection();

    @Override
    void close();
}
