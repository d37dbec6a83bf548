// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.*;
import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.*;
import org.jkiss.dbeaver.model.data.*;
import org.jkiss.dbeaver.model.exec.*;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.*;

/** A table or view: entity (columns, keys; read once) and data container. UI full name SCHEMA.TABLE. */
public class JDBCTable implements DBSEntity, DBSDataContainer, DBPQualifiedObject {
    private static final String KEYS_SQL = """
        SELECT tc.CONSTRAINT_NAME, tc.CONSTRAINT_TYPE, k.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc
        JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME
        WHERE tc.TABLE_SCHEMA = ? AND tc.TABLE_NAME = ? AND tc.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')
        ORDER BY CASE tc.CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 0 ELSE 1 END, tc.CONSTRAINT_NAME, k.ORDINAL_POSITION""";

    private final JDBCSchema schema;
    private final String name;
    private final String description;
    private List<JDBCColumn> columns;
    private List<Key> keys;

    JDBCTable(JDBCSchema schema, String name, String description) {
        this.schema = schema;
        this.name = name;
        this.description = description;
    }

    @Override public String getName() { return name; }
    @Override public String getDescription() { return description; }
    @Override public boolean isPersisted() { return true; }
    @Override public DBSObject getParentObject() { return schema; }
    @Override public DBPDataSource getDataSource() { return schema.getDataSource(); }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        return context == DBPEvaluationContext.UI ? schema.getName() + "." + name
            : DBUtils.getQuotedIdentifier(schema) + "." + DBUtils.getQuotedIdentifier(this);
    }

    @Override
    public synchronized List<JDBCColumn> getAttributes(DBRProgressMonitor monitor) throws DBException {
        if (columns == null) {
            List<JDBCColumn> list = new ArrayList<>();
            try (ResultSet rs = schema.getDataSource().meta().getMetaData().getColumns(null, schema.getName(), name, null)) {
                while (rs.next()) {
                    list.add(new JDBCColumn(this, rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"),
                        rs.getInt("ORDINAL_POSITION"), rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls,
                        "YES".equals(rs.getString("IS_AUTOINCREMENT"))));
                }
            } catch (SQLException e) {
                throw new DBException("Can't read columns of " + name + ": " + e.getMessage(), e);
            }
            columns = list;
        }
        return columns;
    }

    /** The primary key, then unique keys by name (INFORMATION_SCHEMA). */
    @Override
    public synchronized List<? extends DBSEntityReferrer> getConstraints(DBRProgressMonitor monitor) throws DBException {
        if (keys == null) {
            List<JDBCColumn> attributes = getAttributes(monitor);
            Map<String, Key> map = new LinkedHashMap<>();
            try (PreparedStatement st = schema.getDataSource().meta().prepareStatement(KEYS_SQL)) {
                st.setString(1, schema.getName());
                st.setString(2, name);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        DBSEntityConstraintType type = "PRIMARY KEY".equals(rs.getString(2)) ? DBSEntityConstraintType.PRIMARY_KEY : DBSEntityConstraintType.UNIQUE_KEY;
                        JDBCColumn column = DBUtils.findObject(attributes, rs.getString(3));
                        // A key column name that is not among the table's columns gives a
                        // reference whose attribute is null.
                        map.computeIfAbsent(rs.getString(1), k -> new Key(this, k, type, new ArrayList<>())).refs().add(() -> column);
                    }
                }
            } catch (SQLException e) {
                throw new DBException("Can't read keys of " + name + ": " + e.getMessage(), e);
            }
            keys = List.copyOf(map.values());
        }
        return keys;
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver receiver,
                                  DBDDataFilter filter, long firstRow, long maxRows, long flags, int fetchSize) throws DBException {
        // The source and flags arguments are ignored in this stub; only the quoted DML name, the
        // filter, the row window and fetchSize reach the reader.
        return JDBCReader.readData(session, this, getFullyQualifiedName(DBPEvaluationContext.DML), receiver, filter, firstRow, maxRows, fetchSize);
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter filter, long flags) throws DBException {
        // As with readData, the source and flags are ignored here and only the quoted name and
        // filter shape the count.
        return JDBCReader.countData(session, getFullyQualifiedName(DBPEvaluationContext.DML), filter);
    }

    @Override public String toString() { return getFullyQualifiedName(DBPEvaluationContext.UI); }

    /** A primary or unique key, its columns in key order. */
    private record Key(JDBCTable getParentObject, String getName, DBSEntityConstraintType getConstraintType,
                       List<DBSEntityAttributeRef> refs) implements DBSEntityReferrer {
        @Override public List<DBSEntityAttributeRef> getAttributeReferences(DBRProgressMonitor monitor) { return refs; }
        @Override public String getDescription() { return null; }
        @Override public boolean isPersisted() { return true; }
        @Override public DBPDataSource getDataSource() { return getParentObject.getDataSource(); }
        @Override public String toString() { return getName; }
    }
}
