/*
 * Plugs the data compare wizard into the task framework; each call builds a fresh wizard whose
 * constructor loads the given task's settings.
 */
package com.renritor.data.compare.ui.tools;

import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.tasks.ui.DBTTaskConfigurator;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizard;

public class DCCompareTaskConfigurator implements DBTTaskConfigurator {

    @Override
    public TaskConfigurationWizard<?> createTaskConfigWizard(DBTTask taskConfiguration) {
        return new DCCompareTaskWizard(taskConfiguration);
    }
}
