// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.*;
import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.*;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.*;

/** An H2 connection by name and JDBC URL: container and (once connected) data source; children: schemas. */
public class JDBCDataSource implements DBPDataSourceContainer, DBPDataSource, DBSObjectContainer, DBSInstance {
    private static final Log log = Log.getLog(JDBCDataSource.class);
    /**
     * One shared driver with only an icon serves every connection in this stub, whereas DBeaver
     * hands each connection the driver it was configured with.
     */
    private static final DBPDriver DRIVER = new DBPDriver() {
        @Override public DBPImage getIcon() { return DBIcon.TREE_DATABASE; }
    };
    private final DBPProject project;
    private final String name;
    private final String url;
    private JDBCExecutionContext defaultContext;
    private List<JDBCSchema> schemas;

    public JDBCDataSource(DBPProject project, String name, String url) {
        this.project = project;
        this.name = name;
        this.url = url;
    }

    /**
     * The id here is simply the connection name, so two connections with the same name share an
     * id, whereas DBeaver gives each connection an id of its own.
     */
    @Override public String getId() { return name; }
    @Override public String getName() { return name; }
    @Override public String getConnectionUrl() { return url; }
    @Override public DBPDriver getDriver() { return DRIVER; }
    @Override public DBPProject getProject() { return project; }
    @Override public String getDescription() { return url; }
    @Override public boolean isPersisted() { return true; }
    @Override public DBSObject getParentObject() { return null; }
    @Override public DBPDataSourceContainer getContainer() { return this; }
    @Override public synchronized DBCExecutionContext getDefaultContext() { return defaultContext; }

    @Override
    public synchronized void connect(DBRProgressMonitor monitor) throws DBException {
        if (defaultContext == null) {
            defaultContext = new JDBCExecutionContext(this, "Main", openConnection());
        }
    }

    /** Connects on first use; null (logged) when that fails. */
    @Override
    public synchronized DBPDataSource getDataSource() {
        try {
            connect(null);
            return this;
        } catch (DBException e) {
            log.error("Can't connect to '" + name + "'", e);
            return null;
        }
    }

    @Override
    public synchronized void disconnect() {
        if (defaultContext != null) {
            defaultContext.close();
        }
        defaultContext = null;
        // Dropping the schema list here is the only way the cached schemas, and with them their
        // cached tables, are read again.
        schemas = null;
    }

    @Override
    public DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose) throws DBException {
        return new JDBCExecutionContext(this, purpose, openConnection());
    }

    /** A new connection (the H2 driver directly: DriverManager fails inside OSGi). */
    public Connection openConnection() throws DBException {
        try {
            Connection connection = new org.h2.Driver().connect(url, new Properties());
            if (connection == null) {
                throw new DBException("Not an H2 JDBC URL: " + url);
            }
            return connection;
        } catch (SQLException e) {
            throw new DBException("Can't connect to " + url + ": " + e.getMessage(), e);
        }
    }

    Connection meta() throws DBException {
        connect(null);
        return defaultContext.getConnection();
    }

    /** Schemas but INFORMATION_SCHEMA, read once. */
    @Override
    public synchronized List<JDBCSchema> getChildren(DBRProgressMonitor monitor) throws DBException {
        if (schemas == null) {
            List<JDBCSchema> list = new ArrayList<>();
            try (ResultSet rs = meta().getMetaData().getSchemas()) {
                while (rs.next()) {
                    if (!"INFORMATION_SCHEMA".equals(rs.getString("TABLE_SCHEM"))) {
                        list.add(new JDBCSchema(this, rs.getString("TABLE_SCHEM")));
                    }
                }
            } catch (SQLException e) {
                throw new DBException("Can't read schemas: " + e.getMessage(), e);
            }
            schemas = list;
        }
        return schemas;
    }

    @Override public String toString() { return name; }
}
