// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.runtime;

import java.lang.reflect.InvocationTargetException;

/** Runs a task, in another thread when fork is set, and waits for it. */
public interface DBRRunnableContext {
    void run(boolean fork, boolean cancelable, DBRRunnableWithProgress runnable)
        throws InvocationTargetException, InterruptedException;
}
