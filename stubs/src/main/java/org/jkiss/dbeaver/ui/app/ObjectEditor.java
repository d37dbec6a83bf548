// Plain stand-in for the host's workbench, written for the plug-in's callers.
package org.jkiss.dbeaver.ui.app;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.ui.navigator.NavigatorNodeEditorInput;

/** The object editor (host.standin.objectEditor): a plain page with a node's name, type and columns. */
public class ObjectEditor extends EditorPart {
    private Composite page;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (!(input instanceof NavigatorNodeEditorInput)) {
            throw new PartInitException("Not a navigator node: " + input);
        }
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
    }

    @Override
    public void createPartControl(Composite parent) {
        DBSObject object = ((NavigatorNodeEditorInput) getEditorInput()).getNavigatorNode().getObject();
        page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(2, false));
        addField(page, "Name", DBUtils.getObjectFullName(object, DBPEvaluationContext.UI));
        addField(page, "Type", object instanceof DBSEntity ? "Table" : object instanceof DBSSchema ? "Schema"
            : object instanceof DBPDataSourceContainer ? "Connection" : object.getClass().getSimpleName());
        if (object instanceof DBPDataSourceContainer container) {
            addField(page, "URL", container.getConnectionUrl());
        }
        if (object instanceof DBSEntity entity) {
            Table table = new Table(page, SWT.BORDER | SWT.FULL_SELECTION);
            table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
            table.setHeaderVisible(true);
            for (String title : new String[] {"Column", "Type", "Required"}) {
                new TableColumn(table, SWT.NONE).setText(title);
            }
            try {
                for (DBSEntityAttribute attribute : entity.getAttributes(new VoidProgressMonitor())) {
                    new TableItem(table, SWT.NONE).setText(new String[] {
                        attribute.getName(), attribute.getTypeName(), attribute.isRequired() ? "yes" : ""});
                }
            } catch (DBException e) {
                new TableItem(table, SWT.NONE).setText("Error: " + e.getMessage());
            }
            for (TableColumn column : table.getColumns()) {
                column.pack();
            }
        }
    }

    private static void addField(Composite page, String label, String value) {
        new Label(page, SWT.NONE).setText(label + ":");
        new Label(page, SWT.NONE).setText(value == null ? "" : value);
    }

    @Override
    public void setFocus() {
        page.setFocus();
    }

    /**
     * Saving does nothing and the page never reports itself dirty in this stub, unlike DBeaver's
     * object editor, which lets object properties be edited and saved.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
