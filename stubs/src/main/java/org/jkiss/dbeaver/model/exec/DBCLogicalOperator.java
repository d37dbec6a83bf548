// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.exec;

/** Filter operators; IN takes an Object[] (or a Collection) value, IS_NULL and IS_NOT_NULL none. */
public enum DBCLogicalOperator {
    /**
     * Fewer constants than DBeaver's enum, which also has LESS_EQUALS, for example.
     */
    EQUALS("="), NOT_EQUALS("<>"), GREATER(">"), GREATER_EQUALS(">="), LESS("<"), LIKE("LIKE"),
    IN("IN"), IS_NULL("IS NULL"), IS_NOT_NULL("IS NOT NULL");

    private final String expression;

    DBCLogicalOperator(String expression) { this.expression = expression; }
    public String getExpression() { return expression; }
}
