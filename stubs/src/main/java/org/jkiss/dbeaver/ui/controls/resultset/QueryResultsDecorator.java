// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

import org.jkiss.dbeaver.model.data.DBDAttributeDecorator;

/** Base decorator with no features and no cell colours. */
public abstract class QueryResultsDecorator implements IResultSetDecorator {
    @Override
    public long getDecoratorFeatures() {
        return 0;
    }

    @Override
    public String getPreferredPresentation() {
        return null;
    }

    @Override
    public DBDAttributeDecorator getDataLabelProvider() {
        return null;
    }
}
