package com.renritor.data.compare.ui.tests;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The wizard jobs, run in the started workbench.
 */
public class WizardJobs extends WorkbenchJobs {
    @Test
    public void workbenchRuns() {
        Assertions.assertNotNull(ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
    }
}
