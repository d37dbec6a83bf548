package com.renritor.data.compare.ui;

import org.jkiss.dbeaver.ui.controls.resultset.ResultSetRow;
import org.jkiss.utils.CommonUtils;

/**
 * Hash key built from the key columns of one row. Each side passes its own index array, so keys
 * from both sides can compare.
 */
public class DataCompareRowId {

    private final ResultSetRow row;
    private final int[] keyIndexes;

    public DataCompareRowId(ResultSetRow row, int[] keyIndexes) {
        this.row = row;
        this.keyIndexes = keyIndexes;
    }

    public ResultSetRow getRow() {
        return row;
    }

    @Override
    public int hashCode() {
        // Sum of the key values' hashes, with null counted as 0. Order is ignored, so (1,2) and
        // (2,1) collide, and equals then tells them apart. Numbers hash by value, as equals
        // compares them, so a Long 5 and a BigDecimal 5 land together.
        int hash = 0;
        for (int i = 0; i < keyIndexes.length; i++) {
            Object val = row.values[keyIndexes[i]];
            if (val != null) {
                hash += val instanceof Number number ? Double.hashCode(number.doubleValue()) : val.hashCode();
            }
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataCompareRowId)) {
            return false;
        }
        DataCompareRowId cmp = (DataCompareRowId) obj;
        // Keys of different width are never equal.
        if (keyIndexes.length != cmp.keyIndexes.length) {
            return false;
        }
        for (int i = 0; i < keyIndexes.length; i++) {
            Object val1 = row.values[keyIndexes[i]];
            Object val2 = cmp.row.values[cmp.keyIndexes[i]];
            // Compared by value here, for example an Integer 5 and a Long 5 match.
            if (val1 instanceof Number && val2 instanceof Number) {
                // Compare numbers by value regardless of their class
                if (CommonUtils.compareNumbers((Number) val1, (Number) val2) == 0) {
                    continue;
                } else {
                    return false;
                }
            }
            if (!CommonUtils.equalObjects(val1, val2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return row.toString();
    }

}
