// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPImage;

/**
 * Turns icons into SWT images (UI thread only), cached. An icon with a resolved file is loaded from
 * it; any other gets a small drawn image chosen from its id.
 */
public class DBeaverIcons {
    private static final Map<String, Image> images = new HashMap<>();

    public static Image getImage(DBPImage icon) {
        if (icon == null) {
            return null;
        }
        URL url = icon.getURL();
        String id = icon instanceof DBIcon dbIcon ? dbIcon.getId() : String.valueOf(icon.getLocation());
        String key = url != null ? url.toString() : id;
        Image image = images.get(key);
        if (image == null || image.isDisposed()) {
            image = url != null ? ImageDescriptor.createFromURL(url).createImage(false) : null;
            if (image == null) {
                image = draw(id);
            }
            images.put(key, image);
        }
        return image;
    }

    public static ImageDescriptor getImageDescriptor(DBPImage icon) {
        Image image = getImage(icon);
        return image == null ? null : ImageDescriptor.createFromImage(image);
    }

    /** A plain 16x16 picture: check boxes, message signs, a grip, or a coloured tile with a letter. */
    private static Image draw(String id) {
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        String name = id.toLowerCase();
        Image canvas = new Image(display, 16, 16);
        GC gc = new GC(canvas);
        gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, 16, 16);
        gc.setAntialias(SWT.ON);
        gc.setLineWidth(2);
        if (name.startsWith("check_")) {
            gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
            gc.setLineWidth(1);
            gc.drawRectangle(2, 2, 11, 11);
            if (name.equals("check_on")) {
                gc.setLineWidth(2);
                gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GREEN));
                gc.drawPolyline(new int[]{4, 8, 7, 11, 12, 4});
            }
        } else if (name.startsWith("separator")) {
            gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
            gc.setLineWidth(1);
            gc.drawLine(3, 7, 12, 7);
            gc.drawLine(3, 9, 12, 9);
        } else if (name.contains("error") || name.contains("warn") || name.contains("info")) {
            boolean warning = name.contains("warn");
            gc.setBackground(display.getSystemColor(name.contains("error") ? SWT.COLOR_RED : warning ? SWT.COLOR_DARK_YELLOW : SWT.COLOR_BLUE));
            if (warning) {
                gc.fillPolygon(new int[]{8, 1, 15, 14, 1, 14});
            } else {
                gc.fillOval(1, 1, 14, 14);
            }
            drawLetter(gc, display, name.contains("info") ? "i" : "!", warning ? 2 : 0);
        } else {
            gc.setBackground(new org.eclipse.swt.graphics.Color(tileColour(id)));
            gc.fillRoundRectangle(1, 1, 14, 14, 4, 4);
            String base = id.substring(id.lastIndexOf('_') + 1);
            drawLetter(gc, display, base.isEmpty() ? "?" : base.substring(0, 1).toUpperCase(), 0);
        }
        gc.dispose();
        ImageData data = canvas.getImageData();
        canvas.dispose();
        data.transparentPixel = data.palette.getPixel(new RGB(255, 255, 255));
        return new Image(display, data);
    }

    private static void drawLetter(GC gc, Display display, String letter, int dy) {
        gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
        var extent = gc.textExtent(letter);
        gc.drawText(letter, (16 - extent.x) / 2, (16 - extent.y) / 2 + dy, true);
    }

    private static RGB tileColour(String id) {
        float hue = Math.floorMod(id.hashCode(), 360);
        return new RGB(hue, 0.55f, 0.7f);
    }
}
