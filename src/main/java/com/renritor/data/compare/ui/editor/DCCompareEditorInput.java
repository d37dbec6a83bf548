/*
 * Wraps one finished data comparison as an Eclipse compare editor input. The constructor stores
 * both compared inputs and their summary, and titles the editor with the two names joined by " /
 * ". prepareInput gives the framework a single changed node whose two sides hold only names.
 * findContentViewer supplies the viewer that actually shows the summary.
 */
package com.renritor.data.compare.ui.editor;

import com.renritor.data.compare.model.DCInput;
import com.renritor.data.compare.model.DCSummary;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Compare editor input for the result of one data comparison. Its content viewer is a DCCompareViewer over the
 * summary; the two sides only name the compared inputs.
 */
public class DCCompareEditorInput extends CompareEditorInput {

    private final DCInput left;
    private final DCInput right;
    private final DCSummary summary;

    public DCCompareEditorInput(DCInput left, DCInput right, DCSummary summary) {
        // Each editor input gets a fresh configuration; the viewer reads its mirrored flag to
        // decide which relation goes on the left.
        super(new CompareConfiguration());
        this.left = left;
        this.right = right;
        this.summary = summary;
        setTitle(left.getName() + " / " + right.getName());
    }

    @Override
    protected Object prepareInput(IProgressMonitor monitor) {
        // The node has no ancestor and is marked CHANGE only so the framework opens a viewer; the
        // real differences come from the summary.
        return new DiffNode(null, Differencer.CHANGE, null, new Side(left), new Side(right));
    }

    @Override
    public Viewer findContentViewer(Viewer oldViewer, ICompareInput input, Composite parent) {
        // When the framework asks again, the existing viewer is returned, so its panes and loaded
        // rows are kept rather than rebuilt.
        if (oldViewer instanceof DCCompareViewer) {
            return oldViewer;
        }
        return new DCCompareViewer(parent, getCompareConfiguration(), summary);
    }

    /**
     * A node side carries a compared input's name and a fixed type string, has a null image and
     * has no content.
     */
    private record Side(DCInput input) implements ITypedElement {
        @Override
        public String getName() {
            return input.getName();
        }

        @Override
        public Image getImage() {
            return null;
        }

        @Override
        public String getType() {
            return "databasedata";
        }
    }
}
