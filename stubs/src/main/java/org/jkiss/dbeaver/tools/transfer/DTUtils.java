// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.tools.transfer;

import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.*;
import org.jkiss.dbeaver.model.exec.*;
import org.jkiss.dbeaver.model.impl.AbstractExecutionSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.*;

public class DTUtils {
    /** An entity's columns, else the result columns of reading the container with maxRows 1. */
    @SuppressWarnings("unchecked")
    public static <T extends DBSAttributeBase> List<T> getAttributes(DBRProgressMonitor monitor, DBSDataContainer container,
                                                                     Object controller) throws DBException {
        if (container instanceof DBSEntity entity) {
            return new ArrayList<>((List<T>) entity.getAttributes(monitor));
        }
        DBCExecutionContext context = DBUtils.getDefaultContext(container, false);
        if (context == null) {
            throw new DBException("No connection to read the columns of " + container.getName());
        }
        List<T> result = new ArrayList<>();
        try (DBCSession session = context.openSession(monitor, "Read columns")) {
            container.readData(new AbstractExecutionSource(container, context, controller), session, new DBDDataReceiver() {
                @Override
                public void fetchStart(DBCSession s, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
                    resultSet.getAttributes().forEach(binding -> result.add((T) binding.getAttribute()));
                }

                @Override public void fetchRow(DBCSession s, DBCResultSet resultSet) { }
                @Override public void fetchEnd(DBCSession s, DBCResultSet resultSet) { }
                @Override public void close() { }
            }, null, 0, 1, DBSDataContainer.FLAG_NONE, 1);
        }
        return result;
    }
}
