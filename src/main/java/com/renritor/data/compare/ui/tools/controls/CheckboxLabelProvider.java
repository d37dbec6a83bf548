/*
 * Shows a checked or unchecked icon, centered in a cell, for each element, from the Boolean that
 * subclasses return for it. The icons default to the standard check-on and check-off pair, and
 * either one can be swapped through the two-icon constructor.
 */
package com.renritor.data.compare.ui.tools.controls;

import org.eclipse.swt.graphics.Image;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.controls.CenteredImageLabelProvider;

public abstract class CheckboxLabelProvider extends CenteredImageLabelProvider {

    private final DBIcon checkedIcon;
    private final DBIcon uncheckedIcon;

    public CheckboxLabelProvider(DBIcon checkedIcon, DBIcon uncheckedIcon) {
        this.checkedIcon = checkedIcon;
        this.uncheckedIcon = uncheckedIcon;
    }

    public CheckboxLabelProvider() {
        this(UIIcon.CHECK_ON, UIIcon.CHECK_OFF);
    }

    @Override
    protected Image getImage(Object element) {
        Boolean value = getBoolean(element);
        // A null Boolean leaves the cell without an image, so a third state "not applicable" stays
        // distinct from false.
        if (value == null) {
            return null;
        }
        return DBeaverIcons.getImage(value ? checkedIcon : uncheckedIcon);
    }

    @Nullable
    protected abstract Boolean getBoolean(Object element);
}
