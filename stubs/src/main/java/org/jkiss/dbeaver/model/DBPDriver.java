// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

public interface DBPDriver {
    DBPImage getIcon();
}
