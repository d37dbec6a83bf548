// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

/** Options of a ResultSetDataContainer. */
public class ResultSetDataContainerOptions {
    private boolean forceFetchedRowsOnly;

    public boolean isForceFetchedRowsOnly() {
        return forceFetchedRowsOnly;
    }

    public void setForceFetchedRowsOnly(boolean forceFetchedRowsOnly) {
        this.forceFetchedRowsOnly = forceFetchedRowsOnly;
    }
}
