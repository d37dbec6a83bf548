// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.utils;

public class HelpUtils {
    public static String getHelpExternalReference(String topic) { return "https://github.com/search?type=wikis&q=" + topic; }
}
