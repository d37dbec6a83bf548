/*
 * Configures and runs a data comparison task through three pages: objects, settings and a log
 * page. The constructor loads one settings object, either from dialog settings for a temporary
 * task or from the task's properties, and that object is what the pages, saving and running all
 * use. On finish the wizard switches to the log page and runs each configured input in turn under
 * one query-manager task execution. Progress is written to the log page, and a compare editor is
 * optionally opened for each input.
 */
package com.renritor.data.compare.ui.tools;

import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.model.tasks.DCCompareTaskHandler;
import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;
import com.renritor.data.compare.ui.editor.DCCompareEditorInput;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.compare.CompareUI;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.qm.QMTaskExecution;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizard;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizardDialog;
import org.jkiss.dbeaver.ui.DialogSettingsMap;
import org.jkiss.dbeaver.ui.UIUtils;

public class DCCompareTaskWizard extends TaskConfigurationWizard<DCCompareTaskSettings> {

    private static final String WIZARD_DIALOG_SETTINGS = "DataCompare";

    private static final Log log = Log.getLog(DCCompareTaskWizard.class);

    /**
     * The single settings instance used for loading, saving and running. getSettings returns this
     * same object.
     */
    private final DCCompareTaskSettings settings = new DCCompareTaskSettings();

    private DCCompareTaskWizardPageObjects objectsPage;
    private DCCompareTaskWizardPageSettings settingsPage;
    private DCCompareTaskWizardPageLog logPage;

    public DCCompareTaskWizard(DBTTask task) {
        super(task);
        setHelpAvailable(true);
        setNeedsProgressMonitor(true);
        loadDialogSettings();

        Map<String, Object> properties;
        // A temporary task has no stored properties of its own, so the values last remembered in
        // the dialog settings are used instead.
        if (task.isTemporary()) {
            properties = new DialogSettingsMap(getDialogSettings());
        } else {
            properties = task.getProperties();
        }
        settings.loadConfiguration(UIUtils.getDefaultRunnableContext(), properties, task.getProject());
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
        super.init(workbench, currentSelection);
        this.objectsPage = new DCCompareTaskWizardPageObjects();
        this.settingsPage = new DCCompareTaskWizardPageSettings();
        this.logPage = new DCCompareTaskWizardPageLog();
    }

    @Override
    public void addPages() {
        super.addPages();

        addPage(objectsPage);
        addPage(settingsPage);
        addPage(logPage);
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // Navigation ends at the settings page, so Next never leads to the log page. The log page
        // is reached only through performFinish.
        if (page == settingsPage) {
            return null;
        }
        return super.getNextPage(page);
    }

    @Override
    public boolean canFinish() {
        // Finish also requires the objects page to be complete, whichever page is currently shown.
        return super.canFinish() && objectsPage.isPageComplete();
    }

    @Override
    public boolean performFinish() {
        // Only a task that is not saved writes its settings back to the dialog settings, which a
        // later temporary task then loads in the constructor.
        if (!isCurrentTaskSaved()) {
            saveDialogSettings();
        }
        TaskConfigurationWizardDialog container = getContainer();
        if (container.getCurrentPage() != logPage) {
            container.showPage(logPage);
        }
        // Cleared before each run so the log shows only the current run's output.
        logPage.clear();

        final DBPProject project = getProject();
        DBTTask task = getCurrentTask();
        // Without a current task a temporary one is created, so the execution can still be
        // recorded against a task.
        if (task == null) {
            task = project.getTaskManager().createTemporaryTask(getTaskType(), getWindowTitle());
        }
        try (QMTaskExecution taskExecution = new QMTaskExecution(task)) {

            // Inputs run one after another, each with its position as index. A checked failure in
            // one input is recorded and shown, and the loop moves on to the next input.
            for (int i = 0; i < settings.getInputs().size(); i++) {
                try {
                    processInput(taskExecution, settings, settings.getInputs().get(i), project, i);
                } catch (InvocationTargetException e) {
                    taskExecution.recordError(e.getTargetException());
                    DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_wizard_name, DCMessages.data_compare_task_error, e);
                } catch (InterruptedException e) {
                    taskExecution.recordCancellation(true);
                    log.debug("Data compare task was cancelled");
                    return false;
                } catch (RuntimeException | Error e) {
                    taskExecution.recordError(e);
                    throw e;
                }
            }
        }
        // Returns false so the wizard stays open after a run and the log page remains visible.
        return false;
    }

    private void processInput(
        QMTaskExecution taskExecution,
        DCCompareTaskSettings taskSettings,
        DCCompareTaskSettings.Input taskInput,
        DBPProject project,
        int index
    ) throws InvocationTargetException, InterruptedException {
        taskExecution.run(getRunnableContext(), true, false, monitor -> {
            DCSummary dcSummary;
            try {
                // The global log output goes to the log page only while the comparison runs. The
                // finally block resets it whether the comparison succeeds or throws.
                Log.setLogWriter(logPage.getWriter());
                dcSummary = DCCompareTaskHandler.perform(monitor, project, logPage.getWriter(), taskInput, taskSettings, index);
            } catch (DBException | IOException e) {
                // Wrapped so the failure reaches performFinish as an InvocationTargetException for
                // this input.
                throw new InvocationTargetException(e);
            } finally {
                Log.setLogWriter(null);
            }

            if (taskSettings.isOpenViewerOnFinish()) {
                final DCCompareEditorInput compareEditorInput = new DCCompareEditorInput(
                    dcSummary.getSettings().getLeftInput(),
                    dcSummary.getSettings().getRightInput(),
                    dcSummary
                );
                // Opens the editor on the UI thread and waits for it, so the next input does not
                // start before the editor is open.
                UIUtils.syncExec(() -> CompareUI.openCompareEditor(compareEditorInput));
            }
        });
    }

    @Override
    protected DCCompareTaskSettings getSettings() {
        return settings;
    }

    @Override
    protected String getDefaultWindowTitle() {
        return DCMessages.data_compare_wizard_name;
    }

    @Override
    public String getTaskTypeId() {
        return "dataCompare";
    }

    @Override
    public void saveTaskState(DBRRunnableContext runnableContext, DBTTask task, Map<String, Object> state) {
        settings.saveConfiguration(state);
    }

    private void loadDialogSettings() {
        setDialogSettings(getWizardDialogSettings());
    }

    private void saveDialogSettings() {
        settings.saveConfiguration(new DialogSettingsMap(getDialogSettings()));
    }

    private static IDialogSettings getWizardDialogSettings() {
        return UIUtils.getDialogSettings(WIZARD_DIALOG_SETTINGS);
    }
}
