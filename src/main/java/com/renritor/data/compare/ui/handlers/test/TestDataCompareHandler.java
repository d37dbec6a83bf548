/*
 * Command handler that starts the task-configuration wizard for the "dataCompare" task type,
 * prefilled with the objects selected in the navigator. It checks the shape of the current
 * selection and shows an error dialog when the check fails. The selected objects are converted to
 * DBSObject instances and passed to the wizard as a new StructuredSelection, together with the
 * active workbench window and the currently selected project.
 */
package com.renritor.data.compare.ui.handlers.test;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizardDialog;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;

public class TestDataCompareHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) {
        final ISelection selection = HandlerUtil.getCurrentSelection(event);

        // A selection that is not structured becomes null, so the single check below covers both
        // that case and a selection that is too large.
        IStructuredSelection structuredSelection = selection instanceof IStructuredSelection ? (IStructuredSelection)selection : null;

        // Only a missing structured selection or more than two items is rejected; an empty
        // selection or a single item passes through to the wizard.
        if (structuredSelection == null || structuredSelection.size() > 2) {
            UIUtils.showMessageBox(HandlerUtil.getActiveShell(event),
                "Wrong input objects",
                "You can select two tables only",
                SWT.ERROR);
            return null;
        }

        final List<DBSObject> selectedObjects = NavigatorUtils.getSelectedObjects(structuredSelection);

        // The selected objects are wrapped in a fresh StructuredSelection, and the wizard opens as
        // a new task of type "dataCompare" in the project that NavigatorUtils reports as selected.
        TaskConfigurationWizardDialog.openNewTaskDialog(
            HandlerUtil.getActiveWorkbenchWindow(event),
            NavigatorUtils.getSelectedProject(),
            "dataCompare",
            new StructuredSelection(selectedObjects.toArray()));

        return null;
    }

}
