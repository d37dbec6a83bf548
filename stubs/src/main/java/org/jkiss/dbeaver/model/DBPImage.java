// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

import java.net.URL;

public interface DBPImage {
    /** The path under an "icons/" folder. */
    String getLocation();

    /** The image file, or null when none was found. */
    default URL getURL() {
        return null;
    }
}
