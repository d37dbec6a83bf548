package com.renritor.data.compare.model;

import org.jkiss.dbeaver.DBException;

/**
 * Iterator over stored items that may have to read them back from a file.
 */
public interface DCIterator<T> extends AutoCloseable {
    boolean hasNext() throws DBException;

    T next() throws DBException;

    /**
     * Declared without a throws clause so try-with-resources callers need not catch Exception.
     */
    @Override
    void close();
}
