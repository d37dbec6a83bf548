// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.exec;

import java.util.List;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;

/** The result a receiver is fed: its attributes (index = ordinal position) and the current row's values. */
public interface DBCResultSet {
    List<DBDAttributeBinding> getAttributes() throws DBCException;

    Object getAttributeValue(int index) throws DBCException;
}
