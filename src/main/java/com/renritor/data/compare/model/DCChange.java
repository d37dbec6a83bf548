package com.renritor.data.compare.model;

import java.util.Arrays;

import org.jkiss.dbeaver.model.data.DBDAttributeValue;

/**
 * One difference found on the key columns. Value arrays are positional: keys follow the key
 * order of the inputs, Insert/Delete values follow the mappings of the settings. Two reads of
 * one change are equal: same kind, same key values.
 */
public sealed interface DCChange {

    /**
     * Key values in key order, under the key attributes of the side the row was read from.
     */
    DBDAttributeValue[] keys();

    /**
     * Key only in the target; values are the target row's mapped values (target attributes).
     */
    record Insert(DBDAttributeValue[] keys, DBDAttributeValue[] values) implements DCChange {
        /**
         * Equality ignores the attributes and the non-key values: an Insert and a Delete with the
         * same keys differ only by class.
         */
        @Override public boolean equals(Object other) { return DCChange.equal(this, other); }
        @Override public int hashCode() { return Arrays.deepHashCode(keyValues(this)); }
    }

    /**
     * Key only in the source; values are the source row's mapped values (source attributes).
     */
    record Delete(DBDAttributeValue[] keys, DBDAttributeValue[] values) implements DCChange {
        @Override public boolean equals(Object other) { return DCChange.equal(this, other); }
        @Override public int hashCode() { return Arrays.deepHashCode(keyValues(this)); }
    }

    /**
     * Key on both sides: the differing values under their source attributes, and at the same
     * positions the target's values under the target attributes.
     */
    record Update(DBDAttributeValue[] keys, DBDAttributeValue[] sourceValues, DBDAttributeValue[] targetValues) implements DCChange {
        @Override public boolean equals(Object other) { return DCChange.equal(this, other); }
        @Override public int hashCode() { return Arrays.deepHashCode(keyValues(this)); }
    }

    private static boolean equal(DCChange change, Object other) {
        // deepEquals compares array-valued keys, such as byte arrays, by content, matching
        // deepHashCode.
        return other != null && other.getClass() == change.getClass() && Arrays.deepEquals(keyValues(change), keyValues((DCChange) other));
    }

    private static Object[] keyValues(DCChange change) {
        return Arrays.stream(change.keys()).map(DBDAttributeValue::getValue).toArray();
    }
}
