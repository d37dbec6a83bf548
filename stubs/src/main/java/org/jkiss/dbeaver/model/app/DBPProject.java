// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.navigator.DBNModel;
import org.jkiss.dbeaver.model.task.DBTTaskManager;

public class DBPProject {
    private final DBPPlatform platform;
    private final String name;
    private final DBPDataSourceRegistry registry = new DBPDataSourceRegistry(this);
    private final DBTTaskManager taskManager = new DBTTaskManager(this);

    DBPProject(DBPPlatform platform, String name) {
        this.platform = platform;
        this.name = name;
    }

    public String getName() { return name; }
    public DBPDataSourceRegistry getDataSourceRegistry() { return registry; }
    public DBTTaskManager getTaskManager() { return taskManager; }
    public DBNModel getNavigatorModel() { return platform.getNavigatorModel(); }
    @Override public String toString() { return name; }
}
