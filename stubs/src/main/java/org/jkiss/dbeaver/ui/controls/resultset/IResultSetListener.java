// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import org.eclipse.jface.viewers.SelectionChangedEvent;

/** Told after a load and after a selection change of a result set viewer. */
public interface IResultSetListener {
    void handleResultSetLoad();

    void handleResultSetChange();

    void handleResultSetSelectionChange(SelectionChangedEvent event);
}
