// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.runtime.ui;

import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.navigator.DBNNode;

/** The platform's user interface: error reports and an object picker. */
public interface DBPPlatformUI {
    void showError(String title, String message, Throwable error);

    void showError(String title, String message);

    /**
     * Lets the user pick a node under root (selected: initially selected). allowedTypes: object types shown;
     * resultTypes: object types that may be picked; leafTypes: object types not expanded. Null when cancelled.
     */
    DBNNode selectObject(Shell parentShell, String title, DBNNode rootNode, DBNNode selectedNode,
                         Class<?>[] allowedTypes, Class<?>[] resultTypes, Class<?>[] leafTypes);
}
