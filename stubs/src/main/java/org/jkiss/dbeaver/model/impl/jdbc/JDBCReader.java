// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.*;
import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.*;
import org.jkiss.dbeaver.model.exec.*;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.*;

/**
 * One SELECT over a FROM text (a quoted table name or "(query) q") with a filter: conditions become WHERE
 * terms with JDBC parameters (OR under disjunctive normal form, else AND; IN with no values is 1=0),
 * order constraints ORDER BY, firstRow/maxRows OFFSET/FETCH. Under disjunctive normal form the IN
 * constraints stand side by side: their i-th values form one conjunction, (A = ? AND B = ?) OR ...
 */
public class JDBCReader {
    public static DBCStatistics readData(DBCSession session, DBSDataContainer owner, String fromSql, DBDDataReceiver receiver,
                                         DBDDataFilter filter, long firstRow, long maxRows, int fetchSize) throws DBCException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(fromSql).append(where(filter, params));
        if (filter != null && !filter.getOrderConstraints().isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", filter.getOrderConstraints().stream()
                .map(c -> quote(c.getAttributeName()) + (c.isOrderDescending() ? " DESC" : "")).toList()));
        }
        if (firstRow > 0) {
            sql.append(" OFFSET ? ROWS");
            params.add(firstRow);
        }
        if (maxRows > 0) {
            sql.append(" FETCH NEXT ? ROWS ONLY");
            params.add(maxRows);
        }
        DBCStatistics statistics = new DBCStatistics();
        try (PreparedStatement st = prepare(session, sql.toString(), params)) {
            st.setFetchSize(Math.max(fetchSize, 0));
            try (ResultSet rs = st.executeQuery()) {
                Result result = new Result(session, owner, rs);
                receiver.fetchStart(session, result, firstRow, maxRows);
                try {
                    while (rs.next() && !session.getProgressMonitor().isCanceled()) {
                        receiver.fetchRow(session, result);
                        statistics.setRowsFetched(statistics.getRowsFetched() + 1);
                    }
                } finally {
                    receiver.fetchEnd(session, result);
                }
            }
        } catch (SQLException e) {
            throw new DBCException("Error reading " + fromSql + ": " + e.getMessage(), e);
        }
        return statistics;
    }

    public static long countData(DBCSession session, String fromSql, DBDDataFilter filter) throws DBCException {
        List<Object> params = new ArrayList<>();
        try (PreparedStatement st = prepare(session, "SELECT COUNT(*) FROM " + fromSql + where(filter, params), params);
             ResultSet rs = st.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new DBCException("Error counting " + fromSql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(DBCSession session, String sql, List<Object> params) throws SQLException {
        PreparedStatement st = session.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            st.setObject(i + 1, params.get(i));
        }
        return st;
    }

    /** A value alone means EQUALS; EQUALS null is IS NULL; IN takes an Object[] or a Collection. */
    private static String where(DBDDataFilter filter, List<Object> params) {
        List<String> terms = new ArrayList<>();
        List<String> inColumns = new ArrayList<>();
        List<List<?>> inValues = new ArrayList<>();
        for (DBDAttributeConstraint c : filter == null ? List.<DBDAttributeConstraint>of() : filter.getConstraints()) {
            DBCLogicalOperator op = c.getOperator() != null ? c.getOperator() : DBCLogicalOperator.EQUALS;
            Object value = c.getValue();
            String column = quote(c.getAttributeName()) + " ";
            if (!c.hasCondition()) {
                continue;
            } else if (op == DBCLogicalOperator.IN) {
                Collection<?> values = value instanceof Object[] array ? Arrays.asList(array) : value instanceof Collection<?> list ? list : List.of(value);
                if (filter.isUseDisjunctiveNormalForm()) {
                    inColumns.add(column);
                    inValues.add(new ArrayList<>(values));
                    continue;
                }
                terms.add(values.isEmpty() ? "1=0" : column + "IN (" + "?,".repeat(values.size() - 1) + "?)");
                params.addAll(values);
            } else if (op == DBCLogicalOperator.IS_NULL || op == DBCLogicalOperator.IS_NOT_NULL || value == null) {
                terms.add(column + (op == DBCLogicalOperator.IS_NOT_NULL ? "IS NOT NULL" : "IS NULL"));
            } else {
                terms.add(column + op.getExpression() + " ?");
                params.add(value);
            }
        }
        if (!inColumns.isEmpty()) {
            List<String> conjunctions = new ArrayList<>();
            for (int i = 0; i < inValues.get(0).size(); i++) {
                List<String> equals = new ArrayList<>();
                for (int j = 0; j < inColumns.size(); j++) {
                    equals.add(inColumns.get(j) + "= ?");
                    params.add(inValues.get(j).get(i));
                }
                conjunctions.add(String.join(" AND ", equals));
            }
            terms.add(conjunctions.isEmpty() ? "1=0" : "(" + String.join(") OR (", conjunctions) + ")");
        }
        return terms.isEmpty() ? "" : " WHERE (" + String.join(filter.isUseDisjunctiveNormalForm() ? ") OR (" : ") AND (", terms) + ")";
    }

    private static String quote(String name) {
        return SQLDialect.DEFAULT.getQuotedIdentifier(name);
    }

    /** The JDBC result; an entity owner's own columns are bound by label, else new result columns. */
    private static final class Result implements DBCResultSet {
        private final ResultSet rs;
        private final List<DBDAttributeBinding> attributes = new ArrayList<>();

        Result(DBCSession session, DBSDataContainer owner, ResultSet rs) throws SQLException, DBCException {
            this.rs = rs;
            List<? extends DBSAttributeBase> own = List.of();
            try {
                own = owner instanceof DBSEntity entity ? entity.getAttributes(session.getProgressMonitor()) : own;
            } catch (DBException e) {
                throw new DBCException("Can't read columns of " + owner.getName(), e);
            }
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                DBSAttributeBase attribute = DBUtils.findObject(own, md.getColumnLabel(i));
                attributes.add(new DBDAttributeBinding(attribute != null ? attribute : new JDBCColumn(owner, md.getColumnLabel(i),
                    md.getColumnTypeName(i), md.getColumnType(i), i, md.isNullable(i) == ResultSetMetaData.columnNoNulls, md.isAutoIncrement(i)), i - 1));
            }
        }

        @Override public List<DBDAttributeBinding> getAttributes() { return attributes; }

        /** CLOB as String, BLOB as byte[]. */
        @Override
        public Object getAttributeValue(int index) throws DBCException {
            try {
                Object value = rs.getObject(index + 1);
                // LOBs come back fully read into a String or byte array here, whereas DBeaver's
                // JDBC value handlers wrap such columns in content objects.
                return value instanceof Clob clob ? clob.getSubString(1, (int) clob.length())
                    : value instanceof Blob blob ? blob.getBytes(1, (int) blob.length()) : value;
            } catch (SQLException e) {
                throw new DBCException("Can't read value " + index + ": " + e.getMessage(), e);
            }
        }
    }
}
