// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.sql;

/** SQL dialect: the stand-in speaks H2 (standard double-quoted identifiers). */
public interface SQLDialect {
    SQLDialect DEFAULT = new SQLDialect() { };

    default String getQuotedIdentifier(String name) { return '"' + name.replace("\"", "\"\"") + '"'; }
}
