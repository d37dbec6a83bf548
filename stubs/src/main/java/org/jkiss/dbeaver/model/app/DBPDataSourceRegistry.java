// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.app;

import java.util.*;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;

/** The project's connections, by id (= name), in the order they were added. */
public class DBPDataSourceRegistry {
    private final DBPProject project;
    private final Map<String, DBPDataSourceContainer> dataSources = new LinkedHashMap<>();

    DBPDataSourceRegistry(DBPProject project) {
        this.project = project;
    }

    /** Registers (or replaces) the connection "name" to an H2 JDBC URL; it connects on first use. */
    public synchronized DBPDataSourceContainer addDataSource(String name, String jdbcUrl) {
        DBPDataSourceContainer old = dataSources.get(name);
        if (old != null) {
            old.disconnect();
        }
        DBPDataSourceContainer container = new JDBCDataSource(project, name, jdbcUrl);
        dataSources.put(name, container);
        return container;
    }

    public synchronized DBPDataSourceContainer getDataSource(String id) { return dataSources.get(id); }
    public synchronized List<DBPDataSourceContainer> getDataSources() { return new ArrayList<>(dataSources.values()); }
}
