// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.data;

import java.util.*;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/** Constraints of a read; conditions are joined with AND, or with OR under useDisjunctiveNormalForm. */
public class DBDDataFilter {
    private final List<DBDAttributeConstraint> constraints = new ArrayList<>();
    private boolean useDisjunctiveNormalForm;

    public DBDDataFilter() {
    }

    /** A deep copy; null gives an empty filter. */
    public DBDDataFilter(DBDDataFilter source) {
        if (source != null) {
            source.constraints.forEach(c -> constraints.add(new DBDAttributeConstraint(c)));
            useDisjunctiveNormalForm = source.useDisjunctiveNormalForm;
        }
    }

    public List<DBDAttributeConstraint> getConstraints() { return constraints; }
    public void addConstraint(DBDAttributeConstraint constraint) { constraints.add(constraint); }
    public boolean isUseDisjunctiveNormalForm() { return useDisjunctiveNormalForm; }
    public void setUseDisjunctiveNormalForm(boolean value) { useDisjunctiveNormalForm = value; }

    /** The attribute's constraint, else (byName) one of an attribute of the same name, else null. */
    public DBDAttributeConstraint getConstraint(DBSAttributeBase attribute, boolean byName) {
        return constraints.stream().filter(c -> c.matches(attribute, false)).findFirst()
            .orElse(byName ? constraints.stream().filter(c -> c.matches(attribute, true)).findFirst().orElse(null) : null);
    }

    /** Constraints with orderPosition > 0, by position. */
    public List<DBDAttributeConstraint> getOrderConstraints() {
        return constraints.stream().filter(c -> c.getOrderPosition() > 0).sorted(Comparator.comparingInt(DBDAttributeConstraint::getOrderPosition)).toList();
    }
}
