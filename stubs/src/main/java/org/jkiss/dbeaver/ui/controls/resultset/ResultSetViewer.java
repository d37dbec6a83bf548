// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.ui.IWorkbenchPartSite;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeDecorator;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.AbstractExecutionSource;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.controls.resultset.spreadsheet.SpreadsheetPresentation;

/**
 * A grid over a container's data: reads one segment in a background job, keeps the rows in a
 * model, colours cells through the container's decorator and tells listeners of loads and
 * selections. Hosts that give it a context menu register it under MENU_ID.
 */
public class ResultSetViewer implements IResultSetController, ISelectionProvider {
    public static final String MENU_ID = "host.standin.resultSet";
    /**
     * Only this first segment is ever read, and scrolling to its end fetches no further rows.
     * DBeaver's viewer reads further segments on demand and takes the segment size from its
     * preferences.
     */
    private static final int SEGMENT_SIZE = 200;

    private final IWorkbenchPartSite site;
    private final IResultSetContainer container;
    private final IResultSetDecorator decorator;
    private final SpreadsheetPresentation presentation;
    private final ResultSetModel model = new ResultSetModel();
    private final DBDDataFilter dataFilter = new DBDDataFilter();
    private final List<IResultSetListener> listeners = new ArrayList<>();
    private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<>();

    public ResultSetViewer(Composite parent, IWorkbenchPartSite site, IResultSetContainer container) {
        this.site = site;
        this.container = container;
        this.decorator = container.createResultSetDecorator();
        this.presentation = new SpreadsheetPresentation(parent);
        Table table = getTable();
        table.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> fireSelectionChanged()));
    }

    public IWorkbenchPartSite getSite() {
        return site;
    }

    public Table getControl() {
        return getTable();
    }

    @Override
    public ResultSetModel getModel() {
        return model;
    }

    @Override
    public DBSDataContainer getDataContainer() {
        return container.getDataContainer();
    }

    @Override
    public DBCExecutionContext getExecutionContext() {
        DBCExecutionContext context = container.getExecutionContext();
        DBSDataContainer dataContainer = getDataContainer();
        if (context == null && dataContainer != null && dataContainer.getDataSource() != null) {
            context = dataContainer.getDataSource().getDefaultContext();
        }
        return context;
    }

    public IResultSetPresentation getActivePresentation() {
        return presentation;
    }

    public void addListener(IResultSetListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IResultSetListener listener) {
        listeners.remove(listener);
    }

    /** The stand-in keeps no navigation history. */
    public void resetHistory() {
    }

    /**
     * Reads the first segment again. The read starts after the current UI event, so a caller may
     * still reset its own state right after this call.
     */
    public void refresh() {
        DBSDataContainer dataContainer = getDataContainer();
        if (dataContainer == null || !container.isReadyToRun()) {
            showData(List.of(), List.of());
            return;
        }
        Display display = getTable().getDisplay();
        Job job = new Job("Read data of " + dataContainer.getName()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                Receiver receiver = new Receiver();
                try {
                    readData(dataContainer, receiver, monitor);
                } catch (Exception e) {
                    display.asyncExec(() -> DBWorkbench.getPlatformUI().showError("Read data", "Error reading " + dataContainer.getName(), e));
                    return Status.OK_STATUS;
                }
                display.asyncExec(() -> {
                    if (!getTable().isDisposed()) {
                        showData(receiver.attributes, receiver.rows);
                    }
                });
                return Status.OK_STATUS;
            }
        };
        display.asyncExec(job::schedule);
    }

    private void readData(DBSDataContainer dataContainer, Receiver receiver, IProgressMonitor monitor) throws Exception {
        DBCExecutionContext context = getExecutionContext();
        if (context == null) {
            throw new IllegalStateException("No connection for " + dataContainer.getName());
        }
        try (DBCSession session = context.openSession(new DefaultProgressMonitor(monitor), "Read data")) {
            dataContainer.readData(new AbstractExecutionSource(dataContainer, context, this), session, receiver,
                dataFilter, 0, SEGMENT_SIZE, 0, 0);
        }
    }

    private void showData(List<DBDAttributeBinding> attributes, List<Object[]> rows) {
        model.setData(attributes, rows);
        Table table = getTable();
        table.setRedraw(false);
        table.removeAll();
        for (TableColumn column : table.getColumns()) {
            column.dispose();
        }
        for (DBDAttributeBinding attribute : attributes) {
            new TableColumn(table, 0).setText(attribute.getName());
        }
        DBDAttributeDecorator labels = decorator == null ? null : decorator.getDataLabelProvider();
        for (ResultSetRow row : model.getAllRows()) {
            TableItem item = new TableItem(table, 0);
            item.setData(row);
            for (int i = 0; i < attributes.size(); i++) {
                Object value = row.values[i];
                item.setText(i, value == null ? "[NULL]" : String.valueOf(value));
                if (labels != null) {
                    item.setBackground(i, toColor(labels.getCellBackground(attributes.get(i), row.getRowNumber())));
                    item.setForeground(i, toColor(labels.getCellForeground(attributes.get(i), row.getRowNumber())));
                }
            }
        }
        for (IResultSetListener listener : List.copyOf(listeners)) {
            listener.handleResultSetLoad();
        }
        // Listeners may have hidden attributes: hidden columns get no width.
        for (int i = 0; i < attributes.size(); i++) {
            TableColumn column = table.getColumn(i);
            boolean visible = model.isAttributeVisible(attributes.get(i));
            column.setResizable(visible);
            if (visible) {
                column.pack();
            } else {
                column.setWidth(0);
            }
        }
        table.setRedraw(true);
    }

    private static Color toColor(String rgb) {
        return rgb == null ? null : new Color(StringConverter.asRGB(rgb));
    }

    private Table getTable() {
        return presentation.getSpreadsheet().getControl();
    }

    private void fireSelectionChanged() {
        SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
        for (ISelectionChangedListener listener : selectionListeners) {
            listener.selectionChanged(event);
        }
        for (IResultSetListener listener : List.copyOf(listeners)) {
            listener.handleResultSetSelectionChange(event);
        }
    }

    @Override
    public IResultSetSelection getSelection() {
        List<ResultSetRow> rows = new ArrayList<>();
        for (TableItem item : getTable().getSelection()) {
            rows.add((ResultSetRow) item.getData());
        }
        return new Selection(rows);
    }

    /**
     * The given selection is ignored here, so nothing in the grid changes and no selection
     * listener is told. DBeaver's viewer passes the selection on to its active presentation.
     */
    @Override
    public void setSelection(ISelection selection) {
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        selectionListeners.remove(listener);
    }

    private static class Selection extends StructuredSelection implements IResultSetSelection {
        private final List<ResultSetRow> rows;

        Selection(List<ResultSetRow> rows) {
            super(rows);
            this.rows = rows;
        }

        @Override
        public List<ResultSetRow> getSelectedRows() {
            return rows;
        }
    }

    /** Keeps the attributes and the values of every fetched row. */
    private static class Receiver implements DBDDataReceiver {
        private List<DBDAttributeBinding> attributes = List.of();
        private final List<Object[]> rows = new ArrayList<>();

        @Override
        public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
            attributes = resultSet.getAttributes();
        }

        @Override
        public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
            Object[] values = new Object[attributes.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = resultSet.getAttributeValue(i);
            }
            rows.add(values);
        }

        @Override
        public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
        }

        @Override
        public void close() {
        }
    }
}
