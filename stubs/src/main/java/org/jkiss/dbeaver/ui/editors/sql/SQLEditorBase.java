// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.editors.sql;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.eclipse.jface.resource.JFaceResources;

/** An embeddable SQL text editor: a source viewer over a document made from the input's text. */
public class SQLEditorBase extends EditorPart {
    private Composite wrapper;
    private SourceViewer viewer;
    private IDocument document = new Document();

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
    }

    /** Takes the input and makes a new document from its text (storage inputs; others are empty). */
    @Override
    public void setInput(IEditorInput input) {
        super.setInput(input);
        String text = "";
        if (input instanceof IStorageEditorInput storageInput) {
            try (InputStream in = storageInput.getStorage().getContents()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                text = "";
            }
        }
        document = new Document(text);
        if (viewer != null) {
            viewer.setDocument(document);
        }
        setPartName(input == null ? "" : input.getName());
    }

    @Override
    public void createPartControl(Composite parent) {
        wrapper = new Composite(parent, SWT.NONE);
        wrapper.setLayout(new FillLayout());
        viewer = new SourceViewer(wrapper, null, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        Font font = JFaceResources.getTextFont();
        viewer.getTextWidget().setFont(font);
        viewer.setDocument(document);
    }

    public SourceViewer getTextViewer() {
        return viewer;
    }

    public IDocument getDocument() {
        return document;
    }

    public Control getEditorControlWrapper() {
        return wrapper;
    }

    public void setWordWrap(boolean wordWrap) {
        viewer.getTextWidget().setWordWrap(wordWrap);
    }

    /** The stand-in has no syntax colouring. */
    public void reloadSyntaxRules() {
    }

    public DBCExecutionContext getExecutionContext() {
        return null;
    }

    public DBPDataSource getDataSource() {
        DBCExecutionContext context = getExecutionContext();
        return context == null ? null : context.getDataSource();
    }

    @Override
    public void setFocus() {
        if (viewer != null) {
            viewer.getTextWidget().setFocus();
        }
    }

    /**
     * Saves nothing in this stub. DBeaver's SQL editors are text editors and write their document
     * back to the input.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        // This is always false here, so edits never mark the part dirty or ask to be saved. A
        // DBeaver text editor reports unsaved changes.
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
