/*
 * Immutable entry for one export format. It holds the id used for registry lookup, the display
 * name shown in progress text, the file extension without a dot, the preview type and the exporter
 * instance. One exporter instance is shared by every export through this descriptor.
 */
package com.renritor.data.compare.model.exporter;

/**
 * A registered export format.
 */
public class DCExporterDescriptor {

    /**
     * How the export dialog previews the output.
     */
    public enum PreviewType {
        /**
         * Each value picks how the export dialog renders the output text.
         */
        SQL,
        HTML,
        TEXT
    }

    private final String id;
    private final String name;
    private final String extension;
    private final PreviewType previewType;
    private final DCExporter exporter;

    public DCExporterDescriptor(String id, String name, String extension, PreviewType previewType, DCExporter exporter) {
        this.id = id;
        this.name = name;
        this.extension = extension;
        this.previewType = previewType;
        this.exporter = exporter;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public PreviewType getPreviewType() {
        return previewType;
    }

    public DCExporter getExporter() {
        return exporter;
    }
}
