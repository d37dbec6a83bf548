/*
 * Collects changes in the order they are added and replays them through paged iterators. In memory
 * mode the change objects are kept as given; in file mode each one is serialized as an array of a
 * kind tag and plain value arrays, and reading rebuilds DBDAttributeValue arrays from the input
 * keys and the settings' mappings. Each iterator restarts from the first change; a file scan sees
 * only the changes added before it started, while the memory scan follows the live list. Sorted
 * order comes from repeated passes, one per kind, not from sorting.
 */
package com.renritor.data.compare.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * The changes of one comparison in key order, kept in memory or in a temporary file. A file
 * holds plain values only; the attributes are put back from the settings when read.
 */
public class DCChangeList {
    /**
     * Read back at load time, so the mappings must be the same as when changes were written, since
     * stored positions index into them.
     */
    private final DCSettings settings;
    private final List<DCChange> memory;
    private final Path file;
    /**
     * Stays open for the life of the list; scan only flushes it, so adds after a scan still
     * append.
     */
    private ObjectOutputStream out;
    /**
     * Counts adds in both modes; a file scan uses it as the record count because no count is
     * written to the file.
     */
    private long size;

    public DCChangeList(DCSettings settings, boolean inMemory) throws DBException {
        this.settings = settings;
        this.memory = inMemory ? new ArrayList<>() : null;
        try {
            this.file = inMemory ? null : Files.createTempFile("data-compare", ".bin");
            if (file != null) {
                // The file is removed only when the JVM exits normally; nothing here deletes it
                // earlier.
                file.toFile().deleteOnExit();
                out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
            }
        } catch (IOException e) {
            throw new DBException("Error creating temporary file for changes", e);
        }
    }

    public void add(DCChange change) throws DBException {
        size++;
        if (memory != null) {
            memory.add(change);
            return;
        }
        // Tags 0, 1 and 2 select the record type in read; an update carries two more slots, target
        // values and positions.
        Object[] entry = switch (change) {
            case DCChange.Insert c -> new Object[]{0, values(c.keys()), values(c.values())};
            case DCChange.Delete c -> new Object[]{1, values(c.keys()), values(c.values())};
            case DCChange.Update c -> {
                List<DBSAttributeBase> sources = settings.getMappings(DCChangeRelation.SOURCE);
                // Update values hold only the differing columns, so their indexes into the full
                // source mappings are saved; with mappings [id, name, price] and only price
                // differing, positions is [2].
                int[] positions = Arrays.stream(c.sourceValues()).mapToInt(v -> sources.indexOf(v.getAttribute())).toArray();
                yield new Object[]{2, values(c.keys()), values(c.sourceValues()), values(c.targetValues()), positions};
            }
        };
        try {
            out.writeObject(entry);
            // reset clears the stream's table of written objects, so it does not grow with the
            // list and each entry is written in full.
            out.reset();
        } catch (IOException e) {
            throw new DBException("Error writing changes", e);
        }
    }

    /**
     * Iterates count changes from offset in the given order.
     */
    public DCIterator<DCChange> iterator(long offset, long count, DCChangeOrder order) throws DBException {
        // DEFAULT is one unfiltered pass; any other order makes three passes, deletes then updates
        // then inserts, each reading all changes again.
        List<Class<?>> passes = order == DCChangeOrder.DEFAULT ? Arrays.asList((Class<?>) null)
            : List.of(DCChange.Delete.class, DCChange.Update.class, DCChange.Insert.class);
        return new DCIterator<>() {
            private int pass = -1;
            private DCIterator<DCChange> scan;
            private DCChange next;
            private long skip = offset;
            private long left = count;

            @Override
            public boolean hasNext() throws DBException {
                // Loops until one change is buffered or the count is used up; left is what may
                // still be handed out.
                while (next == null && left > 0) {
                    if (scan == null || !scan.hasNext()) {
                        close();
                        // Past the last pass left becomes 0, so later calls return false without
                        // opening another scan.
                        if (++pass >= passes.size()) {
                            left = 0;
                            break;
                        }
                        scan = scan();
                        continue;
                    }
                    DCChange change = scan.next();
                    Class<?> kind = passes.get(pass);
                    // skip drops only changes matching the current pass, so offset counts within
                    // the chosen order: with one delete, offset 2 skips that delete and the first
                    // update.
                    if ((kind == null || kind.isInstance(change)) && skip-- <= 0) {
                        next = change;
                    }
                }
                return next != null;
            }

            @Override
            public DCChange next() throws DBException {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                DCChange change = next;
                next = null;
                // The count drops when a change is handed out, not when it is buffered.
                left--;
                return change;
            }

            @Override
            public void close() {
                // Also called between passes in hasNext; clearing scan makes a second call do
                // nothing.
                if (scan != null) {
                    scan.close();
                    scan = null;
                }
            }
        };
    }

