// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import org.eclipse.swt.graphics.Color;

/** Result set colours. */
public class ResultSetThemeSettings {
    public static final ResultSetThemeSettings instance = new ResultSetThemeSettings();

    public final Color backgroundAdded = new Color(0xC8, 0xF0, 0xC8);
}
