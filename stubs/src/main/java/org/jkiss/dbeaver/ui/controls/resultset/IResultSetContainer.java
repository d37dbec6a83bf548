// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

/** Holder of a result set viewer: gives its data container, context and decorator. */
public interface IResultSetContainer {
    DBPProject getProject();

    IResultSetController getResultSetController();

    DBSDataContainer getDataContainer();

    DBCExecutionContext getExecutionContext();

    boolean isReadyToRun();

    void openNewContainer(DBRProgressMonitor monitor, DBSDataContainer dataContainer, DBDDataFilter newFilter);

    IResultSetDecorator createResultSetDecorator();

    default String getTitle() {
        DBSDataContainer container = getDataContainer();
        return container == null ? "" : container.getName();
    }
}
