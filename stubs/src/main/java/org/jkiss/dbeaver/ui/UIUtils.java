// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

/**
 * Widget factories and UI-thread helpers. Without a display (plain unit tests) the exec and run
 * helpers run their work directly in the calling thread.
 */
public class UIUtils {
    private static final Log log = Log.getLog(UIUtils.class);
    /**
     * Every section handed out by getDialogSettings lives only in this in-memory object, so saved
     * dialog choices are lost when the program ends. DBeaver's own UIUtils takes its sections from
     * the UI plug-in's dialog settings, which the workbench stores on disk.
     */
    private static final DialogSettings dialogSettings = new DialogSettings("host.standin");

    // ---- threads and progress

    private static boolean isWorkbenchRunning() {
        try {
            return PlatformUI.isWorkbenchRunning();
        } catch (LinkageError e) {
            return false;
        }
    }

    /** The display of this UI thread, else the workbench's, else null (also when SWT cannot load). */
    private static Display getDisplay() {
        try {
            Display display = Display.getCurrent();
            if (display == null && isWorkbenchRunning()) {
                display = PlatformUI.getWorkbench().getDisplay();
            }
            return display == null || display.isDisposed() ? null : display;
        } catch (LinkageError e) {
            return null;
        }
    }

    private static boolean isUIThread() {
        try {
            return Display.getCurrent() != null;
        } catch (LinkageError e) {
            return false;
        }
    }

    /**
     * When no usable display is found, this stub runs the runnable at once in the calling thread,
     * before asyncExec returns. DBeaver's own helper always queues it on a display, so here code
     * after the call can see the runnable's effects earlier than it would in DBeaver.
     */
    public static void asyncExec(Runnable runnable) {
        Display display = getDisplay();
        if (display != null) {
            display.asyncExec(runnable);
        } else {
            runnable.run();
        }
    }

