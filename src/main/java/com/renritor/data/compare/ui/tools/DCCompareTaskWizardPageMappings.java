/*
 * Wizard page where the user pairs each non-key column of the left data container with a column of
 * the right one. On each activation it clears its state and loads both attribute lists in a
 * background job. It then removes the key attributes chosen in the settings, restores saved pairs
 * that still fit (or else matches columns by name), and fills the table on the UI thread. Key rows
 * come first, greyed and read-only, and unmatched source rows are struck through. The four
 * collections are shared by the job, the table's label and editing code and the completion check,
 * and the pairs go back to the settings when the page is left.
 */
package com.renritor.data.compare.ui.tools;

import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNUtils;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tools.transfer.DTUtils;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.CustomComboBoxCellEditor;
import org.jkiss.dbeaver.ui.controls.ListContentProvider;
import org.jkiss.dbeaver.ui.dialogs.ActiveWizardPage;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class DCCompareTaskWizardPageMappings extends ActiveWizardPage<DCCompareTaskWizard> {

    /**
     * Strikes out text; used for source rows that have no target.
     */
    private static final StyledString.Styler STRIKEOUT_STYLER = new StyledString.Styler() {
        @Override
        public void applyStyles(TextStyle style) {
            style.strikeout = true;
        }
    };
    /**
     * Non-key attributes of the left container, in load order; the load job fills it and the key
     * attributes are removed once loading ends.
     */
    private final List<DBSAttributeBase> sourceAttributes = new ArrayList<>();
    private final List<DBSAttributeBase> targetAttributes = new ArrayList<>();
    /**
     * Current source-to-target pairs for non-key rows; a source with no entry is shown as skipped.
     */
    private final Map<DBSAttributeBase, DBSAttributeBase> mappings = new HashMap<>();
    /**
     * Left key attribute to right key attribute, paired by position in the settings' key arrays;
     * rows found here are read-only and drawn greyed.
     */
    private final Map<DBSAttributeBase, DBSAttributeBase> keys = new HashMap<>();
    private TableViewer mappingViewer;
    private Button autoAssignButton;

    public DCCompareTaskWizardPageMappings() {
        super(DCMessages.data_compare_wizard_name);
        setTitle(DCMessages.data_compare_wizard_mappings_title);
        setDescription(DCMessages.data_compare_wizard_mappings_description);
        // Stays incomplete until the load listener calls updatePageCompletion.
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        Composite composite = UIUtils.createComposite(parent, 1);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        mappingViewer = new TableViewer(composite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        mappingViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mappingViewer.getTable().setHeaderVisible(true);
        mappingViewer.getTable().setLinesVisible(true);

        mappingViewer.setContentProvider(new ListContentProvider());

        TableViewerColumn leftNameColumn = new TableViewerColumn(mappingViewer, SWT.LEFT);
        leftNameColumn.getColumn().setText(DCMessages.data_compare_wizard_mappings_table_source);
        leftNameColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new MappingLabelProvider(true)));

        TableViewerColumn rightNameColumn = new TableViewerColumn(mappingViewer, SWT.LEFT);
        rightNameColumn.getColumn().setText(DCMessages.data_compare_wizard_mappings_table_target);
        rightNameColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new MappingLabelProvider(false)));
        // Only the target column is editable; the source column is fixed by the loaded list.
        rightNameColumn.setEditingSupport(new EditingSupport(mappingViewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                // The skip label comes first, then each target name in load order; setValue maps
                // the chosen text back to an attribute by name.
                List<String> list = new ArrayList<>();
                list.add(DCMessages.data_compare_wizard_mappings_table_skip);
                for (DBSAttributeBase attr : targetAttributes) {
                    list.add(attr.getName());
                }
                return new CustomComboBoxCellEditor(
                        mappingViewer,
                        mappingViewer.getTable(),
                        list.toArray(new String[0]),
                        SWT.DROP_DOWN | SWT.READ_ONLY);
            }

            @Override
            protected boolean canEdit(Object element) {
                // Key pairs come from the settings and cannot be changed here.
                return !keys.containsKey(element);
            }

            @Override
            protected Object getValue(Object element) {
                DBSAttributeBase attr = mappings.get(element);
                // A source with no pair yields the skip label, so the combo opens with that entry
                // selected.
                return attr != null ? attr.getName() : DCMessages.data_compare_wizard_mappings_table_skip;
            }

            @Override
            protected void setValue(Object element, Object value) {
                DBSAttributeBase source = (DBSAttributeBase) element;
                // Choosing skip drops the pair; after refresh the source name is drawn struck
                // through.
                if (DCMessages.data_compare_wizard_mappings_table_skip.equals(value)) {
                    mappings.remove(source);
                    mappingViewer.refresh();
                    updatePageCompletion();
                    return;
                }
                // Exact, case-sensitive name lookup; text that matches no target leaves the
                // mappings unchanged.
                DBSAttributeBase target = targetAttributes.stream()
                        .filter(a -> a.getName().equals(value))
                        .findAny().orElse(null);

                if (target != null) {
                    // Removes one existing pair that uses this target before assigning it. For
                    // example, with A→x, picking x for B leaves A skipped and B→x.
                    mappings.values().remove(target);
                    mappings.put(source, target);
                    mappingViewer.refresh();
                    updatePageCompletion();
                }
            }
        });
        autoAssignButton = UIUtils.createPushButton(
                composite,
                DCMessages.data_compare_wizard_mappings_table_auto_assign,
                DBeaverIcons.getImage(UIIcon.ASTERISK),
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Auto-assign clears the map first, so manual choices are replaced by name
                        // matches.
                        autoAssignMappings();
                        mappingViewer.refresh();
                        updatePageCompletion();
                    }
                });

        setControl(composite);
    }

    @Override
    public void activatePage() {
        DCCompareTaskSettings settings = getWizard().getSettings();
        // Everything is reset and reloaded on each visit so a change of containers is picked up;
        // earlier pairs come back only through the settings written in deactivatePage.
        sourceAttributes.clear();
        targetAttributes.clear();
        mappings.clear();
        keys.clear();
        // Attribute loading can reach the database, so it runs as a job rather than on the UI
        // thread.
        AbstractJob job = new AbstractJob("Load entity attributes") {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                try {
                    monitor.beginTask("Load attributes", 1);

                    // A missing container leaves its list empty; determinePageCompletion returns
                    // false in that case anyway.
                    if (settings.getLeftContainer() != null) {
                        sourceAttributes.addAll(loadAttributes(settings.getLeftContainer(), monitor));
                    }
                    if (settings.getRightContainer() != null) {
                        targetAttributes.addAll(loadAttributes(settings.getRightContainer(), monitor));
                    }
                } catch (DBException e) {
                    // On failure the listener below still runs with whatever attributes were
                    // loaded.
                    return GeneralUtils.makeErrorStatus("Error loading attributes", e);
                } finally {
                    monitor.done();
                }
                return Status.OK_STATUS;
            }
        };
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // The loop below needs the right key array to be at least as long as the left one,
                // with index i of each forming a pair.
                List<DBSAttributeBase> sourceKeys = Arrays.asList(settings.getLeftKeys());
                List<DBSAttributeBase> targetKeys = Arrays.asList(settings.getRightKeys());
                // Keys are taken out of the plain lists so they are neither rows to map nor
                // choices in the target combo.
                sourceAttributes.removeAll(sourceKeys);
                targetAttributes.removeAll(targetKeys);

                for (int i=0;i<sourceKeys.size();i++) {
                    keys.put(sourceKeys.get(i), targetKeys.get(i));
                }
                // Saved pairs take precedence over name matching. A pair is kept only if both
                // columns are still among the loaded non-key attributes, so pairs for dropped
                // columns or columns now used as keys are lost.
                if (!settings.getMappings().isEmpty()) {
                    // Restore existing mappings
                    for (Map.Entry<DBSAttributeBase, DBSAttributeBase> entry : getWizard().getSettings().getMappings().entrySet()) {
                        DBSAttributeBase source = entry.getKey();
                        DBSAttributeBase target = entry.getValue();
                        if (sourceAttributes.contains(source) && targetAttributes.contains(target)) {
                            mappings.put(source, target);
                        }
                    }
                } else {
                    autoAssignMappings();
                }
                // The done callback runs off the UI thread, so widget updates are posted to the
                // display.
                UIUtils.asyncExec(() -> {
                    // Key rows are listed first, then non-key sources in load order.
                    List<DBSAttributeBase> input = new ArrayList<>(sourceKeys.size() + sourceAttributes.size());
                    input.addAll(sourceKeys);
                    input.addAll(sourceAttributes);
                    // With no non-key sources there is nothing to match, so the button is
                    // disabled.
                    autoAssignButton.setEnabled(!sourceAttributes.isEmpty());
                    mappingViewer.setInput(input);
                    UIUtils.maxTableColumnsWidth(mappingViewer.getTable());
                    updatePageCompletion();
                });
            }
        });
        job.schedule();
    }

    @Override
    public void deactivatePage() {
        // Stores the pairs so the next activation can restore them instead of auto-assigning.
        getWizard().getSettings().setMappings(mappings);
    }

    @Override
    protected boolean determinePageCompletion() {
        // Both containers are required. With them, the page is complete even with zero pairs and
        // only shows a warning.
        if (getWizard().getSettings().getLeftContainer() == null) {
            return false;
        }
        if (getWizard().getSettings().getRightContainer() == null) {
            return false;
        }
        if (mappings.isEmpty()) {
            setMessage(DCMessages.data_compare_wizard_mappings_error_no_mappings_present, DialogPage.WARNING);
        }
        else {
            setMessage(null);
        }
        return true;
    }

    private void autoAssignMappings() {
        // Clearing first makes the result depend only on names, not on earlier choices.
        mappings.clear();
        for (DBSAttributeBase source : sourceAttributes) {
            // Case-insensitive match: source "CustomerId" pairs with target "CUSTOMERID". Sources
            // without a match stay skipped, and two sources whose names differ only in case get
            // the same target.
            DBSAttributeBase target = targetAttributes.stream()
                    .filter(a -> a.getName().equalsIgnoreCase(source.getName()))
                    .findAny().orElse(null);
            if (target != null) {
                mappings.put(source, target);
            }
        }
    }

    @NotNull
    private List<DBSAttributeBase> loadAttributes(@NotNull DBSDataContainer dataContainer, @NotNull DBRProgressMonitor monitor) throws DBException {
        List<DBSAttributeBase> attributes = new ArrayList<>();
        for (DBSAttributeBase attr : DTUtils.getAttributes(monitor, dataContainer, dataContainer)) {
            if (DBUtils.isHiddenObject(attr) || DBUtils.isPseudoAttribute(attr)) {
                continue;
            }
            attributes.add(attr);

            // Load the navigator node so the label provider can show the attribute icon
            DBWorkbench.getPlatform().getNavigatorModel().getNodeByObject(monitor, (DBSObject) attr, true);
        }
        return attributes;
    }

    /**
     * Renders one column of the mapping table; left is true for the source column and false for
     * the target column.
     */
    private class MappingLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider, IColorProvider {
        private final boolean left;
        public MappingLabelProvider(boolean left) {
            this.left = left;
        }

        @Override
        public StyledString getStyledText(Object element) {
            DBSAttributeBase source = (DBSAttributeBase) element;
            // Non-key rows use the mappings entry and key rows fall back to the keys map, so a key
            // row always shows its partner.
            DBSAttributeBase target = mappings.containsKey(source) ? mappings.get(source) : keys.get(source);

            if (left) {
                if (target == null) {
                    // A struck-out source name marks a row that has no target.
                    return new StyledString(source.getName(), STRIKEOUT_STYLER);
                }
                return new StyledString(source.getName(), null);
            } else {
                if (target != null) {
                    return new StyledString(target.getName(), null);
                }
                return new StyledString(DCMessages.data_compare_wizard_mappings_table_skip, null);
            }
        }

        @Override
        public Image getImage(Object element) {
            // Uses the navigator node that loadAttributes looked up; with no node the cell has no
            // icon.
            DBNDatabaseNode node = DBNUtils.getNodeByObject((DBSObject) element);
            if (node != null) {
                return DBeaverIcons.getImage(node.getNodeIcon());
            }
            return null;
        }

        @Override
        public Color getForeground(Object element) {
            // Key rows use the shadow colour so they read as fixed, matching canEdit rejecting
            // them.
            if (keys.containsKey(element)) {
                return getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
            }
            return null;
        }

        @Override
        public Color getBackground(Object element) {
            return null;
        }
    }
}
