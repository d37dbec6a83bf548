/*
 * Opens the data compare task wizard from three workbench commands and from a "compare to" menu on
 * result set views. execute() picks the inputs by command id: selected navigator objects, selected
 * objects as a pair, or up to two selected queries from the active SQL editor. It then passes them
 * to openWizard() with the matching pair flag. The nested contributor builds menu items from the
 * active part's result set: one item opens the wizard with just that result, and in a SQL editor
 * there is one item per other result tab that pairs the two. For query results,
 * createDataContainer() rebuilds the container from the query text and wraps it to use only rows
 * already fetched.
 */
package com.renritor.data.compare.ui.handlers;

import com.renritor.data.compare.model.DCUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizardDialog;
import org.jkiss.dbeaver.ui.ActionUtils;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetContainer;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetProvider;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetDataContainer;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetDataContainerOptions;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

public class DCCompareHandler extends AbstractHandler {

    /**
     * These ids must match the command ids declared for this handler, because execute() rejects
     * any other id.
     */
    private static final String COMMAND_COMPARE_SOURCES_ID = "com.renritor.data.compare.ui.sources";
    private static final String COMMAND_COMPARE_PAIR_ID = "com.renritor.data.compare.ui.pair";
    private static final String COMMAND_COMPARE_QUERY_ID = "com.renritor.data.compare.ui.query";

    @Override
    public Object execute(ExecutionEvent event) {
        List<DBSDataContainer> input = new ArrayList<>();

        boolean pair;
        switch (event.getCommand().getId()) {
            case COMMAND_COMPARE_SOURCES_ID:
                // The sources and pair commands read the same selection and differ only in the
                // pair flag sent to the wizard.
                fromSelectedObjects(event, input);
                pair = false;
                break;
            case COMMAND_COMPARE_QUERY_ID:
                fromActiveEditor(event, input);
                pair = false;
                break;
            case COMMAND_COMPARE_PAIR_ID:
                fromSelectedObjects(event, input);
                pair = true;
                break;
            default:
                // Any other command bound to this handler fails here instead of opening an empty
                // wizard.
                throw new IllegalArgumentException("Unexpected command: " + event.getCommand());
        }

        openWizard(HandlerUtil.getActiveWorkbenchWindow(event), input, pair);

        return null;
    }

    /**
     * The inputs become the wizard's initial selection, in list order, under the "dataCompare"
     * task type.
     */
    private static void openWizard(IWorkbenchWindow workbenchWindow, List<? extends DBSDataContainer> input, boolean pair) {
        TaskConfigurationWizardDialog.openNewTaskDialog(
            workbenchWindow,
            NavigatorUtils.getSelectedProject(),
            "dataCompare",
            new StructuredSelection(input.toArray()),
            Map.of("pair", pair)
        );
    }

    private static void fromSelectedObjects(ExecutionEvent event, List<DBSDataContainer> input) {
        for (Object object : HandlerUtil.getCurrentStructuredSelection(event)) {

            // Each selected element is resolved to its underlying object, and anything that is not
            // a data container is skipped.
            if (!(DBUtils.getFromObject(object) instanceof DBSDataContainer container)) continue;

            input.add(container);
        }
    }

    private static void fromActiveEditor(ExecutionEvent event, List<DBSDataContainer> input) {
        final SQLEditor sqlEditor = GeneralUtils.adapt(HandlerUtil.getActiveEditor(event), SQLEditor.class);
        // With no SQL editor or no data source, the input list stays empty and the wizard still
        // opens.
        if (sqlEditor == null || sqlEditor.getDataSource() == null) {
            return;
        }
        final DBPDataSource dataSource = sqlEditor.getDataSource();
        final List<SQLScriptElement> queries = sqlEditor.getSelectedQueries();

        // Only the first two selected queries are used, so selecting three queries compares the
        // first two.
        for (int i = 0; i < Math.min(queries.size(), 2); i++) {
            input.add(DCUtils.createDataContainerFromQuery(dataSource, queries.get(i).getText(), sqlEditor.getExecutionContext()));
        }
    }

