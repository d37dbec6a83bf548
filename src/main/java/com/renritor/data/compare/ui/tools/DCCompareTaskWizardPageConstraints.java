/*
 * Provides the wizard page where the user picks the key columns that match rows of the left and
 * right containers in a data compare task. Each side gets its own ConstraintSelectorPanel, which
 * loads the entity's constraints in a background job and fills a combo with them. It also shows a
 * column list whose checked state follows the chosen constraint. Every selection change is written
 * back through saveAttributes into the shared DCCompareTaskSettings as left or right keys.
 * determinePageCompletion reads those stored keys to decide whether the page is complete.
 */
package com.renritor.data.compare.ui.tools;

import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.tools.transfer.DTUtils;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.ActiveWizardPage;
import org.jkiss.dbeaver.ui.editors.object.struct.AttributesSelectorPage;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.dbeaver.utils.HelpUtils;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;

public class DCCompareTaskWizardPageConstraints extends ActiveWizardPage<DCCompareTaskWizard> {
    /**
     * Panel identity matters: onAttributesLoad and saveAttributes compare a panel against this
     * field to decide which side of the settings it reads and writes.
     */
    private ConstraintSelectorPanel<?> leftConstraintPanel;
    private ConstraintSelectorPanel<?> rightConstraintPanel;

    /**
     * Pairs a constraint combo with the base page's column checklist. Picking a constraint checks
     * its columns, and checking columns selects the constraint whose columns match exactly.
     */
    private class ConstraintSelectorPanel<T extends DBSAttributeBase & DBSEntity> extends AttributesSelectorPage<DBSDataContainer, T> {
        /**
         * A LinkedHashMap keeps constraints in insertion order, so the combo item index equals the
         * iteration position over values(), which updateSelectedConstraint depends on.
         */
        private final Map<DBSEntityReferrer, List<DBSEntityAttribute>> constraints = new LinkedHashMap<>();
        private Combo constraintsCombo;

        public ConstraintSelectorPanel(@NotNull Composite parent, @NotNull String title) {
            createControl(UIUtils.createControlGroup(parent, title, 1, GridData.FILL_BOTH, 0));
        }

        @Override
        public DBSObject getObject() {
            return null;
        }

        @Override
        protected Composite createPageContents(Composite parent) {
            final Composite composite = UIUtils.createPlaceholder(parent, 1);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));

            createConstraintCombo(composite);
            createColumnsGroup(composite);

