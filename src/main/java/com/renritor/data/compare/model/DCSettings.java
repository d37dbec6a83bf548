package com.renritor.data.compare.model;

import java.util.List;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * What one comparison compares: the two sides and the mapped (non-key) attribute pairs.
 */
public class DCSettings {

    /**
     * A compared non-key attribute pair.
     */
    public record Mapping(DBSAttributeBase source, DBSAttributeBase target) {
    }

    private final DCInput left;
    private final DCInput right;
    private final List<Mapping> mappings;

    public DCSettings(DCInput left, DCInput right, List<Mapping> mappings) {
        this.left = left;
        this.right = right;
        // List.copyOf takes an immutable copy, so later changes to the caller's list have no
        // effect. A null list or null element throws.
        this.mappings = List.copyOf(mappings);
    }

    public DCInput getLeftInput() {
        return left;
    }

    public DCInput getRightInput() {
        return right;
    }

    public DCInput getInput(DCChangeRelation relation) {
        return relation.isSource() ? left : right;
    }

    /**
     * The mapped attributes of one side, in mapping order.
     */
    public List<DBSAttributeBase> getMappings(DCChangeRelation relation) {
        // The result is parallel to the mapping list: index i on SOURCE and index i on TARGET are
        // the same pair.
        return mappings.stream().map(m -> relation.isSource() ? m.source() : m.target()).toList();
    }

    /**
     * The target attribute paired with a source attribute (mapping or key), or null.
     */
    public DBSAttributeBase getMappingTarget(DBSAttributeBase source) {
        return counterpart(source, true);
    }

    /**
     * Mappings are searched before keys. Key columns pair by array position, so the other side
     * must have at least as many keys.
     */
    private DBSAttributeBase counterpart(DBSAttributeBase attribute, boolean fromSource) {
        for (Mapping mapping : mappings) {
            if (attribute.equals(fromSource ? mapping.source() : mapping.target())) {
                return fromSource ? mapping.target() : mapping.source();
            }
        }
        DBSAttributeBase[] from = (fromSource ? left : right).getKeys();
        for (int i = 0; i < from.length; i++) {
            if (attribute.equals(from[i])) {
                return (fromSource ? right : left).getKeys()[i];
            }
        }
        return null;
    }
}
