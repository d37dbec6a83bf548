// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.dialogs;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class DialogUtils {
    /** Asks for a file to write (confirming overwrite); null when cancelled. */
    public static Path selectFileForSave(Shell shell, String title, String[] filterExtensions, String fileName) {
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText(title);
        dialog.setOverwrite(true);
        if (filterExtensions != null) {
            dialog.setFilterExtensions(filterExtensions);
        }
        if (fileName != null) {
            dialog.setFileName(fileName);
        }
        String path = dialog.open();
        return path == null ? null : Path.of(path);
    }
}
