// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.*;
import org.jkiss.dbeaver.model.exec.*;

/**
 * Something that gives rows: a table, a query. readData feeds the receiver (fetchStart, fetchRow per
 * row, fetchEnd; not close) with the rows the filter selects, from firstRow (when >= 0), at most
 * maxRows (when > 0).
 */
public interface DBSDataContainer extends DBSObject {
    String FEATURE_DATA_SELECT = "data.select";
    String FEATURE_DATA_COUNT = "data.count";
    String FEATURE_DATA_FILTER = "data.filter";
    long FLAG_NONE = 0;

    DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver receiver,
                           DBDDataFilter filter, long firstRow, long maxRows, long flags, int fetchSize) throws DBException;

    long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter filter, long flags) throws DBException;

    /**
     * Claims all three; DBeaver makes each container declare its own.
     */
    default String[] getSupportedFeatures() {
        return new String[]{FEATURE_DATA_SELECT, FEATURE_DATA_COUNT, FEATURE_DATA_FILTER};
    }
}
