// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.data.json;

import java.util.Map;

public class JSONUtils {
    public static String getString(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }
}
