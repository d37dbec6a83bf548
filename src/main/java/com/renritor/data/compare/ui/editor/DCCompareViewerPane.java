/*
 * Shows one side of a data comparison in an embedded result set viewer, loading only the rows that
 * take part in changes for that side and coloring their cells by change type. The viewer calls
 * back into this pane as its container. getDataContainer wraps the side's input container in
 * FilteredDataContainer, whose readData builds key IN-filters for the requested page through
 * createFilter. createFilter also records the two-way row/change mapping in changeByRow and
 * rowByChange, which the cell decorator and selection syncing read afterwards. Data can load only
 * after setInput supplies a summary, because getDataContainer returns null until then. On a
 * selection change, the pane scrolls the opposite pane, taken from compareViewer, to the row of
 * the same change.
 */
package com.renritor.data.compare.ui.editor;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeList;
import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCInput;
import com.renritor.data.compare.model.DCIterator;
import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDAttributeDecorator;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetContainer;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetDecorator;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetListener;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetPresentation;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetSelection;
import org.jkiss.dbeaver.ui.controls.resultset.QueryResultsDecorator;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetModel;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetRow;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetThemeSettings;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.jkiss.dbeaver.ui.controls.resultset.spreadsheet.Spreadsheet;
import org.jkiss.dbeaver.ui.controls.resultset.spreadsheet.SpreadsheetPresentation;

@SuppressWarnings({"MagicNumber"})
public class DCCompareViewerPane extends Composite implements IResultSetContainer, IResultSetListener {
    // Page of related changes: offset is how many changes for this side to skip, count is how many
    // to take at most; readData never passes negative values.
    private record ChangeSetRange(long offset, long count) {
    }

    // Supplies the spreadsheet presentation and returns itself as the label provider, so
    // getCellBackground below is what colors each cell.
    private class ResultSetDecorator extends QueryResultsDecorator implements DBDAttributeDecorator {
        @Override
        public long getDecoratorFeatures() {
            return 130L;
        }

        @Override
        public String getPreferredPresentation() {
            return "spreadsheet";
        }

        @Nullable
        @Override
        public DBDAttributeDecorator getDataLabelProvider() {
            return this;
        }

        @Nullable
        @Override
        public String getCellForeground(DBDAttributeBinding attribute, int row) {
            return null;
        }

        @Nullable
        @Override
        public String getCellBackground(DBDAttributeBinding attribute, int row) {
            // changeByRow only has entries for rows whose page was read through createFilter, so
            // other rows get no color.
            final DCChange change = changeByRow.get(row);
            final SpreadsheetPresentation presentation = getPresentation();
            if (change == null || presentation == null) {
                return null;
            } else {
                // A guarded case that fails falls through to the later cases, so an Insert shown
                // on the source side or a Delete on the target side reaches default and stays
                // uncolored.
                return switch (change) {
                    case DCChange.Insert ignored when relation.isTarget() -> StringConverter.asString(ResultSetThemeSettings.instance.backgroundAdded.getRGB());
                    case DCChange.Delete ignored when relation.isSource() -> StringConverter.asString(presentation.getBackgroundDeleted().getRGB());
                    // Only the columns named in the update's source values are colored. On the
                    // target side each source attribute is first mapped to its target attribute,
                    // and attributes are compared by name only.
                    case DCChange.Update update -> {
                        for (DBDAttributeValue value : update.sourceValues()) {
                            final DBSAttributeBase source;
                            if (relation.isSource()) {
                                source = value.getAttribute();
                            } else {
                                source = summary.getSettings().getMappingTarget(value.getAttribute());
                            }
                            if (source.getName().equals(attribute.getName())) {
                                yield StringConverter.asString(presentation.getBackgroundModified().getRGB());
                            }
                        }
                        // Columns whose value did not change in this update keep the default
                        // background.
                        yield null;
                    }
                    default -> null;
                };
            }
        }
    }

    // Limits the wrapped container to the changed rows of this side, and reports the row count
    // from the summary instead of querying the database.
    private class FilteredDataContainer implements DBSDataContainer {
        private final DBSDataContainer delegate;

        public FilteredDataContainer(DBSDataContainer delegate) {
            this.delegate = delegate;
        }

        @NotNull
        @Override
        public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver,
                                      DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize)
                throws DBException {
            // Negative bounds are normalized for the change scan: firstRow -1 becomes offset 0 and
            // maxRows -1 becomes Long.MAX_VALUE. The filter holds only this page's keys, so the
            // delegate reads from its first row.
            final ChangeSetRange range = new ChangeSetRange(firstRow < 0 ? 0 : firstRow, maxRows < 0 ? Long.MAX_VALUE : maxRows);
            // createFilter also fills changeByRow and rowByChange as a side effect, so row colors
            // and selection syncing depend on pages being read through here.
            return delegate.readData(source, session, dataReceiver, createFilter(range), 0, maxRows, flags, fetchSize);
        }

