/*
 * Command handler that opens a data-compare editor for exactly two objects selected in the
 * navigator. It reads the current selection from the execution event and shows an error dialog
 * when the selection has the wrong shape. Otherwise it hands both objects, in selection order, to
 * a new DataCompareEditorInput and opens it through the Eclipse Compare framework.
 */
package com.renritor.data.compare.ui.handlers;

import com.renritor.data.compare.ui.DataCompareEditorInput;

import java.util.List;

import org.eclipse.compare.CompareUI;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;

public class EntityDataCompareHandler extends AbstractHandler {

    private static final Log log = Log.getLog(EntityDataCompareHandler.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);

        // Anything other than a structured selection of exactly two items, such as one table or
        // three, stops here with an error dialog, so the indexed reads below never see fewer than
        // two elements from this check.
        if (!(selection instanceof IStructuredSelection) || ((IStructuredSelection) selection).size() != 2) {
            UIUtils.showMessageBox(HandlerUtil.getActiveShell(event), "Wrong input objects", "You must select two tables", SWT.ERROR);
            return null;
        }

        final List<DBSObject> selectedObjects = NavigatorUtils.getSelectedObjects(selection);
        // The first and second selected objects go to the editor input in the order the selection
        // lists them, and CompareUI then opens the editor.
        CompareUI.openCompareEditor(new DataCompareEditorInput(selectedObjects.get(0), selectedObjects.get(1)));
        return null;
    }

}
