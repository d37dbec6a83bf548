/*
 * Dialog for choosing matching key columns for both sides of one comparison input, with one
 * ConstraintSelectorPanel per side. Both panels share the same container and call updateCompletion
 * whenever their selection changes. updateCompletion checks the two selections together and sets a
 * status line, and the status severity decides whether OK is enabled. Callers read the chosen
 * columns through getSourceAttributes and getTargetAttributes, which return each panel's current
 * selection.
 */
package com.renritor.data.compare.ui.tools;

import com.renritor.data.compare.ui.internal.DCMessages;
import com.renritor.data.compare.ui.tools.DCCompareTaskWizardPageObjects.Input;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIUtils;

final class ConstraintSelectorDialog extends TrayDialog {

    private final Input.Container container;
    private ConstraintSelectorPanel<DBSEntityAttribute> leftPanel;
    private ConstraintSelectorPanel<DBSEntityAttribute> rightPanel;
    private CLabel status;

    public ConstraintSelectorDialog(Shell shell, Input.Container container) {
        super(shell);
        this.container = container;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Configure constraints");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        Composite group = new Composite(composite, SWT.NONE);
        group.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The first panel is built with source set to true and the second with false, so each
        // reads its own side's info from the shared container.
        leftPanel = new ConstraintSelectorPanel<>(group, "First", true, container, this::updateCompletion);
        rightPanel = new ConstraintSelectorPanel<>(group, "Second", false, container, this::updateCompletion);

        status = new CLabel(group, SWT.NONE);
        status.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());

        // Runs the check once after both panels exist, so the status line and the OK button
        // reflect the initial selections.
        updateCompletion();

        return composite;
    }

    List<DBSEntityAttribute> getSourceAttributes() {
        return leftPanel.getSelectedAttributes();
    }

    List<DBSEntityAttribute> getTargetAttributes() {
        return rightPanel.getSelectedAttributes();
    }

    /**
     * The checks run in order, and the first match wins. Unequal counts give the column-pairs
     * error. Otherwise, zero columns give the no-keys error. Otherwise, both sides on an existing
     * constraint give the information hint, and anything else gives a warning. Example: 1 and 1
     * columns, both taken from constraints, gives information, while 1 and 1 with one side
     * hand-picked gives the warning.
     */
    private void updateCompletion() {
        final List<DBSEntityAttribute> leftAttributes = leftPanel.getSelectedAttributes();
        final List<DBSEntityAttribute> rightAttributes = rightPanel.getSelectedAttributes();

        if (leftAttributes.size() != rightAttributes.size()) {
            setStatus(DCMessages.data_compare_wizard_objects_error_no_column_pairs, IMessageProvider.ERROR);
            return;
        }

        // Only the left list is checked here because the sizes are already known to be equal.
        if (leftAttributes.isEmpty()) {
            setStatus(DCMessages.data_compare_wizard_objects_error_no_keys_selected, IMessageProvider.ERROR);
            return;
        }

        if (leftPanel.isUsingExistingConstraint() && rightPanel.isUsingExistingConstraint()) {
            setStatus(DCMessages.data_compare_wizard_constraints_hint, IMessageProvider.INFORMATION);
            return;
        }

        setStatus(DCMessages.data_compare_wizard_objects_warning_no_constraints, IMessageProvider.WARNING);
    }

    private void setStatus(String text, int type) {
        // Maps the severity to an icon. Any other severity value is rejected with an exception
        // before the label changes.
        final DBIcon icon = switch (type) {
            case IMessageProvider.INFORMATION -> DBIcon.SMALL_INFO;
            case IMessageProvider.WARNING -> DBIcon.SMALL_WARNING;
            case IMessageProvider.ERROR -> DBIcon.SMALL_ERROR;
            default -> throw new IllegalArgumentException("Unknown status type: " + type);
        };

        status.setImage(DBeaverIcons.getImage(icon));
        status.setText(text);

        // Deferred because the first call comes from createDialogArea, before the buttons exist.
        // An error disables OK, and information or a warning enables it.
        UIUtils.asyncExec(() -> {
            Button button = getButton(IDialogConstants.OK_ID);
            if (button != null) {
                button.setEnabled(type != IMessageProvider.ERROR);
            }
        });
    }

}