        @Override
        public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) {
            // Source side shows updated and deleted rows, target side updated and inserted rows;
            // for example 3 updates, 2 deletes and 5 inserts give 5 rows on the source side and 8
            // on the target side.
            if (relation == DCChangeRelation.SOURCE) {
                return summary.getModifiedRowsCount() + summary.getDeletedRowsCount();
            } else {
                return summary.getModifiedRowsCount() + summary.getInsertedRowsCount();
            }
        }

        @NotNull
        @Override
        public String getName() {
            return delegate.getName();
        }

        @Nullable
        @Override
        public String getDescription() {
            return delegate.getDescription();
        }

        @Override
        public boolean isPersisted() {
            return delegate.isPersisted();
        }

        @Override
        public DBSObject getParentObject() {
            // Reports the wrapped container itself as parent, not the delegate's own parent.
            return delegate;
        }

        @Override
        public DBPDataSource getDataSource() {
            return delegate.getDataSource();
        }

        @Override
        public String[] getSupportedFeatures() {
            // Advertises only data selection, none of the delegate's other features.
            return new String[] {FEATURE_DATA_SELECT};
        }
    }

    private final DCCompareViewer compareViewer;
    private final ResultSetViewer resultSetViewer;
    // Two-way mapping between absolute viewer row index and change; filled by createFilter and
    // cleared in refresh.
    private final Map<Integer, DCChange> changeByRow = new HashMap<>();
    private final Map<DCChange, Integer> rowByChange = new HashMap<>();

    // Null until setInput; getExecutionContext, getProject and getDataContainer return null while
    // it is unset.
    private DCSummary summary;
    private DCChangeRelation relation;

    public DCCompareViewerPane(Composite parent, DCCompareViewer viewer, DCChangeRelation relation) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());

        this.compareViewer = viewer;
        // The viewer uses the compare editor's workbench site and this pane as its container.
        this.resultSetViewer = new ResultSetViewer(this, viewer.getCompareConfiguration()
            .getContainer()
            .getWorkbenchPart()
            .getSite(), this);
        // Registered for load and selection callbacks; removed again in dispose.
        this.resultSetViewer.addListener(this);
        this.relation = relation;
    }

    // Resets navigation history and reloads, and empties both row/change maps so stale entries
    // from earlier loads do not remain.
    public void refresh() {
        resultSetViewer.resetHistory();
        resultSetViewer.refresh();
        changeByRow.clear();
        rowByChange.clear();
    }

    @Nullable
    public DBCExecutionContext getExecutionContext() {
        return summary != null ? getInput().getExecutionContext() : null;
    }

    @Nullable
    @Override
    public DBPProject getProject() {
        return summary != null ? DBUtils.getObjectOwnerProject(getInput().getContainer()) : null;
    }

    @Override
    public IResultSetController getResultSetController() {
        return resultSetViewer;
    }

    @Nullable
    @Override
    public DBSDataContainer getDataContainer() {
        return summary != null ? new FilteredDataContainer(getInput().getContainer()) : null;
    }

    @Override
    public boolean isReadyToRun() {
        // Always reports ready; a missing summary is handled by getDataContainer returning null.
        return true;
    }

    @Override
    public void openNewContainer(DBRProgressMonitor monitor, DBSDataContainer dataContainer, DBDDataFilter newFilter) {
        // Switching the viewer to another container is not supported here, so an error is shown
        // instead.
        DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_container_title, DCMessages.data_compare_container_unsupported);
    }

    @Override
    public IResultSetDecorator createResultSetDecorator() {
        return new ResultSetDecorator();
    }

    @Override
    public void dispose() {
        resultSetViewer.removeListener(this);
        super.dispose();
    }

    @Override
    public void handleResultSetLoad() {
        // Reads summary without a null check, so this relies on setInput having been called before
        // the load.
        final ResultSetModel model = resultSetViewer.getModel();
        final DBSAttributeBase[] keys = getInput().getKeys();
        final Collection<DBSAttributeBase> mappings = summary.getSettings().getMappings(relation);
        for (DBDAttributeBinding binding : model.getAttributes()) {
            final boolean isKey = Arrays.stream(keys).anyMatch(attr -> binding.matches(attr, true));
            final boolean isMapped = mappings.stream().anyMatch(attr -> binding.matches(attr, true));
            // Hides every column that is neither a key of this side nor mapped for this relation.
            model.setAttributeVisibility(binding, isKey || isMapped);
        }
        // Lets the compare viewer react once this side has loaded.
        compareViewer.signalDataLoad(this);
    }

    @Override
    public void handleResultSetChange() {

    }

    @Override
    public void handleResultSetSelectionChange(SelectionChangedEvent event) {
        final List<ResultSetRow> rows = ((IResultSetSelection) event.getSelection()).getSelectedRows();
        // Empty selections are ignored; only the first selected row is synced.
        if (rows.isEmpty()) {
            return;
        }
        final ResultSetRow selectedRow = rows.get(0);

        final DCCompareViewerPane oppositePane = compareViewer.getOppositePane(this);
        // A row with no recorded change yields null, which getResultSetRow finds no row for, so
        // nothing is synced.
        final ResultSetRow oppositeRow = oppositePane.getResultSetRow(changeByRow.get(selectedRow.getVisualNumber()));
        if (oppositeRow != null) {
            final int index = oppositeRow.getRowNumber();
            final Spreadsheet spreadsheet = getSpreadsheet();
            final Spreadsheet oppositeSpreadsheet = oppositePane.getSpreadsheet();
            if (spreadsheet != null && oppositeSpreadsheet != null) {
                final int topIndex = spreadsheet.getTopIndex();
                // Distance of the selected row from the top of this spreadsheet; for example
                // visual row 12 with top index 10 gives 2, which is passed to showItem so the
                // opposite row sits at the same height.
                final int topOffset = selectedRow.getVisualNumber() - topIndex;
                oppositeSpreadsheet.setSelection(index);
                oppositeSpreadsheet.showItem(index, topOffset);

                // Redraws the ruler between the panes after the opposite side scrolled.
                compareViewer.redrawRuler();
            }
        }
    }

    public ResultSetViewer getResultSetViewer() {
        return resultSetViewer;
    }

    public SpreadsheetPresentation getPresentation() {
        final IResultSetPresentation presentation = resultSetViewer.getActivePresentation();
        // Null when another presentation is active; callers check for it.
        return presentation instanceof SpreadsheetPresentation ? (SpreadsheetPresentation) presentation : null;
    }

    @Nullable
    public Spreadsheet getSpreadsheet() {
        final SpreadsheetPresentation presentation = getPresentation();
        return presentation != null ? presentation.getSpreadsheet() : null;
    }

    @Nullable
    public ResultSetRow getResultSetRow(DCChange change) {
        final ResultSetModel model = resultSetViewer.getModel();
        final Integer index = rowByChange.get(change);
        // Returns null when the change has no recorded row or its index is beyond the rows
        // currently in the model.
        return index != null && index < model.getRowCount() ? model.getRow(index) : null;
    }

    // Only stores the new input; it neither clears the row maps nor reloads.
    public void setInput(DCSummary summary, DCChangeRelation relation) {
        this.summary = summary;
        this.relation = relation;
    }

    private DCInput getInput() {
        // Picks this side's input from the summary's settings by relation.
        return summary.getSettings().getInput(relation);
    }

    public DCChangeRelation getRelation() {
        return relation;
    }

    private DBDDataFilter createFilter(ChangeSetRange range) throws DBCException {
        final DBSAttributeBase[] keys = getInput().getKeys();
        // One value list per key column, so list j collects the values for keys[j].
        final List<List<Object>> values = IntStream.range(0, keys.length)
            .mapToObj(ArrayList<Object>::new)
            .collect(Collectors.toList());
        // Uses the compare viewer's summary, not this pane's field, which the local variable
        // shadows.
        final DCSummary summary = compareViewer.getSummary();
        final DCChangeList changeList = summary.getChangeList();
        // Scans from the list's start with no upper bound, because changes unrelated to this side
        // are skipped and do not count toward range.offset or range.count.
        try (final DCIterator<DCChange> it = changeList.iterator(0, Long.MAX_VALUE, DCChangeOrder.DEFAULT)) {
            // i advances only on related changes, so it counts rows taken for this pane, not list
            // entries visited; the first range.offset related changes belong to earlier pages.
            long skipped = 0;
            // Example: offset 2, count 2, changes A, B, C, D, E with B unrelated: A and C are
            // skipped as earlier-page rows, D becomes row 2 and E row 3.
            for (int i = 0; i < range.count && it.hasNext(); ) {
                final DCChange change = it.next();
                // Because of short-circuit evaluation, skipped only grows for related changes.
                if (!relation.isRelated(change) || skipped++ < range.offset) {
                    continue;
                }
                for (int j = 0; j < keys.length; j++) {
                    values.get(j).add(change.keys()[j].getValue());
                }
                // Absolute row index in the viewer: the page offset plus the position within this
                // page.
                final int offset = (int) range.offset + i;
                changeByRow.put(offset, change);
                rowByChange.put(change, offset);
                i++;
            }
        } catch (DBException e) {
            // Wraps iterator failures in the checked exception the caller declares.
            throw new DBCException("Error creating data filter", e);
        }
        // Starts from the input's own filter, then restricts each key column to the collected
        // values.
        final DBDDataFilter filter = new DBDDataFilter(getInput().getFilter());
        filter.setUseDisjunctiveNormalForm(true);
        for (int i = 0; i < keys.length; i++) {
            // Requests the key's constraint with the create flag; requireNonNull throws if none is
            // returned.
            final DBDAttributeConstraint constraint = Objects.requireNonNull(filter.getConstraint(keys[i], true));
            constraint.setOperator(DBCLogicalOperator.IN);
            constraint.setValue(values.get(i).toArray());
        }
        return filter;
    }
}
