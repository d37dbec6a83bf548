// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.*;
import org.jkiss.dbeaver.model.runtime.*;
import org.jkiss.dbeaver.model.struct.rdb.*;

/** One JDBC connection; its defaults are the connection's current schema; sessions share it. */
public class JDBCExecutionContext implements DBCExecutionContext, DBCExecutionContextDefaults {
    private final JDBCDataSource dataSource;
    private final String name;
    private final Connection connection;

    JDBCExecutionContext(JDBCDataSource dataSource, String name, Connection connection) {
        this.dataSource = dataSource;
        this.name = name;
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }
    @Override public DBPDataSource getDataSource() { return dataSource; }
    @Override public DBCExecutionContextDefaults getContextDefaults() { return this; }
    @Override public DBSCatalog getDefaultCatalog() { return null; }

    @Override
    public DBCSession openSession(DBRProgressMonitor monitor, String title) {
        DBRProgressMonitor m = monitor != null ? monitor : new VoidProgressMonitor();
        return new DBCSession() {
            @Override public DBRProgressMonitor getProgressMonitor() { return m; }
            @Override public Connection getConnection() { return connection; }
            @Override public void close() { }
        };
    }

    @Override
    public DBSSchema getDefaultSchema() {
        try {
            // In this stub the current schema is read from the connection on every call, and any
            // SQL or metadata error becomes null instead of an exception.
            return dataSource.getChild(new VoidProgressMonitor(), connection.getSchema()) instanceof DBSSchema s ? s : null;
        } catch (SQLException | DBException e) {
            return null;
        }
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException ignored) {
            // already closed
        }
    }

    @Override public String toString() { return dataSource.getName() + " - " + name; }
}
