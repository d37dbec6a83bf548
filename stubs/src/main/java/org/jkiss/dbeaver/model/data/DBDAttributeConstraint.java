// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/** A filter entry: a condition (operator and value; a value alone means EQUALS) and an order position (> 0 orders). */
public class DBDAttributeConstraint {
    private final DBSAttributeBase attribute;
    private DBCLogicalOperator operator;
    private Object value;
    private int orderPosition;
    /**
     * No setter exists for this in this stub, so it stays false unless copied from another
     * constraint, whereas DBeaver's own constraint class lets callers set descending order
     * directly.
     */
    private boolean orderDescending;

    public DBDAttributeConstraint(DBSAttributeBase attribute) { this.attribute = attribute; }

    public DBDAttributeConstraint(DBDAttributeConstraint source) {
        this(source.attribute);
        operator = source.operator;
        value = source.value;
        orderPosition = source.orderPosition;
        orderDescending = source.orderDescending;
    }

    public DBSAttributeBase getAttribute() { return attribute; }
    public String getAttributeName() { return attribute.getName(); }
    public DBCLogicalOperator getOperator() { return operator; }
    public void setOperator(DBCLogicalOperator operator) { this.operator = operator; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public int getOrderPosition() { return orderPosition; }
    public void setOrderPosition(int orderPosition) { this.orderPosition = orderPosition; }
    public boolean isOrderDescending() { return orderDescending; }
    public boolean hasCondition() { return operator != null || value != null; }

    public boolean matches(DBSAttributeBase attr, boolean byName) {
        return attr == attribute || (byName && attr != null && attr.getName().equals(attribute.getName()));
    }
}
