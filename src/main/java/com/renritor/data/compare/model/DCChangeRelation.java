package com.renritor.data.compare.model;

/**
 * The two sides of a comparison: SOURCE (left, the older data) and TARGET (right, the newer).
 */
public enum DCChangeRelation {
    SOURCE,
    TARGET;

    public boolean isSource() {
        return this == SOURCE;
    }

    public boolean isTarget() {
        return this == TARGET;
    }

    /**
     * Whether the change has a row on this side: SOURCE goes with Update and Delete, TARGET with
     * Update and Insert.
     */
    public boolean isRelated(DCChange change) {
        // An Update has a row on both sides, so it relates to either side; Insert relates only to
        // TARGET and Delete only to SOURCE.
        return change instanceof DCChange.Update
            || (isSource() ? change instanceof DCChange.Delete : change instanceof DCChange.Insert);
    }
}