    /**
     * One pass over all changes in key order.
     */
    private DCIterator<DCChange> scan() throws DBException {
        if (memory != null) {
            return new DCIterator<>() {
                private int index;

                public boolean hasNext() {
                    return index < memory.size();
                }

                public DCChange next() {
                    return memory.get(index++);
                }

                public void close() {
                }
            };
        }
        try {
            // Buffered entries must reach the file before a second stream reads it.
            out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file)));
            // Size captured now, so changes added after this scan began are not read by it.
            long total = size;
            return new DCIterator<>() {
                private long index;

                public boolean hasNext() {
                    return index < total;
                }

                public DCChange next() throws DBException {
                    // Advanced before reading, so a failed read still counts toward the total.
                    index++;
                    try {
                        return read((Object[]) in.readObject());
                    } catch (IOException | ClassNotFoundException e) {
                        throw new DBException("Error reading changes", e);
                    }
                }

                public void close() {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            };
        } catch (IOException e) {
            throw new DBException("Error reading changes", e);
        }
    }

    private DCChange read(Object[] entry) {
        Object[] keys = (Object[]) entry[1];
        Object[] a = (Object[]) entry[2];
        return switch ((Integer) entry[0]) {
            // Insert keys take the right input's key attributes, deletes and updates the left's,
            // matching the side each row was read from.
            case 0 -> new DCChange.Insert(attach(settings.getRightInput().getKeys(), keys), attach(settings.getMappings(DCChangeRelation.TARGET), a));
            case 1 -> new DCChange.Delete(attach(settings.getLeftInput().getKeys(), keys), attach(settings.getMappings(DCChangeRelation.SOURCE), a));
            default -> {
                // One position list picks both source and target attributes, so the two value
                // arrays line up pairwise.
                int[] positions = (int[]) entry[4];
                List<DBSAttributeBase> sources = settings.getMappings(DCChangeRelation.SOURCE);
                List<DBSAttributeBase> targets = settings.getMappings(DCChangeRelation.TARGET);
                yield new DCChange.Update(attach(settings.getLeftInput().getKeys(), keys),
                    attach(Arrays.stream(positions).mapToObj(sources::get).toList(), a),
                    attach(Arrays.stream(positions).mapToObj(targets::get).toList(), (Object[]) entry[3]));
            }
        };
    }

    private static DBDAttributeValue[] attach(DBSAttributeBase[] attributes, Object[] values) {
        return attach(Arrays.asList(attributes), values);
    }

    private static DBDAttributeValue[] attach(List<DBSAttributeBase> attributes, Object[] values) {
        DBDAttributeValue[] result = new DBDAttributeValue[values.length];
        for (int i = 0; i < values.length; i++) {
            // attributes needs at least as many entries as values, otherwise get throws.
            result[i] = new DBDAttributeValue(attributes.get(i), values[i]);
        }
        return result;
    }

    /**
     * Plain values; one that cannot be serialized is kept as its string form.
     */
    private static Object[] values(DBDAttributeValue[] values) {
        // A value that is not Serializable comes back as a String rather than its original type;
        // null stays null.
        return Arrays.stream(values).map(v -> v.getValue() == null || v.getValue() instanceof Serializable ? v.getValue() : String.valueOf(v.getValue())).toArray();
    }
}
