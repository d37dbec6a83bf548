// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.navigator.DBNModel;

public class DBPPlatform {
    private final DBPWorkspace workspace = new DBPWorkspace(this);
    private final DBNModel navigatorModel = new DBNModel(this);

    public DBPWorkspace getWorkspace() { return workspace; }
    public DBNModel getNavigatorModel() { return navigatorModel; }
}
