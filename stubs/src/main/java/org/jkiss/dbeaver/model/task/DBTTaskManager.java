// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.task;

import java.util.*;
import org.eclipse.core.runtime.*;
import org.jkiss.dbeaver.model.app.DBPProject;

/** The project's tasks; saved ones are kept in memory for the session. */
public class DBTTaskManager {
    /** Extension point of task types (element taskType: id, name, configurator). */
    public static final String TASKS_EXTENSION_POINT = "host.standin.tasks";
    private final DBPProject project;
    private final List<DBTTask> tasks = new ArrayList<>();

    public DBTTaskManager(DBPProject project) {
        this.project = project;
    }

    /** The type of that id, named from TASKS_EXTENSION_POINT (else by its id). */
    public DBTTaskType getTaskType(String id) {
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        String name = registry == null ? null : Arrays.stream(registry.getConfigurationElementsFor(TASKS_EXTENSION_POINT))
            .filter(e -> id.equals(e.getAttribute("id"))).map(e -> e.getAttribute("name")).findFirst().orElse(null);
        return new Type(id, name != null ? name : id);
    }

    public DBTTask createTemporaryTask(DBTTaskType type, String name) {
        return new Task(UUID.randomUUID().toString(), project, type, name, true, new HashMap<>());
    }

    /** A saved (kept, non-temporary) task. */
    public synchronized DBTTask createTask(DBTTaskType type, String name, Map<String, Object> properties) {
        DBTTask task = new Task(UUID.randomUUID().toString(), project, type, name, false, new HashMap<>(properties));
        tasks.add(task);
        return task;
    }

    public synchronized List<DBTTask> getAllTasks() {
        return List.copyOf(tasks);
    }

    private record Type(String getId, String getName) implements DBTTaskType {
    }

    private record Task(String getId, DBPProject getProject, DBTTaskType getType, String getName, boolean isTemporary,
                        Map<String, Object> getProperties) implements DBTTask {
        @Override
        public void setProperties(Map<String, Object> properties) {
            getProperties.clear();
            getProperties.putAll(properties);
        }

        @Override public String toString() { return getName; }
    }
}
