// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.ai.utils;

import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.struct.*;

public class AIUtils {
    /** The table "T" (current schema first, then any) or "S.T" of the context's data source; exact names first, then ignoring case. */
    public static DBSDataContainer findTableInContext(AIFunctionContext context, String name) throws DBException {
        DBCExecutionContext ec = context.getExecutionContext();
        if (ec == null || !(ec.getDataSource() instanceof DBSObjectContainer root)) {
            throw new DBException("No database connection to find table '" + name + "'");
        }
        int dot = name.lastIndexOf('.');
        List<DBSObject> schemas = new ArrayList<>();
        if (dot > 0) {
            schemas.add(root.getChild(context.getMonitor(), name.substring(0, dot)));
        } else {
            schemas.add(DBUtils.getSelectedObject(ec));
            schemas.addAll(root.getChildren(context.getMonitor()));
        }
        for (DBSObject schema : schemas) {
            if (schema instanceof DBSObjectContainer c && c.getChild(context.getMonitor(), name.substring(dot + 1)) instanceof DBSDataContainer table) {
                return table;
            }
        }
        throw new DBException("Table '" + name + "' not found in " + root.getName());
    }
}
