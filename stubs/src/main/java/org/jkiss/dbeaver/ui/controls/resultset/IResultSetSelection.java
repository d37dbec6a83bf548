// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/** Selection of a result set viewer: its selected rows. */
public interface IResultSetSelection extends IStructuredSelection {
    List<ResultSetRow> getSelectedRows();
}
