/*
 * Modal dialog where the user picks a data source, optionally overrides its default catalog and
 * schema, and types an SQL query; the result is turned into a query-backed data container for one
 * side of a comparison. State flows through three fields: the chosen data source container, the
 * cached catalog/schema defaults, and the editor document. Every change to any of them ends in
 * updateCompletion, which validates that state and enables or disables OK. Callers may pre-fill
 * the dialog with loadContainer and read the result with extractContainer after it closes.
 */
package com.renritor.data.compare.ui.tools.controls;

import com.renritor.data.compare.model.DCQueryDataContainer;
import com.renritor.data.compare.model.DCUtils;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.lang.reflect.InvocationTargetException;
import java.util.StringJoiner;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.DataSourceContextProvider;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNModel;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.navigator.DBNProject;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSInstance;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.DBStructUtils;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.StringEditorInput;
import org.jkiss.dbeaver.ui.editors.SubEditorSite;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorBase;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;

@SuppressWarnings("SameParameterValue")
public final class SQLScriptDialog extends Dialog {
    /**
     * Only picks the window title: true for the source side of the comparison, false for the
     * target.
     */
    private final boolean source;

    private SQLEditorBase editor;
    private Label containerIcon;
    private Text containerName;
    private Text catalogSchemaName;
    private Button catalogSchemaChoose;
    private Button catalogSchemaReset;
    private CLabel statusLabel;

    private DBPDataSourceContainer dataSourceContainer;
    /**
     * Catalog and schema override for the query; null means the connection's own defaults are
     * used, captured when the container is extracted.
     */
    private DBCCachedContextDefaults queryDefaults;

    /**
     * Re-validates on each edit so the OK button and status line follow the script text as it is
     * typed.
     */
    private final IDocumentListener listener = new IDocumentListener() {
        @Override
        public void documentAboutToBeChanged(DocumentEvent event) {
            // Ignore
        }

        @Override
        public void documentChanged(DocumentEvent event) {
            updateCompletion();
        }
    };

    public SQLScriptDialog(Shell parentShell, boolean source) {
        super(parentShell);
        this.source = source;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(source ? DCMessages.data_compare_script_dialog_title_source :
            DCMessages.data_compare_script_dialog_title_target);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(composite, SWT.NONE);
        // Three columns per row: an icon, a read-only text field, and one or more action buttons;
        // the label, editor and status rows span all three.
        container.setLayout(GridLayoutFactory.fillDefaults().numColumns(3).create());
        container.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(450, 400).create());

        containerIcon = UIUtils.createLabel(container, DBIcon.TYPE_UNKNOWN);

