package com.renritor.data.compare.model;

import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

/**
 * One side of a comparison: a data container and its key columns.
 */
public class DCInput {
    /**
     * The data container this side reads rows from.
     */
    private final DBSDataContainer container;
    /**
     * Key columns in key order. Both sides' key arrays pair up by position, as
     * DCSettings.counterpart relies on.
     */
    private final DBSAttributeBase[] keys;

    public DCInput(DBSDataContainer container, DBSAttributeBase[] keys) {
        this.container = container;
        this.keys = keys;
    }

    public DBSDataContainer getContainer() {
        return container;
    }

    public DBSAttributeBase[] getKeys() {
        return keys;
    }

    public String getName() {
        return DBUtils.getObjectFullName(container, DBPEvaluationContext.UI);
    }

    public String getDescription() {
        return container.getDescription();
    }

    /**
     * The container's own context (a query's), else its data source's default one.
     */
    public DBCExecutionContext getExecutionContext() {
        return DBUtils.getDefaultContext(container, false);
    }

    /**
     * A new filter with one constraint per key column, ordering by the keys in key order.
     */
    public DBDDataFilter getFilter() {
        // Every call builds a new filter, so callers may change it freely.
        DBDDataFilter filter = new DBDDataFilter();
        for (int i = 0; i < keys.length; i++) {
            DBDAttributeConstraint constraint = new DBDAttributeConstraint(keys[i]);
            // Order positions are 1-based. For keys [id, ver], id sorts first (1) and ver second
            // (2), so rows come back sorted by the whole key.
            constraint.setOrderPosition(i + 1);
            filter.addConstraint(constraint);
        }
        return filter;
    }
}
