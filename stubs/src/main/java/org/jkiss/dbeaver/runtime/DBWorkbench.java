// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.runtime;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.runtime.ui.DBPPlatformUI;

/** The platform, its UI (one that only logs until setPlatformUI) and services. */
public class DBWorkbench {
    private static final Log log = Log.getLog(DBWorkbench.class);
    private static final DBPPlatform platform = new DBPPlatform();
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private static volatile DBPPlatformUI platformUI = new DBPPlatformUI() {
        @Override public void showError(String title, String message, Throwable error) { log.error(title + ": " + message, error); }
        @Override public void showError(String title, String message) { log.error(title + ": " + message); }

        @Override
        public DBNNode selectObject(Shell shell, String title, DBNNode root, DBNNode selected, Class<?>[] allowed, Class<?>[] result, Class<?>[] leaf) {
            return null;
        }
    };

    public static DBPPlatform getPlatform() { return platform; }
    public static DBPPlatformUI getPlatformUI() { return platformUI; }
    public static void setPlatformUI(DBPPlatformUI ui) { platformUI = ui; }
    /**
     * Only services added by registerService are found; DBeaver also reads them from its extension
     * registry.
     */
    public static <T> T getService(Class<T> type) { return type.cast(services.get(type)); }
    public static <T> void registerService(Class<T> type, T service) { services.put(type, service); }
}
