// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset.spreadsheet;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetPresentation;

/** The grid presentation of a result set viewer, with its change colours. */
public class SpreadsheetPresentation implements IResultSetPresentation {
    /**
     * Fixed colours here; the host takes them from the current colour theme.
     */
    private static final Color BACKGROUND_MODIFIED = new Color(0xFF, 0xF0, 0xB4);
    private static final Color BACKGROUND_DELETED = new Color(0xF8, 0xC8, 0xC8);

    private final Spreadsheet spreadsheet;

    public SpreadsheetPresentation(Composite parent) {
        spreadsheet = new Spreadsheet(parent);
    }

    public Spreadsheet getSpreadsheet() {
        return spreadsheet;
    }

    @Override
    public Control getControl() {
        return spreadsheet.getControl();
    }

    public Color getBackgroundModified() {
        return BACKGROUND_MODIFIED;
    }

    public Color getBackgroundDeleted() {
        return BACKGROUND_DELETED;
    }
}
