// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.runtime.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchSite;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ui.BaseThemeSettings;

/** SQL UI service (DBWorkbench.getService): a read-only SQL text panel. */
public class UIServiceSQL {
    /** Creates the panel in parent; the returned object is the handle for setSQLPanelText. */
    public Object createSQLPanel(IWorkbenchSite site, Composite parent, Object contextProvider, String title,
                                 boolean showVariables, String sqlText) throws DBException {
        // Plain read-only text here, not the host's SQL editor; showVariables is ignored.
        StyledText text = new StyledText(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        text.setFont(BaseThemeSettings.instance.monospaceFont);
        text.setToolTipText(title);
        text.setText(sqlText == null ? "" : sqlText);
        return text;
    }

    public void setSQLPanelText(Object panel, String sqlText) {
        StyledText text = (StyledText) panel;
        text.setText(sqlText == null ? "" : sqlText);
        text.getParent().layout(true, true);
    }
}
