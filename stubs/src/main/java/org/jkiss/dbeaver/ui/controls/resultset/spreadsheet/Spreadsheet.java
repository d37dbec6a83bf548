// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset.spreadsheet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/** The grid of a spreadsheet presentation: an SWT table with one item per model row. */
public class Spreadsheet {
    /**
     * The grid is a plain SWT Table here; the host's spreadsheet is its own custom-drawn grid
     * control, not a Table.
     */
    private final Table table;

    public Spreadsheet(Composite parent) {
        table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    public Table getControl() {
        return table;
    }

    public int getTopIndex() {
        return table.getTopIndex();
    }

    /** Selects a row without notifying selection listeners and without scrolling (showItem places it). */
    public void setSelection(int row) {
        table.deselectAll();
        table.select(row);
    }

    /**
     * Scrolls at once so that the row is topOffset rows below the top. Not through setTopIndex: on GTK that scrolls
     * in an animation driven by the frame clock, which may stop after a frame (as under Xvfb).
     */
    public void showItem(int row, int topOffset) {
        table.getVerticalBar().setSelection(Math.max(0, row - topOffset) * table.getItemHeight());
    }

    public int getHeaderHeight() {
        return table.getHeaderHeight();
    }
}
