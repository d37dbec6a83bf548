package com.renritor.data.compare.ui.tests;

import java.util.concurrent.Callable;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Assertions;

/**
 * What the workbench tests share: they run off the UI thread, act on the UI thread through these calls, and wait
 * for what the UI does asynchronously.
 */
public class WorkbenchJobs {

    static Display display() {
        return PlatformUI.getWorkbench().getDisplay();
    }

    /** Runs on the UI thread and returns the result; failures are rethrown here. */
    static <T> T ui(Callable<T> action) {
        // The lambda cannot assign locals, so one-element arrays carry the result and the
        // throwable back to this thread.
        Object[] result = new Object[1];
        RuntimeException[] error = new RuntimeException[1];
        Error[] fault = new Error[1];
        // syncExec blocks until the action has run on the UI thread, so the arrays are filled when
        // it returns.
        display().syncExec(() -> {
            try {
                result[0] = action.call();
            } catch (RuntimeException e) {
                error[0] = e;
            } catch (Error e) {
                fault[0] = e;
            } catch (Exception e) {
                // Checked exceptions are wrapped, while runtime exceptions and errors are rethrown
                // as they are.
                error[0] = new RuntimeException(e);
            }
        });
        if (fault[0] != null) {
            throw fault[0];
        }
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** Starts something that may block the UI thread in its own event loop, such as opening a dialog. */
    static void async(Runnable action) {
        // asyncExec returns at once; syncExec would keep the test thread blocked until a dialog's
        // own event loop ended.
        display().asyncExec(action);
    }

    /** Polls the condition on the UI thread until it gives a non-null value other than false. */
    static <T> T waitFor(String what, Callable<T> condition) {
        // Gives up after 30 s, polling every 100 ms; each poll runs the condition on the UI
        // thread.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            T value = ui(condition);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt stops the waiting early and ends in the same timeout failure.
                break;
            }
        }
        return Assertions.fail("Timed out waiting for " + what);
    }

    /** The open window of the given type, or null. */
    static <T extends Window> T findWindow(Class<T> type) {
        for (Shell shell : display().getShells()) {
            // A JFace Window keeps itself as its shell's data, which is how the shell is mapped
            // back to its window.
            if (!shell.isDisposed() && shell.isVisible() && type.isInstance(shell.getData())) {
                return type.cast(shell.getData());
            }
        }
        return null;
    }

    static <T extends Window> T waitForWindow(Class<T> type) {
        return waitFor(type.getSimpleName(), () -> findWindow(type));
    }

    /** Closes every open dialog, the newest first, so that the next test starts from the workbench window. */
    static void closeDialogs() {
        // Closes at most 5 dialogs, one per round, and stops at the first round that finds none.
        for (int i = 0; i < 5; i++) {
            boolean closed = ui(() -> {
                Shell[] shells = display().getShells();
                for (int j = shells.length - 1; j >= 0; j--) {
                    if (!shells[j].isDisposed() && shells[j].getData() instanceof Window window
                        && window != PlatformUI.getWorkbench().getActiveWorkbenchWindow()) {
                        // The close is posted rather than run here, so this syncExec returns even
                        // if closing runs a nested loop; the 200 ms sleep lets it take effect.
                        display().asyncExec(window::close);
                        return true;
                    }
                }
                return false;
            });
            if (!closed) {
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