    /**
     * Returns null when the controller has no container, when its query text is blank, or when it
     * has no data source; callers skip those results.
     */
    private static ResultSetDataContainer createDataContainer(IResultSetController controller) {
        DBSDataContainer dataContainer = controller.getDataContainer();
        if (dataContainer == null) {
            return null;
        }
        // Query-backed results are rebuilt from their SQL text in the same execution context.
        if (dataContainer instanceof SQLQueryContainer container) {
            String query = container.getQuery().getText();
            if (query.isBlank()) {
                return null;
            }
            DBPDataSource dataSource = dataContainer.getDataSource();
            if (dataSource == null) {
                return null;
            }
            dataContainer = DCUtils.createDataContainerFromQuery(
                dataSource,
                query,
                controller.getExecutionContext()
            );
        }
        ResultSetDataContainerOptions options = new ResultSetDataContainerOptions();
        // The comparison sees only rows the grid has already fetched, not the full query result.
        options.setForceFetchedRowsOnly(true);
        return new ResultSetDataContainer(
            controller,
            dataContainer,
            controller.getModel(),
            options
        );
    }

    /**
     * Builds the dynamic "compare to" menu entries for the active result set view.
     */
    public static final class ResultSetCompareToContributor extends CompoundContributionItem implements IWorkbenchContribution {
        private static final IContributionItem[] EMPTY = new IContributionItem[0];

        private IHandlerService handlerService;

        @Override
        public void initialize(@NotNull IServiceLocator serviceLocator) {
            // Until this service is set, the menu stays empty.
            this.handlerService = serviceLocator.getService(IHandlerService.class);
        }

        @Override
        protected IContributionItem @NotNull [] getContributionItems() {
            if (handlerService == null) {
                return EMPTY;
            }
            Object activePart = handlerService.getCurrentState().getVariable("activePart");

            IResultSetProvider resultSetProvider = GeneralUtils.adapt(activePart, IResultSetProvider.class);
            if (resultSetProvider == null) {
                return EMPTY;
            }
            IResultSetController sourceController = resultSetProvider.getResultSetController();
            if (sourceController == null) {
                return EMPTY;
            }
            // When the source result cannot be wrapped, no menu items are offered at all.
            ResultSetDataContainer sourceDataContainer = createDataContainer(sourceController);
            if (sourceDataContainer == null) {
                return EMPTY;
            }
            ArrayList<IContributionItem> actions = new ArrayList<>();

            // "Choose..." opens the wizard with only the source and the pair flag off, leaving the
            // second side to be picked in the wizard.
            actions.add(ActionUtils.makeContribution("Choose...", e -> openWizard(
                UIUtils.getActiveWorkbenchWindow(),
                List.of(sourceDataContainer),
                false
            )));

            // Other result tabs are listed only when the active part is itself a SQL editor.
            if (activePart instanceof SQLEditor editor) {
                List<IResultSetContainer> containers = editor.getResultSetContainers();
                for (IResultSetContainer container : containers) {
                    IResultSetController targetController = container.getResultSetController();
                    // The source's own tab is skipped so a result is never paired with itself.
                    if (targetController == null || targetController == sourceController) {
                        continue;
                    }
                    ResultSetDataContainer targetDataContainer = createDataContainer(targetController);
                    if (targetDataContainer == null) {
                        continue;
                    }
                    // The separator is added once, just before the first target, because only
                    // "Choose..." is in the list at that point.
                    if (actions.size() == 1) {
                        actions.add(new Separator());
                    }

                    String label = CommonUtils.getSingleLineString(container.getTitle());
                    actions.add(
                        ActionUtils.makeContribution(
                            ActionUtils.getLabelWithIndexMnemonic(label, actions.size() - 2),
                            container.toString(),
                            UIIcon.SQL_PAGE_DATA_GRID,
                            () -> openWizard(
                                UIUtils.getActiveWorkbenchWindow(),
                                List.of(sourceDataContainer, targetDataContainer),
                                true
                            )
                        )
                    );
                }
            }
            // The menu always starts with "Choose..."; a separator and per-tab items follow only
            // when at least one other tab yields a container.
            return actions.toArray(IContributionItem[]::new);
        }
    }

}
