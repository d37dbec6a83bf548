// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

/** A part that has an active result set. */
public interface IResultSetProvider {
    IResultSetController getResultSetController();
}
