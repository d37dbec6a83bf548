/*
 * Sets up the result set display for one side of the comparison. It selects the spreadsheet
 * presentation, turns off all decorator features and auto record mode, and takes the empty-data
 * text from the owning results viewer's error fields. It also acts as its own label provider. The
 * only cell styling it adds is a light shadow background for cells whose attribute the compare
 * viewer reports as missing on this side.
 */
package com.renritor.data.compare.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetLabelProvider;
import org.jkiss.dbeaver.ui.controls.resultset.QueryResultsDecorator;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetRow;

class DataCompareResultsDecorator extends QueryResultsDecorator implements IResultSetLabelProvider {

    private DataCompareResultsViewer resultsViewer;
    private final Color missingBackground;

    DataCompareResultsDecorator(DataCompareResultsViewer resultsViewer)
    {
        this.resultsViewer = resultsViewer;
        // The color belongs to the display, so it is fetched once here and is not disposed by this
        // class.
        this.missingBackground = resultsViewer.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
    }

    @Override
    public long getDecoratorFeatures()
    {
        return 0;
    }

    @Override
    public String getPreferredPresentation()
    {
        return "spreadsheet";
    }

    @Override
    public String getEmptyDataMessage()
    {
        // While a load runs, this shows the progress text; when no key is found, it shows the
        // error set by applyFilters.
        return resultsViewer.getErrorMessage();
    }

    @Override
    public String getEmptyDataDescription()
    {
        return resultsViewer.getErrorDescription();
    }

    @Override
    public IResultSetLabelProvider getDataLabelProvider()
    {
        return this;
    }

    @Override
    public Boolean getAutoRecordMode()
    {
        return Boolean.FALSE;
    }

    @Nullable
    @Override
    public DBPImage getCellImage(DBDAttributeBinding attribute, ResultSetRow row) {
        return null;
    }

    @Nullable
    @Override
    public Color getCellForeground(DBDAttributeBinding attribute, ResultSetRow row) {
        return null;
    }

    @Nullable
    @Override
    public Color getCellBackground(DBDAttributeBinding attribute, ResultSetRow row) {
        // Checked for every cell, so the result depends on the compare viewer's current state for
        // this side.
        if (resultsViewer.getCompareViewer().isAttributeMissing(resultsViewer, attribute)) {
            return missingBackground;
        }
        return null;
    }

}
