// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.jobs.Job;

public abstract class AbstractJob extends Job {
    protected AbstractJob(String name) { super(name); }
    @Override protected final IStatus run(IProgressMonitor monitor) { return run(new DefaultProgressMonitor(monitor)); }

    protected abstract IStatus run(DBRProgressMonitor monitor);
}
