// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.task;

import java.util.Map;
import org.jkiss.dbeaver.model.app.DBPProject;

public interface DBTTask {
    String getId();

    String getName();

    DBTTaskType getType();

    DBPProject getProject();

    /** Temporary tasks are not kept by the task manager. */
    boolean isTemporary();

    /** The task's configuration (a mutable map). */
    Map<String, Object> getProperties();

    void setProperties(Map<String, Object> properties);
}
