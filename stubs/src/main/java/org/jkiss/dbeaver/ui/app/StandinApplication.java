// Plain stand-in for the host's workbench, written for the plug-in's callers.
package org.jkiss.dbeaver.ui.app;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIPlatform;

/**
 * The application host.standin.workbench: registers one connection per program argument
 * name=jdbcUrl, then runs the workbench with the database perspective.
 */
public class StandinApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) {
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        DBPDataSourceRegistry registry = DBWorkbench.getPlatform().getWorkspace().getActiveProject().getDataSourceRegistry();
        for (String arg : args == null ? new String[0] : args) {
            int eq = arg.indexOf('=');
            if (eq > 0 && !arg.startsWith("-")) {
                registry.addDataSource(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        Display display = PlatformUI.createDisplay();
        try {
            UIPlatform.install();
            int code = PlatformUI.createAndRunWorkbench(display, new Advisor());
            return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    @Override
    public void stop() {
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbench workbench = PlatformUI.getWorkbench();
            workbench.getDisplay().syncExec(() -> workbench.close());
        }
    }

    private static class Advisor extends WorkbenchAdvisor {
        @Override
        public void initialize(IWorkbenchConfigurer configurer) {
            configurer.setSaveAndRestore(false);
        }

        @Override
        public String getInitialWindowPerspectiveId() {
            return StandinPerspective.ID;
        }

        /**
         * -Dstandin.run names a Runnable of the plug-in (or of a fragment of it, such as the workbench tests) that is
         * started on its own thread once the workbench is up.
         */
        @Override
        public void postStartup() {
            String run = System.getProperty("standin.run");
            if (run != null) {
                try {
                    Runnable runnable = (Runnable) Platform.getBundle("com.renritor.data.compare.ui").loadClass(run).getConstructor().newInstance();
                    new Thread(runnable, run).start();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
            return new WorkbenchWindowAdvisor(configurer) {
                @Override
                public void preWindowOpen() {
                    configurer.setInitialSize(new Point(1280, 860));
                    configurer.setShowCoolBar(false);
                    configurer.setShowStatusLine(true);
                    configurer.setShowProgressIndicator(true);
                    configurer.setTitle("Database workbench (stand-in host)");
                }

                @Override
                public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
                    return new ActionBarAdvisor(actionBarConfigurer);
                }
            };
        }
    }
}