        containerName = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        containerName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button chooseDataSource = createIconButton(container, UIIcon.EDIT_DATABASE,
            DCMessages.data_compare_script_dialog_choose_data_source_tip);
        chooseDataSource.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            DBPDataSourceContainer newContainer = chooseDataSource();
            if (newContainer != null) {
                // setContainer clears the catalog/schema override when the data source really
                // changes, so a schema from the old connection is never kept for the new one.
                setContainer(newContainer);
                updateCompletion();
            }
        }));

        UIUtils.createLabel(container, DBIcon.TREE_SCHEMA);

        catalogSchemaName = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        catalogSchemaName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite catalogSchemaContainer = new Composite(container, SWT.NONE);
        catalogSchemaContainer.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        catalogSchemaChoose = createIconButton(catalogSchemaContainer, UIIcon.EDIT_TABLE,
            DCMessages.data_compare_script_dialog_choose_catalog_schema_title);
        catalogSchemaChoose.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> chooseCatalogSchema()));
        catalogSchemaReset = createIconButton(catalogSchemaContainer, UIIcon.ARROW_RESET,
            DCMessages.data_compare_script_dialog_catalog_schema_reset);
        catalogSchemaReset.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Clearing the override returns to the connection's defaults; updateCatalogSchema then
            // shows the defaults text and disables this button.
            queryDefaults = null;
            updateCatalogSchema();
        }));
        updateCatalogSchema();

        // The embedded editor reports no execution context, so it edits plain text and is not
        // bound to the chosen connection.
        editor = new SQLEditorBase() {
            @Nullable
            @Override
            public DBCExecutionContext getExecutionContext() {
                return null;
            }
        };

        UIUtils.createControlLabel(container, DCMessages.data_compare_script_dialog_script_label, 3);
        try {
            Composite editorPlaceholder = new Composite(container, SWT.BORDER);
            editorPlaceholder.setLayoutData(
                GridDataFactory.fillDefaults().grab(true, true).span(3, 1).create());
            editorPlaceholder.setLayout(new FillLayout());

            // The editor borrows the site of the active workbench part, because an embedded editor
            // needs a site before createPartControl.
            IWorkbenchPartSite partSite =
                UIUtils.getActiveWorkbenchWindow().getActivePage().getActivePart().getSite();
            editor.init(new SubEditorSite(partSite), StringEditorInput.EMPTY_INPUT);
            editor.createPartControl(editorPlaceholder);
            editor.setWordWrap(true);
            setQuery(DCMessages.data_compare_script_dialog_query_placeholder_text);
        } catch (PartInitException e) {
            DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_create_error_title,
                DCMessages.data_compare_sql_editor_error, e);
        }

        statusLabel = new CLabel(container, SWT.LEFT);
        statusLabel.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).create());
        // Runs before any container is loaded, so the first state is the "no data source" warning
        // with OK disabled.
        updateCompletion();

        // Queued after the async task from updateCompletion, so the relayout runs once the status
        // line visibility is final.
        UIUtils.asyncExec(() -> parent.layout(true, true));

        return composite;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * The tooltip doubles as the accessible name, since these buttons show only an image and have
     * no text.
     */
    private static Button createIconButton(Composite parent, DBIcon icon, String tooltip) {
        Button button = new Button(parent, SWT.PUSH);
        button.setImage(DBeaverIcons.getImage(icon));
        button.setToolTipText(tooltip);
        button.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                e.result = tooltip;
            }
        });
        return button;
    }

    /**
     * Replaces the data source, and when the container is query-backed also its catalog/schema
     * defaults and script. Defaults saved on a comparison query are reused as they are; for other
     * queries they are captured from the query's current execution context.
     */
    public void loadContainer(DBSDataContainer container) {
        setContainer(container.getDataSource().getContainer());
        SQLQueryContainer queryContainer = GeneralUtils.adapt(container, SQLQueryContainer.class);
        if (queryContainer != null) {
            queryDefaults = queryContainer instanceof DCQueryDataContainer comparisonQuery ? comparisonQuery.getDefaults() :
                DCQueryDataContainer.captureDefaults(queryContainer.getExecutionContext());
            updateCatalogSchema();
            setQuery(queryContainer.getQuery().getText());
        }
        updateCompletion();
    }

    @Nullable
    public DBSDataContainer extractContainer() {
        if (dataSourceContainer == null) {
            return null;
        }
        DataSourceContextProvider contextProvider = new DataSourceContextProvider(dataSourceContainer);
        DBCExecutionContext context = contextProvider.getExecutionContext();
        if (context == null) {
            return null;
        }
        IDocument document = editor.getDocument();
        if (document == null) {
            return null;
        }
        return DCUtils.createDataContainerFromQuery(context.getDataSource(), document.get(), context,
            queryDefaults == null ? DCQueryDataContainer.captureDefaults(context) : queryDefaults);
    }

    private void updateCompletion() {
        String error = getError();
        statusLabel.setImage(DBeaverIcons.getImage(DBIcon.SMALL_WARNING));
        statusLabel.setText(error);
        // Deferred because createDialogArea calls this before the button bar and its OK button
        // exist; by the time the task runs, JFace has built them.
        UIUtils.asyncExec(() -> {
            UIUtils.setControlVisible(statusLabel, error != null);
            getButton(IDialogConstants.OK_ID).setEnabled(error == null);
        });
    }

    @Nullable
    private String getError() {
        if (dataSourceContainer == null) {
            return DCMessages.data_compare_script_dialog_error_no_data_source_selected;
        }
        IDocument document = editor.getDocument();
        if (document == null || document.get().isBlank()) {
            return DCMessages.data_compare_script_dialog_error_empty_query;
        }
        if (SQLUtils.stripComments(SQLUtils.getDialectFromObject(dataSourceContainer), document.get())
            .isBlank()) {
            // Query is empty if it is all formatting and comments
            return DCMessages.data_compare_script_dialog_error_empty_query;
        }
        return null;
    }

    private void setContainer(@Nullable DBPDataSourceContainer container) {
        // Comparing references keeps the override when the same container is set again, as
        // loadContainer may do.
        if (dataSourceContainer != container) {
            queryDefaults = null;
        }
        dataSourceContainer = container;
        containerName.setText(container != null ? container.getName() : "N/A");
        containerIcon.setImage(container != null ? DBeaverIcons.getImage(container.getDriver().getIcon()) : null);
        updateCatalogSchema();
    }

    private void updateCatalogSchema() {
        // Example: catalog "sales" and schema "public" give "sales / public"; only a schema gives
        // "public"; neither gives the defaults message and disables reset.
        StringJoiner catalogSchema = new StringJoiner(" / ");
        if (queryDefaults != null) {
            if (queryDefaults.catalogName() != null) {
                catalogSchema.add(queryDefaults.catalogName());
            }
            if (queryDefaults.schemaName() != null) {
                catalogSchema.add(queryDefaults.schemaName());
            }
        }
        catalogSchemaName.setText(catalogSchema.length() == 0 ?
            DCMessages.data_compare_script_dialog_catalog_schema_defaults : catalogSchema.toString());
        catalogSchemaChoose.setEnabled(dataSourceContainer != null);
        catalogSchemaReset.setEnabled(catalogSchema.length() > 0);
    }

    /**
     * Opens a navigator picker for a catalog or schema of the current data source and stores the
     * pick as the new override. The container and defaults are read into locals before the
     * background work, so that work sees one consistent state.
     */
    private void chooseCatalogSchema() {
        DBPDataSourceContainer container = dataSourceContainer;
        DBCCachedContextDefaults currentDefaults = queryDefaults;
        Shell shell = getShell();
        if (container == null) {
            return;
        }
        // Slot 0 holds the data source node used as the picker root and slot 1 the node to
        // preselect; an array is used because the lambda cannot assign locals.
        DBNNode[] nodes = new DBNNode[2];
        try {
            UIUtils.runInProgressService(monitor -> {
                try {
                    // Connects the data source first if needed, because the navigator nodes and
                    // default context below need a live connection.
                    DBUtils.initDataSource(monitor, container, null);
                    DBNModel navigatorModel = container.getProject().getNavigatorModel();
                    nodes[0] = navigatorModel.getNodeByObject(monitor, container, true);
                    DBCExecutionContext executionContext = DBUtils.getDefaultContext(container, false);
                    DBSObjectContainer root = DBUtils.getAdapter(DBSObjectContainer.class, container.getDataSource());
                    if (executionContext != null && root != null) {
                        // With no override, the context's currently selected object is
                        // preselected; otherwise the override's catalog and schema are resolved to
                        // an object by path.
                        DBSObject object = currentDefaults == null ?
                            DBUtils.getSelectedObject(executionContext) :
                            DBUtils.getObjectByPath(monitor, executionContext, root, currentDefaults.catalogName(),
                                currentDefaults.schemaName(), null, true);
                        nodes[1] = navigatorModel.getNodeByObject(monitor, object, true);
                    }
                } catch (DBException e) {
                    throw new InvocationTargetException(e);
                }
                // A cancelled monitor becomes InterruptedException, which the caller below treats
                // as a silent abort.
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            });
        } catch (InvocationTargetException e) {
            DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_wizard_name,
                DCMessages.data_compare_script_dialog_error_catalog_schema, e.getCause());
            return;
        } catch (InterruptedException e) {
            return;
        }
        // The dialog may have closed, or the user may have switched data sources, while the
        // background task ran; in either case the result is dropped.
        if (nodes[0] == null || shell.isDisposed() || dataSourceContainer != container) {
            return;
        }
        // The class arrays limit the picker to catalog, schema and instance objects, and DBSSchema
        // is passed as the leaf type.
        DBNNode node = DBWorkbench.getPlatformUI().selectObject(shell,
            DCMessages.data_compare_script_dialog_choose_catalog_schema_title, nodes[0], nodes[1],
            new Class<?>[]{DBSCatalog.class, DBSSchema.class, DBSInstance.class},
            new Class<?>[]{DBSCatalog.class, DBSSchema.class}, new Class<?>[]{DBSSchema.class});
        // Canceling the picker or picking a node that is not a database node leaves the current
        // override unchanged.
        if (node instanceof DBNDatabaseNode databaseNode) {
            DBSObject object = databaseNode.getObject();
            // Catalog and schema names are read from the picked object, so picking a schema also
            // records its parent catalog when it has one.
            queryDefaults = new DBCCachedContextDefaults(
                DBStructUtils.getObjectCatalogName(object),
                DBStructUtils.getObjectSchemaName(object));
            updateCatalogSchema();
        }
    }

    private void setQuery(String query) {
        // Each call replaces the editor input, so the listener is attached again to the document
        // now shown and syntax rules are reloaded for the new text.
        editor.setInput(new StringEditorInput(
            "Query", query, false, GeneralUtils.getDefaultFileEncoding()));
        editor.getDocument().addDocumentListener(listener);
        editor.reloadSyntaxRules();
    }

    @Nullable
    private DBPDataSourceContainer chooseDataSource() {
        // Offers the data sources of the project selected in the navigator; anything other than a
        // data source node, including a cancelled picker, returns null.
        DBPProject project = NavigatorUtils.getSelectedProject();
        DBNProject projectNode = project.getNavigatorModel().getRoot().getProjectNode(project);
        DBNNode node = DBWorkbench.getPlatformUI().selectObject(
            editor.getEditorControlWrapper().getShell(),
            DCMessages.data_compare_script_dialog_choose_data_source_title, projectNode.getDatabases(), null,
            new Class<?>[]{DBPDataSourceContainer.class}, new Class<?>[]{DBPDataSourceContainer.class},
            new Class<?>[]{DBPDataSourceContainer.class});
        return node instanceof DBNDataSource dataSource ? dataSource.getDataSourceContainer() : null;
    }
}
