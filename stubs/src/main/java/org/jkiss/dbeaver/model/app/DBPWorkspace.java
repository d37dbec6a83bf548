// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.app;

/** One project, "General", which is always the active one. */
public class DBPWorkspace {
    private final DBPProject project;

    DBPWorkspace(DBPPlatform platform) {
        project = new DBPProject(platform, "General");
    }

    public DBPProject getActiveProject() { return project; }
}
