// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.navigator.dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.DBeaverIcons;

/**
 * A tree picker over navigator nodes. allowedTypes: object types shown (connections always are);
 * resultTypes: object types that may be picked; leafTypes: object types not expanded. A null array
 * means no restriction.
 */
public class ObjectBrowserDialog extends Dialog {
    private static final Log log = Log.getLog(ObjectBrowserDialog.class);

    private final String title;
    private final DBNNode rootNode;
    private final Collection<? extends DBNNode> initialSelection;
    private final boolean multiSelect;
    private final Class<?>[] allowedTypes;
    private final Class<?>[] resultTypes;
    private final Class<?>[] leafTypes;
    private TreeViewer viewer;
    private List<DBNNode> result = List.of();

    private ObjectBrowserDialog(Shell shell, String title, DBNNode rootNode, Collection<? extends DBNNode> selected,
                                boolean multiSelect, Class<?>[] allowedTypes, Class<?>[] resultTypes, Class<?>[] leafTypes) {
        super(shell);
        this.title = title;
        this.rootNode = rootNode;
        this.initialSelection = selected;
        this.multiSelect = multiSelect;
        this.allowedTypes = allowedTypes;
        this.resultTypes = resultTypes;
        this.leafTypes = leafTypes;
    }

    public static DBNNode selectObject(Shell shell, String title, DBNNode rootNode, DBNNode selectedNode,
                                       Class<?>[] allowedTypes, Class<?>[] resultTypes, Class<?>[] leafTypes) {
        ObjectBrowserDialog dialog = new ObjectBrowserDialog(shell, title, rootNode,
            selectedNode == null ? List.of() : List.of(selectedNode), false, allowedTypes, resultTypes, leafTypes);
        return dialog.open() == OK && !dialog.result.isEmpty() ? dialog.result.getFirst() : null;
    }

    /** The picked nodes, or null when cancelled. */
    public static List<DBNNode> selectObjects(Shell shell, String title, DBNNode rootNode, Collection<? extends DBNNode> selectedNodes,
                                              Class<?>[] allowedTypes, Class<?>[] resultTypes, Class<?>[] leafTypes) {
        ObjectBrowserDialog dialog = new ObjectBrowserDialog(shell, title, rootNode,
            selectedNodes == null ? List.of() : selectedNodes, true, allowedTypes, resultTypes, leafTypes);
        return dialog.open() == OK ? dialog.result : null;
    }

    /** Whether the node or its database object is of one of the types. */
    private static boolean matches(DBNNode node, Class<?>[] types) {
        if (types == null) {
            return true;
        }
        List<Object> candidates = new ArrayList<>(List.of(node));
        if (node instanceof DBNDatabaseNode databaseNode && databaseNode.getObject() != null) {
            candidates.add(databaseNode.getObject());
        }
        for (Class<?> type : types) {
            for (Object candidate : candidates) {
                if (type.isInstance(candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isLeaf(DBNNode node) {
        return !node.allowsChildren() || leafTypes != null && matches(node, leafTypes);
    }

    private Object[] getChildren(DBNNode node) {
        if (isLeaf(node)) {
            return new Object[0];
        }
        try {
            // Children are read right away on the calling thread with a VoidProgressMonitor, so a
            // slow connection blocks the dialog and shows no progress. DBeaver's dialog is built
            // on its navigator tree, which loads nodes in the background.
            return node.getChildren(new VoidProgressMonitor()).stream()
                .filter(child -> child instanceof DBNDataSource || matches(child, allowedTypes))
                .toArray();
        } catch (DBException e) {
            log.error("Can't load the children of " + node.getName(), e);
            return new Object[0];
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        viewer = new TreeViewer(composite, SWT.BORDER | (multiSelect ? SWT.MULTI : SWT.SINGLE));
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 400;
        gd.heightHint = 400;
        viewer.getControl().setLayoutData(gd);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return ObjectBrowserDialog.this.getChildren((DBNNode) input);
            }

            @Override
            public Object[] getChildren(Object element) {
                return ObjectBrowserDialog.this.getChildren((DBNNode) element);
            }

            @Override
            public Object getParent(Object element) {
                return ((DBNNode) element).getParentNode();
            }

            @Override
            public boolean hasChildren(Object element) {
                // Connections are not opened just to draw the tree.
                return !isLeaf((DBNNode) element) && (element instanceof DBNDataSource || getChildren(element).length > 0);
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((DBNNode) element).getName();
            }

            @Override
            public Image getImage(Object element) {
                return DBeaverIcons.getImage(((DBNNode) element).getNodeIcon());
            }
        });
        viewer.addSelectionChangedListener(e -> updateResult());
        viewer.addDoubleClickListener(e -> {
            if (!multiSelect && !result.isEmpty()) {
                okPressed();
            }
        });
        viewer.setInput(rootNode);
        if (!initialSelection.isEmpty()) {
            viewer.setSelection(new StructuredSelection(initialSelection.toArray()), true);
        }
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        updateResult();
    }

    private void updateResult() {
        List<DBNNode> nodes = new ArrayList<>();
        for (Object element : viewer.getStructuredSelection()) {
            if (matches((DBNNode) element, resultTypes)) {
                nodes.add((DBNNode) element);
            }
        }
        result = nodes;
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(!nodes.isEmpty());
        }
    }
}
