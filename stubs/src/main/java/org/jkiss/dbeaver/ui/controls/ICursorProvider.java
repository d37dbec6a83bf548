// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/** A label provider that gives the mouse cursor shown over its cells. */
public interface ICursorProvider {
    Cursor getCursor(Object element);

    /** Sets the control's cursor from the label provider of the cell under the mouse. */
    static void enableFor(ColumnViewer viewer) {
        Control control = viewer.getControl();
        control.addListener(SWT.MouseMove, e -> {
            Cursor cursor = null;
            ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
            if (cell != null && viewer.getLabelProvider(cell.getColumnIndex()) instanceof ICursorProvider provider) {
                cursor = provider.getCursor(cell.getElement());
            }
            if (control.getCursor() != cursor) {
                control.setCursor(cursor);
            }
        });
        control.addListener(SWT.MouseExit, e -> control.setCursor(null));
    }
}
