// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.runtime.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.dialogs.ObjectBrowserDialog;

/** The platform UI of the stand-in workbench: error dialogs and the object browser. */
public class UIPlatform implements DBPPlatformUI {
    private static final Log log = Log.getLog(UIPlatform.class);
    private static final String PLUGIN_ID = "host.standin";

    /** Installs this platform UI and the SQL UI service; the application calls it at start. */
    public static void install() {
        DBWorkbench.setPlatformUI(new UIPlatform());
        DBWorkbench.registerService(UIServiceSQL.class, new UIServiceSQL());
    }

    @Override
    public void showError(String title, String message, Throwable error) {
        log.error(title + ": " + message, error);
        UIUtils.syncExec(() -> {
            Shell shell = UIUtils.getActiveShell();
            if (shell == null) {
                return;
            }
            if (error == null) {
                MessageDialog.openError(shell, title, message);
                return;
            }
            // The causes (outermost first) become the details.
            MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, String.valueOf(error.getMessage()), error);
            for (Throwable cause = error; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
                status.add(Status.error(cause.getClass().getSimpleName() + ": " + cause.getMessage()));
            }
            ErrorDialog.openError(shell, title, message, status);
        });
    }

    @Override
    public void showError(String title, String message) {
        showError(title, message, null);
    }

    @Override
    public DBNNode selectObject(Shell parentShell, String title, DBNNode rootNode, DBNNode selectedNode,
                                Class<?>[] allowedTypes, Class<?>[] resultTypes, Class<?>[] leafTypes) {
        return ObjectBrowserDialog.selectObject(parentShell, title, rootNode, selectedNode, allowedTypes, resultTypes, leafTypes);
    }
}
