// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.editors.sql;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCReader;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetContainer;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetDecorator;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetProvider;
import org.jkiss.dbeaver.ui.controls.resultset.QueryResultsDecorator;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;

/**
 * The SQL editor on a connection: the query text above, one result tab per executed query below.
 * Execute (toolbar or Ctrl+Enter) runs the selected queries, or the statement under the cursor.
 * Its text context menu takes contributions at popup:host.standin.sqlEditor, its result grids'
 * menu at popup:host.standin.resultSet.
 */
public class SQLEditor extends SQLEditorBase implements IResultSetProvider {
    public static final String ID = "host.standin.sqlEditor";

    private DBPDataSourceContainer dataSourceContainer;
    private CTabFolder resultTabs;
    private MenuManager resultMenu;
    private final List<ResultTab> results = new ArrayList<>();

    /** Opens an SQL editor on the connection. */
    public static void open(IWorkbenchPage page, DBPDataSourceContainer container) throws PartInitException {
        page.openEditor(new Input(container), ID);
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (!(input instanceof Input sqlInput)) {
            throw new PartInitException("Not an SQL editor input: " + input);
        }
        dataSourceContainer = sqlInput.container;
        super.init(site, input);
    }

    @Override
    public DBCExecutionContext getExecutionContext() {
        DBPDataSource dataSource = dataSourceContainer.getDataSource();
        return dataSource == null ? null : dataSource.getDefaultContext();
    }

