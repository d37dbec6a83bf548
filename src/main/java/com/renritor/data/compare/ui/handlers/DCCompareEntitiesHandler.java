/*
 * Opens a new "dataCompare" task wizard seeded with up to two data containers. They come from the
 * current selection, or else from the SQL editor's selected queries. Each query is turned into a
 * query-backed container through DCUtils.
 */
package com.renritor.data.compare.ui.handlers;

import com.renritor.data.compare.model.DCUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizardDialog;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class DCCompareEntitiesHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) {
        List<DBSDataContainer> input = new ArrayList<>();
        // Selected objects that do not resolve to a DBSDataContainer are skipped, so unrelated
        // items in a mixed selection do not count toward the limit.
        for (Object object : HandlerUtil.getCurrentStructuredSelection(event)) {
            if (DBUtils.getFromObject(object) instanceof DBSDataContainer dataContainer) {
                input.add(dataContainer);
            }

            // The check runs after adding, so the loop stops once two containers are collected.
            if (input.size() > 1) {
                break;
            }
        }

        // Falls back to the editor's selected queries only when the selection yielded no
        // container, and takes at most the first two of them.
        if (input.isEmpty()) {
            SQLEditor editor = GeneralUtils.adapt(HandlerUtil.getActiveEditor(event), SQLEditor.class);
            if (editor != null && editor.getDataSource() != null) {
                DBPDataSource dataSource = editor.getDataSource();
                List<SQLScriptElement> queries = editor.getSelectedQueries();
                for (int i = 0; i < Math.min(queries.size(), 2); i++) {
                    input.add(DCUtils.createDataContainerFromQuery(dataSource, queries.get(i).getText()));
                }
            }
        }
        // The wizard opens even if input is still empty, receiving an empty selection.
        TaskConfigurationWizardDialog.openNewTaskDialog(HandlerUtil.getActiveWorkbenchWindow(event),
            NavigatorUtils.getSelectedProject(), "dataCompare", new StructuredSelection(input.toArray()));
        return null;
    }
}
