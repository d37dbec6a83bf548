/*
 * Turns each change into one SQL statement ending in ";\n", written as the iterator yields it.
 * Statements change the chosen side's table, named by its double-quoted object path, and use that
 * side's key columns and mapped columns. Rows are addressed by a WHERE clause over all key
 * columns. Values become SQL literals by Java type.
 */
package com.renritor.data.compare.model.exporter;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCInput;
import com.renritor.data.compare.model.DCIterator;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCUtils;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HexFormat;
import java.util.List;
import java.util.StringJoiner;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * A script that makes the chosen side's table equal to the other side. Towards SOURCE: Insert
 * gives INSERT, Delete gives DELETE, Update gives UPDATE to the target values; towards TARGET the
 * reverse. Rows are found by their key columns; values are written as SQL literals.
 */
public class DCExporterSQL implements DCExporter {

    @Override
    public void export(DCSettings settings, DCChangeRelation relation, DCIterator<DCChange> changes, Writer writer) throws DBException, IOException {
        boolean toSource = relation.isSource();
        DCInput side = settings.getInput(relation);
        // Each path name is quoted and joined with dots: [PUBLIC, ORDERS] gives "PUBLIC"."ORDERS".
        String table = String.join(".", DCUtils.getObjectPath(side.getContainer()).stream().map(DCExporterSQL::quote).toList());
        DBSAttributeBase[] keys = side.getKeys();
        List<DBSAttributeBase> columns = settings.getMappings(relation);
        while (changes.hasNext()) {
            DCChange change = changes.next();
            // Cases are tried in order. Inserts toward the source and deletes toward the target
            // both mean the row is missing there, so they insert. Every update becomes an UPDATE.
            // What falls to the default, inserts toward the target and deletes toward the source,
            // becomes a DELETE.
            String sql = switch (change) {
                case DCChange.Insert c when toSource -> insert(table, keys, columns, c.keys(), c.values());
                case DCChange.Delete c when !toSource -> insert(table, keys, columns, c.keys(), c.values());
                case DCChange.Update c -> {
                    // Column names come from the side being changed and values from the other
                    // side; the two arrays are paired by index. Toward the source with source
                    // price 5 and target 7, this gives SET "PRICE" = 7.
                    DBDAttributeValue[] names = toSource ? c.sourceValues() : c.targetValues();
                    DBDAttributeValue[] values = toSource ? c.targetValues() : c.sourceValues();
                    StringJoiner set = new StringJoiner(", ");
                    for (int i = 0; i < names.length; i++) {
                        set.add(quote(names[i].getAttribute().getName()) + " = " + literal(values[i].getValue()));
                    }
                    yield "UPDATE " + table + " SET " + set + where(keys, change.keys());
                }
                default -> "DELETE FROM " + table + where(keys, change.keys());
            };
            writer.write(sql);
            writer.write(";\n");
        }
    }

    /**
     * Key columns come first, then the mapped columns. values[i] is paired with columns.get(i), so
     * a change's values must follow mapping order.
     */
    private static String insert(String table, DBSAttributeBase[] keys, List<DBSAttributeBase> columns, DBDAttributeValue[] keyValues, DBDAttributeValue[] values) {
        StringJoiner names = new StringJoiner(", ", " (", ")");
        StringJoiner literals = new StringJoiner(", ", " VALUES (", ")");
        for (int i = 0; i < keys.length; i++) {
            names.add(quote(keys[i].getName()));
            literals.add(literal(keyValues[i].getValue()));
        }
        for (int i = 0; i < columns.size(); i++) {
            names.add(quote(columns.get(i).getName()));
            literals.add(literal(values[i].getValue()));
        }
        return "INSERT INTO " + table + names + literals;
    }

    private static String where(DBSAttributeBase[] keys, DBDAttributeValue[] values) {
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "");
        for (int i = 0; i < keys.length; i++) {
            Object value = values[i].getValue();
            where.add(quote(keys[i].getName()) + (value == null ? " IS NULL" : " = " + literal(value)));
        }
        return where.toString();
    }

    private static String quote(String name) {
        // Embedded double quotes are doubled: a"b becomes "a""b".
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String literal(Object value) {
        return switch (value) {
            case null -> "NULL";
            // This case must precede Number, which would otherwise take it. toPlainString avoids
            // exponent form: 1E+3 prints as 1000.
            case BigDecimal d -> d.toPlainString();
            case Number n -> n.toString();
            case Boolean b -> b ? "TRUE" : "FALSE";
            // Byte arrays become hex literals, for example X'0aff'.
            case byte[] bytes -> "X'" + HexFormat.of().formatHex(bytes) + "'";
            case java.sql.Date d -> "DATE '" + d + "'";
            case LocalDate d -> "DATE '" + d + "'";
            case java.sql.Time t -> "TIME '" + t + "'";
            case LocalTime t -> "TIME '" + t + "'";
            case java.sql.Timestamp t -> "TIMESTAMP '" + t + "'";
            // The ISO "T" separator between date and time is replaced by a space, the form the SQL
            // TIMESTAMP literal uses.
            case LocalDateTime t -> "TIMESTAMP '" + t.toString().replace('T', ' ') + "'";
            // Any other value is quoted as text via toString with single quotes doubled, so it's
            // becomes 'it''s'.
            default -> "'" + value.toString().replace("'", "''") + "'";
        };
    }
}
