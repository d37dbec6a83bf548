// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import java.util.*;
import org.jkiss.dbeaver.model.app.*;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBNRoot extends DBNNode {
    private final DBPPlatform platform;
    private final Map<DBPProject, DBNProject> projects = new HashMap<>();

    DBNRoot(DBPPlatform platform) {
        super(null);
        this.platform = platform;
    }

    public synchronized DBNProject getProjectNode(DBPProject project) {
        return projects.computeIfAbsent(project, p -> new DBNProject(this, p));
    }

    @Override public String getName() { return "Projects"; }
    /**
     * Lists only the active project, unlike DBeaver's root, which lists every workspace project.
     */
    @Override public List<DBNProject> getChildren(DBRProgressMonitor monitor) { return List.of(getProjectNode(platform.getWorkspace().getActiveProject())); }
}
