// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.*;
import org.jkiss.dbeaver.model.struct.*;

/** A result column: an attribute (for table reads the table's own column) at a 0-based position in the row. */
public class DBDAttributeBinding implements DBSAttributeBase, DBSObject {
    private final DBSAttributeBase attribute;
    private final int ordinalPosition;

    public DBDAttributeBinding(DBSAttributeBase attribute, int ordinalPosition) {
        this.attribute = attribute;
        this.ordinalPosition = ordinalPosition;
    }

    public DBSAttributeBase getAttribute() { return attribute; }
    @Override public String getName() { return attribute.getName(); }
    @Override public String getTypeName() { return attribute.getTypeName(); }
    @Override public int getTypeID() { return attribute.getTypeID(); }
    @Override public DBPDataKind getDataKind() { return attribute.getDataKind(); }
    @Override public int getOrdinalPosition() { return ordinalPosition; }
    @Override public boolean isRequired() { return attribute.isRequired(); }
    @Override public String getDescription() { return null; }
    @Override public boolean isPersisted() { return true; }
    @Override public DBSObject getParentObject() { return attribute instanceof DBSObject o ? o.getParentObject() : null; }
    @Override public DBPDataSource getDataSource() { return attribute instanceof DBSObject o ? o.getDataSource() : null; }
    @Override public String toString() { return getName(); }

    /** The same attribute, or (searchByName) one of the same name. */
    public boolean matches(DBSAttributeBase attr, boolean searchByName) {
        return attr == attribute || attr == this || (searchByName && attr != null && attr.getName().equals(getName()));
    }
}
