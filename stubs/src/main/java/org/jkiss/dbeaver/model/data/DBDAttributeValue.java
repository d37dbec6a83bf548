// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public record DBDAttributeValue(DBSAttributeBase getAttribute, Object getValue) {
    @Override public String toString() { return getAttribute.getName() + "=" + getValue; }
}
