/*
 * Combo box cell editor whose value is an item object instead of a selection index. The objects
 * are mapped to display strings through a StringConverter, and the superclass index is translated
 * to and from the item list. Picking an entry writes the value back to the viewer at once.
 */
package com.renritor.data.compare.ui.tools.controls;

import java.util.List;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.Log;

public final class TypedComboBoxCellEditor<T> extends ComboBoxCellEditor {

    private static final Log log = Log.getLog(TypedComboBoxCellEditor.class);

    private final StringConverter<T> converter;
    private List<? extends T> typedItems;

    private TypedComboBoxCellEditor(ColumnViewer viewer, List<? extends T> typedItems, StringConverter<T> converter) {
        this.converter = converter;
        // Read-only drop-down, so the user can only pick one of the given items and cannot type
        // free text.
        setStyle(SWT.DROP_DOWN | SWT.READ_ONLY);
        create((Composite) viewer.getControl());
        setTypedItems(typedItems);
        CCombo combo = (CCombo) getControl();
        // Applies the value as soon as an entry is picked, without waiting for focus loss or
        // Enter.
        combo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> viewer.applyEditorValue()));
    }

    public static <T extends StringConverter<T>> TypedComboBoxCellEditor<T> create(ColumnViewer viewer,
        List<? extends T> items) {
        // The items convert themselves: each element's own toString(T) is called with that same
        // element.
        return new TypedComboBoxCellEditor<>(viewer, items, value -> value.toString(value));
    }

    @Deprecated
    @Override
    public String[] getItems() {
        throw new UnsupportedOperationException("Use getTypedItems instead");
    }

    @Deprecated
    @Override
    public void setItems(String[] items) {
        throw new UnsupportedOperationException("Use setTypedItems instead");
    }

    @Override
    protected T doGetValue() {
        // The superclass value is the selected index; -1 means nothing is selected and maps to
        // null.
        int i = (Integer) super.doGetValue();
        if (i == -1) {
            return null;
        }
        return typedItems.get(i);
    }

    @Override
    protected void doSetValue(Object value) {
        if (value == null) {
            super.doSetValue(-1);
            return;
        }
        int i = typedItems.indexOf(value);
        // A value missing from the list is logged and ignored, so the previous selection stays
        // unchanged.
        if (i < 0) {
            log.debug("Attempting to set a value that is not present amongst the items");
            return;
        }
        super.doSetValue(i);
    }

    @Override
    protected boolean dependsOnExternalFocusListener() {
        return false;
    }

    public List<? extends T> getTypedItems() {
        return typedItems;
    }

    public void setTypedItems(List<? extends T> items) {
        // Copies the list so outside changes cannot desynchronize indices from the displayed
        // strings; converted strings keep the same order, so index i always maps to
        // typedItems.get(i).
        typedItems = List.copyOf(items);
        super.setItems(convertItems());
    }

    private String[] convertItems() {
        return typedItems.stream()
            .map(converter::toString)
            .toArray(String[]::new);
    }
}