    public static void syncExec(Runnable runnable) {
        Display display = getDisplay();
        if (display != null) {
            display.syncExec(runnable);
        } else {
            runnable.run();
        }
    }

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        if (!isWorkbenchRunning()) {
            return null;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window == null && workbench.getWorkbenchWindowCount() > 0) {
            window = workbench.getWorkbenchWindows()[0];
        }
        return window;
    }

    public static Shell getActiveShell() {
        Display display = isUIThread() ? Display.getCurrent() : null;
        Shell shell = display == null ? null : display.getActiveShell();
        if (shell == null) {
            IWorkbenchWindow window = getActiveWorkbenchWindow();
            shell = window == null ? null : window.getShell();
        }
        return shell;
    }

    /** Runs through the given context (a DBRRunnableContext, or a JFace one with an adapted monitor). */
    public static void run(IRunnableContext context, boolean fork, boolean cancelable, DBRRunnableWithProgress runnable)
        throws InvocationTargetException, InterruptedException {
        if (context instanceof DBRRunnableContext runnableContext) {
            runnableContext.run(fork, cancelable, runnable);
        } else if (context != null) {
            context.run(fork, cancelable, monitor -> runnable.run(new DefaultProgressMonitor(monitor)));
        } else {
            getDefaultRunnableContext().run(fork, cancelable, runnable);
        }
    }

    /** The workbench progress service on a UI thread; otherwise runs directly with a void monitor. */
    public static DBRRunnableContext getDefaultRunnableContext() {
        return (fork, cancelable, runnable) -> {
            if (isUIThread() && isWorkbenchRunning()) {
                PlatformUI.getWorkbench().getProgressService().run(fork, cancelable,
                    monitor -> runnable.run(new DefaultProgressMonitor(monitor)));
            } else {
                runnable.run(new VoidProgressMonitor());
            }
        };
    }

    public static void runInProgressService(DBRRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
        getDefaultRunnableContext().run(true, true, runnable);
    }

    /** Runs in a modal progress dialog; a cancel ends it quietly. */
    public static void runInProgressDialog(DBRRunnableWithProgress runnable) throws InvocationTargetException {
        try {
            if (!isUIThread()) {
                runnable.run(new VoidProgressMonitor());
            } else {
                new ProgressMonitorDialog(getActiveShell()).run(true, true,
                    monitor -> runnable.run(new DefaultProgressMonitor(monitor)));
            }
        } catch (InterruptedException e) {
            log.debug("Cancelled");
        }
    }

    /** Runs in the UI thread as a job (directly when there is no display). */
    public static void runUIJob(String name, DBRRunnableWithProgress runnable) {
        Display display = getDisplay();
        if (display == null) {
            try {
                runnable.run(new VoidProgressMonitor());
            } catch (InvocationTargetException e) {
                log.error(name, e.getTargetException());
            } catch (InterruptedException e) {
                log.debug("Cancelled: " + name);
            }
            return;
        }
        new UIJob(display, name) {
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                try {
                    runnable.run(new DefaultProgressMonitor(monitor));
                } catch (InvocationTargetException e) {
                    return Status.error(name, e.getTargetException());
                } catch (InterruptedException e) {
                    return Status.CANCEL_STATUS;
                }
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    /** A section of the in-memory dialog settings, one per name. */
    public static synchronized IDialogSettings getDialogSettings(String name) {
        IDialogSettings section = dialogSettings.getSection(name);
        return section != null ? section : dialogSettings.addNewSection(name);
    }

    // ---- widgets

    private static GridLayout gridLayout(int columns, int margin) {
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = layout.marginHeight = margin;
        return layout;
    }

    private static GridData span(GridData gd, int horizontalSpan) {
        gd.horizontalSpan = horizontalSpan;
        return gd;
    }

    public static Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(gridLayout(columns, 0));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        return composite;
    }

    public static Composite createPlaceholder(Composite parent, int columns) {
        return createPlaceholder(parent, columns, 0);
    }

    public static Composite createPlaceholder(Composite parent, int columns, int spacing) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = gridLayout(columns, 0);
        layout.horizontalSpacing = layout.verticalSpacing = spacing;
        composite.setLayout(layout);
        return composite;
    }

    /** A group with a title; returns the composite inside it (whose parent is the group). */
    public static Composite createTitledComposite(Composite parent, String title, int columns, int gridStyle) {
        return createTitledComposite(parent, title, columns, gridStyle, 0);
    }

    public static Composite createTitledComposite(Composite parent, String title, int columns, int gridStyle, int widthHint) {
        Composite composite = new Composite(createControlGroup(parent, title, 1, gridStyle, widthHint), SWT.NONE);
        composite.setLayout(gridLayout(columns, 0));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        return composite;
    }

    public static Group createControlGroup(Composite parent, String title, int columns, int gridStyle, int widthHint) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(columns, false));
        GridData gd = new GridData(gridStyle);
        gd.widthHint = widthHint > 0 ? widthHint : SWT.DEFAULT;
        group.setLayoutData(gd);
        return group;
    }

    public static Label createControlLabel(Composite parent, String text) {
        return createControlLabel(parent, text, 1);
    }

    public static Label createControlLabel(Composite parent, String text, int horizontalSpan) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        label.setLayoutData(span(new GridData(GridData.VERTICAL_ALIGN_CENTER), horizontalSpan));
        return label;
    }

    public static Label createLabel(Composite parent, DBPImage image) {
        Label label = new Label(parent, SWT.NONE);
        label.setImage(DBeaverIcons.getImage(image));
        return label;
    }

    public static CLabel createInfoLabel(Composite parent, String text) {
        CLabel label = new CLabel(parent, SWT.NONE);
        label.setImage(DBeaverIcons.getImage(DBIcon.SMALL_INFO));
        label.setText(text);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return label;
    }

    public static Link createLink(Composite parent, String text, SelectionListener listener) {
        Link link = new Link(parent, SWT.NONE);
        link.setText(text);
        link.addSelectionListener(listener);
        return link;
    }

    public static Combo createLabelCombo(Composite parent, String label, int style) {
        createControlLabel(parent, label);
        Combo combo = new Combo(parent, style);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return combo;
    }

    public static Button createCheckbox(Composite parent, String label, String toolTip, boolean checked, int horizontalSpan) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(label);
        button.setToolTipText(toolTip);
        button.setSelection(checked);
        button.setLayoutData(span(new GridData(), horizontalSpan));
        return button;
    }

    public static Button createRadioButton(Composite parent, String label, boolean selected, SelectionListener listener) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(label);
        button.setSelection(selected);
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        return button;
    }

    public static Button createPushButton(Composite parent, String label, String toolTip, DBPImage image, SelectionListener listener) {
        Button button = new Button(parent, SWT.PUSH);
        if (label != null) {
            button.setText(label);
        }
        button.setToolTipText(toolTip);
        if (image != null) {
            button.setImage(DBeaverIcons.getImage(image));
        }
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        return button;
    }

    /** A spinner (after a label when one is given) set to value within [minimum, maximum]. */
    public static Spinner createSpinner(Composite parent, String label, int value, int minimum, int maximum) {
        if (label != null) {
            createControlLabel(parent, label);
        }
        Spinner spinner = new Spinner(parent, SWT.BORDER);
        spinner.setValues(value, minimum, maximum, 0, 1, 10);
        return spinner;
    }

    public static TableColumn createTableColumn(Table table, int style, String text) {
        TableColumn column = new TableColumn(table, style);
        column.setText(text);
        return column;
    }

    public static void packColumns(Table table, boolean fit) {
        TableColumn[] columns = table.getColumns();
        int total = 0;
        for (TableColumn column : columns) {
            column.pack();
            total += column.getWidth();
        }
        int free = table.getClientArea().width - total;
        if (fit && free > 0 && columns.length > 0) {
            TableColumn last = columns[columns.length - 1];
            last.setWidth(last.getWidth() + free);
        }
    }

    public static int getFontHeight(Control control) {
        GC gc = new GC(control);
        try {
            return gc.getFontMetrics().getHeight();
        } finally {
            gc.dispose();
        }
    }

    /** Shows or hides a control, taking it out of its grid layout while hidden. */
    public static void setControlVisible(Control control, boolean visible) {
        control.setVisible(visible);
        if (control.getLayoutData() instanceof GridData gd) {
            gd.exclude = !visible;
        }
    }

    public static void enableWithChildren(Control control, boolean enable) {
        control.setEnabled(enable);
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                enableWithChildren(child, enable);
            }
        }
    }

    /** Grows the shell when its contents need more room. */
    public static void resizeShell(Shell shell) {
        Point size = shell.getSize();
        Point wanted = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        if (wanted.x > size.x || wanted.y > size.y) {
            shell.setSize(Math.max(size.x, wanted.x), Math.max(size.y, wanted.y));
        }
    }

    /** Draws a grey message centered over the control (for empty tables). */
    public static void drawMessageOverControl(Control control, PaintEvent e, String message, int offset) {
        Rectangle area = control instanceof Scrollable scrollable ? scrollable.getClientArea() : control.getBounds();
        e.gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        Point extent = e.gc.textExtent(message);
        e.gc.drawText(message, area.x + (area.width - extent.x) / 2, area.y + (area.height - extent.y) / 2 + offset, true);
    }

    public static int showMessageBox(Shell shell, String title, String message, int style) {
        MessageBox box = new MessageBox(shell, style);
        box.setText(title);
        box.setMessage(message);
        return box.open();
    }
}
