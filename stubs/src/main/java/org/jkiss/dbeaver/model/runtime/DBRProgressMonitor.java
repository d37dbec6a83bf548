// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    void beginTask(String name, int totalWork);

    void subTask(String name);

    void worked(int work);

    void done();

    boolean isCanceled();
}
