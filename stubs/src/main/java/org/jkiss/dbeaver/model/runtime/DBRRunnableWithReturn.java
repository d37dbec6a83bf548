// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.DBException;

@FunctionalInterface
public interface DBRRunnableWithReturn<T> {
    T runTask(DBRProgressMonitor monitor) throws DBException;
}
