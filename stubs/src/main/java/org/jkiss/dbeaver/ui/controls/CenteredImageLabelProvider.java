// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/** Draws only an image, centered in the cell (with the background of an IColorProvider subclass). */
public abstract class CenteredImageLabelProvider extends OwnerDrawLabelProvider {

    protected abstract Image getImage(Object element);

    @Override
    protected void measure(Event event, Object element) {
        Image image = getImage(element);
        if (image != null) {
            Rectangle bounds = image.getBounds();
            event.width = Math.max(event.width, bounds.width);
            event.height = Math.max(event.height, bounds.height);
        }
    }

    @Override
    protected void erase(Event event, Object element) {
        Color background = this instanceof IColorProvider provider ? provider.getBackground(element) : null;
        if (background != null && (event.detail & SWT.SELECTED) == 0) {
            Color old = event.gc.getBackground();
            event.gc.setBackground(background);
            event.gc.fillRectangle(cellBounds(event));
            event.gc.setBackground(old);
            event.detail &= ~SWT.BACKGROUND;
        }
        super.erase(event, element);
    }

    @Override
    protected void paint(Event event, Object element) {
        Image image = getImage(element);
        if (image == null) {
            return;
        }
        Rectangle cell = cellBounds(event);
        Rectangle bounds = image.getBounds();
        event.gc.drawImage(image, cell.x + Math.max(0, (cell.width - bounds.width) / 2),
            cell.y + Math.max(0, (cell.height - bounds.height) / 2));
    }

    private static Rectangle cellBounds(Event event) {
        if (event.item instanceof TableItem item) {
            return item.getBounds(event.index);
        }
        return event.item instanceof TreeItem item ? item.getBounds(event.index) : event.getBounds();
    }
}
