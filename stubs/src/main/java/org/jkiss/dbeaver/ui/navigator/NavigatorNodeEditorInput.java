// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.navigator;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.ui.DBeaverIcons;

/** Input of the object editor (id NavigatorUtils.OBJECT_EDITOR_ID): a database navigator node. */
public class NavigatorNodeEditorInput implements IEditorInput {
    private final DBNDatabaseNode node;

    public NavigatorNodeEditorInput(DBNDatabaseNode node) {
        this.node = node;
    }

    public DBNDatabaseNode getNavigatorNode() {
        return node;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return DBeaverIcons.getImageDescriptor(node.getNodeIcon());
    }

    @Override
    public String getName() {
        return node.getName();
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return DBUtils.getObjectFullName(node.getObject(), DBPEvaluationContext.UI);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(node)) {
            return adapter.cast(node);
        }
        DBSObject object = node.getObject();
        return adapter.isInstance(object) ? adapter.cast(object) : null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NavigatorNodeEditorInput other && other.node == node;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(node);
    }
}
