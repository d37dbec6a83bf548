/*
 * Builds and drives the content viewer of the data compare editor. The constructor stacks the
 * summary above two result panes with a ruler canvas between them. It adds export and AI actions
 * to the enclosing toolbar when there is one, then loads both panes from the same summary. Panes
 * call signalDataLoad once their rows arrive, which hooks the ruler to their scrolling. paintRuler
 * walks the change list and uses rowY to map each change's row in each pane to ruler coordinates.
 * The summary stays fixed as the input, and setInput and setSelection do nothing.
 */
package com.renritor.data.compare.ui.editor;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCIterator;
import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.ui.ai.AIPromptAnalyzeDiff;
import com.renritor.data.compare.ui.dialog.ExportChangesDialog;
import com.renritor.data.compare.ui.editor.components.AncestorPane;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.app.AIChatView;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetRow;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetThemeSettings;
import org.jkiss.dbeaver.ui.controls.resultset.spreadsheet.Spreadsheet;

/**
 * Content viewer of the data compare editor: the summary pane on top, then the source and target panes (swapped
 * when the configuration is mirrored) with a ruler between them that links the rows of each change.
 */
public class DCCompareViewer extends Viewer {
    /**
     * Width of the ruler in pixels; also the x where lines end on the right and where right-side
     * markers are drawn.
     */
    private static final int RULER_WIDTH = 40;

    private final CompareConfiguration configuration;
    private final DCSummary summary;
    private final Composite control;
    private final AncestorPane ancestorPane;
    private final DCCompareViewerPane leftPane;
    private final DCCompareViewerPane rightPane;
    private final Canvas ruler;
    /**
     * Tables whose vertical bar already has a redraw listener, so a pane that loads again does not
     * get a second one.
     */
    private final Set<Table> scrollTracked = new HashSet<>();

