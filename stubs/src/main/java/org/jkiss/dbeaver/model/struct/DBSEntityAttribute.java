// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

/** A column: of a table (parent = the table), or of a query result (parent = the data container). */
public interface DBSEntityAttribute extends DBSAttributeBase, DBSObject {
}
