// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.navigator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class NavigatorUtils {
    /** The object editor the stand-in workbench registers; its input is a NavigatorNodeEditorInput. */
    public static final String OBJECT_EDITOR_ID = "host.standin.objectEditor";

    /** The project the user works in (the workspace's active project). */
    public static DBPProject getSelectedProject() {
        return DBWorkbench.getPlatform().getWorkspace().getActiveProject();
    }

    /** The database objects of a structured selection (navigator nodes give their objects). */
    public static List<DBSObject> getSelectedObjects(ISelection selection) {
        List<DBSObject> objects = new ArrayList<>();
        if (selection instanceof IStructuredSelection structured) {
            for (Object element : structured) {
                DBSObject object = DBUtils.getFromObject(element);
                if (object != null) {
                    objects.add(object);
                }
            }
        }
        return objects;
    }

    /** Opens the object editor on a database node; null for other nodes or when it cannot open. */
    public static IEditorPart openNavigatorNode(DBNNode node, IWorkbenchWindow window) {
        if (!(node instanceof DBNDatabaseNode databaseNode) || window == null || window.getActivePage() == null) {
            return null;
        }
        try {
            return window.getActivePage().openEditor(new NavigatorNodeEditorInput(databaseNode), OBJECT_EDITOR_ID);
        } catch (PartInitException e) {
            DBWorkbench.getPlatformUI().showError("Open object", "Can't open the editor of '" + node.getName() + "'", e);
            return null;
        }
    }
}
