/*
 * Compares one source and target pair of data containers row by row, and builds a summary of
 * inserts, deletes and updates that can also be exported to a file. perform checks the input,
 * opens one Side per relation and asks each for its next row. It advances whichever side has the
 * smaller key, or both on a tie, so each side is read once from start to end. Each Side pages
 * through its container in blocks of PAGE_SIZE through a receiver that fills its page list, and
 * checks that keys never decrease, which the merge depends on. The counters and the change list
 * built in the loop go into DCSummary, and the export and the last log lines follow.
 */
package com.renritor.data.compare.model.tasks;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeList;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCInput;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.model.DCUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.utils.ArrayUtils;

/**
 * Runs the comparison of one input: both sides are read ordered by their keys, a page at a time,
 * and merged on the key values (numbers by value). Rows only in the source are deletes, rows
 * only in the target inserts, rows whose mapped values differ updates; the change list keeps key
 * order.
 */
public final class DCCompareTaskHandler {
    /**
     * Rows fetched per read on each side, and also the number of loop steps between progress lines
     * in the log.
     */
    private static final int PAGE_SIZE = 10_000;

    private DCCompareTaskHandler() {
    }

    public static DCSummary perform(DBRProgressMonitor monitor, DBPProject project, Writer log, DCCompareTaskSettings.Input input,
                                    DCCompareTaskSettings settings, int index) throws DBException, IOException {
        DBSAttributeBase[] sourceKeys = input.getKeys(DCChangeRelation.SOURCE);
        DBSAttributeBase[] targetKeys = input.getKeys(DCChangeRelation.TARGET);
        if (input.getContainer(DCChangeRelation.SOURCE) == null || input.getContainer(DCChangeRelation.TARGET) == null) {
            throw new DBException("Input " + (index + 1) + " needs a source and a target");
        }
        // Keys are paired by position, so the merge compares the i-th source key with the i-th
        // target key; update also uses the source key count to find where the mapped values start
        // in both rows. The index appears 1-based in these messages, so the first input is "Input
        // 1".
        if (ArrayUtils.isEmpty(sourceKeys) || targetKeys == null || targetKeys.length != sourceKeys.length) {
            throw new DBException("Input " + (index + 1) + " needs the same number of key columns on both sides");
        }
        DCSettings dc = new DCSettings(
            new DCInput(input.getContainer(DCChangeRelation.SOURCE), sourceKeys),
            new DCInput(input.getContainer(DCChangeRelation.TARGET), targetKeys),
            input.getMappings());
        write(log, "Comparing %s with %s", dc.getLeftInput().getName(), dc.getRightInput().getName());
        // Timing starts before the sides open, so the reported compare time includes opening
        // sessions or new connections and the optional row counts, but not the export.
        long start = System.currentTimeMillis();
        DCChangeList changes = new DCChangeList(dc, settings.isStoreResultsInMemory());
        long inserted = 0, deleted = 0, modified = 0, compared = 0;
        // Both sides close when the loop ends or fails, the target first and then the source;
        // monitor.done runs after that in every case.
        try (Side left = new Side(monitor, dc, DCChangeRelation.SOURCE, settings);
             Side right = new Side(monitor, dc, DCChangeRelation.TARGET, settings)) {
            // -1 leaves the task length unknown. With counts, the total is the sum of both sides
            // capped to fit an int: 3,000,000,000 and 500 rows give 2,147,483,647.
            int total = -1;
            if (settings.isQueryRowsCount()) {
                long leftCount = left.count(), rightCount = right.count();
                write(log, "Rows to compare: %d in the source, %d in the target", leftCount, rightCount);
                total = (int) Math.min(Integer.MAX_VALUE, leftCount + rightCount);
            }
            monitor.beginTask("Compare " + dc.getLeftInput().getName() + " with " + dc.getRightInput().getName(), total);
            // Each step consumes the row with the smaller key, or both rows when the keys match.
            // Once a side is used up, its null sends every remaining row of the other side one
            // way: a null l gives order 1 (inserts) and a null r gives -1 (deletes).
            Object[] l = left.next(), r = right.next();
            while ((l != null || r != null) && !monitor.isCanceled()) {
                int order = l == null ? 1 : r == null ? -1 : compareKeys(l, r, sourceKeys.length);
                DCChange change = null;
                if (order < 0) {
                    if (settings.isIncludeDeletedRows()) {
                        change = new DCChange.Delete(left.keys(l), left.values(l));
                        deleted++;
                    }
                    l = left.next();
                    monitor.worked(1);
                } else if (order > 0) {
                    if (settings.isIncludeInsertedRows()) {
                        change = new DCChange.Insert(right.keys(r), right.values(r));
                        inserted++;
                    }
                    r = right.next();
                    monitor.worked(1);
                } else {
                    // update returns null when all mapped values are equal, so modified counts
                    // only real differences; with modified rows excluded, no values are compared
                    // at all.
                    if (settings.isIncludeModifiedRows() && (change = update(left, right, l, r)) != null) {
                        modified++;
                    }
                    l = left.next();
                    r = right.next();
                    // A matched pair consumes one row from each side, so progress moves by 2 to
                    // stay in step with a total that counts both sides.
                    monitor.worked(2);
                }
                // compared counts loop steps, not rows read. With source keys 1, 2, 4 and target
                // keys 2, 3, 4 the steps are delete 1, match 2, insert 3 and match 4, so compared
                // is 4 while 6 rows were read.
                compared++;
                if (change != null) {
                    changes.add(change);
                }
                if (compared % PAGE_SIZE == 0) {
                    write(log, "Compared %d rows, %d different", compared, inserted + deleted + modified);
                }
                // A limit of 0 or less is off. The checks run after the change is added, so the
                // row that reaches a limit is still counted and kept; the difference limit counts
                // only the kinds that are included.
                if ((settings.getComparedRowsLimit() > 0 && compared >= settings.getComparedRowsLimit())
                    || (settings.getDifferentRowsLimit() > 0 && inserted + deleted + modified >= settings.getDifferentRowsLimit())) {
                    write(log, "Row limit reached");
                    break;
                }
            }
            if (monitor.isCanceled()) {
                write(log, "Cancelled");
            }
        } finally {
            monitor.done();
        }
        DCSummary summary = new DCSummary(dc, changes, inserted, deleted, modified, compared, System.currentTimeMillis() - start);
        write(log, "Compared %d rows in %d ms: %d inserted, %d deleted, %d modified",
            compared, summary.getCompareTime(), inserted, deleted, modified);
        // Each input exports to its own file, derived from the trimmed path and this input's
        // index.
        if (settings.getOutputFilePath() != null) {
            Path file = outputFile(settings.getOutputFilePath().trim(), index);
            DCUtils.exportChanges(monitor, summary, settings.getExporterDescriptor(), file, settings.getOutputRelation(), settings.getOutputOrder());
            write(log, "Changes exported to %s", file);
        }
        return summary;
    }

