// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.*;

public interface DBSAttributeBase extends DBPNamedObject {
    String getTypeName();

    /** The java.sql.Types code. */
    int getTypeID();

    DBPDataKind getDataKind();

    /** For table columns the JDBC column position (1-based). */
    int getOrdinalPosition();

    boolean isRequired();
}
