/*
 * Matches the rows of two loaded result set models by key and marks how they differ.
 * performCompare takes a row identifier for each side: the model's default one, or else the best
 * key of its virtual entity. It hashes every row by those key columns and walks the left rows to
 * pair each with a right row. Paired rows get their cell differences recorded and are linked in
 * two identity maps. Unmatched rows and rows with a repeated key are set to STATE_ADDED and
 * counted. The maps, counters, change lists and missing-attribute sets hold the result and are
 * read through the getters. Nothing resets them, so a second call adds to the first call's
 * results.
 */
package com.renritor.data.compare.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDRowIdentifier;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.virtual.DBVEntity;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetModel;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetRow;

public class DataCompareEngine {

    /**
     * Identity maps key rows by object reference, not by any equals the row class may define.
     */
    private Map<ResultSetRow, ResultSetRow> leftToRightMap = new IdentityHashMap<>();
    private Map<ResultSetRow, ResultSetRow> rightToLeftMap = new IdentityHashMap<>();
    private int leftRowAdded;
    private int leftRowDuplicated;
    private int rightRowAdded;
    private int rightRowDuplicated;
    private List<ResultSetRow> leftRowsChanged = new ArrayList<>();
    /**
     * Holds the left row of each pair whose right row changed, so both change lists refer to rows
     * of the left model.
     */
    private List<ResultSetRow> rightRowsChanged = new ArrayList<>();
    /**
     * Left visible attributes that have no right attribute of the same name, or one of a different
     * data kind. The set is filled only while matched rows are compared, so it stays empty when no
     * rows pair.
     */
    private Set<DBDAttributeBinding> leftAttrMissing = new HashSet<>();
    private Set<DBDAttributeBinding> rightAttrMissing = new HashSet<>();

    public List<ResultSetRow> getLeftRowsChanged() {
        return leftRowsChanged;
    }

    public List<ResultSetRow> getRightRowsChanged() {
        return rightRowsChanged;
    }

    public Map<ResultSetRow, ResultSetRow> getLeftToRightMap() {
        return leftToRightMap;
    }

    public Map<ResultSetRow, ResultSetRow> getRightToLeftMap() {
        return rightToLeftMap;
    }

    public Set<DBDAttributeBinding> getLeftAttrMissing() {
        return leftAttrMissing;
    }

    public Set<DBDAttributeBinding> getRightAttrMissing() {
        return rightAttrMissing;
    }

    public int getLeftRowAdded() {
        return leftRowAdded;
    }

    public int getLeftRowDuplicated() {
        return leftRowDuplicated;
    }

    public int getRightRowAdded() {
        return rightRowAdded;
    }

    public int getRightRowDuplicated() {
        return rightRowDuplicated;
    }

    public boolean hasChanges() {
        // True when at least one left row received a cell change; the right change list is not
        // consulted.
        return !leftRowsChanged.isEmpty();
    }

