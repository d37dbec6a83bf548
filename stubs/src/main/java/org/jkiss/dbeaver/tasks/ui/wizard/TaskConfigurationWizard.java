// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.tasks.ui.wizard;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskSettingsInput;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;

/**
 * Wizard that configures (and runs) a task. A temporary task is a new configuration; a saved task
 * brings its own properties. Shown in a TaskConfigurationWizardDialog.
 */
public abstract class TaskConfigurationWizard<T> extends Wizard implements IWorkbenchWizard {
    private final DBTTask currentTask;

    protected TaskConfigurationWizard(DBTTask task) {
        this.currentTask = task;
    }

    protected abstract T getSettings();

    public abstract String getTaskTypeId();

    /** Writes the configuration into the properties of the given (saved) task. */
    public abstract void saveTaskState(DBRRunnableContext runnableContext, DBTTask task, Map<String, Object> state);

    protected String getDefaultWindowTitle() {
        return "Task";
    }

    /** Sets up the settings from the selected objects and the task's properties. */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle(isCurrentTaskSaved() ? getDefaultWindowTitle() + " - " + currentTask.getName() : getDefaultWindowTitle());
        if (selection != null && !selection.isEmpty() && getSettings() instanceof DBTTaskSettingsInput input) {
            Map<String, Object> properties = currentTask != null ? currentTask.getProperties() : Map.of();
            input.loadSettingsFromInput(new ArrayList<Object>(selection.toList()), properties);
        }
    }

    public DBTTask getCurrentTask() {
        return currentTask;
    }

    public boolean isCurrentTaskSaved() {
        return currentTask != null && !currentTask.isTemporary();
    }

    public DBTTaskType getTaskType() {
        return currentTask != null ? currentTask.getType() : getProject().getTaskManager().getTaskType(getTaskTypeId());
    }

    public DBPProject getProject() {
        return currentTask != null ? currentTask.getProject() : NavigatorUtils.getSelectedProject();
    }

    @Override
    public TaskConfigurationWizardDialog getContainer() {
        return (TaskConfigurationWizardDialog) super.getContainer();
    }

    /** The dialog (runs in its progress part), or the default context before it is shown. */
    public DBRRunnableContext getRunnableContext() {
        return getContainer() != null ? getContainer() : UIUtils.getDefaultRunnableContext();
    }

    public void updateTaskButtons() {
        if (getContainer() != null && getContainer().getShell() != null) {
            getContainer().updateButtons();
        }
    }
}
