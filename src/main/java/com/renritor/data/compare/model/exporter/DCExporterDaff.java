/*
 * Writes changes as CSV rows, one per change, read from the iterator as it goes. The columns are
 * the chosen side's keys followed by its mapped attributes in mapping order. Key cells come from
 * each change's keys. Value cells come from its row values, or for an update from its pairs of old
 * and new values. writeRow adds the tag and applies CSV quoting.
 */
package com.renritor.data.compare.model.exporter;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCIterator;
import com.renritor.data.compare.model.DCSettings;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * The tabular "highlighter diff" as CSV: a "@@" header row with the columns of the side the
 * changes apply to, then "+++" for a row to add, "---" for a row to remove and "->" for a
 * modified row whose changed cells read "old->new" (unchanged cells stay empty).
 */
public class DCExporterDaff implements DCExporter {

    @Override
    public void export(DCSettings settings, DCChangeRelation relation, DCIterator<DCChange> changes, Writer writer) throws DBException, IOException {
        boolean toSource = relation.isSource();
        List<DBSAttributeBase> columns = new ArrayList<>(Arrays.asList(settings.getInput(relation).getKeys()));
        int keyCount = columns.size();
        columns.addAll(settings.getMappings(relation));
        // The source-side mapping order lets an update's value pairs be placed by their source
        // attribute. Cells of attributes an update does not list stay null and print empty.
        List<DBSAttributeBase> sources = settings.getMappings(DCChangeRelation.SOURCE);

        writeRow(writer, "@@", columns.stream().map(DBSAttributeBase::getName).toArray());
        while (changes.hasNext()) {
            DCChange change = changes.next();
            Object[] cells = new Object[columns.size()];
            // Key values are taken by position, so change keys must be in the order of the side's
            // key columns.
            for (int i = 0; i < keyCount; i++) {
                cells[i] = change.keys()[i].getValue();
            }
            String tag;
            if (change instanceof DCChange.Update update) {
                tag = "->";
                for (int i = 0; i < update.sourceValues().length; i++) {
                    Object source = update.sourceValues()[i].getValue();
                    Object target = update.targetValues()[i].getValue();
                    // The side being changed reads first. With source 5 and target 7, relation
                    // SOURCE gives "5->7" and TARGET gives "7->5".
                    cells[keyCount + sources.indexOf(update.sourceValues()[i].getAttribute())] =
                        toSource ? text(source) + "->" + text(target) : text(target) + "->" + text(source);
                }
            } else {
                boolean insert = change instanceof DCChange.Insert;
                // An Insert seen from the source, or a Delete seen from the target, adds a row,
                // giving "+++". The other two cases remove a row, giving "---".
                tag = insert == toSource ? "+++" : "---";
                DBDAttributeValue[] values = insert ? ((DCChange.Insert) change).values() : ((DCChange.Delete) change).values();
                for (int i = 0; i < values.length; i++) {
                    // Row values fill the mapped columns by position, so they must be in mapping
                    // order.
                    cells[keyCount + i] = values[i].getValue();
                }
            }
            writeRow(writer, tag, cells);
        }
    }

    private static void writeRow(Writer writer, String tag, Object[] cells) throws IOException {
        writer.write(tag);
        for (Object cell : cells) {
            String text = text(cell);
            // (?s) lets the dot match line breaks, so a comma, quote, CR or LF anywhere forces
            // quoting; embedded quotes are doubled, so a"b becomes "a""b".
            if (text.matches("(?s).*[,\"\r\n].*")) {
                text = '"' + text.replace("\"", "\"\"") + '"';
            }
            writer.write(',');
            writer.write(text);
        }
        // Rows end with LF only, including the header row.
        writer.write('\n');
    }

    private static String text(Object value) {
        // Null becomes an empty cell and byte arrays become lowercase hex; everything else uses
        // toString.
        return value == null ? "" : value instanceof byte[] bytes ? java.util.HexFormat.of().formatHex(bytes) : value.toString();
    }
}
