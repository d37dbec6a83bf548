// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.*;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.runtime.*;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBNModel {
    private final DBNRoot root;

    public DBNModel(DBPPlatform platform) { root = new DBNRoot(platform); }
    public DBNRoot getRoot() { return root; }
    /** Loads as needed (metadata is read once). */
    public DBNDatabaseNode getNodeByObject(DBSObject object) { return getNodeByObject(new VoidProgressMonitor(), object, true); }

    /** The node of a connection, schema or table, else null; load: may load children on the way. */
    public DBNDatabaseNode getNodeByObject(DBRProgressMonitor monitor, DBSObject object, boolean load) {
        List<DBSObject> path = new ArrayList<>();
        DBSObject top = object;
        for (; top != null && !(top instanceof DBPDataSourceContainer); top = top.getParentObject()) {
            path.addFirst(top);
        }
        if (!(top instanceof DBPDataSourceContainer container)) {
            return null;
        }
        DBNDatabaseNode node = root.getProjectNode(container.getProject()).getDatabases().getDataSourceNode(container);
        try {
            for (DBSObject o : path) {
                List<DBNDatabaseItem> children = load ? node.getChildren(monitor) : node.getLoadedChildren();
                node = children == null ? null : children.stream().filter(c -> c.getObject() == o).findFirst().orElse(null);
                if (node == null) {
                    return null;
                }
            }
            return node;
        } catch (DBException e) {
            return null;
        }
    }
}
