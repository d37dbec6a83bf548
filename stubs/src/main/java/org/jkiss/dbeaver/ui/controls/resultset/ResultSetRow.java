// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.data.DBDAttributeBinding;

/** One fetched row: values by attribute index, its number, state and recorded changes. */
public class ResultSetRow {
    public static final int STATE_NORMAL = 1;
    public static final int STATE_ADDED = 2;

    public Object[] values;
    private final int rowNumber;
    private int state = STATE_NORMAL;
    private final Map<DBDAttributeBinding, Object> changes = new HashMap<>();

    public ResultSetRow(int rowNumber, Object[] values) {
        this.rowNumber = rowNumber;
        this.values = values;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    /** Position in the grid; rows are shown in model order. */
    public int getVisualNumber() {
        return rowNumber;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void addChange(DBDAttributeBinding attribute, Object newValue) {
        changes.put(attribute, newValue);
    }

    public boolean isChanged() {
        return !changes.isEmpty();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
