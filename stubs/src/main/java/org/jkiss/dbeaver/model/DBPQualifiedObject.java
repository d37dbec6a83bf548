// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

/** An object whose full name differs from its name (a table: "SCHEMA"."TABLE"). */
public interface DBPQualifiedObject {
    String getFullyQualifiedName(DBPEvaluationContext context);
}
