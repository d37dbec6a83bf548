// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.model.app.DBPProject;

/** The project-aware path field; the stand-in has only local files, so it is the plain one. */
public class TextWithOpenFileRemote extends TextWithOpenFile {
    public TextWithOpenFileRemote(Composite parent, String title, String[] filterExtensions, int style, boolean multiFileSystem, DBPProject project) {
        super(parent, title, filterExtensions, style, multiFileSystem);
    }
}
