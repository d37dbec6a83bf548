// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBNDatabaseItem extends DBNDatabaseNode {
    private final DBSObject object;

    DBNDatabaseItem(DBNNode parent, DBSObject object) {
        super(parent);
        this.object = object;
    }

    @Override public DBSObject getObject() { return object; }
}
