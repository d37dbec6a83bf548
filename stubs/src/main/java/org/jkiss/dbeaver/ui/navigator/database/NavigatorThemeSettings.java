// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.navigator.database;

import org.eclipse.swt.graphics.Color;

/** Colours of the navigator. */
public class NavigatorThemeSettings {
    public static final NavigatorThemeSettings instance = new NavigatorThemeSettings();

    public final Color hintColor = new Color(128, 128, 128);
}
