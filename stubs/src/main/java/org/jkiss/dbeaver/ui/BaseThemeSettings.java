// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/** Fonts and colours shared by the host's views. Create it on the UI thread. */
public class BaseThemeSettings {
    public static final BaseThemeSettings instance = new BaseThemeSettings();

    public final Font treeAndTableFontBold = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
    public final Font treeAndTableFontItalic = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
    public final Font monospaceFont = JFaceResources.getTextFont();
    public final Color colorError = new Color(255, 220, 220);
    public final Color colorWarning = new Color(255, 245, 200);
}