    /**
     * The first input writes to the path as given, the next ones to name_2.ext, name_3.ext...
     */
    private static Path outputFile(String path, int index) {
        if (index == 0) {
            return Path.of(path);
        }
        int dot = path.lastIndexOf('.');
        // The dot counts as an extension only when it comes after the last slash or backslash:
        // "out/changes.sql" with index 1 gives "out/changes_2.sql", while "out.d/changes" gives
        // "out.d/changes_2".
        return dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))
            ? Path.of(path.substring(0, dot) + "_" + (index + 1) + path.substring(dot))
            : Path.of(path + "_" + (index + 1));
    }

    private static void write(Writer log, String format, Object... args) throws IOException {
        // Each line is flushed at once, so the log shows progress while the compare is still
        // running.
        log.write(String.format(format, args) + System.lineSeparator());
        log.flush();
    }

    /**
     * Looks only at the first count values, which are the key values because every Side row starts
     * with its keys; the first unequal pair decides, so rows sort by the first key, then the
     * second, and so on.
     */
    private static int compareKeys(Object[] a, Object[] b, int count) {
        for (int i = 0; i < count; i++) {
            int result = DBUtils.compareDataValues(a[i], b[i]);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static DCChange update(Side left, Side right, Object[] l, Object[] r) {
        List<Integer> differing = new ArrayList<>();
        // Positions start after the keys and index both rows alike, so each mapped value is
        // compared with the value at the same position on the other side. The collected positions
        // are row indexes: with 2 keys, a difference at position 3 is the second mapped column.
        for (int i = left.keys.length; i < l.length; i++) {
            if (DBUtils.compareDataValues(l[i], r[i]) != 0) {
                differing.add(i);
            }
        }
        if (differing.isEmpty()) {
            return null;
        }
        // Only the differing columns go into the update, each taken with its own side's
        // attributes; the keys come from the source row.
        return new DCChange.Update(left.keys(l), left.values(l, differing), right.values(r, differing));
    }

    /**
     * One side: its session (on a new connection when asked) and the current page of rows, each
     * row the key values then the mapped values.
     */
    private static final class Side implements AutoCloseable {
        private final DCInput input;
        private final DBSAttributeBase[] keys;
        private final List<DBSAttributeBase> columns;
        private final DBCExecutionContext isolated;
        private final DBCSession session;
        private final DBDDataFilter filter;
        private final int fetchSize;
        /**
         * Rows of the current page, filled by receiver during readData. position is the next row
         * to hand out, offset the number of rows read so far and so the start of the next page,
         * and last marks that the last read returned fewer than PAGE_SIZE rows.
         */
        private final List<Object[]> page = new ArrayList<>();
        private int position;
        private long offset;
        private boolean last;
        /**
         * The row returned before, kept across pages for the key order check.
         */
        private Object[] previous;

        /**
         * Shared by every readData call of this side: fetchStart maps the result columns again for
         * each page, and fetchRow appends one row per fetched record to page.
         */
        private final DBDDataReceiver receiver = new DBDDataReceiver() {
            private int[] indexes;

            @Override
            public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
                List<DBDAttributeBinding> bindings = resultSet.getAttributes();
                // One slot per key and then per mapped column, in that order, each holding the
                // ordinal of the matching result column; a column missing from the result ends the
                // read with an error.
                indexes = new int[keys.length + columns.size()];
                for (int i = 0; i < indexes.length; i++) {
                    DBSAttributeBase attribute = i < keys.length ? keys[i] : columns.get(i - keys.length);
                    DBDAttributeBinding binding = bindings.stream().filter(b -> b.matches(attribute, true)).findFirst()
                        .orElseThrow(() -> new DBCException("Column " + attribute.getName() + " not found in " + input.getName()));
                    indexes[i] = binding.getOrdinalPosition();
                }
            }

            @Override
            public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
                Object[] row = new Object[indexes.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getAttributeValue(indexes[i]);
                }
                page.add(row);
            }

            @Override
            public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
            }

            @Override
            public void close() {
            }
        };

        Side(DBRProgressMonitor monitor, DCSettings settings, DCChangeRelation relation, DCCompareTaskSettings taskSettings) throws DBException {
            input = settings.getInput(relation);
            keys = input.getKeys();
            columns = settings.getMappings(relation);
            filter = input.getFilter();
            fetchSize = taskSettings.getFetchSize();
            // When new connections are asked for, the side gets its own isolated context, which
            // close shuts later; otherwise the input's existing context is used and left open.
            isolated = taskSettings.isOpenNewConnections()
                ? input.getContainer().getDataSource().openIsolatedContext(monitor, "Data compare") : null;
            DBCExecutionContext context = isolated != null ? isolated : input.getExecutionContext();
            if (context == null) {
                throw new DBException("No connection for " + input.getName());
            }
            session = context.openSession(monitor, "Data compare: " + input.getName());
        }

        long count() throws DBException {
            // Counts with the same filter as the reads, so the totals match the rows the merge
            // will see.
            return input.getContainer().countData(null, session, filter, DBSDataContainer.FLAG_NONE);
        }

        /**
         * The next row, or null after the last one.
         */
        Object[] next() throws DBException {
            // A new page is read only when the current one is used up and the last read was full.
            // With 25,000 rows the reads return 10,000, 10,000 and 5,000, and the short page sets
            // last. With exactly 20,000 rows a third read returns nothing and null comes back at
            // once.
            if (position == page.size()) {
                if (last) {
                    return null;
                }
                page.clear();
                position = 0;
                input.getContainer().readData(null, session, receiver, filter, offset, PAGE_SIZE, DBSDataContainer.FLAG_NONE, fetchSize);
                offset += page.size();
                last = page.size() < PAGE_SIZE;
                if (page.isEmpty()) {
                    return null;
                }
            }
            Object[] row = page.get(position++);
            // The merge needs keys in ascending order, so a row whose keys sort before the
            // previous row's stops the compare with an error instead of producing false inserts
            // and deletes. Equal keys pass this check.
            if (previous != null && compareKeys(previous, row, keys.length) > 0) {
                throw new DBException(input.getName() + " does not give its rows in key order");
            }
            previous = row;
            return row;
        }

        DBDAttributeValue[] keys(Object[] row) {
            // Pairs the key values, which lead each row, with this side's key attributes.
            DBDAttributeValue[] values = new DBDAttributeValue[keys.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = new DBDAttributeValue(keys[i], row[i]);
            }
            return values;
        }

        DBDAttributeValue[] values(Object[] row) {
            // Pairs the values after the keys with this side's mapped attributes, in mapping
            // order.
            DBDAttributeValue[] values = new DBDAttributeValue[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = new DBDAttributeValue(columns.get(i), row[keys.length + i]);
            }
            return values;
        }

        DBDAttributeValue[] values(Object[] row, List<Integer> positions) {
            // Positions are row indexes as update collects them; subtracting the key count gives
            // the mapped column.
            return positions.stream().map(i -> new DBDAttributeValue(columns.get(i - keys.length), row[i])).toArray(DBDAttributeValue[]::new);
        }

        @Override
        public void close() {
            // The session closes before the isolated context it was opened on.
            session.close();
            if (isolated != null) {
                isolated.close();
            }
        }
    }
}
