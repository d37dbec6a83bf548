// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.data;

/** Cell colours of a result set viewer, as "r,g,b" strings (null = default). row is the row number. */
public interface DBDAttributeDecorator {
    default String getCellForeground(DBDAttributeBinding attribute, int row) { return null; }

    default String getCellBackground(DBDAttributeBinding attribute, int row) { return null; }
}
