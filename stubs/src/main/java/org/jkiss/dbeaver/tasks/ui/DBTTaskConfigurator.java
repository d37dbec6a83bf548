// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.tasks.ui;

import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizard;

/** Makes the configuration wizard of a task type (registered in host.standin.tasks). */
public interface DBTTaskConfigurator {
    TaskConfigurationWizard<?> createTaskConfigWizard(DBTTask task);
}
