// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import java.util.*;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/** The "Connections" folder: a DBNDataSource per registered connection. */
public class DBNProjectDatabases extends DBNNode {
    private final DBPProject project;
    private final Map<DBPDataSourceContainer, DBNDataSource> nodes = new HashMap<>();

    DBNProjectDatabases(DBNNode parent, DBPProject project) {
        super(parent);
        this.project = project;
    }

    public synchronized DBNDataSource getDataSourceNode(DBPDataSourceContainer container) {
        return nodes.computeIfAbsent(container, c -> new DBNDataSource(this, c));
    }

    @Override public String getName() { return "Connections"; }
    /**
     * Connections are listed flat here, without the connection folders that DBeaver's node shows.
     */
    @Override public List<DBNDataSource> getChildren(DBRProgressMonitor monitor) { return project.getDataSourceRegistry().getDataSources().stream().map(this::getDataSourceNode).toList(); }
}
