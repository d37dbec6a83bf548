// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

import java.util.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.*;
import org.jkiss.dbeaver.model.sql.*;
import org.jkiss.dbeaver.model.struct.*;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

public class DBUtils {
    /** A DBPQualifiedObject's full name (tables: SCHEMA.TABLE or "SCHEMA"."TABLE"), else the (quoted unless UI) name. */
    public static String getObjectFullName(DBPNamedObject object, DBPEvaluationContext context) {
        return object instanceof DBPQualifiedObject q ? q.getFullyQualifiedName(context)
            : context == DBPEvaluationContext.UI ? object.getName() : getQuotedIdentifier(object);
    }

    public static String getQuotedIdentifier(DBPNamedObject object) {
        // This stub always quotes with SQLDialect.DEFAULT, unlike DBeaver, which quotes with the
        // dialect of the object's own data source.
        return SQLDialect.DEFAULT.getQuotedIdentifier(object.getName());
    }

    /** The object itself, a wrapped one (navigator nodes) or an adapter. */
    public static DBSObject getFromObject(Object object) {
        return object instanceof DBSWrapper w && !(object instanceof DBSObject) ? w.getObject() : getAdapter(DBSObject.class, object);
    }

    public static <T> T getAdapter(Class<T> type, Object object) {
        return GeneralUtils.adapt(object, type);
    }

    public static <T extends DBPNamedObject> T findObject(Collection<T> objects, String name) {
        return findObject(objects, name, false);
    }

    /** The element of that exact name, else (caseInsensitive) one whose name differs in case only. */
    public static <T extends DBPNamedObject> T findObject(Collection<T> objects, String name, boolean caseInsensitive) {
        T found = objects.stream().filter(o -> o.getName().equals(name)).findFirst().orElse(null);
        return found != null || !caseInsensitive ? found : objects.stream().filter(o -> o.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The stand-in has no hidden objects. */
    public static boolean isHiddenObject(Object object) {
        return false;
    }

    /** The stand-in has no pseudo attributes. */
    public static boolean isPseudoAttribute(DBSAttributeBase attribute) {
        return false;
    }

    public static DBPProject getObjectOwnerProject(DBSObject object) {
        DBPDataSource dataSource = object == null ? null : object.getDataSource();
        return dataSource == null ? null : dataSource.getContainer().getProject();
    }

    public static String getObjectShortName(Object object) {
        return object instanceof DBPNamedObject named ? named.getName() : String.valueOf(object);
    }

    /** Null first, numbers by value, byte arrays, comparable values of one class, else by text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareDataValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a instanceof Number n1 && b instanceof Number n2 ? CommonUtils.compareNumbers(n1, n2)
            : a instanceof byte[] b1 && b instanceof byte[] b2 ? Arrays.compare(b1, b2)
            : a instanceof Comparable c && a.getClass().isInstance(b) ? c.compareTo(b) : a.toString().compareTo(b.toString());
    }

    public static void initDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, Object listener) throws DBException {
        container.connect(monitor);
    }

    /** A query container's own context, else its data source's default one (null when not connected). */
    public static DBCExecutionContext getDefaultContext(DBSObject object, boolean meta) {
        if (object instanceof SQLQueryContainer query && query.getExecutionContext() != null) {
            return query.getExecutionContext();
        }
        DBPDataSource dataSource = object == null ? null : object.getDataSource();
        return dataSource == null ? null : dataSource.getDefaultContext();
    }

    public static DBSObject getSelectedObject(DBCExecutionContext context) {
        return context.getContextDefaults().getDefaultSchema();
    }

    /** From root by catalog (skipped unless a child), schema and object names (nulls skipped); null when missing. */
    public static DBSObject getObjectByPath(DBRProgressMonitor monitor, DBCExecutionContext context, DBSObjectContainer root,
                                           String catalogName, String schemaName, String objectName, boolean caseInsensitive) throws DBException {
        DBSObject current = catalogName != null && root.getChild(monitor, catalogName) instanceof DBSObjectContainer c ? c : root;
        for (String name : new String[]{schemaName, objectName}) {
            if (name != null) {
                current = current instanceof DBSObjectContainer container ? container.getChild(monitor, name) : null;
            }
        }
        return current;
    }
}
