/*
 * Dialog that previews, then exports, the changes found by a data comparison. The side, format and
 * ordering controls share one selection listener: it disables the options, stores the chosen
 * relation, order and exporter, swaps the preview widget when the exporter changes, and schedules
 * a background job. That job renders at most MAX_ACTIONS_COUNT changes into a string, stores it in
 * data and, back on the UI thread, shows it in the preview and re-enables the options. Export asks
 * for a file and writes the changes under a progress dialog, closing only on success. Preview has
 * SQL-editor, HTML-browser and plain-text implementations.
 */
package com.renritor.data.compare.ui.dialog;

import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCRegistry;
import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.model.DCUtils;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor;
import com.renritor.data.compare.ui.editor.DCCompareViewer;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.services.IDisposable;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceSQL;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.ui.dialogs.DialogUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

public class ExportChangesDialog extends BaseDialog {
    private static final Log log = Log.getLog(ExportChangesDialog.class);
    /**
     * Limit on changes rendered for the preview only; the export to a file calls exportChanges
     * without offset or limit.
     */
    private static final int MAX_ACTIONS_COUNT = 1_000;

    private final DCSummary summary;
    private final DCCompareViewer viewer;
    /**
     * Disabled while a preview is generated and re-enabled afterwards; its disposed state also
     * tells the async callback that the dialog is gone.
     */
    private Composite optionsGroup;
    /**
     * Current preview widget; null until the first listener run, then replaced only when the
     * exporter changes.
     */
    private Preview preview;
    /**
     * Null until the first listener run; compared by reference to detect a format change.
     */
    private DCExporterDescriptor exporterDescriptor;
    /**
     * Latest preview text, written by the background job and read on the UI thread; Export acts
     * only when it is non-empty.
     */
    private String data;
    /**
     * Both fields are overwritten from the widgets by the listener before any preview or export
     * reads them.
     */
    private DCChangeRelation relation = DCChangeRelation.SOURCE;
    private DCChangeOrder order = DCChangeOrder.DEFAULT;

    public ExportChangesDialog(@NotNull DCCompareViewer viewer,
                               @NotNull DCSummary summary) {
        super(viewer.getControl().getShell(), "Export Changes", null);
        this.summary = summary;
        this.viewer = viewer;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = new Composite(super.createDialogArea(parent), SWT.NONE);

        composite.setLayout(new GridLayout());
        composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(500, 400).create());

        UIUtils.createControlLabel(composite, "Preview of the output");
        Composite previewPanel = new Composite(composite, SWT.BORDER);
        previewPanel.setLayout(new FillLayout());
        previewPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Three columns fit a label and two radio buttons; each combo spans the two columns after
        // its label.
        optionsGroup = UIUtils.createTitledComposite(composite, "Options", 3, GridData.FILL_HORIZONTAL, 0);

        UIUtils.createControlLabel(optionsGroup, "Apply changes to");
        Button sourceTableButton = UIUtils.createRadioButton(optionsGroup, "&Source table", true, null);
        Button targetTableButton = UIUtils.createRadioButton(optionsGroup, "&Target table", false, null);

