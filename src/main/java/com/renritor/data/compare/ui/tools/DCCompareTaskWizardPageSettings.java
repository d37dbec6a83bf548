/*
 * Lets the user edit a data-compare task's settings on one wizard page: whether to open the viewer
 * and/or export changes to a file, the export options, row limits, which change types to show, and
 * performance flags. createControl builds the widgets and hooks selection and modify listeners to
 * updatePageCompletion. activatePage copies the wizard's DCCompareTaskSettings into the widgets,
 * and deactivatePage writes the widget state back into the same settings object.
 * updatePageCompletion refreshes enablement, visibility, layout and the wizard buttons, and
 * determinePageCompletion decides whether the page is complete.
 */
package com.renritor.data.compare.ui.tools;

import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCRegistry;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor;
import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;
import com.renritor.data.compare.ui.internal.DCMessages;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.TextWithOpenFile;
import org.jkiss.dbeaver.ui.controls.TextWithOpenFileRemote;
import org.jkiss.dbeaver.ui.dialogs.ActiveWizardPage;
import org.jkiss.dbeaver.utils.HelpUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;

/**
 * Provides UI for compare task settings
 */
public class DCCompareTaskWizardPageSettings extends ActiveWizardPage<DCCompareTaskWizard> {

    private Button openViewerOnFinishCheckbox;
    private Button exportChangesCheckbox;
    /**
     * Holds every export-only control; it is shown or hidden as a whole according to
     * exportChangesCheckbox.
     */
    private Composite exportChangesGroup;
    private Button sourceTableButton;
    private Button targetTableButton;
    private Combo outputFormatCombo;
    private Combo outputOrderCombo;
    private TextWithOpenFile outputFileText;
    private Button limitComparedRowsCheckbox;
    private Spinner limitComparedRowsToSpinner;
    private Button limitDifferentRowsCheckbox;
    private Spinner limitDifferentRowsToSpinner;
    private Button limitFetchSizeCheckbox;
    private Spinner limitFetchSizeToSpinner;
    private Button showModifiedRowsCheckbox;
    private Button showDeletedRowsCheckbox;
    private Button showInsertedRowsCheckbox;
    private Button storeResultsInMemoryCheckbox;
    private Button openNewConnectionCheckbox;
    private Button queryRowsCountCheckbox;

    protected DCCompareTaskWizardPageSettings() {
        super(DCMessages.data_compare_wizard_name);
        setTitle(DCMessages.data_compare_wizard_settings_title);
        setDescription(DCMessages.data_compare_wizard_settings_description);
        // The page starts incomplete and only becomes complete once updatePageCompletion runs,
        // which activatePage does at its end.
        setPageComplete(false);
    }

