// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

public interface SQLQueryContainer {
    SQLScriptElement getQuery();

    DBCExecutionContext getExecutionContext();
}
