package com.renritor.data.compare.model;

import com.renritor.data.compare.model.exporter.DCExporterDaff;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor.PreviewType;
import com.renritor.data.compare.model.exporter.DCExporterSQL;

import java.util.List;

/**
 * The export formats: "sql" (a script that applies the changes) and "daff" (a tabular diff).
 */
public final class DCRegistry {
    private static final DCRegistry INSTANCE = new DCRegistry();

    /**
     * Immutable, fixed list. Order is the order the formats are offered; ids are matched exactly
     * by getExporter.
     */
    private final List<DCExporterDescriptor> exporters = List.of(
        new DCExporterDescriptor("sql", "SQL script", "sql", PreviewType.SQL, new DCExporterSQL()),
        new DCExporterDescriptor("daff", "Tabular diff (daff CSV)", "csv", PreviewType.TEXT, new DCExporterDaff())
    );

    public static DCRegistry getInstance() {
        return INSTANCE;
    }

    public List<DCExporterDescriptor> getExporters() {
        return exporters;
    }

    /**
     * The exporter with this id, or null.
     */
    public DCExporterDescriptor getExporter(String id) {
        // The first exporter with an equal id wins. An unknown or null id gives null.
        return exporters.stream().filter(e -> e.getId().equals(id)).findFirst().orElse(null);
    }
}
