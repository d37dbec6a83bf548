// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import java.util.List;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.*;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/** A navigator node; children are loaded once and kept (nodes are stable). */
public abstract class DBNNode {
    private final DBNNode parent;

    protected DBNNode(DBNNode parent) { this.parent = parent; }
    public DBNNode getParentNode() { return parent; }
    public abstract String getName();
    public DBPImage getNodeIcon() { return DBIcon.TREE_FOLDER; }
    /** False for leaves (tables). */
    public boolean allowsChildren() { return true; }
    public abstract List<? extends DBNNode> getChildren(DBRProgressMonitor monitor) throws DBException;
    @Override public String toString() { return getName(); }
}
