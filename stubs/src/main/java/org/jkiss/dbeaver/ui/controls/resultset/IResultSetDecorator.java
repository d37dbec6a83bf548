// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import org.jkiss.dbeaver.model.data.DBDAttributeDecorator;

/** Decorates a result set viewer; the viewer colours cells through the data label provider. */
public interface IResultSetDecorator {
    long getDecoratorFeatures();

    String getPreferredPresentation();

    DBDAttributeDecorator getDataLabelProvider();
}
