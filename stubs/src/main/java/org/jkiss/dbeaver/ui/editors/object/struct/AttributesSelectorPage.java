// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.editors.object.struct;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.ui.UIUtils;

/**
 * A checklist of an object's columns. setObject loads them in the background (getAttributes) and
 * then calls onAttributesLoad on the UI thread; a tick by the user calls handleColumnsChange. The
 * selected columns keep the order in which they were set or ticked.
 */
public abstract class AttributesSelectorPage<OBJECT extends DBSObject, T extends DBSAttributeBase> {
    private static final Log log = Log.getLog(AttributesSelectorPage.class);

    private final List<T> attributes = new ArrayList<>();
    private final List<T> selected = new ArrayList<>();
    private Table columnsTable;
    private int loadCount;

    public abstract DBSObject getObject();

    protected abstract Composite createPageContents(Composite parent);

    protected abstract List<? extends T> getAttributes(DBRProgressMonitor monitor, OBJECT object) throws DBException;

    public void createControl(Composite parent) {
        createPageContents(parent);
    }

    protected void createColumnsGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Columns");
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(GridData.FILL_BOTH));
        columnsTable = new Table(group, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        columnsTable.setHeaderVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 200;
        gd.widthHint = 220;
        columnsTable.setLayoutData(gd);
        UIUtils.createTableColumn(columnsTable, SWT.LEFT, "Column");
        UIUtils.createTableColumn(columnsTable, SWT.LEFT, "Type");
        columnsTable.addListener(SWT.Selection, e -> {
            if (e.detail == SWT.CHECK && e.item instanceof TableItem item) {
                @SuppressWarnings("unchecked")
                T attribute = (T) item.getData();
                selected.remove(attribute);
                if (item.getChecked()) {
                    selected.add(attribute);
                }
                handleColumnsChange();
            }
        });
    }

    /** Loads the object's columns in the background, then fills the list and calls onAttributesLoad. */
    protected void setObject(OBJECT object) {
        int load = ++loadCount;
        Job job = new Job("Load columns") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                List<T> loaded = new ArrayList<>();
                try {
                    if (object != null) {
                        loaded.addAll(getAttributes(new DefaultProgressMonitor(monitor), object));
                    }
                } catch (DBException e) {
                    log.error("Can't load the columns of " + object.getName(), e);
                }
                UIUtils.asyncExec(() -> {
                    if (load == loadCount && columnsTable != null && !columnsTable.isDisposed()) {
                        showAttributes(loaded);
                        onAttributesLoad();
                    }
                });
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
    }

    private void showAttributes(List<T> loaded) {
        attributes.clear();
        attributes.addAll(loaded);
        selected.clear();
        columnsTable.removeAll();
        for (T attribute : attributes) {
            TableItem item = new TableItem(columnsTable, SWT.NONE);
            item.setText(new String[]{attribute.getName(), Objects.toString(attribute.getTypeName(), "")});
            item.setData(attribute);
        }
        for (TableColumn column : columnsTable.getColumns()) {
            column.pack();
        }
    }

    protected void onAttributesLoad() {
    }

    protected void handleColumnsChange() {
    }

    public List<T> getSelectedAttributes() {
        return new ArrayList<>(selected);
    }

    /** Selects the listed columns (matched by identity, equality or name), in the listed order. */
    public void setSelectedColumns(List<? extends DBSAttributeBase> columns) {
        selected.clear();
        for (DBSAttributeBase column : columns) {
            attributes.stream()
                .filter(a -> a == column || a.equals(column) || a.getName().equals(column.getName()))
                .findFirst()
                .filter(a -> !selected.contains(a))
                .ifPresent(selected::add);
        }
        updateChecks();
    }

    /** Selects the columns that match, in list order. */
    protected void updateColumnSelection(Predicate<T> predicate) {
        selected.clear();
        attributes.stream().filter(predicate).forEach(selected::add);
        updateChecks();
    }

    private void updateChecks() {
        if (columnsTable != null && !columnsTable.isDisposed()) {
            for (TableItem item : columnsTable.getItems()) {
                item.setChecked(selected.contains(item.getData()));
            }
        }
    }
}
