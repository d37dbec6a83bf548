// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.*;

/** A DBRProgressMonitor over an Eclipse progress monitor (null: a NullProgressMonitor). */
public class DefaultProgressMonitor implements DBRProgressMonitor {
    private final IProgressMonitor nested;

    public DefaultProgressMonitor(IProgressMonitor nested) {
        this.nested = nested != null ? nested : new NullProgressMonitor();
    }

    @Override public void beginTask(String name, int totalWork) { nested.beginTask(name, totalWork); }
    @Override public void subTask(String name) { nested.subTask(name); }
    @Override public void worked(int work) { nested.worked(work); }
    @Override public void done() { nested.done(); }
    @Override public boolean isCanceled() { return nested.isCanceled(); }
}
