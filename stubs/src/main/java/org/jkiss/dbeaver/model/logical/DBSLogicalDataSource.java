// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.logical;

import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

/** A data source as the AI sees it: a connection and its current schema. */
public record DBSLogicalDataSource(DBCExecutionContext getExecutionContext) {
    public String getName() {
        return getExecutionContext.getDataSource().getContainer().getName();
    }

    public String getCurrentSchemaName() {
        DBSObject schema = getExecutionContext.getContextDefaults().getDefaultSchema();
        return schema == null ? null : schema.getName();
    }
}
