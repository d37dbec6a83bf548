// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.*;

/** Takes the rows of a read: fetchStart, fetchRow per row, fetchEnd. The caller of readData closes it. */
public interface DBDDataReceiver extends AutoCloseable {
    void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException;

    void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException;

    void fetchEnd(DBCSession session, DBCResultSet resultSet) throws DBCException;

    @Override
    void close();
}
