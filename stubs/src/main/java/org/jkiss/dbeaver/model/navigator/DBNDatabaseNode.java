// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.*;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.*;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

/** A node over a database object; children: the object's children (schemas, tables). */
public abstract class DBNDatabaseNode extends DBNNode implements DBSWrapper {
    private List<DBNDatabaseItem> children;

    protected DBNDatabaseNode(DBNNode parent) { super(parent); }
    @Override public abstract DBSObject getObject();
    @Override public String getName() { return getObject().getName(); }
    /**
     * Tables are leaves in this stub, unlike DBeaver, where a table node has child folders such as
     * columns.
     */
    @Override public boolean allowsChildren() { return !(getObject() instanceof DBSEntity); }

    @Override
    public DBPImage getNodeIcon() {
        return getObject() instanceof DBSSchema ? DBIcon.TREE_SCHEMA : getObject() instanceof DBSEntity ? DBIcon.TREE_TABLE : DBIcon.TREE_DATABASE;
    }

    @Override
    public synchronized List<DBNDatabaseItem> getChildren(DBRProgressMonitor monitor) throws DBException {
        if (children == null) {
            List<DBNDatabaseItem> list = new ArrayList<>();
            if (allowsChildren() && getObject().getDataSource() instanceof DBSObjectContainer ds) {
                DBSObjectContainer container = getObject() instanceof DBPDataSourceContainer ? ds : (DBSObjectContainer) getObject();
                container.getChildren(monitor).forEach(child -> list.add(new DBNDatabaseItem(this, child)));
            }
            children = list;
        }
        return children;
    }

    synchronized List<DBNDatabaseItem> getLoadedChildren() { return children; }
}
