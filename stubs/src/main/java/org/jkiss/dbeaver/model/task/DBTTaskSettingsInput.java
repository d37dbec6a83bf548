// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.task;

import java.util.*;

/** Task settings that can be set up from selected objects (the task wizard calls it when the selection is not empty). */
public interface DBTTaskSettingsInput {
    void loadSettingsFromInput(List<Object> inputObjects, Map<String, Object> properties);
}
