// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.ui.DBeaverIcons;

/** A resizable dialog with a title and an optional icon. */
public class BaseDialog extends Dialog {
    private final String title;
    private final DBPImage icon;

    public BaseDialog(Shell parentShell, String title, DBPImage icon) {
        super(parentShell);
        this.title = title;
        this.icon = icon;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
        if (icon != null) {
            shell.setImage(DBeaverIcons.getImage(icon));
        }
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        return (Composite) super.createDialogArea(parent);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
