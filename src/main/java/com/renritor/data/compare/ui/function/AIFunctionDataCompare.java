/*
 * Exposes a data comparison as a function that an AI assistant can call with a source table name
 * and a target table name. Both names are required, and each is resolved against the function
 * context. A callback then opens the new data compare task wizard with the two tables preselected
 * in pair mode. The callback runs once right away and is also returned inside an action result
 * together with a readable description.
 */
package com.renritor.data.compare.ui.function;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithReturn;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizardDialog;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;
import org.jkiss.utils.CommonUtils;

public class AIFunctionDataCompare implements AIFunction {

    /**
     * These are the argument keys the caller must supply, and both hold table names.
     */
    public static final String PARAM_SOURCE_TABLE = "sourceTable";
    public static final String PARAM_TARGET_TABLE = "targetTable";

    @Override
    public AIFunctionResult callFunction(@NotNull AIFunctionContext functionContext, @NotNull Map<String, Object> arguments) throws DBException {

        final String sourceTableName = JSONUtils.getString(arguments, PARAM_SOURCE_TABLE);
        // A missing or empty name stops the call with a DBException before any lookup is done.
        if (CommonUtils.isEmpty(sourceTableName)) {
            throw new DBException("Source table name parameter is missing");
        }
        final String targetTableName = JSONUtils.getString(arguments, PARAM_TARGET_TABLE);
        if (CommonUtils.isEmpty(targetTableName)) {
            throw new DBException("Target table name parameter is missing");
        }

        // The names are resolved only within the tables the function context can reach.
        final DBSDataContainer sourceTable = AIUtils.findTableInContext(functionContext, sourceTableName);
        final DBSDataContainer targetTable = AIUtils.findTableInContext(functionContext, targetTableName);

        // The dialog is posted with asyncExec so it opens on the UI thread. The "pair" option
        // tells the wizard to treat the two selected tables as one source/target pair.
        DBRRunnableWithReturn<?> callback = monitor -> {
            UIUtils.asyncExec(() -> TaskConfigurationWizardDialog.openNewTaskDialog(
                UIUtils.getActiveWorkbenchWindow(),
                NavigatorUtils.getSelectedProject(),
                "dataCompare",
                new StructuredSelection(
                    List.of(
                        sourceTable,
                        targetTable
                    )
                ),
                Map.of(
                    "pair", true
                )
            ));
            return null;
        };
        // Running the callback here opens the wizard now, using the context's monitor.
        callback.runTask(functionContext.getMonitor());

        // The result carries the same callback so the action can be replayed, along with a label
        // that names both tables.
        return new AIFunctionResult(
            AIFunctionType.ACTION,
            "Compare data between '" + sourceTableName + "' and '" + targetTableName + "'",
            callback
        );
    }
}
