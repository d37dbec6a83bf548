// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.IAdaptable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * The data of a result set viewer as a data container. Normally it reads its underlying
 * container; with "fetched rows only" it feeds the receiver from the controller's model rows,
 * applying the filter's conditions and order in memory.
 */
public class ResultSetDataContainer implements DBSDataContainer, IAdaptable {
    private final DBSDataContainer dataContainer;
    private final ResultSetModel model;
    private final ResultSetDataContainerOptions options;

    /**
     * The controller argument is ignored in this stub, which takes its rows only from the model
     * passed here; DBeaver's container keeps the controller.
     */
    public ResultSetDataContainer(IResultSetController controller, DBSDataContainer dataContainer, ResultSetModel model,
                                  ResultSetDataContainerOptions options) {
        this.dataContainer = dataContainer;
        this.model = model;
        this.options = options;
    }

    public ResultSetDataContainerOptions getOptions() {
        return options;
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver receiver,
                                  DBDDataFilter filter, long firstRow, long maxRows, long flags, int fetchSize)
            throws DBException {
        if (!options.isForceFetchedRowsOnly()) {
            return dataContainer.readData(source, session, receiver, filter, firstRow, maxRows, flags, fetchSize);
        }
        List<ResultSetRow> rows = selectRows(filter);
        int from = (int) Math.min(rows.size(), Math.max(0, firstRow));
        int to = maxRows > 0 ? (int) Math.min(rows.size(), from + maxRows) : rows.size();
        ResultSetRow[] current = new ResultSetRow[1];
        DBCResultSet resultSet = new DBCResultSet() {
            @Override
            public List<DBDAttributeBinding> getAttributes() {
                return model.getAttributes();
            }

            @Override
            public Object getAttributeValue(int index) {
                return current[0].values[index];
            }
        };
        receiver.fetchStart(session, resultSet, firstRow, maxRows);
        for (int i = from; i < to; i++) {
            current[0] = rows.get(i);
            receiver.fetchRow(session, resultSet);
        }
        receiver.fetchEnd(session, resultSet);
        DBCStatistics statistics = new DBCStatistics();
        statistics.setRowsFetched(to - from);
        return statistics;
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter filter, long flags) throws DBException {
        return options.isForceFetchedRowsOnly() ? selectRows(filter).size() : dataContainer.countData(source, session, filter, flags);
    }

    private List<ResultSetRow> selectRows(DBDDataFilter filter) throws DBCException {
        List<ResultSetRow> rows = new ArrayList<>(model.getAllRows());
        if (filter == null) {
            return rows;
        }
        List<DBDAttributeConstraint> constraints = filter.getConstraints().stream().filter(DBDAttributeConstraint::hasCondition).toList();
        // Under disjunctive normal form the IN constraints stand side by side: their i-th values form one conjunction.
        List<DBDAttributeConstraint> tuples = filter.isUseDisjunctiveNormalForm()
            ? constraints.stream().filter(c -> c.getOperator() == DBCLogicalOperator.IN).toList() : List.of();
        List<DBDAttributeConstraint> conditions = constraints.stream().filter(c -> !tuples.contains(c)).toList();
        int[] conditionIndexes = indexesOf(conditions);
        int[] tupleIndexes = indexesOf(tuples);
        List<List<?>> tupleValues = tuples.stream().<List<?>>map(c -> inValues(c.getValue())).toList();
        if (!constraints.isEmpty()) {
            rows.removeIf(row -> {
                for (int i = 0; i < conditionIndexes.length; i++) {
                    boolean match = matches(conditions.get(i), row.values[conditionIndexes[i]]);
                    if (match == filter.isUseDisjunctiveNormalForm()) {
                        return !match;
                    }
                }
                for (int i = 0; !tuples.isEmpty() && i < tupleValues.get(0).size(); i++) {
                    int n = i;
                    if (IntStream.range(0, tupleIndexes.length).allMatch(j -> row.values[tupleIndexes[j]] != null
                        && DBUtils.compareDataValues(row.values[tupleIndexes[j]], tupleValues.get(j).get(n)) == 0)) {
                        return false;
                    }
                }
                return filter.isUseDisjunctiveNormalForm();
            });
        }
        Comparator<ResultSetRow> order = null;
        for (DBDAttributeConstraint constraint : filter.getOrderConstraints()) {
            int index = indexOf(constraint);
            Comparator<ResultSetRow> byValue = (a, b) -> DBUtils.compareDataValues(a.values[index], b.values[index]);
            byValue = constraint.isOrderDescending() ? byValue.reversed() : byValue;
            order = order == null ? byValue : order.thenComparing(byValue);
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    private int[] indexesOf(List<DBDAttributeConstraint> constraints) throws DBCException {
        int[] indexes = new int[constraints.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = indexOf(constraints.get(i));
        }
        return indexes;
    }

    private int indexOf(DBDAttributeConstraint constraint) throws DBCException {
        for (DBDAttributeBinding binding : model.getAttributes()) {
            if (binding.matches(constraint.getAttribute(), true)) {
                return binding.getOrdinalPosition();
            }
        }
        throw new DBCException("Attribute " + constraint.getAttributeName() + " is not in the fetched rows");
    }

    private static boolean matches(DBDAttributeConstraint constraint, Object value) {
        Object operand = constraint.getValue();
        DBCLogicalOperator operator = constraint.getOperator() == null ? DBCLogicalOperator.EQUALS : constraint.getOperator();
        return switch (operator) {
            case IS_NULL -> value == null;
            case IS_NOT_NULL -> value != null;
            case IN -> value != null && inValues(operand).stream().anyMatch(v -> DBUtils.compareDataValues(value, v) == 0);
            case LIKE -> value != null && String.valueOf(value).matches(
                "\\Q" + String.valueOf(operand).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E");
            case EQUALS -> operand == null ? value == null : value != null && DBUtils.compareDataValues(value, operand) == 0;
            default -> {
                if (value == null || operand == null) {
                    yield false;
                }
                int result = DBUtils.compareDataValues(value, operand);
                yield switch (operator) {
                    case NOT_EQUALS -> result != 0;
                    case GREATER -> result > 0;
                    case GREATER_EQUALS -> result >= 0;
                    case LESS -> result < 0;
                    default -> result <= 0;
                };
            }
        };
    }

    private static List<?> inValues(Object operand) {
        return operand instanceof Collection<?> c ? new ArrayList<>(c) : Arrays.asList((Object[]) operand);
    }

    @Override
    public String getName() {
        return dataContainer.getName();
    }

    @Override
    public String getDescription() {
        return dataContainer.getDescription();
    }

    @Override
    public boolean isPersisted() {
        return dataContainer.isPersisted();
    }

    @Override
    public DBSObject getParentObject() {
        return dataContainer.getParentObject();
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataContainer.getDataSource();
    }

    @Override
    public String[] getSupportedFeatures() {
        return dataContainer.getSupportedFeatures();
    }

    /** Adapts to the types of the underlying container (e.g. a query container). */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(dataContainer) ? adapter.cast(dataContainer) : null;
    }
}
