package com.renritor.data.compare.model.exporter;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCIterator;
import com.renritor.data.compare.model.DCSettings;

import java.io.IOException;
import java.io.Writer;

import org.jkiss.dbeaver.DBException;

/**
 * Writes changes in one format, as seen from the side they are applied to.
 */
public interface DCExporter {
    /**
     * relation is the side the output is applied to. Implementations read changes until hasNext()
     * is false and close neither the iterator nor the writer.
     */
    void export(DCSettings settings, DCChangeRelation relation, DCIterator<DCChange> changes, Writer writer) throws DBException, IOException;
}