        Combo formatCombo = UIUtils.createLabelCombo(optionsGroup, "&Format", SWT.DROP_DOWN | SWT.READ_ONLY);
        // The descriptor is stored under its display name so the listener can map the combo text
        // back to it; two exporters with the same name would share one key, and the later one
        // wins.
        DCRegistry.getInstance().getExporters().forEach(e -> {
            formatCombo.add(e.getName());
            formatCombo.setData(e.getName(), e);
        });
        formatCombo.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).create());
        // setText fires no selection event, so the first preview is built later by
        // notifyListeners.
        formatCombo.setText(DCRegistry.getInstance().getExporter("sql").getName());

        Combo orderCombo = UIUtils.createLabelCombo(optionsGroup, "&Ordering", SWT.DROP_DOWN | SWT.READ_ONLY);
        orderCombo.setToolTipText(DCMessages.data_compare_wizard_settings_group_general_output_order_tip);
        orderCombo.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).create());
        // Items follow values() order, so the selection index maps back through
        // DCChangeOrder.values()[index] in the listener.
        Arrays.stream(DCChangeOrder.values()).forEach(o -> orderCombo.add(o.localizedName()));
        orderCombo.select(0);

        SelectionListener listener = SelectionListener.widgetSelectedAdapter(e -> {
            // A radio click also tells the button it deselects: only the selected one counts.
            if (e.widget instanceof Button button && !button.getSelection()) {
                return;
            }
            // Options stay disabled until the scheduled preview update re-enables them, so a
            // second change cannot start while one is running.
            UIUtils.enableWithChildren(optionsGroup, false);
            relation = sourceTableButton.getSelection() ? DCChangeRelation.SOURCE : DCChangeRelation.TARGET;
            order = DCChangeOrder.values()[orderCombo.getSelectionIndex()];
            // Looks the descriptor up by the displayed name stored in setData.
            DCExporterDescriptor newDescriptor = (DCExporterDescriptor) formatCombo.getData(formatCombo.getText());
            // On the first run exporterDescriptor is null, so a preview is always created;
            // switching only side or ordering keeps the existing widget.
            if (exporterDescriptor != newDescriptor) {
                if (preview != null) {
                    preview.dispose();
                }
                // createPreview reads the relation set just above, so a SQL preview is bound to
                // that side's result set viewer and is not rebuilt when only the side changes
                // later.
                preview = createPreview(newDescriptor);
                preview.createControl(previewPanel);
                previewPanel.layout(true, true);
            }
            exporterDescriptor = newDescriptor;
            updatePreviewAsync();
        });
        formatCombo.addSelectionListener(listener);
        orderCombo.addSelectionListener(listener);
        sourceTableButton.addSelectionListener(listener);
        targetTableButton.addSelectionListener(listener);

        // Build the initial preview
        sourceTableButton.setSelection(true);
        // Fires a synthetic selection on the selected source button, which runs the listener once
        // to build the preview and start the first update.
        sourceTableButton.notifyListeners(SWT.Selection, new Event());

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "&Export...", false);
        // Close is the default button, Export is not.
        createButton(parent, IDialogConstants.CANCEL_ID, WorkbenchMessages.WorkbenchWindow_close, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // data is non-empty once any preview job has started, since it is set to a placeholder
        // first; other cases go to the base handling.
        if (buttonId == IDialogConstants.OK_ID && CommonUtils.isNotEmpty(data)) {
            // The dialog stays open when the file chooser is cancelled or the export fails.
            if (exportChanges(relation)) {
                close();
            }
        } else {
            super.buttonPressed(buttonId);
        }
    }

    /**
     * A SQL preview falls back to plain text when no SQL UI service is registered.
     */
    private Preview createPreview(@NotNull DCExporterDescriptor exporterDescriptor) {
        return switch (exporterDescriptor.getPreviewType()) {
            case SQL -> {
                UIServiceSQL service = DBWorkbench.getService(UIServiceSQL.class);
                if (service == null) {
                    log.error("SQL UI service not found, fallback to text preview");
                    yield new TextPreview();
                }
                yield new SqlPreview(service, viewer.getPane(relation).getResultSetViewer());
            }
            case HTML -> new HtmlPreview();
            case TEXT -> new TextPreview();
        };
    }

    /**
     * Returns true only when a file was chosen and the export finished without error; a cancelled
     * file chooser returns false with no message.
     */
    private boolean exportChanges(@NotNull DCChangeRelation relation) {
        // The save filter is built from the exporter's extension, for example "csv" gives "*.csv".
        Path file = DialogUtils.selectFileForSave(getShell(), "Select output file", new String[]{"*." + exporterDescriptor.getExtension()}, null);
        if (file != null) {
            try {
                UIUtils.runInProgressDialog(monitor -> {
                    try {
                        DCUtils.exportChanges(monitor, summary, exporterDescriptor, file, relation, order);
                    } catch (Exception e) {
                        // Wrapped so the progress dialog can carry it out; the error dialog shows
                        // the original exception through getCause.
                        throw new InvocationTargetException(e);
                    }
                });
                return true;
            } catch (InvocationTargetException e) {
                DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_export_error_title, DCMessages.data_compare_export_error, e.getCause());
                return false;
            }
        }
        return false;
    }

    private void updatePreviewAsync() {
        // Runs off the UI thread; the relation field is read when the job runs, not when it is
        // scheduled.
        RuntimeUtils.scheduleJob("Update diff preview", monitor -> {
            try {
                updatePreview(monitor, relation);
            } catch (DBException | IOException e) {
                throw new InvocationTargetException(e);
            }
        });
    }

    private void updatePreview(@NotNull DBRProgressMonitor monitor, @NotNull DCChangeRelation relation) throws DBException, IOException {
        try {
            // The placeholder is set first so that, if generation throws, the finally block still
            // shows it.
            data = "-- No preview available";
            data = generatePreview(monitor, relation);
        } finally {
            // Running in finally re-enables the options and refreshes the preview even when
            // generation fails.
            UIUtils.asyncExec(() -> {
                // The dialog may have been closed while the preview was generated.
                if (optionsGroup.isDisposed()) {
                    return;
                }
                preview.setInput(data);
                UIUtils.enableWithChildren(optionsGroup, true);
            });
        }
    }

    private String generatePreview(@NotNull DBRProgressMonitor monitor,
                                   @NotNull DCChangeRelation relation) throws DBException, IOException {
        StringWriter writer = new StringWriter();
        // Renders from offset 0 up to MAX_ACTIONS_COUNT changes using the current exporter and
        // order.
        DCUtils.exportChanges(monitor, summary, exporterDescriptor, writer, relation, order, 0, MAX_ACTIONS_COUNT);
        return writer.toString();
    }

    /**
     * Lifecycle: createControl once, then setInput for each update; the dialog disposes the old
     * preview before creating one for a new format.
     */
    private sealed interface Preview extends IDisposable permits SqlPreview, HtmlPreview, TextPreview {
        void createControl(@NotNull Composite parent);

        void setInput(@NotNull String data);
    }

    private static final class SqlPreview implements Preview {
        private final UIServiceSQL service;
        private final ResultSetViewer viewer;
        private Composite holder;
        /**
         * Panel handle returned by the SQL service; it stays null if creation failed, and setInput
         * then does nothing.
         */
        private Object panel;

        public SqlPreview(@NotNull UIServiceSQL service, @NotNull ResultSetViewer viewer) {
            this.service = service;
            this.viewer = viewer;
        }

        @Override
        public void createControl(@NotNull Composite parent) {
            try {
                holder = new Composite(parent, SWT.NONE);
                holder.setLayout(new FillLayout());
                holder.setLayoutData(new GridData(GridData.FILL_BOTH));
                // Created with empty text; the preview content arrives later through setInput.
                panel = service.createSQLPanel(viewer.getSite(), holder, viewer, "Preview SQL diff", true, "");
            } catch (DBException e) {
                // On failure the error is shown and the empty holder remains in the preview area.
                DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_preview_error_title, DCMessages.data_compare_preview_error, e);
            }
        }

        @Override
        public void setInput(@NotNull String data) {
            if (panel != null) {
                service.setSQLPanelText(panel, data);
            }
        }

        @Override
        public void dispose() {
            // Disposing the holder also disposes the SQL panel's widgets, which are its children.
            holder.dispose();
        }
    }

    private static final class HtmlPreview implements Preview {
        private Browser browser;

        @Override
        public void createControl(@NotNull Composite parent) {
            browser = new Browser(parent, SWT.NONE);
        }

        @Override
        public void setInput(@NotNull String data) {
            browser.setText(data);
            // Lays out the parent again after the content changes.
            browser.getParent().layout(true, true);
        }

        @Override
        public void dispose() {
            browser.dispose();
        }
    }

    private static final class TextPreview implements Preview {
        private Text text;

        @Override
        public void createControl(@NotNull Composite parent) {
            text = new Text(parent, SWT.V_SCROLL | SWT.H_SCROLL);
            // A monospace font keeps column-aligned output readable.
            text.setFont(BaseThemeSettings.instance.monospaceFont);
        }

        @Override
        public void setInput(@NotNull String data) {
            text.setText(data);
            text.getParent().layout(true, true);
        }

        @Override
        public void dispose() {
            text.dispose();
        }
    }
}
