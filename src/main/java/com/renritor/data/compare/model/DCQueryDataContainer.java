/*
 * Lets a SQL query text be read like a table by comparison code that expects a data container and
 * entity. Every read, count and column lookup wraps the query as the derived table "(text) q" and
 * runs inside withDefaults. withDefaults moves the connection to the catalog and schema captured
 * at creation, then restores the previous ones afterwards. Result columns are built once from
 * prepared-statement metadata and cached, so later calls return the same column objects.
 * captureDefaults is how callers obtain the defaults passed to the constructor.
 */
package com.renritor.data.compare.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCColumn;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCReader;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.CommonUtils;

/**
 * A query as a data container: reads "(query) q" on the given context with its catalog/schema
 * defaults applied to the connection for the time of the read. It is an entity without
 * constraints so that its columns are read once and stay the same objects.
 */
public class DCQueryDataContainer implements DBSDataContainer, DBSEntity, SQLQueryContainer {
    private final DBPDataSource dataSource;
    private final SQLQuery query;
    private final DBCExecutionContext context;
    private final DBCCachedContextDefaults defaults;
    /**
     * Null until the first getAttributes call, then the cached list returned from then on.
     */
    private List<JDBCColumn> attributes;

    public DCQueryDataContainer(DBPDataSource dataSource, String query, DBCExecutionContext context, DBCCachedContextDefaults defaults) {
        this.dataSource = dataSource;
        // The text becomes a subquery, where a terminator is a syntax error, so trailing
        // semicolons are dropped after stripping whitespace: "SELECT 1;; " becomes "SELECT 1".
        this.query = new SQLQuery(dataSource, query.strip().replaceAll(";+$", ""));
        // A null context falls back to the data source's default context, which getAttributes
        // opens its session on.
        this.context = context != null ? context : dataSource.getDefaultContext();
        this.defaults = defaults;
    }

    /**
     * The context's current catalog and schema names, or null without a context.
     */
    public static DBCCachedContextDefaults captureDefaults(DBCExecutionContext context) {
        // Without a context or its defaults the result is null, and withDefaults then leaves the
        // connection's catalog and schema alone.
        DBCExecutionContextDefaults current = context == null ? null : context.getContextDefaults();
        if (current == null) {
            return null;
        }
        // Only names are kept, and each may be null on its own; a null name means that part is
        // never switched.
        return new DBCCachedContextDefaults(
            current.getDefaultCatalog() == null ? null : current.getDefaultCatalog().getName(),
            current.getDefaultSchema() == null ? null : current.getDefaultSchema().getName());
    }

    public DBCCachedContextDefaults getDefaults() {
        return defaults;
    }

    @Override
    public SQLScriptElement getQuery() {
        return query;
    }

    @Override
    public DBCExecutionContext getExecutionContext() {
        return context;
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver receiver, DBDDataFilter filter,
                                  long firstRow, long maxRows, long flags, int fetchSize) throws DBException {
        // The reader builds its SELECT over the wrapped query and applies the filter's key
        // ordering, all while the captured defaults are in force.
        return withDefaults(session, () -> JDBCReader.readData(session, this, fromSql(), receiver, filter, firstRow, maxRows, fetchSize));
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter filter, long flags) throws DBException {
        return withDefaults(session, () -> JDBCReader.countData(session, fromSql(), filter));
    }

    /**
     * The result columns, read once from the statement's metadata.
     */
    @Override
    public synchronized List<? extends DBSEntityAttribute> getAttributes(DBRProgressMonitor monitor) throws DBException {
        // The method is synchronized, so concurrent first callers prepare the metadata statement
        // only once.
        if (attributes == null) {
            try (DBCSession session = context.openSession(monitor, "Read query columns")) {
                attributes = withDefaults(session, () -> {
                    // The statement is only prepared, never executed; its metadata describes the
                    // result columns without fetching rows.
                    try (PreparedStatement st = session.getConnection().prepareStatement("SELECT * FROM " + fromSql())) {
                        ResultSetMetaData md = st.getMetaData();
                        List<JDBCColumn> columns = new ArrayList<>();
                        // JDBC columns are 1-based and i becomes the ordinal. The label is used so
                        // that aliases become column names. Only columnNoNulls marks a column
                        // required, so columnNullableUnknown counts as nullable.
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            columns.add(new JDBCColumn(this, md.getColumnLabel(i), md.getColumnTypeName(i), md.getColumnType(i), i,
                                md.isNullable(i) == ResultSetMetaData.columnNoNulls, md.isAutoIncrement(i)));
                        }
                        return columns;
                    }
                });
            }
        }
        return attributes;
    }

    @Override
    public List<? extends DBSEntityConstraint> getConstraints(DBRProgressMonitor monitor) {
        return List.of();
    }

    private String fromSql() {
        // The newline before the closing parenthesis keeps a trailing "--" line comment in the
        // query from swallowing it. The alias q is there because many databases require derived
        // tables to be named.
        return "(" + query.getText() + "\n) q";
    }

    private interface Task<T> {
        T run() throws DBException, SQLException;
    }

    /**
     * Reads the connection's current catalog and schema, switches only the parts that have a
     * captured name differing from them, runs the task, then switches those same parts back.
     * Example: captured schema SALES with the connection on PUBLIC gives setSchema(SALES), the
     * task, then setSchema(PUBLIC). A catalog equal to the current one is neither set nor
     * restored.
     */
    private <T> T withDefaults(DBCSession session, Task<T> task) throws DBException {
        try {
            Connection connection = session.getConnection();
            String catalog = defaults == null ? null : defaults.catalogName();
            String schema = defaults == null ? null : defaults.schemaName();
            String oldCatalog = connection.getCatalog();
            String oldSchema = connection.getSchema();
            boolean setCatalog = catalog != null && !catalog.equals(oldCatalog);
            boolean setSchema = schema != null && !schema.equals(oldSchema);
            if (setCatalog) {
                connection.setCatalog(catalog);
            }
            if (setSchema) {
                connection.setSchema(schema);
            }
            // The inner finally restores the old catalog and schema whether the task returns or
            // throws.
            try {
                return task.run();
            } finally {
                if (setCatalog) {
                    connection.setCatalog(oldCatalog);
                }
                if (setSchema) {
                    connection.setSchema(oldSchema);
                }
            }
        } catch (SQLException e) {
            // Covers SQL failures from reading, switching or restoring the defaults as well as
            // from the task itself.
            throw new DBCException("Error running query: " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        String text = CommonUtils.getSingleLineString(query.getText());
        // Texts over 64 characters keep 63 characters plus an ellipsis, 64 in all; a 100-character
        // query shows its first 63 characters and "…".
        return text.length() > 64 ? text.substring(0, 63) + "\u2026" : text;
    }

    @Override
    public String getDescription() {
        return query.getText();
    }

    @Override
    public boolean isPersisted() {
        return false;
    }

    @Override
    public DBSObject getParentObject() {
        // The parent is the data source itself when it is an object in the tree, otherwise its
        // container.
        return dataSource instanceof DBSObject object ? object : dataSource.getContainer();
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String toString() {
        return getName();
    }
}
