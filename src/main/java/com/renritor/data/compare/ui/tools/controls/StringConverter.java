/*
 * Maps a value of type T to the text shown for it.
 */
package com.renritor.data.compare.ui.tools.controls;

@FunctionalInterface
public interface StringConverter<T> {

    String toString(T value);
}
