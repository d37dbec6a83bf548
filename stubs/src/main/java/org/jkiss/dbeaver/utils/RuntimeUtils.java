// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.utils;

import java.lang.reflect.InvocationTargetException;
import org.eclipse.core.runtime.*;
import org.jkiss.dbeaver.model.runtime.*;

public class RuntimeUtils {
    /** Runs the task in a background job; a failure becomes the job's error status. */
    public static AbstractJob scheduleJob(String name, DBRRunnableWithProgress runnable) {
        AbstractJob job = new AbstractJob(name) {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                try {
                    runnable.run(monitor);
                    return Status.OK_STATUS;
                } catch (InvocationTargetException e) {
                    return GeneralUtils.makeExceptionStatus(e.getTargetException());
                } catch (InterruptedException e) {
                    return Status.CANCEL_STATUS;
                }
            }
        };
        job.schedule();
        return job;
    }
}
