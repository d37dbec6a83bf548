// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

public record DBSEntityConstraintType(String getName, boolean isUnique) {
    /**
     * Only these two here; DBeaver also has foreign keys and checks.
     */
    public static final DBSEntityConstraintType PRIMARY_KEY = new DBSEntityConstraintType("PRIMARY KEY", true);
    public static final DBSEntityConstraintType UNIQUE_KEY = new DBSEntityConstraintType("UNIQUE", true);

    @Override public String toString() { return getName; }
}
