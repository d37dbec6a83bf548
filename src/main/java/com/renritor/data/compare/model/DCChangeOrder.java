package com.renritor.data.compare.model;

/**
 * Order of the changes when they are read back: key order, or grouped by kind (deletes, then
 * updates, then inserts, each group in key order).
 */
public enum DCChangeOrder {
    DEFAULT("Key order"),
    GROUPED("Deletes, updates, inserts");

    /**
     * Display label for this order, returned as given by localizedName().
     */
    private final String name;

    DCChangeOrder(String name) {
        this.name = name;
    }

    public String localizedName() {
        return name;
    }
}
