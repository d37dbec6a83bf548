// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.tasks.ui.wizard;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskManager;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tasks.ui.DBTTaskConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.ActiveWizardPage;

/**
 * Dialog of a task configuration wizard. It runs work in its progress part, tells ActiveWizardPage
 * pages when they are shown and left, and saves the configuration as a task ("Save task").
 */
public class TaskConfigurationWizardDialog extends WizardDialog implements DBRRunnableContext {
    private static final int SAVE_TASK_ID = IDialogConstants.CLIENT_ID + 1;

    private IWizardPage activePage;

    public TaskConfigurationWizardDialog(IWorkbenchWindow window, TaskConfigurationWizard<?> wizard) {
        super(window != null ? window.getShell() : UIUtils.getActiveShell(), wizard);
    }

    /** The configurator of the type, from host.standin.tasks. */
    public static DBTTaskConfigurator getConfigurator(String taskTypeId) throws DBException {
        DBTTaskConfigurator configurator = null;
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        if (registry != null) {
            for (IConfigurationElement element : registry.getConfigurationElementsFor(DBTTaskManager.TASKS_EXTENSION_POINT)) {
                if (taskTypeId.equals(element.getAttribute("id")) && element.getAttribute("configurator") != null) {
                    try {
                        configurator = (DBTTaskConfigurator) element.createExecutableExtension("configurator");
                    } catch (CoreException e) {
                        throw new DBException("Can't create the configurator of task type '" + taskTypeId + "'", e);
                    }
                }
            }
        }
        if (configurator == null) {
            throw new DBException("No configurator for task type '" + taskTypeId + "'");
        }
        return configurator;
    }

    public static int openNewTaskDialog(IWorkbenchWindow window, DBPProject project, String taskTypeId, IStructuredSelection selection) {
        return openNewTaskDialog(window, project, taskTypeId, selection, Map.of());
    }

    /** Opens the wizard of the type on a new temporary task that has the given properties. */
    public static int openNewTaskDialog(IWorkbenchWindow window, DBPProject project, String taskTypeId,
                                        IStructuredSelection selection, Map<String, Object> properties) {
        DBTTaskType type = project.getTaskManager().getTaskType(taskTypeId);
        DBTTask task = project.getTaskManager().createTemporaryTask(type, type.getName());
        task.setProperties(new LinkedHashMap<>(properties));
        return openTaskDialog(window, task, selection);
    }

    /** Reopens a saved task: its wizard starts from the task's own properties. */
    public static int openTaskDialog(IWorkbenchWindow window, DBTTask task) {
        return openTaskDialog(window, task, StructuredSelection.EMPTY);
    }

    private static int openTaskDialog(IWorkbenchWindow window, DBTTask task, IStructuredSelection selection) {
        try {
            TaskConfigurationWizard<?> wizard = getConfigurator(task.getType().getId()).createTaskConfigWizard(task);
            wizard.init(window != null ? window.getWorkbench() : null, selection);
            return new TaskConfigurationWizardDialog(window, wizard).open();
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError("Task", "Can't open the task wizard", e);
            return Window.CANCEL;
        }
    }

    @Override
    public void run(boolean fork, boolean cancelable, DBRRunnableWithProgress runnable)
        throws InvocationTargetException, InterruptedException {
        run(fork, cancelable, (IRunnableWithProgress) monitor -> runnable.run(new DefaultProgressMonitor(monitor)));
    }

    /** Deactivates the page that is left and activates the page that is shown. */
    @Override
    protected void update() {
        super.update();
        IWizardPage page = getCurrentPage();
        if (page != activePage) {
            if (activePage instanceof ActiveWizardPage<?> left) {
                left.deactivatePage();
            }
            activePage = page;
            if (page instanceof ActiveWizardPage<?> shown) {
                shown.activatePage();
                // a page that completes inside its own run(..) has its buttons restored at the run's end
                updateButtons();
            }
        }
    }

    private void deactivateCurrentPage() {
        if (getCurrentPage() instanceof ActiveWizardPage<?> page) {
            page.deactivatePage();
        }
    }

    @Override
    protected void finishPressed() {
        deactivateCurrentPage();
        super.finishPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, SAVE_TASK_ID, "Save task", false);
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == SAVE_TASK_ID) {
            saveTask();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    /** Saves the configuration into a new saved task (or into the saved task being edited). */
    private void saveTask() {
        TaskConfigurationWizard<?> wizard = (TaskConfigurationWizard<?>) getWizard();
        deactivateCurrentPage();
        DBTTask task = wizard.getCurrentTask();
        Map<String, Object> state = new LinkedHashMap<>();
        if (wizard.isCurrentTaskSaved()) {
            wizard.saveTaskState(this, task, state);
            task.setProperties(state);
        } else {
            Shell shell = getShell();
            InputDialog dialog = new InputDialog(shell, "Save task", "Task name", wizard.getWindowTitle(),
                name -> name.isBlank() ? "Enter a name" : null);
            if (dialog.open() != Window.OK) {
                return;
            }
            DBTTaskManager manager = wizard.getProject().getTaskManager();
            DBTTask saved = manager.createTask(wizard.getTaskType(), dialog.getValue().trim(), Map.of());
            wizard.saveTaskState(this, saved, state);
            saved.setProperties(state);
            task = saved;
        }
        MessageDialog.openInformation(getShell(), "Save task", "Task '" + task.getName() + "' saved.");
    }
}
