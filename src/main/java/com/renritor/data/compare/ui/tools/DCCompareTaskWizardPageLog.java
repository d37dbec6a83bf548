/*
 * Provides the wizard's log page and a Writer the comparison can write its progress to. Each write
 * copies the characters into a String at once and appends them later on the UI thread. The text is
 * dropped when the control does not exist yet or is already disposed. flush and close do nothing.
 */
package com.renritor.data.compare.ui.tools;

import com.renritor.data.compare.ui.internal.DCMessages;

import java.io.Writer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.ActiveWizardPage;

/**
 * Last page of the compare wizard: a read-only log of the comparison. The writer may be used from any thread; the
 * text is appended on the UI thread.
 */
class DCCompareTaskWizardPageLog extends ActiveWizardPage<DCCompareTaskWizard> {

    private Text logText;

    private final Writer writer = new Writer() {
        @Override
        public void write(char[] buffer, int offset, int length) {
            // The characters are copied now because the caller may reuse the buffer before the UI
            // thread runs the append.
            String text = new String(buffer, offset, length);
            UIUtils.asyncExec(() -> {
                if (logText != null && !logText.isDisposed()) {
                    logText.append(text);
                }
            });
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    DCCompareTaskWizardPageLog() {
        super(DCMessages.data_compare_wizard_name);
        setTitle("Log");
        setDescription("Progress of the comparison");
    }

    @Override
    public void createControl(Composite parent) {
        logText = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        logText.setFont(BaseThemeSettings.instance.monospaceFont);
        setControl(logText);
    }

    /**
     * createControl must have run first, since logText is null until then.
     */
    void clear() {
        logText.setText("");
    }

    Writer getWriter() {
        return writer;
    }
}
