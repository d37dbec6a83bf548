/*
 * Holds the configuration of a data compare task and converts it to and from a plain map. Inputs
 * come from selected objects through loadSettingsFromInput, or are rebuilt by loadConfiguration,
 * which looks up connections, tables or queries and attributes by name inside a runnable context;
 * saveConfiguration writes the same shape back. The compare handler reads the scalar options
 * through the getters, and the Left/Right accessors act only on the first input. Both load methods
 * replace the whole input list.
 */
package com.renritor.data.compare.model.tasks;

import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCQueryDataContainer;
import com.renritor.data.compare.model.DCRegistry;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCUtils;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.task.DBTTaskSettingsInput;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tools.transfer.DTUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;

/**
 * The configuration of a data compare task: its inputs and the scalar settings. Saved as plain
 * values: containers by connection id and object path or query text, attributes by name,
 * the exporter by id, enums by name.
 */
public class DCCompareTaskSettings implements DBTTaskSettingsInput {
    private static final Log log = Log.getLog(DCCompareTaskSettings.class);

    /**
     * One pair to compare: per side a container and its keys (null until chosen), and the
     * mapped non-key attributes.
     */
    public static class Input {
        /**
         * Slots indexed by the relation's ordinal, one per side. A key array stays null until it
         * is set, and saving then writes null for it.
         */
        private final DBSDataContainer[] containers = new DBSDataContainer[2];
        private final DBSAttributeBase[][] keys = new DBSAttributeBase[2][];
        /**
         * Never null: starts empty, and setMappings stores an unmodifiable copy, so later changes
         * to the caller's list do not reach it; List.copyOf throws on a null list or a null
         * element.
         */
        private List<DCSettings.Mapping> mappings = List.of();

        public DBSDataContainer getContainer(DCChangeRelation relation) {
            return containers[relation.ordinal()];
        }

        public void setContainer(DCChangeRelation relation, DBSDataContainer container) {
            containers[relation.ordinal()] = container;
        }

        public DBSAttributeBase[] getKeys(DCChangeRelation relation) {
            return keys[relation.ordinal()];
        }

        public void setKeys(DCChangeRelation relation, DBSAttributeBase[] keys) {
            this.keys[relation.ordinal()] = keys;
        }

        public List<DCSettings.Mapping> getMappings() {
            return mappings;
        }

        public void setMappings(List<DCSettings.Mapping> mappings) {
            this.mappings = List.copyOf(mappings);
        }
    }

    private List<Input> inputs = new ArrayList<>();
    private boolean openViewerOnFinish = true;
    private String outputFilePath;
    private DCChangeRelation outputRelation = DCChangeRelation.SOURCE;
    private DCChangeOrder outputOrder = DCChangeOrder.DEFAULT;
    /**
     * Defaults to the exporter registered under "sql"; loadConfiguration keeps the current
     * exporter when the saved id finds none.
     */
    private DCExporterDescriptor exporterDescriptor = DCRegistry.getInstance().getExporter("sql");
    /**
     * The two limits and fetchSize use 0 as their neutral value (no limit, driver default), which
     * is also what integer falls back to.
     */
    private int comparedRowsLimit;
    private int differentRowsLimit;
    private int fetchSize;
    private boolean includeModifiedRows = true;
    /**
     * Excluding a kind skips its change and its counter in the compare, but the rows are still
     * read and compared.
     */
    private boolean includeDeletedRows = true;
    private boolean includeInsertedRows = true;
    private boolean storeResultsInMemory = true;
    /**
     * openNewConnections gives each side of the compare its own isolated context; queryRowsCount
     * adds a row count per side before the merge, so the progress has a known total.
     */
    private boolean openNewConnections;
    private boolean queryRowsCount;