    /**
     * Builds a two-column layout with a general group spanning both columns, followed by the
     * results and performance groups.
     */
    @Override
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);

        Composite composite = UIUtils.createComposite(parent, 2);

        // One shared listener, so that toggling any checkbox that affects enablement or the
        // completion rules re-runs the same validation and layout refresh.
        SelectionListener listener = SelectionListener.widgetSelectedAdapter((e) -> updatePageCompletion());

        //general
        Composite group = UIUtils.createTitledComposite(
            composite,
            DCMessages.data_compare_wizard_settings_group_general_title,
            3, GridData.FILL_HORIZONTAL
        );
        ((GridData) group.getParent().getLayoutData()).horizontalSpan = 2;
        // The viewer and export checkboxes together satisfy the first completion rule: at least
        // one of them must be selected.
        this.openViewerOnFinishCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_general_open_compare_viewer_label,
            DCMessages.data_compare_wizard_settings_group_general_open_compare_viewer_tip,
            false, 3
        );
        this.openViewerOnFinishCheckbox.addSelectionListener(listener);
        this.exportChangesCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_general_export_to_file_label,
            DCMessages.data_compare_wizard_settings_group_general_export_to_file_tip,
            false, 3
        );
        this.exportChangesCheckbox.addSelectionListener(listener);

        // The export options sit in their own indented placeholder so updatePageCompletion can
        // hide them all at once.
        exportChangesGroup = UIUtils.createPlaceholder(group, 3, 5);
        GridDataFactory.fillDefaults().grab(true, true).indent(LayoutConstants.getIndent(), 0).applyTo(exportChangesGroup);
        {
            //Apply changes to
            UIUtils.createControlLabel(exportChangesGroup, "Apply changes to");
            // Exactly one radio is chosen by activatePage from the stored relation; deactivatePage
            // maps the source button to SOURCE and anything else to TARGET.
            sourceTableButton = UIUtils.createRadioButton(exportChangesGroup, "&Source table", true, null);
            targetTableButton = UIUtils.createRadioButton(exportChangesGroup, "&Target table", false, null);

            UIUtils.createControlLabel(exportChangesGroup, DCMessages.data_compare_wizard_settings_group_general_output_order_label, 1);
            this.outputOrderCombo = new Combo(exportChangesGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
            this.outputOrderCombo.setToolTipText(DCMessages.data_compare_wizard_settings_group_general_output_order_tip);
            this.outputOrderCombo.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).create());
            // The items are added in DCChangeOrder.values() order, so a combo index equals the
            // enum ordinal; activatePage and deactivatePage both rely on this mapping.
            for (DCChangeOrder value : DCChangeOrder.values()) {
                outputOrderCombo.add(value.localizedName());
            }

            UIUtils.createControlLabel(exportChangesGroup, DCMessages.data_compare_wizard_settings_group_general_output_format_label, 1);
            this.outputFormatCombo = new Combo(exportChangesGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
            outputFormatCombo.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).create());
            // Registered before outputFileText is created, which works only because no selection
            // event fires until later; moving the listener to run earlier would hit a null field.
            outputFormatCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                DCExporterDescriptor descriptor = (DCExporterDescriptor)outputFormatCombo.getData(outputFormatCombo.getText());
                outputFileText.setFilterExtensions(new String[] {"*." + descriptor.getExtension()});
                // Swaps the extension of the current path for the chosen exporter's, e.g.
                // "/tmp/diff.csv" becomes "/tmp/diff.sql" for an exporter with extension "sql". An
                // empty or blank path is left as it is.
                String path = IOUtils.getPathWithoutFileExtension(outputFileText.getText().trim());
                if (!path.isEmpty()) {
                    outputFileText.setText(path + "." + descriptor.getExtension());
                }
            }));
            // Each item's text is the exporter name, and the descriptor is stored under that name
            // as the key. Two exporters with the same name would share one key, so the later one's
            // descriptor would be kept.
            for (DCExporterDescriptor exporter : DCRegistry.getInstance().getExporters()) {
                this.outputFormatCombo.add(exporter.getName());
                this.outputFormatCombo.setData(exporter.getName(), exporter);
            }
            UIUtils.createControlLabel(exportChangesGroup, DCMessages.data_compare_wizard_settings_group_general_output_file_label);
            // The picker opens a save dialog scoped to the wizard's project, and its filter is
            // replaced whenever a format is chosen.
            this.outputFileText = new TextWithOpenFileRemote(
                exportChangesGroup,
                DCMessages.data_compare_wizard_settings_group_general_output_file_title,
                new String[]{"*.*"},
                SWT.SAVE | SWT.SINGLE,
                false,
                getWizard().getProject()
            );
            // Typing in the path re-runs validation, since an empty path blocks completion while
            // export is on.
            this.outputFileText.getTextControl().addModifyListener(e -> updatePageCompletion());
            GridDataFactory
                .fillDefaults()
                .grab(true, false)
                .span(2, 1)
                .hint(UIUtils.getFontHeight(exportChangesGroup) * 50, -1)
                .applyTo(this.outputFileText.getPanel());
        }

        //results
        group = UIUtils.createTitledComposite(
            composite,
            DCMessages.data_compare_wizard_settings_group_results_title,
            2, 2
        );
        this.limitComparedRowsCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_results_compared_rows_limit_label,
            DCMessages.data_compare_wizard_settings_group_results_compared_rows_limit_tip,
            false, 1
        );
        this.limitComparedRowsCheckbox.addSelectionListener(listener);
        // This single GridData object is applied to all three spinners, so any change to it
        // affects each of them.
        GridData gd = GridDataFactory
            .fillDefaults()
            .grab(true, false)
            .hint(UIUtils.getFontHeight(group) * 10, -1)
            .create();
        this.limitComparedRowsToSpinner = UIUtils.createSpinner(group, null, 10_000, 1, Integer.MAX_VALUE);
        this.limitComparedRowsToSpinner.setLayoutData(gd);
        this.limitDifferentRowsCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_results_different_rows_limit_label,
            DCMessages.data_compare_wizard_settings_group_results_different_rows_limit_tip,
            false, 1
        );
        this.limitDifferentRowsCheckbox.addSelectionListener(listener);
        this.limitDifferentRowsToSpinner = UIUtils.createSpinner(group, null, 10_000, 1, Integer.MAX_VALUE);
        this.limitDifferentRowsToSpinner.setLayoutData(gd);
        this.limitFetchSizeCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_performance_fetch_size_label,
            DCMessages.data_compare_wizard_settings_group_performance_fetch_size_tip,
            false, 1
        );
        this.limitFetchSizeCheckbox.addSelectionListener(listener);
        // The fetch-size spinner is created with 100 in place of the 1 used by the two row-limit
        // spinners.
        this.limitFetchSizeToSpinner = UIUtils.createSpinner(group, null, 10_000, 100, Integer.MAX_VALUE);
        this.limitFetchSizeToSpinner.setLayoutData(gd);
        this.showModifiedRowsCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_results_show_modified_rows_label,
            DCMessages.data_compare_wizard_settings_group_results_show_modified_rows_tip,
            false, 2
        );
        this.showModifiedRowsCheckbox.addSelectionListener(listener);
        this.showDeletedRowsCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_results_show_deleted_rows_label,
            DCMessages.data_compare_wizard_settings_group_results_show_deleted_rows_tip,
            false, 2
        );
        this.showDeletedRowsCheckbox.addSelectionListener(listener);
        this.showInsertedRowsCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_results_show_inserted_rows_label,
            DCMessages.data_compare_wizard_settings_group_results_show_inserted_rows_tip,
            false, 2
        );
        this.showInsertedRowsCheckbox.addSelectionListener(listener);

        //performance
        group = UIUtils.createTitledComposite(
            composite,
            DCMessages.data_compare_wizard_settings_group_performance_title,
            2, 2
        );
        // These three checkboxes get no listener; determinePageCompletion never reads them, and
        // their state is only collected in deactivatePage.
        this.storeResultsInMemoryCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_performance_store_results_in_memory_label,
            DCMessages.data_compare_wizard_settings_group_performance_store_results_in_memory_tip,
            false, 2
        );
        this.openNewConnectionCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_performance_open_new_connections_label,
            DCMessages.data_compare_wizard_settings_group_performance_open_new_connections_tip,
            false, 2
        );
        this.queryRowsCountCheckbox = UIUtils.createCheckbox(
            group,
            DCMessages.data_compare_wizard_settings_group_performance_query_rows_count_label,
            DCMessages.data_compare_wizard_settings_group_performance_query_rows_count_tip,
            false, 2
        );

        // The composite becomes the page control; updatePageCompletion later calls requestLayout
        // on it.
        setControl(composite);
    }

    /**
     * Loads stored settings into the widgets each time the page is shown, then validates.
     */
    @Override
    public void activatePage() {
        DCCompareTaskSettings settings = getWizard().getSettings();

        String outputFile = settings.getOutputFilePath();

        this.openViewerOnFinishCheckbox.setSelection(settings.isOpenViewerOnFinish());
        // Export counts as enabled exactly when a path is stored, so a null path maps to an
        // unchecked box and an empty text field.
        this.exportChangesCheckbox.setSelection(outputFile != null);
        this.outputFileText.setText(outputFile != null ? outputFile : "");
        // If the stored relation is neither SOURCE nor TARGET, both radios end up unselected.
        this.sourceTableButton.setSelection(settings.getOutputRelation() == DCChangeRelation.SOURCE);
        this.targetTableButton.setSelection(settings.getOutputRelation() == DCChangeRelation.TARGET);
        // Selects by ordinal, which is valid only because the combo items were added in enum
        // order.
        this.outputOrderCombo.select(settings.getOutputOrder().ordinal());
        // The read-only combo is matched by exporter name, the same text used as the data key in
        // createControl.
        this.outputFormatCombo.setText(settings.getExporterDescriptor().getName());
        // A programmatic setText sends no Selection event, so one is fired by hand to run the
        // format listener, which updates the file filter and the path's extension.
        this.outputFormatCombo.notifyListeners(SWT.Selection, new Event());

        // A positive limit checks the box and loads the value. Zero or a negative value unchecks
        // it and leaves the spinner at its previous value, e.g. a stored 500 gives a checked box
        // and a spinner showing 500.
        if (settings.getComparedRowsLimit() > 0) {
            this.limitComparedRowsCheckbox.setSelection(true);
            this.limitComparedRowsToSpinner.setSelection(settings.getComparedRowsLimit());
        } else {
            this.limitComparedRowsCheckbox.setSelection(false);
        }
        if (settings.getDifferentRowsLimit() > 0) {
            this.limitDifferentRowsCheckbox.setSelection(true);
            this.limitDifferentRowsToSpinner.setSelection(settings.getDifferentRowsLimit());
        } else {
            this.limitDifferentRowsCheckbox.setSelection(false);
        }
        if (settings.getFetchSize() > 0) {
            this.limitFetchSizeCheckbox.setSelection(true);
            this.limitFetchSizeToSpinner.setSelection(settings.getFetchSize());
        } else {
            this.limitFetchSizeCheckbox.setSelection(false);
        }
        this.storeResultsInMemoryCheckbox.setSelection(settings.isStoreResultsInMemory());
        this.showModifiedRowsCheckbox.setSelection(settings.isIncludeModifiedRows());
        this.showDeletedRowsCheckbox.setSelection(settings.isIncludeDeletedRows());
        this.showInsertedRowsCheckbox.setSelection(settings.isIncludeInsertedRows());
        this.openNewConnectionCheckbox.setSelection(settings.isOpenNewConnections());
        this.queryRowsCountCheckbox.setSelection(settings.isQueryRowsCount());

        updatePageCompletion();
    }

    /**
     * Writes the widget state back into the shared settings object when the page is left.
     */
    @Override
    public void deactivatePage() {
        DCCompareTaskSettings settings = getWizard().getSettings();

        settings.setOpenViewerOnFinish(this.openViewerOnFinishCheckbox.getSelection());
        // The path typed by the user is kept only while export is checked; otherwise null is
        // stored, which activatePage reads as "export off".
        settings.setOutputFilePath(this.exportChangesCheckbox.getSelection() ? this.outputFileText.getText() : null);
        // If neither radio is selected, TARGET is stored.
        settings.setOutputRelation(this.sourceTableButton.getSelection() ? DCChangeRelation.SOURCE : DCChangeRelation.TARGET);
        // Maps the combo index back to the enum by ordinal; this needs an item to be selected, as
        // activatePage ensures.
        settings.setOutputOrder(DCChangeOrder.values()[this.outputOrderCombo.getSelectionIndex()]);
        settings.setExporterDescriptor((DCExporterDescriptor)this.outputFormatCombo.getData(this.outputFormatCombo.getText()));
        // An unchecked limit is stored as 0, which activatePage reads back as "no limit", e.g. 500
        // with the box cleared is saved as 0.
        settings.setComparedRowsLimit(this.limitComparedRowsCheckbox.getSelection() ? this.limitComparedRowsToSpinner.getSelection() : 0);
        settings.setDifferentRowsLimit(this.limitDifferentRowsCheckbox.getSelection() ? this.limitDifferentRowsToSpinner.getSelection() : 0);
        settings.setFetchSize(this.limitFetchSizeCheckbox.getSelection() ? this.limitFetchSizeToSpinner.getSelection() : 0);
        settings.setIncludeModifiedRows(this.showModifiedRowsCheckbox.getSelection());
        settings.setIncludeDeletedRows(this.showDeletedRowsCheckbox.getSelection());
        settings.setIncludeInsertedRows(this.showInsertedRowsCheckbox.getSelection());
        settings.setStoreResultsInMemory(this.storeResultsInMemoryCheckbox.getSelection());
        settings.setOpenNewConnections(this.openNewConnectionCheckbox.getSelection());
        settings.setQueryRowsCount(this.queryRowsCountCheckbox.getSelection());
    }

    /**
     * Opens the external help reference for data compare in the system's program launcher.
     */
    @Override
    public void performHelp() {
        ShellUtils.launchProgram(HelpUtils.getHelpExternalReference("Data-compare"));
    }

    /**
     * Runs after any relevant widget change and at the end of activatePage: it refreshes
     * enablement and visibility first, then resizes, then updates the wizard's task buttons.
     */
    @Override
    protected void updatePageCompletion() {
        super.updatePageCompletion();

        // Each spinner is editable only while its checkbox is checked, matching deactivatePage,
        // which ignores the spinner value when its box is unchecked.
        this.limitComparedRowsToSpinner.setEnabled(this.limitComparedRowsCheckbox.getSelection());
        this.limitDifferentRowsToSpinner.setEnabled(this.limitDifferentRowsCheckbox.getSelection());
        this.limitFetchSizeToSpinner.setEnabled(this.limitFetchSizeCheckbox.getSelection());
        // Showing or hiding the export group changes the page's size, so a relayout and a shell
        // resize follow.
        UIUtils.setControlVisible(this.exportChangesGroup, this.exportChangesCheckbox.getSelection());
        getControl().requestLayout();
        UIUtils.resizeShell(getShell());
        getWizard().updateTaskButtons();
    }

    /**
     * Applies three rules in order, and only the first failing rule's message is shown.
     */
    @Override
    protected boolean determinePageCompletion() {
        // With neither viewer nor export chosen, finishing would produce no visible result.
        if (!openViewerOnFinishCheckbox.getSelection() && !exportChangesCheckbox.getSelection()) {
            setErrorMessage("Either choose to open viewer or to export diff");
            return false;
        }
        // A path made only of whitespace counts as empty; this rule applies only while export is
        // checked.
        if (exportChangesCheckbox.getSelection() && CommonUtils.isEmptyTrimmed(outputFileText.getText())) {
            setErrorMessage("Output file path cannot be empty");
            return false;
        }

        // At least one of the modified, deleted or inserted row types must be selected.
        if (!showModifiedRowsCheckbox.getSelection() && !showDeletedRowsCheckbox.getSelection() && !showInsertedRowsCheckbox.getSelection()) {
            setErrorMessage("Choose at least one row type to show");
            return false;
        }
        return true;
    }
}
