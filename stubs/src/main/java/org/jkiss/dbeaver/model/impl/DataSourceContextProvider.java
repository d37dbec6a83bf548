// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.*;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

/** The default context of a connection (connecting it; null when that fails). */
public record DataSourceContextProvider(DBPDataSourceContainer container) {
    public DBCExecutionContext getExecutionContext() {
        DBPDataSource dataSource = container.getDataSource();
        return dataSource == null ? null : dataSource.getDefaultContext();
    }
}