    @Override
    public void createPartControl(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new GridLayout());
        ToolBar toolBar = new ToolBar(root, SWT.FLAT | SWT.RIGHT);
        ToolItem execute = new ToolItem(toolBar, SWT.PUSH);
        execute.setText("Execute (Ctrl+Enter)");
        execute.addListener(SWT.Selection, e -> execute());
        SashForm sash = new SashForm(root, SWT.VERTICAL);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));
        Composite textHolder = new Composite(sash, SWT.NONE);
        textHolder.setLayout(new FillLayout());
        super.createPartControl(textHolder);
        resultTabs = new CTabFolder(sash, SWT.BORDER | SWT.TOP);
        sash.setWeights(55, 45);

        getTextViewer().prependVerifyKeyListener(e -> {
            if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)) {
                e.doit = false;
                execute();
            }
        });
        StyledText text = getTextViewer().getTextWidget();
        MenuManager menuManager = new MenuManager();
        menuManager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        text.setMenu(menuManager.createContextMenu(text));
        getSite().registerContextMenu(ID, menuManager, getTextViewer());
        getSite().setSelectionProvider(getTextViewer());

        // One grid menu for all result tabs (tables of one shell share it); its selection is the active tab's.
        resultMenu = new MenuManager();
        resultMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        // The menu widget must exist before it is registered (as for the text menu above): otherwise the
        // workbench merges the menu contributions twice on the first show and a submenu's items appear twice.
        resultMenu.createContextMenu(resultTabs);
        getSite().registerContextMenu(ResultSetViewer.MENU_ID, resultMenu, new ISelectionProvider() {
            @Override
            public ISelection getSelection() {
                IResultSetController controller = getResultSetController();
                return controller == null ? StructuredSelection.EMPTY : ((ResultSetViewer) controller).getSelection();
            }

            @Override
            public void setSelection(ISelection selection) {
            }

            @Override
            public void addSelectionChangedListener(ISelectionChangedListener listener) {
            }

            @Override
            public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            }
        });
    }

    @Override
    public void dispose() {
        if (resultMenu != null) {
            resultMenu.dispose();
        }
        super.dispose();
    }

    /** The selected text split on ';', or else the statement around the cursor. */
    public List<SQLScriptElement> getSelectedQueries() {
        ITextSelection selection = (ITextSelection) getTextViewer().getSelection();
        String text = getDocument().get();
        List<String> parts = new ArrayList<>();
        if (selection.getLength() > 0) {
            // The selection is split on every raw ';', so a semicolon inside a string literal or a
            // comment also ends a query. DBeaver's editor parses the script with its SQL parser,
            // which knows quotes, comments and custom delimiters.
            parts.addAll(List.of(selection.getText().split(";")));
        } else {
            int offset = Math.min(selection.getOffset(), text.length());
            int start = text.lastIndexOf(';', offset - 1) + 1;
            int end = text.indexOf(';', offset);
            String statement = text.substring(start, end < 0 ? text.length() : end);
            if (statement.isBlank() && start > 0) {
                statement = text.substring(text.lastIndexOf(';', start - 2) + 1, start - 1);
            }
            parts.add(statement);
        }
        DBPDataSource dataSource = getDataSource();
        List<SQLScriptElement> queries = new ArrayList<>();
        for (String part : parts) {
            if (!part.isBlank()) {
                queries.add(new SQLQuery(dataSource, part.strip()));
            }
        }
        return queries;
    }

    /** Replaces the result tabs with one tab per selected query. */
    public void execute() {
        List<SQLScriptElement> queries = getSelectedQueries();
        DBCExecutionContext context = getExecutionContext();
        if (queries.isEmpty()) {
            return;
        }
        if (context == null) {
            DBWorkbench.getPlatformUI().showError("Execute", "Cannot connect to " + dataSourceContainer.getName());
            return;
        }
        // Every run disposes all earlier result tabs and opens one new tab per query. DBeaver's
        // editor shows a single executed statement in the active results tab.
        for (ResultTab tab : results) {
            // The grid menu is shared by all tabs, so it is detached before the grid is disposed,
            // because disposing the grid would take the menu with it.
            tab.viewer.getControl().setMenu(null); // the shared menu would go with the grid
            tab.item.getControl().dispose();
            tab.item.dispose();
        }
        results.clear();
        for (SQLScriptElement query : queries) {
            results.add(new ResultTab(new QueryContainer(query, context)));
        }
        resultTabs.setSelection(0);
        results.forEach(tab -> tab.viewer.refresh());
    }

    public List<IResultSetContainer> getResultSetContainers() {
        return List.copyOf(results);
    }

    /** The active result tab's viewer. */
    @Override
    public IResultSetController getResultSetController() {
        CTabItem item = resultTabs == null ? null : resultTabs.getSelection();
        return item == null ? null : ((ResultTab) item.getData()).viewer;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter == IResultSetProvider.class ? adapter.cast(this) : super.getAdapter(adapter);
    }

    /** One result tab: a result set container over a query. */
    private class ResultTab implements IResultSetContainer {
        private final QueryContainer dataContainer;
        private final CTabItem item;
        private final ResultSetViewer viewer;

        ResultTab(QueryContainer dataContainer) {
            this.dataContainer = dataContainer;
            item = new CTabItem(resultTabs, SWT.NONE);
            item.setData(this);
            String title = getTitle().replaceAll("\\s+", " ");
            item.setText(title.length() > 40 ? title.substring(0, 40) + "..." : title);
            item.setToolTipText(getTitle());
            Composite holder = new Composite(resultTabs, SWT.NONE);
            holder.setLayout(new FillLayout());
            item.setControl(holder);
            viewer = new ResultSetViewer(holder, getSite(), this);
            viewer.getControl().setMenu(resultMenu.createContextMenu(viewer.getControl()));
        }

        @Override
        public String getTitle() {
            return dataContainer.query.getText();
        }

        @Override
        public DBPProject getProject() {
            return dataSourceContainer.getProject();
        }

        @Override
        public IResultSetController getResultSetController() {
            return viewer;
        }

        @Override
        public DBSDataContainer getDataContainer() {
            return dataContainer;
        }

        @Override
        public DBCExecutionContext getExecutionContext() {
            return dataContainer.context;
        }

        @Override
        public boolean isReadyToRun() {
            return true;
        }

        @Override
        public void openNewContainer(DBRProgressMonitor monitor, DBSDataContainer container, DBDDataFilter newFilter) {
        }

        @Override
        public IResultSetDecorator createResultSetDecorator() {
            return new QueryResultsDecorator() {
            };
        }
    }

    /** A query's rows, read with JDBCReader over "(query) q". */
    private record QueryContainer(SQLScriptElement query, DBCExecutionContext context) implements DBSDataContainer, SQLQueryContainer {
        @Override
        public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver receiver, DBDDataFilter filter,
                                      long firstRow, long maxRows, long flags, int fetchSize) throws DBException {
            // The query text is wrapped as a derived table named q. Only a statement that can
            // stand in a FROM clause, such as a SELECT, returns rows this way; DDL, DML or a
            // trailing ';' inside the text makes the read fail. DBeaver's editor executes the
            // statement itself.
            return JDBCReader.readData(session, this, "(" + query.getText() + ") q", receiver, filter, firstRow, maxRows, fetchSize);
        }

        @Override
        public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter filter, long flags) throws DBException {
            // The count uses the same derived-table wrapping as readData, so it has the same
            // limits on which statements work.
            return JDBCReader.countData(session, "(" + query.getText() + ") q", filter);
        }

        @Override
        public SQLScriptElement getQuery() {
            return query;
        }

        @Override
        public DBCExecutionContext getExecutionContext() {
            return context;
        }

        @Override
        public String getName() {
            return query.getText();
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public boolean isPersisted() {
            return false;
        }

        @Override
        public DBSObject getParentObject() {
            return context.getDataSource().getContainer();
        }

        @Override
        public DBPDataSource getDataSource() {
            return context.getDataSource();
        }
    }

    /** The input of an SQL editor: its connection. */
    public static class Input implements IEditorInput {
        private final DBPDataSourceContainer container;

        public Input(DBPDataSourceContainer container) {
            this.container = container;
        }

        @Override
        public boolean exists() {
            return false;
        }

        @Override
        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        @Override
        public String getName() {
            return container.getName();
        }

        @Override
        public IPersistableElement getPersistable() {
            return null;
        }

        @Override
        public String getToolTipText() {
            return "SQL editor on " + container.getName();
        }

        @Override
        public <T> T getAdapter(Class<T> adapter) {
            return null;
        }
    }
}
