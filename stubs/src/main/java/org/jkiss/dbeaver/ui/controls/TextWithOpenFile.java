// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/** A text field for a file path with a button that opens a file dialog (style SWT.OPEN or SWT.SAVE). */
public class TextWithOpenFile extends Composite {
    private final String title;
    private final int style;
    private final Text text;
    private String[] filterExtensions;

    /** multiFileSystem: ignored, the stand-in has local files only. */
    public TextWithOpenFile(Composite parent, String title, String[] filterExtensions, int style, boolean multiFileSystem) {
        super(parent, SWT.NONE);
        this.title = title;
        this.filterExtensions = filterExtensions;
        this.style = style;
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        text = new Text(this, SWT.BORDER | SWT.SINGLE);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button button = new Button(this, SWT.PUSH);
        button.setText("...");
        button.setToolTipText(title);
        button.addListener(SWT.Selection, e -> openDialog());
    }

    private void openDialog() {
        FileDialog dialog = new FileDialog(getShell(), style & (SWT.SAVE | SWT.OPEN | SWT.MULTI));
        dialog.setText(title);
        dialog.setOverwrite((style & SWT.SAVE) != 0);
        if (filterExtensions != null) {
            dialog.setFilterExtensions(filterExtensions);
        }
        if (!text.getText().isBlank()) {
            dialog.setFileName(text.getText());
        }
        String path = dialog.open();
        if (path != null) {
            text.setText(path);
        }
    }

    public Composite getPanel() {
        return this;
    }

    public Text getTextControl() {
        return text;
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String value) {
        text.setText(value);
    }

    public void setFilterExtensions(String[] filterExtensions) {
        this.filterExtensions = filterExtensions;
    }
}