            return composite;
        }

        private void createConstraintCombo(Composite parent) {
            Composite group = new Composite(parent, SWT.NONE);
            group.setLayout(new GridLayout(1, false));
            group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            UIUtils.createControlLabel(group, DCMessages.data_compare_wizard_constraints_group_key_label);

            constraintsCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
            constraintsCombo.setLayoutData(new GridData(GridData.FILL_BOTH));
            constraintsCombo.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Looks up the constraint by display name, and the first entry with that name
                    // wins if two constraints share a name.
                    String name = constraintsCombo.getItem(constraintsCombo.getSelectionIndex());
                    for (Map.Entry<DBSEntityReferrer, List<DBSEntityAttribute>> entry : constraints.entrySet()) {
                        if (entry.getKey().getName().equals(name)) {
                            // The keys are saved before the page completion check so that
                            // determinePageCompletion sees the new columns.
                            saveAttributes(ConstraintSelectorPanel.this, entry.getValue());
                            updateColumnSelection(entry.getValue()::contains);
                            DCCompareTaskWizardPageConstraints.this.updatePageCompletion();
                            break;
                        }
                    }
                }
            });
        }

        /**
         * Runs after the user changes the checked columns. It stores them as the side's keys and
         * then re-syncs the combo, which becomes deselected when no constraint matches the new
         * set.
         */
        @Override
        protected void handleColumnsChange() {
            List<T> selectedAttributes = getSelectedAttributes();
            saveAttributes(this, selectedAttributes);
            updateSelectedConstraint(selectedAttributes);
            DCCompareTaskWizardPageConstraints.this.updatePageCompletion();
        }

        @Override
        protected void onAttributesLoad() {
            DCCompareTaskSettings settings = getWizard().getSettings();
            DBSDataContainer container;
            DBSAttributeBase[] attributes;
            // Which settings side to use is decided by comparing identity with the left panel
            // field, so any other panel is treated as the right side.
            if (DCCompareTaskWizardPageConstraints.this.leftConstraintPanel == this) {
                container = settings.getLeftContainer();
                attributes = settings.getLeftKeys();
            } else {
                container = settings.getRightContainer();
                attributes = settings.getRightKeys();
            }

            // Clearing before the job starts drops entries from a previously shown container, so
            // the combo and map do not mix constraints of two entities.
            constraintsCombo.removeAll();
            constraints.clear();
            AbstractJob job = new AbstractJob("Load entity constraints") {
                @Override
                protected IStatus run(DBRProgressMonitor monitor) {
                    monitor.beginTask("Load constraints", 1);
                    try {
                        // Only DBSEntity containers have constraints. Any other container, such as
                        // one built from a query, finishes with OK and an empty map, leaving only
                        // manual column selection.
                        if (container instanceof DBSEntity entity) {
                            for (DBSEntityConstraint constraint : CommonUtils.safeCollection(entity.getConstraints(monitor))) {
                                if (constraint instanceof DBSEntityReferrer referrer) {
                                    List<DBSEntityAttribute> references = new ArrayList<>();
                                    for (DBSEntityAttributeRef ref : CommonUtils.safeCollection(referrer.getAttributeReferences(monitor))) {
                                        references.add(ref.getAttribute());
                                    }
                                    // The map is filled on the job's thread and read later on the
                                    // UI thread in the done listener.
                                    constraints.put(referrer, references);
                                }
                            }
                            return Status.OK_STATUS;
                        } else {
                            return Status.OK_STATUS;
                        }
                    } catch (DBException e) {
                        // A DBException ends the job with an error status. Constraints already put
                        // into the map before the failure stay there and still reach the combo.
                        return GeneralUtils.makeErrorStatus("Error loading constraints", e);
                    } finally {
                        monitor.done();
                    }
                }
            };
            job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    // Widget updates must run on the UI thread, hence syncExec from the job's done
                    // callback, which fires on both success and failure.
                    UIUtils.syncExec(() -> {
                        for (DBSEntityReferrer constraint : ConstraintSelectorPanel.this.constraints.keySet()) {
                            constraintsCombo.add(constraint.getName());
                        }

                        // Stored keys win; otherwise preselect the first constraint's columns
                        List<? extends DBSAttributeBase> selectedAttributes;
                        // Example: if the settings already hold right keys [id], the panel
                        // re-checks [id] even when the entity's first constraint is [id, code].
                        if (!ArrayUtils.isEmpty(attributes)) {
                            selectedAttributes = Arrays.asList(attributes);
                        } else if (!constraints.isEmpty()) {
                            selectedAttributes = ConstraintSelectorPanel.this.constraints.values().iterator().next();
                        } else {
                            selectedAttributes = null;
                        }

                        if (!CommonUtils.isEmpty(selectedAttributes)) {
                            updateColumnSelection(selectedAttributes::contains);
                            updateSelectedConstraint(selectedAttributes);
                            DCCompareTaskWizardPageConstraints.this.updatePageCompletion();
                            saveAttributes(ConstraintSelectorPanel.this, selectedAttributes);
                        }

                        // Runs again after saveAttributes, so completion reflects keys that were
                        // just taken from the first constraint.
                        DCCompareTaskWizardPageConstraints.this.updatePageCompletion();
                    });
                }
            });
            job.schedule();
        }

        @NotNull
        @Override
        protected List<? extends T> getAttributes(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBSDataContainer object
        ) throws DBException {
            return DTUtils.getAttributes(monitor, object, object);
        }

        @Override
        protected void setObject(@Nullable DBSDataContainer object) {
            super.setObject(object);
        }

        /**
         * A combo index of -1 means no constraint matches the current columns, which is the case
         * determinePageCompletion warns about.
         */
        protected boolean isUsingExistingConstraint() {
            if (constraintsCombo.getSelectionIndex() >= 0) {
                return true;
            }
            return false;
        }

        /**
         * The combo is deselected first, so it ends up with nothing selected unless a match is
         * found. An empty selection also leaves it deselected.
         */
        private void updateSelectedConstraint(@NotNull List<? extends DBSAttributeBase> selectedAttributes) {
            constraintsCombo.deselectAll();
            if (!selectedAttributes.isEmpty()) {
                int index = 0;
                for (List<DBSEntityAttribute> attributes : constraints.values()) {
                    // List.equals compares elements in order: a constraint on [id, code] does not
                    // match a selection of [code, id], so nothing is selected in that case.
                    if (attributes.equals(selectedAttributes)) {
                        constraintsCombo.select(index);
                        return;
                    }
                    index++;
                }
            }
        }
    }

    protected DCCompareTaskWizardPageConstraints() {
        super(DCMessages.data_compare_wizard_name);

        setTitle(DCMessages.data_compare_wizard_constraints_title);
        setDescription(DCMessages.data_compare_wizard_constraints_description);

        // Starts incomplete, so the wizard cannot move past the page until both sides have keys.
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);

        Composite mainComposite = UIUtils.createComposite(parent, 1);
        mainComposite.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, true));

        // A two-column grid places the left and right panels side by side. The left panel is
        // created first, so it holds the left field before the right one exists.
        Composite panelComposite = UIUtils.createComposite(mainComposite, 2);
        panelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        leftConstraintPanel = new ConstraintSelectorPanel<>(
            panelComposite,
            DCMessages.data_compare_wizard_constraints_first_container_title
        );
        rightConstraintPanel = new ConstraintSelectorPanel<>(
            panelComposite,
            DCMessages.data_compare_wizard_constraints_second_container_title
        );

        UIUtils.createInfoLabel(mainComposite, DCMessages.data_compare_wizard_constraints_hint);

        setControl(mainComposite);
    }

    @Override
    public void activatePage() {
        // The containers are read from the shared settings on every activation, so the panels
        // follow whatever the settings hold when the page is shown.
        DCCompareTaskSettings settings = this.getWizard().getSettings();
        leftConstraintPanel.setObject(settings.getLeftContainer());
        rightConstraintPanel.setObject(settings.getRightContainer());
    }

    @Override
    public void performHelp() {
        ShellUtils.launchProgram(HelpUtils.getHelpExternalReference("Data-compare"));
    }

    @Override
    protected boolean determinePageCompletion() {
        DCCompareTaskSettings settings = this.getWizard().getSettings();
        DBSAttributeBase[] leftAttributes = settings.getLeftKeys();
        DBSAttributeBase[] rightAttributes = settings.getRightKeys();
        // Example: left keys [id, code] and right keys [id] fail on the count check with an error.
        // Two keys on each side pass, and the page stays complete even when a side uses
        // hand-picked columns; only a warning is shown then.
        if (!ArrayUtils.isEmpty(leftAttributes) && !ArrayUtils.isEmpty(rightAttributes)) {
            if (leftAttributes.length != rightAttributes.length) {
                setErrorMessage(DCMessages.data_compare_wizard_constraints_error_unequal_columns_count);
                return false;
            }
            if (leftConstraintPanel.isUsingExistingConstraint() && rightConstraintPanel.isUsingExistingConstraint()) {
                setMessage(null);
                return true;
            }
            setMessage(DCMessages.data_compare_wizard_constraints_warning_no_constraints, WARNING);
            return true;
        } else {
            // Reached when either side has null or empty keys, and the page is never complete in
            // that case.
            setErrorMessage(DCMessages.data_compare_wizard_constraints_error_no_columns_selected);
            return false;
        }
    }

    /**
     * Converts the list into a fresh array on each call, so later changes to the caller's list do
     * not alter the keys stored in the settings.
     */
    private void saveAttributes(ConstraintSelectorPanel<?> panel, List<? extends DBSAttributeBase> attributes) {
        DCCompareTaskSettings settings = this.getWizard().getSettings();
        DBSAttributeBase[] keys = attributes.toArray(new DBSAttributeBase[0]);
        if (panel == leftConstraintPanel) {
            settings.setLeftKeys(keys);
        } else {
            settings.setRightKeys(keys);
        }
    }
}
