// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;

/** The database a prompt is about (the context may be null). */
public record AIDatabaseContext(DBCExecutionContext getExecutionContext) {
    public DBSLogicalDataSource getDataSource() {
        return getExecutionContext == null ? null : new DBSLogicalDataSource(getExecutionContext);
    }
}
