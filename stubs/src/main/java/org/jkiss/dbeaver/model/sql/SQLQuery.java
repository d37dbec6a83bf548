// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPDataSource;

public record SQLQuery(DBPDataSource getDataSource, String getText) implements SQLScriptElement {
    @Override public String toString() { return getText; }
}
