/*
 * Hosts one side of a data comparison: a composite holding a ResultSetViewer bound to one data
 * container, with itself acting as that viewer's container and listener. applyFilters looks for a
 * unique key, first the table's best identifier and then the virtual entity's best constraint. It
 * orders the query by those key columns and refreshes the viewer. Without a key it records an
 * error message and description, which the decorator shows as empty-data text. Each completed load
 * is reported to the owning compare viewer through signalDataLoad, and the segment fetch size
 * follows the batch-size preference, including later changes.
 */
package com.renritor.data.compare.ui;

import com.renritor.data.compare.ui.internal.DataCompareActivator;

import java.util.List;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.virtual.DBVEntity;
import org.jkiss.dbeaver.model.virtual.DBVEntityConstraint;
import org.jkiss.dbeaver.model.virtual.DBVUtils;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetContainer;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetDecorator;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetListener;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetPresentation;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetRow;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.jkiss.dbeaver.ui.controls.resultset.spreadsheet.Spreadsheet;
import org.jkiss.dbeaver.ui.controls.resultset.spreadsheet.SpreadsheetPresentation;
import org.jkiss.utils.CommonUtils;

public class DataCompareResultsViewer extends Composite implements IResultSetContainer, IResultSetListener {

    private DataCompareViewer compareViewer;
    private DBSDataContainer dataContainer;
    private final ResultSetViewer resultSetViewer;
    private String errorMessage;
    private String errorDescription;



    DataCompareResultsViewer(Composite parent, DataCompareViewer compareViewer, DBSDataContainer dataContainer)
    {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());

        this.compareViewer = compareViewer;
        this.dataContainer = dataContainer;
        // The site comes from the compare configuration's container, so that container must supply
        // a workbench part.
        this.resultSetViewer = new ResultSetViewer(this, compareViewer.getCompareConfiguration().getContainer().getWorkbenchPart().getSite(), this);

        DBPPreferenceStore preferenceStore = DataCompareActivator.getDefault().getPreferences();
        resultSetViewer.setSegmentFetchSize(preferenceStore.getInt(DataCompareConstants.PROP_BATCH_SIZE));
        // Later changes to the batch-size preference are applied at once; CommonUtils.toInt
        // converts whatever value type the event carries.
        DBPPreferenceListener preferenceListener = event -> {
            if (DataCompareConstants.PROP_BATCH_SIZE.equals(event.getProperty())) {
                resultSetViewer.setSegmentFetchSize(CommonUtils.toInt(event.getNewValue()));
            }
        };
        preferenceStore.addPropertyChangeListener(preferenceListener);
        // The listener is removed when the parent is disposed, not when this composite is.
        parent.addDisposeListener(e -> preferenceStore.removePropertyChangeListener(preferenceListener));

