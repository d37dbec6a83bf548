// Plain stand-in for the host's workbench, written for the plug-in's callers.
package org.jkiss.dbeaver.ui.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** Navigator on the left, editors in the middle, the AI chat at the bottom. */
public class StandinPerspective implements IPerspectiveFactory {
    public static final String ID = "host.standin.perspective";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        String editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(true);
        layout.addView(NavigatorView.ID, IPageLayout.LEFT, 0.25f, editorArea);
        layout.addView(AIChatView.ID, IPageLayout.BOTTOM, 0.7f, editorArea);
    }
}
