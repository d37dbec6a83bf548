// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;

/** Editor site for an editor embedded in another part (or dialog): it borrows the parent part's site. */
public class SubEditorSite implements IEditorSite {
    private final IWorkbenchPartSite parentSite;
    private ISelectionProvider selectionProvider;

    public SubEditorSite(IWorkbenchPartSite parentSite) {
        this.parentSite = parentSite;
    }

    @Override
    public IEditorActionBarContributor getActionBarContributor() {
        return null;
    }

    @Override
    public IActionBars getActionBars() {
        if (parentSite instanceof IEditorSite site) {
            return site.getActionBars();
        }
        return parentSite instanceof IViewSite site ? site.getActionBars() : null;
    }

    /**
     * Each registerContextMenu overload here drops the request, so a menu registered through this
     * site gets no menu contributions. A workbench part site registers the menu so that
     * contributions for its id are added.
     */
    @Override
    public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
    }

    @Override
    public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
    }

    @Override
    public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider) {
    }

    @Override
    public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider) {
    }

    @Override
    public String getId() {
        return parentSite.getId();
    }

    @Override
    public String getPluginId() {
        return parentSite.getPluginId();
    }

    @Override
    public String getRegisteredName() {
        return parentSite.getRegisteredName();
    }

    @SuppressWarnings("deprecation")
    @Override
    public IKeyBindingService getKeyBindingService() {
        return parentSite.getKeyBindingService();
    }

    @Override
    public IWorkbenchPart getPart() {
        return parentSite.getPart();
    }

    @Override
    public IWorkbenchPage getPage() {
        return parentSite.getPage();
    }

    @Override
    public ISelectionProvider getSelectionProvider() {
        return selectionProvider;
    }

    @Override
    public void setSelectionProvider(ISelectionProvider provider) {
        this.selectionProvider = provider;
    }

    @Override
    public Shell getShell() {
        return parentSite.getShell();
    }

    @Override
    public IWorkbenchWindow getWorkbenchWindow() {
        return parentSite.getWorkbenchWindow();
    }

    @Override
    public <T> T getService(Class<T> api) {
        return parentSite.getService(api);
    }

    @Override
    public boolean hasService(Class<?> api) {
        return parentSite.hasService(api);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return parentSite.getAdapter(adapter);
    }
}
