/*
 * Helpers for building query containers and exporting results. The three factory overloads chain:
 * the data source's default context, then that context's captured catalog and schema, then the
 * constructor. getObjectPath yields the names an exporter uses to qualify a table. exportChanges
 * feeds a window of the summary's change list, in the chosen order, to an exporter and flushes the
 * writer; the file overload opens and closes the writer itself.
 */
package com.renritor.data.compare.model;

import com.renritor.data.compare.model.exporter.DCExporterDescriptor;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public final class DCUtils {
    private DCUtils() {
    }

    /**
     * A query container on the data source's default context with that context's current defaults.
     */
    public static DCQueryDataContainer createDataContainerFromQuery(DBPDataSource dataSource, String query) {
        return createDataContainerFromQuery(dataSource, query, dataSource.getDefaultContext());
    }

    public static DCQueryDataContainer createDataContainerFromQuery(DBPDataSource dataSource, String query, DBCExecutionContext context) {
        // captureDefaults returns null for a null context, so such a container never switches
        // catalog or schema.
        return createDataContainerFromQuery(dataSource, query, context, DCQueryDataContainer.captureDefaults(context));
    }

    public static DCQueryDataContainer createDataContainerFromQuery(DBPDataSource dataSource, String query, DBCExecutionContext context,
                                                                    DBCCachedContextDefaults defaults) {
        return new DCQueryDataContainer(dataSource, query, context, defaults);
    }

    /**
     * Names from below the data source down to the object, e.g. [PUBLIC, ORDERS].
     */
    public static List<String> getObjectPath(DBSObject object) {
        List<String> names = new ArrayList<>();
        // Walks up the parents and stops at null or at the data source or its container, so
        // neither is included. addFirst puts the outermost name first: ORDERS under schema PUBLIC
        // gives [PUBLIC, ORDERS].
        for (DBSObject o = object; o != null && !(o instanceof DBPDataSource) && !(o instanceof DBPDataSourceContainer); o = o.getParentObject()) {
            names.addFirst(o.getName());
        }
        return names;
    }

    /**
     * Writes count changes from offset, in the given order, applied to the side of the relation.
     */
    public static void exportChanges(DBRProgressMonitor monitor, DCSummary summary, DCExporterDescriptor exporter, Writer writer,
                                     DCChangeRelation relation, DCChangeOrder order, long offset, long count) throws DBException, IOException {
        monitor.subTask("Export changes as " + exporter.getName());
        // try-with-resources closes the iterator even when the exporter throws, and always before
        // the flush.
        try (DCIterator<DCChange> changes = summary.getChangeList().iterator(offset, count, order)) {
            exporter.getExporter().export(summary.getSettings(), relation, changes, writer);
        }
        // The writer is flushed but not closed; whoever opened it still owns it.
        writer.flush();
    }

    /**
     * Writes all changes to the file (UTF-8), replacing it.
     */
    public static void exportChanges(DBRProgressMonitor monitor, DCSummary summary, DCExporterDescriptor exporter, Path file,
                                     DCChangeRelation relation, DCChangeOrder order) throws DBException, IOException {
        // The default open options create the file or truncate an existing one.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Offset 0 with Long.MAX_VALUE as count asks for every stored change.
            exportChanges(monitor, summary, exporter, writer, relation, order, 0, Long.MAX_VALUE);
        }
    }
}
