// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.utils;

public enum DurationFormat {
    MEDIUM
}
