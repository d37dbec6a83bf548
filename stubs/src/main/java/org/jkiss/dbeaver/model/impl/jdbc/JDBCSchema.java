// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.*;
import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.*;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

/** A schema; children: its tables and views (read once). */
public class JDBCSchema implements DBSSchema, DBPQualifiedObject {
    private final JDBCDataSource dataSource;
    private final String name;
    private List<JDBCTable> tables;

    JDBCSchema(JDBCDataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public String getDescription() { return null; }
    @Override public boolean isPersisted() { return true; }
    @Override public DBSObject getParentObject() { return dataSource; }
    @Override public JDBCDataSource getDataSource() { return dataSource; }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        return context == DBPEvaluationContext.UI ? name : DBUtils.getQuotedIdentifier(this);
    }

    @Override
    public synchronized List<JDBCTable> getChildren(DBRProgressMonitor monitor) throws DBException {
        if (tables == null) {
            List<JDBCTable> list = new ArrayList<>();
            // The table list read here is cached for the life of this schema object; no refresh
            // clears it, only a disconnect of the data source that replaces the schemas.
            try (ResultSet rs = dataSource.meta().getMetaData().getTables(null, name, "%", null)) {
                while (rs.next()) {
                    list.add(new JDBCTable(this, rs.getString("TABLE_NAME"), rs.getString("REMARKS")));
                }
            } catch (SQLException e) {
                throw new DBException("Can't read tables of " + name + ": " + e.getMessage(), e);
            }
            tables = list;
        }
        return tables;
    }

    @Override public String toString() { return name; }
}
