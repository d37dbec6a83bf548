// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import org.eclipse.swt.widgets.Control;

/** The visual form of a result set viewer. */
public interface IResultSetPresentation {
    Control getControl();
}
