// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.program.Program;

public class ShellUtils {
    /** Opens a file or URL with the desktop's program for it. */
    public static boolean launchProgram(String path) {
        return path != null && Program.launch(path);
    }
}
