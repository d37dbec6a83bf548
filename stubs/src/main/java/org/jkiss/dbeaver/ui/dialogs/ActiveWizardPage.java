// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.dialogs;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;

/** A wizard page told by the task wizard dialog when it is shown (activated) and left (deactivated). */
public abstract class ActiveWizardPage<W extends IWizard> extends WizardPage {

    protected ActiveWizardPage(String pageName) {
        super(pageName);
    }

    public void activatePage() {
    }

    public void deactivatePage() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public W getWizard() {
        return (W) super.getWizard();
    }

    protected boolean determinePageCompletion() {
        return true;
    }

    /** Recomputes completion; a complete page has its error message cleared. */
    protected void updatePageCompletion() {
        boolean complete = determinePageCompletion();
        setPageComplete(complete);
        if (complete) {
            setErrorMessage(null);
        }
    }
}
