// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/** A connection node (object: the DBPDataSourceContainer); listing its children connects. */
public class DBNDataSource extends DBNDatabaseNode {
    private final DBPDataSourceContainer container;

    DBNDataSource(DBNNode parent, DBPDataSourceContainer container) {
        super(parent);
        this.container = container;
    }

    public DBPDataSourceContainer getDataSourceContainer() { return container; }
    @Override public DBPDataSourceContainer getObject() { return container; }
}
