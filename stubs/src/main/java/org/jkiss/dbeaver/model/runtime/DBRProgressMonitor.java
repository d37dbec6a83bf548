// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;

public interface DBRProgressMonitor {
    IProgressMonitor getNestedMonitor();

    void beginTask(String name, int totalWork);

    void subTask(String name);

    void worked(int work);

    void done();

    boolean isCanceled();
}
