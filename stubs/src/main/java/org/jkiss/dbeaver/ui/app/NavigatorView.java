// Plain stand-in for the host's workbench, written for the plug-in's callers.
package org.jkiss.dbeaver.ui.app;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizardDialog;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;

/**
 * The database navigator: connections, schemas and tables. Its selection is the part's selection;
 * its context menu takes contributions at popup:host.standin.navigator.
 */
public class NavigatorView extends ViewPart {
    public static final String ID = "host.standin.navigator";

    private TreeViewer viewer;

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return getChildren(input);
            }

            @Override
            public Object[] getChildren(Object parent) {
                try {
                    // Children are read synchronously on the UI thread with a monitor that cannot
                    // be cancelled; DBeaver's navigator loads them in a background job and shows a
                    // loading placeholder meanwhile.
                    return ((DBNNode) parent).getChildren(new VoidProgressMonitor()).toArray();
                } catch (DBException e) {
                    DBWorkbench.getPlatformUI().showError("Navigator", "Cannot read " + ((DBNNode) parent).getName(), e);
                    return new Object[0];
                }
            }

            @Override
            public Object getParent(Object element) {
                return ((DBNNode) element).getParentNode();
            }

            @Override
            public boolean hasChildren(Object element) {
                return ((DBNNode) element).allowsChildren();
            }
        });
        viewer.setLabelProvider(LabelProvider.createTextImageProvider(
            e -> ((DBNNode) e).getName(), e -> DBeaverIcons.getImage(((DBNNode) e).getNodeIcon())));
        DBPProject project = NavigatorUtils.getSelectedProject();
        viewer.setInput(DBWorkbench.getPlatform().getNavigatorModel().getRoot().getProjectNode(project).getDatabases());
        getSite().setSelectionProvider(viewer);
        viewer.addDoubleClickListener(e -> openSelected());

        Action open = new Action("Open") {
            @Override
            public void run() {
                openSelected();
            }
        };
        Action openSql = new Action("Open SQL editor") {
            @Override
            public void run() {
                openSqlEditor();
            }
        };
        Action tasks = new Action("Saved tasks...") {
            @Override
            public void run() {
                openSavedTask(project);
            }
        };
        getViewSite().getActionBars().getToolBarManager().add(openSql);
        getViewSite().getActionBars().getToolBarManager().add(tasks);

        MenuManager menuManager = new MenuManager();
        menuManager.add(open);
        menuManager.add(openSql);
        menuManager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        Tree tree = viewer.getTree();
        tree.setMenu(menuManager.createContextMenu(tree));
        getSite().registerContextMenu(menuManager, viewer);
    }

    private List<?> getSelectedNodes() {
        return viewer.getStructuredSelection().toList();
    }

    private void openSelected() {
        for (Object node : getSelectedNodes()) {
            NavigatorUtils.openNavigatorNode((DBNNode) node, getSite().getWorkbenchWindow());
        }
    }

    /** Opens an SQL editor on the connection of the selected node. */
    private void openSqlEditor() {
        DBNNode node = getSelectedNodes().isEmpty() ? null : (DBNNode) getSelectedNodes().getFirst();
        while (node != null && !(node instanceof DBNDataSource)) {
            node = node.getParentNode();
        }
        if (node == null) {
            DBWorkbench.getPlatformUI().showError("Open SQL editor", "Select a connection first.");
            return;
        }
        try {
            SQLEditor.open(getSite().getPage(), ((DBNDataSource) node).getDataSourceContainer());
        } catch (PartInitException e) {
            DBWorkbench.getPlatformUI().showError("Open SQL editor", "Cannot open the SQL editor", e);
        }
    }

    private void openSavedTask(DBPProject project) {
        List<DBTTask> savedTasks = project.getTaskManager().getAllTasks();
        if (savedTasks.isEmpty()) {
            DBWorkbench.getPlatformUI().showError("Saved tasks", "No task has been saved yet.");
            return;
        }
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getSite().getShell(),
            LabelProvider.createTextProvider(t -> ((DBTTask) t).getName() + " (" + ((DBTTask) t).getType().getName() + ")"));
        dialog.setTitle("Saved tasks");
        dialog.setMessage("Choose a task to open:");
        dialog.setElements(savedTasks.toArray());
        if (dialog.open() == Window.OK && dialog.getFirstResult() instanceof DBTTask task) {
            TaskConfigurationWizardDialog.openTaskDialog(getSite().getWorkbenchWindow(), task);
        }
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }
}