        // Registering makes handleResultSetLoad fire, which forwards loads to the compare viewer.
        resultSetViewer.addListener(this);
    }

    public DataCompareViewer getCompareViewer()
    {
        return compareViewer;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getErrorDescription()
    {
        return errorDescription;
    }

    @Nullable
    @Override
    public DBPProject getProject()
    {
        // A null container yields a null project.
        return dataContainer == null ? null : dataContainer.getDataSource().getContainer().getProject();
    }

    @Nullable
    @Override
    public DBCExecutionContext getExecutionContext()
    {
        return DBUtils.getDefaultContext(dataContainer, false);
    }

    @NotNull
    @Override
    public IResultSetController getResultSetController() {
        return resultSetViewer;
    }

    @Nullable
    @Override
    public DBSDataContainer getDataContainer() {
        return dataContainer;
    }

    /**
     * Only stores the container; nothing is fetched until applyFilters runs.
     */
    void setDataContainer(DBSDataContainer dataContainer)
    {
        this.dataContainer = dataContainer;
    }

    void applyFilters(DBRProgressMonitor monitor) throws DBException
    {
        // Only entities have keys to order by, so any other container is reported as an error and
        // no query runs.
        if (!(dataContainer instanceof DBSEntity)) {
            errorMessage = "Error reading data";
            errorDescription = "Data container '" + dataContainer.getName() + "' is not entity";
            return;
        }
        List<? extends DBSEntityAttribute> pkColumns = DBUtils.getBestTableIdentifier(monitor, (DBSEntity) dataContainer);
        if (CommonUtils.isEmpty(pkColumns)) {
            // Reached when the table itself has no identifier; the virtual entity's best
            // constraint, if any, supplies the key columns.
            DBVEntity virtualEntity = DBVUtils.getVirtualEntity((DBSEntity) dataContainer, false);
            if (virtualEntity != null) {
                DBVEntityConstraint vConstraint = virtualEntity.getBestIdentifier();
                if (vConstraint != null) {
                    pkColumns = DBUtils.getEntityAttributes(monitor, vConstraint);
                }
            }
        }
        if (CommonUtils.isEmpty(pkColumns)) {
            errorMessage = "Error reading data";
            errorDescription = "Table '" + dataContainer.getName() + "' doesn't have a unique key or index";
            return;
        }
        // Shown as the empty-data message until rows arrive.
        errorMessage = "Data extraction in progress ...";
        DBDDataFilter dataFilter = new DBDDataFilter();
        StringBuilder orderBy = new StringBuilder();
        // Key columns ID and CODE give the order "ID,CODE", each name quoted as the data source
        // requires, so rows come in key order.
        for (DBSEntityAttribute attr : pkColumns) {
            if (orderBy.length() > 0) {
                orderBy.append(",");
            }
            orderBy.append(DBUtils.getQuotedIdentifier(attr));
        }
        dataFilter.setOrder(orderBy.toString());
        resultSetViewer.setDataFilter(dataFilter, false);
        resultSetViewer.resetHistory();
        // The filter takes effect only when refresh runs the query; history is reset first.
        resultSetViewer.refresh();
    }

    @Override
    public boolean isReadyToRun()
    {
        return true;
    }

    @Override
    public void openNewContainer(DBRProgressMonitor monitor, @NotNull DBSDataContainer dataContainer, @NotNull DBDDataFilter newFilter)
    {

    }

    @Override
    public IResultSetDecorator createResultSetDecorator()
    {
        return new DataCompareResultsDecorator(this);
    }

    ////////////////////////////////////
    // ResultSet event listener implementation

    @Override
    public void handleResultSetLoad()
    {
        // Hands this side to the compare viewer each time the result set viewer reports a load.
        compareViewer.signalDataLoad(this);
    }

    @Override
    public void handleResultSetChange()
    {
    }

    @Override
    public void handleResultSetSelectionChange(SelectionChangedEvent event)
    {
    }

    public SpreadsheetPresentation getPresentation()
    {
        IResultSetPresentation activePresentation = resultSetViewer.getActivePresentation();
        // Null when the active presentation is not a spreadsheet, and getSpreadsheet then also
        // returns null.
        return activePresentation instanceof SpreadsheetPresentation ? (SpreadsheetPresentation) activePresentation : null;
    }

    public Spreadsheet getSpreadsheet()
    {
        SpreadsheetPresentation presentation = getPresentation();
        return presentation == null ? null : presentation.getSpreadsheet();
    }

    public int getRowPosition(Spreadsheet spreadsheet, ResultSetRow row)
    {
        // The pixel offset of a row's top edge is the header height plus its distance from the top
        // visible row times the row pitch. With header 20, item height 18, top index 5 and visual
        // number 8: 20 + (8 - 5) * 19 = 77. Rows above the top index get values smaller than the
        // header height.
        return spreadsheet.getHeaderHeight() + (row.getVisualNumber() - spreadsheet.getTopIndex()) * (spreadsheet.getItemHeight() + 1);
        // 1 is a line width
    }

}
