/*
 * Holds the compare icon, whose image the static block registers when the class loads.
 */
package com.renritor.data.compare.ui;

import org.jkiss.dbeaver.model.DBIcon;

public class DCIcon
{
    public static final DBIcon COMPARE = new DBIcon("compare", "compare.png");

    static {
        DBIcon.loadIcons(DCIcon.class);
    }
}
