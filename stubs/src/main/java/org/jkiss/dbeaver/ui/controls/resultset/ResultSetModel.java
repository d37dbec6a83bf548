// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDRowIdentifier;
import org.jkiss.dbeaver.model.virtual.DBVEntity;

/** The fetched data of a result set viewer: attributes (with visibility) and rows. */
public class ResultSetModel {
    private List<DBDAttributeBinding> attributes = List.of();
    private final Set<DBDAttributeBinding> hidden = new HashSet<>();
    private final List<ResultSetRow> rows = new ArrayList<>();

    /** Replaces the data; the attribute list index of a value is its index in each row. */
    public void setData(List<DBDAttributeBinding> attributes, List<Object[]> values) {
        this.attributes = List.copyOf(attributes);
        hidden.clear();
        rows.clear();
        for (Object[] row : values) {
            rows.add(new ResultSetRow(rows.size(), row));
        }
    }

    public List<DBDAttributeBinding> getAttributes() {
        return attributes;
    }

    public List<DBDAttributeBinding> getVisibleAttributes() {
        return attributes.stream().filter(a -> !hidden.contains(a)).toList();
    }

    public boolean isAttributeVisible(DBDAttributeBinding attribute) {
        return !hidden.contains(attribute);
    }

    public void setAttributeVisibility(DBDAttributeBinding attribute, boolean visible) {
        if (visible) {
            hidden.remove(attribute);
        } else {
            hidden.add(attribute);
        }
    }

    public List<ResultSetRow> getAllRows() {
        return rows;
    }

    public ResultSetRow getRow(int index) {
        return rows.get(index);
    }

    public int getRowCount() {
        return rows.size();
    }

    /** No key is known for fetched results: callers fall back to the virtual entity. */
    public DBDRowIdentifier getDefaultRowIdentifier() {
        return null;
    }

    public DBVEntity getVirtualEntity(boolean create) {
        return create ? new DBVEntity(attributes) : null;
    }
}