    public void performCompare(DBRProgressMonitor monitor, IResultSetController leftViewer, IResultSetController rightViewer) {
        ResultSetModel leftModel = leftViewer.getModel();
        ResultSetModel rightModel = rightViewer.getModel();

        DBDRowIdentifier id1 = getRowIdentifier(leftModel);
        DBDRowIdentifier id2 = getRowIdentifier(rightModel);

        int[] id1Indexes = makeIdentifierIndexes(id1);
        int[] id2Indexes = makeIdentifierIndexes(id2);

        Map<DataCompareRowId, ResultSetRow> leftRowMap = new HashMap<>();
        Map<DataCompareRowId, ResultSetRow> rightRowMap = new HashMap<>();

        List<ResultSetRow> leftAllRows = leftModel.getAllRows();
        List<ResultSetRow> rightAllRows = rightModel.getAllRows();

        // Map rows with identifiers
        leftAllRows.forEach(row -> leftRowMap.putIfAbsent(new DataCompareRowId(row, id1Indexes), row));
        // putIfAbsent keeps the first row for each key. With left rows A and B both keyed id=1,
        // only A is in leftRowMap.
        rightAllRows.forEach(row -> rightRowMap.putIfAbsent(new DataCompareRowId(row, id2Indexes), row));

        // Indexed by getRowNumber, so row numbers must run from 0 up to the list size minus one.
        boolean[] leftRowsChecked = new boolean[leftAllRows.size()];
        boolean[] rightRowsChecked = new boolean[rightAllRows.size()];

        for (int i = 0; i < leftAllRows.size(); i++) {
            ResultSetRow leftRow = leftAllRows.get(i);
            // The left row is looked up with the left key indexes against right-side keys.
            // DataCompareRowId compares key values position by position, so both identifiers must
            // list their key columns in the same order.
            ResultSetRow rightRow = rightRowMap.get(new DataCompareRowId(leftRow, id1Indexes));
            if (rightRow == null) {
                // No row found in right document
                leftRow.setState(ResultSetRow.STATE_ADDED);
                leftRowAdded++;
                continue;
            }
            // The right row was already taken by an earlier left row with the same key. With left
            // rows A(id=1) and B(id=1) and right row C(id=1), A pairs with C, while B lands here,
            // is marked added, and leftRowDuplicated becomes 1.
            if (rightRowsChecked[rightRow.getRowNumber()]) {
                // Already checked
                leftRow.setState(ResultSetRow.STATE_ADDED);
                leftRowDuplicated++;
                continue;
            }
            leftToRightMap.put(leftRow, rightRow);
            rightToLeftMap.put(rightRow, leftRow);

            compareRows(leftModel, leftRow, rightModel, rightRow, leftAttrMissing);
            // The comparison runs in both directions. The first call records differences on the
            // left row and collects left-only attributes; the second does the same for the right
            // row.
            compareRows(rightModel, rightRow, leftModel, leftRow, rightAttrMissing);
            leftRowsChecked[i] = true;
            rightRowsChecked[rightRow.getRowNumber()] = true;

            // Put rows to changed list
            if (leftRow.isChanged()) {
                leftRowsChanged.add(leftRow);
            }
            if (rightRow.isChanged()) {
                // Map back to the left
                rightRowsChanged.add(leftRow);
            }
        }

        for (int i = 0; i < rightAllRows.size(); i++) {
            ResultSetRow rightRow = rightAllRows.get(i);
            // The reverse lookup finds right rows whose key does not exist on the left.
            ResultSetRow leftRow = leftRowMap.get(new DataCompareRowId(rightRow, id2Indexes));
            if (leftRow == null) {
                // No row found in left document
                rightRow.setState(ResultSetRow.STATE_ADDED);
                rightRowAdded++;
                continue;
            }
            // The key exists on the left, but this right row was never paired. That happens when
            // it was not the first right row with that key: with right rows C(id=1) and D(id=1)
            // and left row A(id=1), the map holds only C, so A pairs with C and D is counted as
            // duplicated.
            if (!rightRowsChecked[rightRow.getRowNumber()]) {
                // Duplicate key: the left row was matched with another right row
                rightRow.setState(ResultSetRow.STATE_ADDED);
                rightRowDuplicated++;
                continue;
            }
            // Already checked
        }
    }

    private void compareRows(ResultSetModel leftModel, ResultSetRow leftRow, ResultSetModel rightModel, ResultSetRow rightRow, Set<DBDAttributeBinding> missingAttributes) {
        for (DBDAttributeBinding la : leftModel.getVisibleAttributes()) {
            // Attributes are matched by name, not by position, so the two sides may order their
            // columns differently.
            DBDAttributeBinding ra = DBUtils.findObject(rightModel.getVisibleAttributes(), la.getName());
            if (ra == null || isDifferentAttributes(la, ra)) {
                // The attribute is added once for every matched row, but the set keeps only one
                // entry.
                missingAttributes.add(la);
                continue;
            }
            // Row values are indexed by each attribute's ordinal position in its own model.
            Object leftValue = leftRow.values[la.getOrdinalPosition()];
            Object rightValue = rightRow.values[ra.getOrdinalPosition()];
            if (DBUtils.compareDataValues(leftValue, rightValue) != 0) {
                // Values differs
                leftRow.addChange(la, rightValue);
            }
        }
    }

    private boolean isDifferentAttributes(DBDAttributeBinding a1, DBDAttributeBinding a2) {
        // Only the data kind is checked, because the caller has already matched the names.
        if (a1.getDataKind() != a2.getDataKind()) {
            return true;
        }
        return false;
    }

    private int[] makeIdentifierIndexes(DBDRowIdentifier id) {
        List<DBDAttributeBinding> attributes = id.getAttributes();
        int[] indexes = new int[attributes.size()];
        for (int i = 0; i < indexes.length; i++) {
            // These ordinal positions are later used as indexes into row.values by
            // DataCompareRowId.
            indexes[i] = attributes.get(i).getOrdinalPosition();
        }
        return indexes;
    }

    private DBDRowIdentifier getRowIdentifier(ResultSetModel model) {
        DBDRowIdentifier id = model.getDefaultRowIdentifier();
        // Falls back to the virtual entity's best identifier when the model has no default
        // identifier or it is not valid.
        if (id == null || !id.isValidIdentifier()) {
            DBVEntity vEntity = model.getVirtualEntity(true);
            id = new DBDRowIdentifier(vEntity, vEntity.getBestIdentifier());
        }
        return id;
    }

}
