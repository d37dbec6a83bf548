// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.exec;

public class DBCStatistics {
    private long rowsFetched;

    public long getRowsFetched() { return rowsFetched; }
    public void setRowsFetched(long rowsFetched) { this.rowsFetched = rowsFetched; }
}
