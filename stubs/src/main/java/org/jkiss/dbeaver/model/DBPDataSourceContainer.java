// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/** A registered connection (name, JDBC URL). getDataSource() connects on first use (null when that fails). */
public interface DBPDataSourceContainer extends DBSObject {
    String getId();

    String getConnectionUrl();

    DBPDriver getDriver();

    DBPProject getProject();

    void connect(DBRProgressMonitor monitor) throws DBException;

    void disconnect();
}
