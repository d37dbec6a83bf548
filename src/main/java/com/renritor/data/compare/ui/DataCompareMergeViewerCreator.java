/*
 * Factory the compare framework calls to create a DataCompareViewer in the given parent with the
 * compare configuration.
 */
package com.renritor.data.compare.ui;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public class DataCompareMergeViewerCreator implements IViewerCreator {

    @Override
    public Viewer createViewer(Composite parent, CompareConfiguration config)
    {
        return new DataCompareViewer(parent, config);
    }

}
