/*
 * Holds the outcome of one finished comparison: its settings, the stored change list, the counts
 * of inserted, deleted and modified rows, the number of keys compared and the elapsed time. All
 * fields are final and set once by the constructor. The total of differing rows is not stored but
 * summed on each call.
 */
package com.renritor.data.compare.model;

/**
 * Result of one comparison: the kept changes, their counts and the time it took.
 */
public class DCSummary {
    private final DCSettings settings;
    private final DCChangeList changeList;
    private final long inserted;
    private final long deleted;
    private final long modified;
    private final long compared;
    private final long compareTime;

    public DCSummary(DCSettings settings, DCChangeList changeList, long inserted, long deleted, long modified, long compared, long compareTime) {
        this.settings = settings;
        this.changeList = changeList;
        this.inserted = inserted;
        this.deleted = deleted;
        this.modified = modified;
        this.compared = compared;
        this.compareTime = compareTime;
    }

    public DCSettings getSettings() {
        return settings;
    }

    public DCChangeList getChangeList() {
        return changeList;
    }

    public long getInsertedRowsCount() {
        return inserted;
    }

    public long getDeletedRowsCount() {
        return deleted;
    }

    public long getModifiedRowsCount() {
        return modified;
    }

    /**
     * Distinct keys looked at, on either side.
     */
    public long getTotalComparedRowsCount() {
        return compared;
    }

    public long getTotalDifferentRowsCount() {
        // For example, 3 inserted, 2 deleted and 5 modified rows give 10.
        return inserted + deleted + modified;
    }

    /**
     * Milliseconds.
     */
    public long getCompareTime() {
        return compareTime;
    }
}
