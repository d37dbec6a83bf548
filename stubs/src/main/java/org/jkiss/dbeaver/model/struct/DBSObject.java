// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.*;

public interface DBSObject extends DBPNamedObject {
    String getDescription();

    boolean isPersisted();

    DBSObject getParentObject();

    DBPDataSource getDataSource();
}