    public DCCompareViewer(Composite parent, CompareConfiguration configuration, DCSummary summary) {
        this.configuration = configuration;
        this.summary = summary;
        control = new Composite(parent, SWT.NONE);
        control.setLayout(new FillLayout());
        SashForm sash = new SashForm(control, SWT.VERTICAL);
        Composite top = new Composite(sash, SWT.NONE);
        top.setLayout(new GridLayout());
        ancestorPane = new AncestorPane(top, this);

        Composite panes = new Composite(sash, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        // Zero margins and spacing put the ruler directly between the two panes.
        layout.marginWidth = layout.marginHeight = layout.horizontalSpacing = 0;
        panes.setLayout(layout);
        boolean mirrored = configuration.isMirrored();
        // With a mirrored configuration the target goes left and the source right; getPane looks a
        // pane up by relation, so callers need not know which side it is on.
        leftPane = new DCCompareViewerPane(panes, this, mirrored ? DCChangeRelation.TARGET : DCChangeRelation.SOURCE);
        leftPane.setLayoutData(new GridData(GridData.FILL_BOTH));
        ruler = new Canvas(panes, SWT.DOUBLE_BUFFERED);
        // Because the ruler does not grab horizontal space, it keeps its width hint while the
        // panes share the rest.
        GridData rulerData = new GridData(SWT.CENTER, SWT.FILL, false, true);
        rulerData.widthHint = RULER_WIDTH;
        ruler.setLayoutData(rulerData);
        ruler.addPaintListener(this::paintRuler);
        rightPane = new DCCompareViewerPane(panes, this, mirrored ? DCChangeRelation.SOURCE : DCChangeRelation.TARGET);
        rightPane.setLayoutData(new GridData(GridData.FILL_BOTH));
        // This split is only a starting point: the deferred relayout below replaces it with the
        // summary's measured height.
        sash.setWeights(25, 75);

        // When no toolbar manager is found, the viewer still works but without the two actions.
        ToolBarManager toolBar = CompareViewerPane.getToolBarManager(parent);
        if (toolBar != null) {
            toolBar.add(new Action("Export changes...") {
                @Override
                public void run() {
                    new ExportChangesDialog(DCCompareViewer.this, summary).open();
                }
            });
            toolBar.add(new Action("Analyze with AI") {
                @Override
                public void run() {
                    analyzeWithAI();
                }
            });
            toolBar.update(true);
        }

        ancestorPane.update(summary);
        // The summary table packs its columns later: lay it out again then, giving the summary the height it needs
        UIUtils.asyncExec(() -> {
            if (!sash.isDisposed()) {
                top.layout(true, true);
                int height = top.computeSize(sash.getSize().x, SWT.DEFAULT).y;
                // Example: a sash 600 high and a summary needing 150 give weights 150:450; a
                // summary needing 400 gives max(200, 400), so 400:400, and the bottom never gets
                // less than the top.
                sash.setWeights(height, Math.max(sash.getSize().y - height, height));
            }
        });
        // Both panes load from the one summary, each with its own relation, and are refreshed
        // right after.
        for (DCCompareViewerPane pane : new DCCompareViewerPane[]{leftPane, rightPane}) {
            pane.setInput(summary, pane.getRelation());
            pane.refresh();
        }
    }

    public CompareConfiguration getCompareConfiguration() {
        return configuration;
    }

    public DCSummary getSummary() {
        return summary;
    }

    public DCCompareViewerPane getPane(DCChangeRelation relation) {
        // Relies on the two panes holding opposite relations: any relation the left pane does not
        // hold yields the right pane.
        return leftPane.getRelation() == relation ? leftPane : rightPane;
    }

    public DCCompareViewerPane getOppositePane(DCCompareViewerPane pane) {
        return pane == leftPane ? rightPane : leftPane;
    }

    /**
     * Called by a pane once its rows are loaded: the ruler follows that pane's scrolling from then on.
     */
    public void signalDataLoad(DCCompareViewerPane pane) {
        Spreadsheet spreadsheet = pane.getSpreadsheet();
        // The Set add both checks and records the table, so each table gets one listener; every
        // scroll redraws the ruler because row positions move.
        if (spreadsheet != null && scrollTracked.add(spreadsheet.getControl()) && spreadsheet.getControl().getVerticalBar() != null) {
            spreadsheet.getControl().getVerticalBar().addListener(SWT.Selection, e -> redrawRuler());
        }
        // The ruler redraws on every load, even for a table already tracked, since newly loaded
        // rows may need links.
        redrawRuler();
    }

    public void redrawRuler() {
        if (!ruler.isDisposed()) {
            ruler.redraw();
        }
    }

    private void analyzeWithAI() {
        // A one-element array lets the lambda run in the progress dialog hand the prompt back.
        AIMessage[] message = new AIMessage[1];
        try {
            UIUtils.runInProgressDialog(monitor -> {
                try {
                    message[0] = AIPromptAnalyzeDiff.createPrompt(monitor, summary, DCChangeRelation.SOURCE);
                } catch (DBException e) {
                    // The exception is wrapped so the dialog rethrows it, and the error shown
                    // below reports its cause.
                    throw new InvocationTargetException(e);
                }
            });
        } catch (InvocationTargetException e) {
            DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_ai_error_title, DCMessages.data_compare_ai_collect_error, e.getCause());
            return;
        }
        // When no prompt was produced, no chat view is opened.
        if (message[0] == null) {
            return;
        }
        try {
            AIChatView.show(message[0], AIPromptAnalyzeDiff.ID);
        } catch (Exception e) {
            DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_ai_error_title, DCMessages.data_compare_ai_chat_error, e);
        }
    }

    /**
     * Links the loaded rows of each change: an update joins its two rows, an insert or delete is marked on its own
     * side. Only the first changes whose rows both panes have loaded are walked.
     */
    private void paintRuler(PaintEvent e) {
        Spreadsheet left = leftPane.getSpreadsheet();
        Spreadsheet right = rightPane.getSpreadsheet();
        if (left == null || right == null) {
            return;
        }
        GC gc = e.gc;
        gc.setAntialias(SWT.ON);
        // The sum of both panes' loaded row counts caps how many changes are walked from the start
        // of the default order; the long cast keeps the sum from overflowing int. Example: 30 rows
        // on the left and 25 on the right walk at most 55 changes.
        long loaded = (long) leftPane.getResultSetViewer().getModel().getRowCount() + rightPane.getResultSetViewer().getModel().getRowCount();
        // Try-with-resources closes the iterator even when reading it throws.
        try (DCIterator<DCChange> it = summary.getChangeList().iterator(0, loaded, DCChangeOrder.DEFAULT)) {
            while (it.hasNext()) {
                DCChange change = it.next();
                // A value of -1 means the change has no row on that side, or the row is not loaded
                // or not visible.
                int leftY = rowY(left, leftPane.getResultSetRow(change));
                int rightY = rowY(right, rightPane.getResultSetRow(change));
                gc.setBackground(changeColor(change));
                gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
                // When both rows are visible, a dark gray line joins the left edge at the left row
                // to the right edge at the right row. When only one is visible, an 8-pixel
                // triangle filled with the change color points inward from that edge.
                if (leftY >= 0 && rightY >= 0) {
                    gc.drawLine(0, leftY, RULER_WIDTH, rightY);
                } else if (leftY >= 0) {
                    gc.fillPolygon(new int[]{0, leftY - 4, 8, leftY, 0, leftY + 4});
                } else if (rightY >= 0) {
                    gc.fillPolygon(new int[]{RULER_WIDTH, rightY - 4, RULER_WIDTH - 8, rightY, RULER_WIDTH, rightY + 4});
                }
            }
        } catch (DBException ex) {
            // Nothing is linked when the change list can't be read
        }
    }

    private Color changeColor(DCChange change) {
        // The switch covers the three change kinds: inserts use the theme's added color, while
        // deletes and updates use colors from the left pane's presentation.
        return switch (change) {
            case DCChange.Insert insert -> ResultSetThemeSettings.instance.backgroundAdded;
            case DCChange.Delete delete -> leftPane.getPresentation().getBackgroundDeleted();
            case DCChange.Update update -> leftPane.getPresentation().getBackgroundModified();
        };
    }

    /**
     * The ruler's y of a row's middle, or -1 when the row is not loaded or scrolled out of sight.
     */
    private int rowY(Spreadsheet spreadsheet, ResultSetRow row) {
        Table table = spreadsheet.getControl();
        // A row number at or past the item count is a row the table has not received yet.
        if (row == null || row.getRowNumber() >= table.getItemCount()) {
            return -1;
        }
        // The first row starts below the header; the client area's y is where the header starts (negative when
        // the table's own origin is already below its header, as with GTK).
        int top = ruler.toControl(table.toDisplay(0, table.getClientArea().y)).y + spreadsheet.getHeaderHeight();
        // The item's own bounds, since a smooth scroll can leave the top row partly hidden
        Rectangle bounds = table.getItem(row.getRowNumber()).getBounds();
        // The header top and the row's middle both go through display coordinates into the ruler's
        // own coordinates, since the table and the ruler have different origins.
        int y = ruler.toControl(table.toDisplay(0, bounds.y + bounds.height / 2)).y;
        // A middle above the first data row (under the header) or below the ruler's bottom counts
        // as hidden. Example: with the header top at 0 and a header height of 24, a row whose
        // middle maps to 10 gives -1.
        return y < top || y > ruler.getSize().y ? -1 : y;
    }

    @Override
    public Control getControl() {
        return control;
    }

    @Override
    public Object getInput() {
        return summary;
    }

    @Override
    public ISelection getSelection() {
        // The viewer exposes no selection, and setSelection below ignores whatever it is given.
        return StructuredSelection.EMPTY;
    }

    @Override
    public void refresh() {
        leftPane.refresh();
        rightPane.refresh();
    }

    @Override
    public void setInput(Object input) {
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
    }
}
