// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import java.util.List;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBNProject extends DBNNode {
    private final DBPProject project;
    private final DBNProjectDatabases databases;

    DBNProject(DBNNode parent, DBPProject project) {
        super(parent);
        this.project = project;
        this.databases = new DBNProjectDatabases(this, project);
    }

    public DBNProjectDatabases getDatabases() { return databases; }
    @Override public String getName() { return project.getName(); }
    /**
     * Only the connections folder here; DBeaver's project node also lists resource folders.
     */
    @Override public List<DBNProjectDatabases> getChildren(DBRProgressMonitor monitor) { return List.of(databases); }
}