    /**
     * Inputs from the selected containers: with "pair" consecutive containers make one input
     * (source, target), otherwise each container is the source of its own input.
     */
    @Override
    public void loadSettingsFromInput(List<Object> inputObjects, Map<String, Object> properties) {
        // Objects that are not data containers are dropped first, so pairing counts only
        // containers: with pair, five containers give inputs from the first and second, the third
        // and fourth, and the fifth with no target. Without pair, every input has only a source.
        boolean pair = properties != null && bool(properties, "pair", false);
        List<DBSDataContainer> containers = inputObjects.stream().map(DBUtils::getFromObject)
            .filter(DBSDataContainer.class::isInstance).map(DBSDataContainer.class::cast).toList();
        inputs = new ArrayList<>();
        for (int i = 0; i < containers.size(); i += pair ? 2 : 1) {
            Input input = new Input();
            input.setContainer(DCChangeRelation.SOURCE, containers.get(i));
            if (pair && i + 1 < containers.size()) {
                input.setContainer(DCChangeRelation.TARGET, containers.get(i + 1));
            }
            inputs.add(input);
        }
    }

    /**
     * Containers are stored through saveContainer, and keys and mappings by attribute name only,
     * to be looked up again on load. Each input map uses the lowercased relation name, such as
     * "source", for the container and that name plus "Keys" for the key names.
     */
    public void saveConfiguration(Map<String, Object> state) {
        state.put("openViewerOnFinish", openViewerOnFinish);
        state.put("outputFilePath", outputFilePath);
        state.put("outputRelation", outputRelation.name());
        state.put("outputOrder", outputOrder.name());
        state.put("exporter", exporterDescriptor.getId());
        state.put("comparedRowsLimit", comparedRowsLimit);
        state.put("differentRowsLimit", differentRowsLimit);
        state.put("fetchSize", fetchSize);
        state.put("includeModifiedRows", includeModifiedRows);
        state.put("includeDeletedRows", includeDeletedRows);
        state.put("includeInsertedRows", includeInsertedRows);
        state.put("storeResultsInMemory", storeResultsInMemory);
        state.put("openNewConnections", openNewConnections);
        state.put("queryRowsCount", queryRowsCount);
        List<Map<String, Object>> saved = new ArrayList<>();
        for (Input input : inputs) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (DCChangeRelation relation : DCChangeRelation.values()) {
                String side = relation.name().toLowerCase();
                map.put(side, saveContainer(input.getContainer(relation)));
                DBSAttributeBase[] keys = input.getKeys(relation);
                map.put(side + "Keys", keys == null ? null : Arrays.stream(keys).map(DBSAttributeBase::getName).toList());
            }
            // Each mapping becomes a two-name list, the source attribute and then the target,
            // which loadInput reads back by position.
            map.put("mappings", input.getMappings().stream().map(m -> List.of(m.source().getName(), m.target().getName())).toList());
            saved.add(map);
        }
        state.put("inputs", saved);
    }

    /**
     * Reads what saveConfiguration wrote; missing values keep their defaults. An input whose
     * containers can't be found is left out (logged); one whose attributes can't be found keeps
     * its containers only.
     */
    public void loadConfiguration(DBRRunnableContext runnableContext, Map<String, Object> config, DBPProject project) {
        // Booleans and enums keep their current value when missing, but the path becomes null and
        // the integers 0, so a missing entry clears those.
        openViewerOnFinish = bool(config, "openViewerOnFinish", openViewerOnFinish);
        Object path = config.get("outputFilePath");
        outputFilePath = path == null ? null : path.toString();
        outputRelation = enumValue(config, "outputRelation", outputRelation);
        outputOrder = enumValue(config, "outputOrder", outputOrder);
        // A missing entry becomes the text "null" here; whenever the registry returns no exporter,
        // the current one stays.
        DCExporterDescriptor exporter = DCRegistry.getInstance().getExporter(String.valueOf(config.get("exporter")));
        exporterDescriptor = exporter != null ? exporter : exporterDescriptor;
        comparedRowsLimit = integer(config, "comparedRowsLimit");
        differentRowsLimit = integer(config, "differentRowsLimit");
        fetchSize = integer(config, "fetchSize");
        includeModifiedRows = bool(config, "includeModifiedRows", includeModifiedRows);
        includeDeletedRows = bool(config, "includeDeletedRows", includeDeletedRows);
        includeInsertedRows = bool(config, "includeInsertedRows", includeInsertedRows);
        storeResultsInMemory = bool(config, "storeResultsInMemory", storeResultsInMemory);
        openNewConnections = bool(config, "openNewConnections", openNewConnections);
        queryRowsCount = bool(config, "queryRowsCount", queryRowsCount);
        // The list is replaced before reading, so a missing or empty "inputs" entry, a cancelled
        // load or a failing input leaves fewer inputs than were saved.
        inputs = new ArrayList<>();
        if (!(config.get("inputs") instanceof List<?> saved) || saved.isEmpty()) {
            return;
        }
        // Saved inputs hold only connection ids, which are looked up in this project or, when none
        // is given, in the active one.
        DBPProject owner = project != null ? project : DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        try {
            // Runs forked and cancellable, because looking up containers and attributes needs a
            // progress monitor.
            runnableContext.run(true, true, monitor -> {
                for (Object item : saved) {
                    try {
                        // An input that fails with DBException is skipped on its own; the others
                        // still load, in their saved order.
                        inputs.add(loadInput(monitor, owner, (Map<?, ?>) item));
                    } catch (DBException e) {
                        log.warn("Data compare input skipped: " + e.getMessage());
                    }
                }
            });
        } catch (InvocationTargetException e) {
            log.error("Error loading data compare inputs", e.getTargetException());
        } catch (InterruptedException e) {
            log.debug("Loading data compare inputs was cancelled");
        }
    }

    private static Map<String, Object> saveContainer(DBSDataContainer container) {
        if (container == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        // The connection is stored by the id of its data source container, which loadContainer
        // looks up in the project's registry.
        map.put("connection", container.getDataSource().getContainer().getId());
        SQLQueryContainer query = GeneralUtils.adapt(container, SQLQueryContainer.class);
        if (query != null) {
            // A query keeps the catalog and schema it runs against: those held by a
            // DCQueryDataContainer, otherwise those captured from the query's execution context.
            // Both are saved as null when no defaults are found.
            DBCCachedContextDefaults defaults = query instanceof DCQueryDataContainer dc ? dc.getDefaults()
                : DCQueryDataContainer.captureDefaults(query.getExecutionContext());
            map.put("query", query.getQuery().getText());
            map.put("catalog", defaults == null ? null : defaults.catalogName());
            map.put("schema", defaults == null ? null : defaults.schemaName());
        } else {
            // Any other container is saved by its object path, which loadContainer walks down from
            // the data source.
            map.put("path", DCUtils.getObjectPath(container));
        }
        return map;
    }

    private static Input loadInput(DBRProgressMonitor monitor, DBPProject project, Map<?, ?> map) throws DBException {
        Input input = new Input();
        for (DCChangeRelation relation : DCChangeRelation.values()) {
            if (map.get(relation.name().toLowerCase()) instanceof Map<?, ?> container) {
                input.setContainer(relation, loadContainer(monitor, project, container));
            }
        }
        // Only a source is required; an input with no saved target loads without one.
        if (input.getContainer(DCChangeRelation.SOURCE) == null) {
            throw new DBException("no source");
        }
        // Keys and mappings need every named attribute, and any failed lookup drops them together
        // so the input is never half configured. setMappings runs last, so the mappings stay empty
        // on failure, while keys already set are cleared explicitly.
        try {
            List<DCSettings.Mapping> mappings = new ArrayList<>();
            // With no target container, any mapping fails in findAttribute, which also drops the
            // keys.
            for (Object item : map.get("mappings") instanceof List<?> list ? list : List.of()) {
                List<?> pair = (List<?>) item;
                mappings.add(new DCSettings.Mapping(
                    findAttribute(monitor, input.getContainer(DCChangeRelation.SOURCE), pair.get(0)),
                    findAttribute(monitor, input.getContainer(DCChangeRelation.TARGET), pair.get(1))));
            }
            for (DCChangeRelation relation : DCChangeRelation.values()) {
                if (map.get(relation.name().toLowerCase() + "Keys") instanceof List<?> names) {
                    List<DBSAttributeBase> keys = new ArrayList<>();
                    for (Object name : names) {
                        keys.add(findAttribute(monitor, input.getContainer(relation), name));
                    }
                    input.setKeys(relation, keys.toArray(DBSAttributeBase[]::new));
                }
            }
            input.setMappings(mappings);
        } catch (DBException e) {
            log.warn("Data compare keys and mappings dropped: " + e.getMessage());
            input.setKeys(DCChangeRelation.SOURCE, null);
            input.setKeys(DCChangeRelation.TARGET, null);
        }
        return input;
    }

    private static DBSDataContainer loadContainer(DBRProgressMonitor monitor, DBPProject project, Map<?, ?> map) throws DBException {
        String id = String.valueOf(map.get("connection"));
        // An unknown id and a registry entry without a data source fail the same way, and the
        // caller then skips the input.
        DBPDataSourceContainer connection = project.getDataSourceRegistry().getDataSource(id);
        DBPDataSource dataSource = connection == null ? null : connection.getDataSource();
        if (dataSource == null) {
            throw new DBException("connection '" + id + "' is not available");
        }
        // A saved query becomes a new query container on the data source's default context;
        // catalog and schema defaults are passed only when at least one of them was saved.
        if (map.get("query") != null) {
            Object catalog = map.get("catalog");
            Object schema = map.get("schema");
            return DCUtils.createDataContainerFromQuery(dataSource, map.get("query").toString(), dataSource.getDefaultContext(),
                catalog == null && schema == null ? null : new DBCCachedContextDefaults((String) catalog, (String) schema));
        }
        Object object = dataSource;
        // Each name is looked up as a child of the object reached so far; once a step is not an
        // object container, the result stays null. A missing or empty path leaves the data source
        // itself, which passes only if it is a data container.
        for (Object name : map.get("path") instanceof List<?> path ? path : List.of()) {
            object = object instanceof DBSObjectContainer parent ? parent.getChild(monitor, name.toString()) : null;
        }
        if (!(object instanceof DBSDataContainer container)) {
            throw new DBException("table " + map.get("path") + " not found in '" + id + "'");
        }
        return container;
    }

    private static DBSAttributeBase findAttribute(DBRProgressMonitor monitor, DBSDataContainer container, Object name) throws DBException {
        // A null container, such as a missing target, fails before any lookup.
        if (container == null) {
            throw new DBException("no container for column " + name);
        }
        // The name is matched against the attributes DTUtils lists for the container, the same
        // attributes whose names saveConfiguration stored.
        DBSAttributeBase attribute = DBUtils.findObject(DTUtils.getAttributes(monitor, container, container), String.valueOf(name));
        if (attribute == null) {
            throw new DBException("column " + name + " not found in " + container.getName());
        }
        return attribute;
    }

    private static boolean bool(Map<String, Object> config, String key, boolean defaultValue) {
        Object value = config.get(key);
        // Only the text "true", in any letter case, reads as true, so "yes" or "1" give false;
        // only a missing value takes the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    private static int integer(Map<String, Object> config, String key) {
        Object value = config.get(key);
        try {
            // Numbers are truncated to int, so 2.9 gives 2; strings are parsed, and a missing or
            // unparsable value gives 0.
            return value instanceof Number number ? number.intValue() : value == null ? 0 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static <E extends Enum<E>> E enumValue(Map<String, Object> config, String key, E defaultValue) {
        try {
            Object value = config.get(key);
            // The text must match a constant name exactly; getDeclaringClass finds the enum type
            // even for constants with their own bodies.
            return value == null ? defaultValue : Enum.valueOf(defaultValue.getDeclaringClass(), value.toString());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public List<Input> getInputs() {
        // Returns the live list, so changes made by the caller affect the task.
        return inputs;
    }

    public void setInputs(List<Input> inputs) {
        // Copies the list, so later changes to the argument do not reach the settings; the Input
        // objects themselves are shared.
        this.inputs = new ArrayList<>(inputs);
    }

    // The constraints page works on the first input.

    public DBSDataContainer getLeftContainer() {
        // Null when there are no inputs; the key setters below do nothing in that case.
        return inputs.isEmpty() ? null : inputs.getFirst().getContainer(DCChangeRelation.SOURCE);
    }

    public DBSDataContainer getRightContainer() {
        return inputs.isEmpty() ? null : inputs.getFirst().getContainer(DCChangeRelation.TARGET);
    }

    public DBSAttributeBase[] getLeftKeys() {
        return inputs.isEmpty() ? null : inputs.getFirst().getKeys(DCChangeRelation.SOURCE);
    }

    public DBSAttributeBase[] getRightKeys() {
        return inputs.isEmpty() ? null : inputs.getFirst().getKeys(DCChangeRelation.TARGET);
    }

    public void setLeftKeys(DBSAttributeBase[] keys) {
        if (!inputs.isEmpty()) {
            inputs.getFirst().setKeys(DCChangeRelation.SOURCE, keys);
        }
    }

    public void setRightKeys(DBSAttributeBase[] keys) {
        if (!inputs.isEmpty()) {
            inputs.getFirst().setKeys(DCChangeRelation.TARGET, keys);
        }
    }

    public boolean isOpenViewerOnFinish() {
        return openViewerOnFinish;
    }

    public void setOpenViewerOnFinish(boolean openViewerOnFinish) {
        this.openViewerOnFinish = openViewerOnFinish;
    }

    /**
     * Null when the changes are not exported.
     */
    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public DCChangeRelation getOutputRelation() {
        return outputRelation;
    }

    public void setOutputRelation(DCChangeRelation outputRelation) {
        this.outputRelation = outputRelation;
    }

    public DCChangeOrder getOutputOrder() {
        return outputOrder;
    }

    public void setOutputOrder(DCChangeOrder outputOrder) {
        this.outputOrder = outputOrder;
    }

    public DCExporterDescriptor getExporterDescriptor() {
        return exporterDescriptor;
    }

    public void setExporterDescriptor(DCExporterDescriptor exporterDescriptor) {
        this.exporterDescriptor = exporterDescriptor;
    }

    /**
     * 0 = no limit.
     */
    public int getComparedRowsLimit() {
        return comparedRowsLimit;
    }

    public void setComparedRowsLimit(int comparedRowsLimit) {
        this.comparedRowsLimit = comparedRowsLimit;
    }

    /**
     * 0 = no limit.
     */
    public int getDifferentRowsLimit() {
        return differentRowsLimit;
    }

    public void setDifferentRowsLimit(int differentRowsLimit) {
        this.differentRowsLimit = differentRowsLimit;
    }

    /**
     * 0 = the driver's default.
     */
    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public boolean isIncludeModifiedRows() {
        return includeModifiedRows;
    }

    public void setIncludeModifiedRows(boolean includeModifiedRows) {
        this.includeModifiedRows = includeModifiedRows;
    }

    public boolean isIncludeDeletedRows() {
        return includeDeletedRows;
    }

    public void setIncludeDeletedRows(boolean includeDeletedRows) {
        this.includeDeletedRows = includeDeletedRows;
    }

    public boolean isIncludeInsertedRows() {
        return includeInsertedRows;
    }

    public void setIncludeInsertedRows(boolean includeInsertedRows) {
        this.includeInsertedRows = includeInsertedRows;
    }

    public boolean isStoreResultsInMemory() {
        return storeResultsInMemory;
    }

    public void setStoreResultsInMemory(boolean storeResultsInMemory) {
        this.storeResultsInMemory = storeResultsInMemory;
    }

    public boolean isOpenNewConnections() {
        return openNewConnections;
    }

    public void setOpenNewConnections(boolean openNewConnections) {
        this.openNewConnections = openNewConnections;
    }

    public boolean isQueryRowsCount() {
        return queryRowsCount;
    }

    public void setQueryRowsCount(boolean queryRowsCount) {
        this.queryRowsCount = queryRowsCount;
    }
}
