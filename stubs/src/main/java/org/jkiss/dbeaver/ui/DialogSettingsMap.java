// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * A map view of dialog settings. Strings, booleans, numbers, maps and lists round-trip with their
 * types (maps and lists as sub-sections); other values are kept as their string form.
 */
public class DialogSettingsMap extends AbstractMap<String, Object> {
    private static final String KEYS = "@keys";
    private static final String TYPE = "@type.";

    private final IDialogSettings settings;

    public DialogSettingsMap(IDialogSettings settings) {
        this.settings = settings;
    }

    private Set<String> keys() {
        String[] keys = settings.getArray(KEYS);
        return keys == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(keys));
    }

    @Override
    public boolean containsKey(Object key) {
        return keys().contains(key);
    }

    @Override
    public Object get(Object key) {
        if (!(key instanceof String name) || !containsKey(name)) {
            return null;
        }
        String type = settings.get(TYPE + name);
        String value = settings.get(name);
        if (type == null) {
            return value;
        }
        return switch (type) {
            case "boolean" -> Boolean.valueOf(value);
            case "int" -> Integer.valueOf(value);
            case "long" -> Long.valueOf(value);
            case "double" -> Double.valueOf(value);
            case "map" -> new LinkedHashMap<>(new DialogSettingsMap(settings.getSection(name)));
            case "list" -> new ArrayList<>(new DialogSettingsMap(settings.getSection(name)).values());
            default -> value;
        };
    }

    @Override
    public Object put(String key, Object value) {
        Object old = get(key);
        remove(key);
        if (value == null) {
            return old;
        }
        String type = switch (value) {
            case Boolean b -> "boolean";
            case Integer i -> "int";
            case Long l -> "long";
            case Number n -> "double";
            case Map<?, ?> m -> "map";
            case List<?> l -> "list";
            default -> null;
        };
        if (value instanceof Map<?, ?> || value instanceof List<?>) {
            DialogSettingsMap section = new DialogSettingsMap(settings.addNewSection(key));
            if (value instanceof Map<?, ?> map) {
                map.forEach((k, v) -> section.put(String.valueOf(k), v));
            } else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    section.put(String.valueOf(i), list.get(i));
                }
            }
        } else {
            settings.put(key, value.toString());
        }
        settings.put(TYPE + key, type);
        Set<String> keys = keys();
        keys.add(key);
        settings.put(KEYS, keys.toArray(String[]::new));
        return old;
    }

    @Override
    public Object remove(Object key) {
        Set<String> keys = keys();
        if (!(key instanceof String name) || !keys.remove(name)) {
            return null;
        }
        Object old = get(name);
        settings.put(name, (String) null);
        settings.put(TYPE + name, (String) null);
        if (settings instanceof DialogSettings ds && settings.getSection(name) != null) {
            ds.removeSection(name);
        }
        settings.put(KEYS, keys.toArray(String[]::new));
        return old;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (String key : keys()) {
            copy.put(key, get(key));
        }
        return copy.entrySet();
    }
}
