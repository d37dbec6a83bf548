// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.qm;

import java.lang.reflect.InvocationTargetException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.*;
import org.jkiss.dbeaver.model.task.DBTTask;

public class QMTaskExecution implements AutoCloseable {
    private static final Log log = Log.getLog(QMTaskExecution.class);
    private final DBTTask task;
    private final long start = System.currentTimeMillis();
    private String result = "finished";

    public QMTaskExecution(DBTTask task) { this.task = task; }

    public void run(DBRRunnableContext context, boolean fork, boolean cancelable, DBRRunnableWithProgress runnable)
        throws InvocationTargetException, InterruptedException {
        context.run(fork, cancelable, runnable);
    }

    public void recordError(Throwable error) {
        result = "failed";
        log.error("Task '" + task.getName() + "' failed", error);
    }

    public void recordCancellation(boolean cancelled) { result = cancelled ? "cancelled" : result; }
    @Override public void close() { log.debug("Task '" + task.getName() + "' " + result + " in " + (System.currentTimeMillis() - start) + " ms"); }
}
