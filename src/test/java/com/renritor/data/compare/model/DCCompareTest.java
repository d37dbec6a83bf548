/*
 * Runs the comparison end to end against an in-memory H2 database. connect creates the two tables
 * once and registers the database as a data source, and fill resets their rows before every test.
 * Helpers build a keyed, column-mapped input, run the task handler, and turn the changes or the
 * exported text into strings. The tests check these against fixed expectations for storage
 * variants, limits and kind filters, SQL scripts, the daff format and saved settings.
 */
package com.renritor.data.compare.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.data.compare.model.tasks.DCCompareTaskHandler;
import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.DialogSettings;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DialogSettingsMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares two H2 tables: SRC (older) and TGT (newer, PRICE as DECIMAL so 10 = 10.00). Expected in
 * key order: 2 updated (NAME), 3 deleted, 4 updated (PRICE), 5 inserted.
 */
class DCCompareTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the raw JDBC connections of sql
     * and the data source's own connections.
     */
    private static final String URL = "jdbc:h2:mem:dc_compare;DB_CLOSE_DELAY=-1";
    private static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Every task runs inline on the calling thread with the no-op monitor; the fork and cancelable
     * flags are ignored.
     */
    private static final DBRRunnableContext CONTEXT = (fork, cancelable, runnable) -> runnable.run(MONITOR);
    private static DBPProject project;
    private static DBPDataSource dataSource;
    private static DBSDataContainer src;
    private static DBSDataContainer tgt;

    @BeforeAll
    static void connect() throws Exception {
        sql("CREATE TABLE SRC (ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE INT)",
            "CREATE TABLE TGT (ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(10,2))");
        project = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        DBPDataSourceContainer container = project.getDataSourceRegistry().addDataSource("dc", URL);
        dataSource = container.getDataSource();
        // Unquoted H2 table names land in the PUBLIC schema, so both tables are looked up there.
        DBSObjectContainer schema = (DBSObjectContainer) ((DBSObjectContainer) dataSource).getChild(MONITOR, "PUBLIC");
        src = (DBSDataContainer) schema.getChild(MONITOR, "SRC");
        tgt = (DBSDataContainer) schema.getChild(MONITOR, "TGT");
    }

    @BeforeEach
    void fill() throws Exception {
        sql("DELETE FROM SRC", "DELETE FROM TGT",
            "INSERT INTO SRC VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', 30), (4, 'd', 40)",
            "INSERT INTO TGT VALUES (1, 'a', 10), (2, 'B', 20), (4, 'd', 41), (5, 'e', 50)");
    }

    private static void sql(String... statements) throws Exception {
        // Each call opens a fresh connection that is closed with its statement; blank pieces are
        // skipped, so a split script with an empty trailing piece still runs.
        try (Connection connection = new org.h2.Driver().connect(URL, new Properties()); Statement st = connection.createStatement()) {
            for (String statement : statements) {
                if (!statement.isBlank()) {
                    st.execute(statement);
                }
            }
        }
    }

    private static DBSAttributeBase column(DBSDataContainer table, String name) throws Exception {
        return ((DBSEntity) table).getAttribute(MONITOR, name);
    }

    private static DCCompareTaskSettings.Input input(DBSDataContainer left, DBSDataContainer right) throws Exception {
        DCCompareTaskSettings.Input input = new DCCompareTaskSettings.Input();
        input.setContainer(DCChangeRelation.SOURCE, left);
        input.setContainer(DCChangeRelation.TARGET, right);
        // ID is the key on both sides; NAME and PRICE are the mapped value columns.
        input.setKeys(DCChangeRelation.SOURCE, new DBSAttributeBase[]{column(left, "ID")});
        input.setKeys(DCChangeRelation.TARGET, new DBSAttributeBase[]{column(right, "ID")});
        input.setMappings(List.of(new DCSettings.Mapping(column(left, "NAME"), column(right, "NAME")),
            new DCSettings.Mapping(column(left, "PRICE"), column(right, "PRICE"))));
        return input;
    }

    private static DCSummary compare(DCCompareTaskSettings settings) throws Exception {
        return DCCompareTaskHandler.perform(MONITOR, project, new StringWriter(), input(src, tgt), settings, 0);
    }

    /**
     * The changes as "U2:NAME D3 U4:PRICE I5" (kind, key, changed source columns).
     */
    private static String changes(DCSummary summary, long offset, long count, DCChangeOrder order) throws Exception {
        List<String> result = new ArrayList<>();
        try (DCIterator<DCChange> it = summary.getChangeList().iterator(offset, count, order)) {
            while (it.hasNext()) {
                DCChange change = it.next();
                // The first letter of the class name gives U, D or I, followed by the first key
                // value. Example: the update of row 2 on NAME becomes U2:NAME.
                String text = change.getClass().getSimpleName().charAt(0) + String.valueOf(change.keys()[0].getValue());
                if (change instanceof DCChange.Update update) {
                    // Columns are named from the source-side values, which hold only the columns
                    // that differ, so row 4 shows PRICE alone.
                    text += ":" + String.join(",", Arrays.stream(update.sourceValues()).map(v -> v.getAttribute().getName()).toList());
                }
                result.add(text);
            }
        }
        return String.join(" ", result);
    }

    private static String export(DCSummary summary, String format, DCChangeRelation relation) throws Exception {
        StringWriter writer = new StringWriter();
        // Exports every change (offset 0, count Long.MAX_VALUE) in default order, as seen from the
        // given relation.
        DCUtils.exportChanges(MONITOR, summary, DCRegistry.getInstance().getExporter(format), writer, relation, DCChangeOrder.DEFAULT, 0, Long.MAX_VALUE);
        return writer.toString();
    }

    @Test
    void comparesInMemoryInFileAndAgainstQuery() throws Exception {
        DCCompareTaskSettings settings = new DCCompareTaskSettings();
        // Variant 0 keeps results in memory on the shared connection. Variant 1 keeps them out of
        // memory, opens new connections and turns on row counting. Variant 2 is like 0, but its
        // target is a query over TGT.
        for (int variant = 0; variant < 3; variant++) {
            settings.setStoreResultsInMemory(variant != 1);
            settings.setOpenNewConnections(variant == 1);
            settings.setQueryRowsCount(variant == 1);
            DCSummary summary = variant < 2 ? compare(settings) : DCCompareTaskHandler.perform(MONITOR, project, new StringWriter(),
                input(src, DCUtils.createDataContainerFromQuery(dataSource, "select * from TGT -- newer")), settings, 0);
            // Default order follows the key. Grouped order puts the delete first, then the
            // updates, then the insert.
            assertEquals("U2:NAME D3 U4:PRICE I5", changes(summary, 0, Long.MAX_VALUE, DCChangeOrder.DEFAULT));
            assertEquals("D3 U2:NAME U4:PRICE I5", changes(summary, 0, Long.MAX_VALUE, DCChangeOrder.GROUPED));
            // Offset 1 with count 2 skips U2 and takes the next two changes in default order.
            assertEquals("D3 U4:PRICE", changes(summary, 1, 2, DCChangeOrder.DEFAULT));
            // The counts are 1 insert (5), 1 delete (3), 2 updates (2 and 4), 5 distinct keys
            // compared and 4 rows that differ; the identical row 1 is compared but not different.
            assertEquals(List.of(1L, 1L, 2L, 5L, 4L), List.of(summary.getInsertedRowsCount(), summary.getDeletedRowsCount(),
                summary.getModifiedRowsCount(), summary.getTotalComparedRowsCount(), summary.getTotalDifferentRowsCount()));
            DBDAttributeValue value = ((DCChange.Update) summary.getChangeList().iterator(0, 1, DCChangeOrder.DEFAULT).next()).sourceValues()[0];
            // The first update's source value is the old NAME 'b', tied to SRC's own column.
            assertEquals(List.of("b", column(src, "NAME")), List.of(value.getValue(), value.getAttribute()));
        }
    }

    @Test
    void limitsAndKindsCutTheResult() throws Exception {
        DCCompareTaskSettings settings = new DCCompareTaskSettings();
        // Only two rows, keys 1 and 2, are compared, so the update of 2 is the only change found.
        settings.setComparedRowsLimit(2);
        DCSummary summary = compare(settings);
        assertEquals(List.of(2L, "U2:NAME"), List.of(summary.getTotalComparedRowsCount(), changes(summary, 0, 9, DCChangeOrder.DEFAULT)));
        settings.setComparedRowsLimit(0);
        // The comparison stops after two differences, U2 and D3, before reaching U4 and I5.
        settings.setDifferentRowsLimit(2);
        assertEquals("U2:NAME D3", changes(compare(settings), 0, 9, DCChangeOrder.DEFAULT));
        settings.setDifferentRowsLimit(0);
        // Excluding modified rows leaves only the delete and the insert.
        settings.setIncludeModifiedRows(false);
        assertEquals("D3 I5", changes(compare(settings), 0, 9, DCChangeOrder.DEFAULT));
        settings.setIncludeModifiedRows(true);
        settings.setIncludeDeletedRows(false);
        settings.setIncludeInsertedRows(false);
        summary = compare(settings);
        // With deletes and inserts excluded, all five keys are still compared, but only the two
        // updates count as different.
        assertEquals(List.of(5L, 2L, "U2:NAME U4:PRICE"), List.of(summary.getTotalComparedRowsCount(),
            summary.getTotalDifferentRowsCount(), changes(summary, 0, 9, DCChangeOrder.DEFAULT)));
    }

    @Test
    void sqlScriptMakesEitherSideEqualToTheOther() throws Exception {
        for (DCChangeRelation relation : DCChangeRelation.values()) {
            // Each pass starts from fresh rows, since the previous pass's script changed the
            // tables.
            fill();
            DCSummary summary = compare(new DCCompareTaskSettings());
            // Running the exported script for either relation must leave the two tables with no
            // differences.
            sql(export(summary, "sql", relation).split(";\n"));
            assertEquals(0, compare(new DCCompareTaskSettings()).getTotalDifferentRowsCount());
        }
    }

    @Test
    void daffMarksEachKind() throws Exception {
        DCSummary summary = compare(new DCCompareTaskSettings());
        // In daff, -> marks an update showing old->new in changed cells and leaving unchanged
        // cells empty; --- marks a deleted row and +++ an inserted one. PRICE shows 40 from the
        // INT column and 41.00 or 50.00 from the DECIMAL one.
        assertEquals("""
            @@,ID,NAME,PRICE
            ->,2,b->B,
            ---,3,c,30
            ->,4,,40->41.00
            +++,5,e,50.00
            """, export(summary, "daff", DCChangeRelation.SOURCE));
        // Seen from the target, the arrows reverse and deletes and inserts swap markers.
        assertTrue(export(summary, "daff", DCChangeRelation.TARGET).contains("\n->,2,B->b,\n+++,3,c,30\n->,4,,41.00->40\n---,5,e,50.00\n"));
    }

    @Test
    void settingsSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
        DCCompareTaskSettings settings = new DCCompareTaskSettings();
        Map<String, Object> defaults = new HashMap<>();
        settings.saveConfiguration(defaults);
        // A fresh settings object saves all three kinds as included, the viewer opened at the end,
        // the sql exporter, default order and the source relation.
        assertEquals(List.of(true, true, true, true, "sql", "DEFAULT", "SOURCE"), List.of(defaults.get("openViewerOnFinish"),
            defaults.get("includeModifiedRows"), defaults.get("includeDeletedRows"), defaults.get("includeInsertedRows"),
            defaults.get("exporter"), defaults.get("outputOrder"), defaults.get("outputRelation")));

        // With pair set, the three containers are taken two at a time, giving (src, tgt) and (src,
        // none), so the second input has no target.
        settings.loadSettingsFromInput(List.of(src, tgt, src), Map.of("pair", true));
        assertEquals(List.of(2, tgt), List.of(settings.getInputs().size(), settings.getRightContainer()));
        assertNull(settings.getInputs().get(1).getContainer(DCChangeRelation.TARGET));
        // Without pair, each container becomes its own input, three in all.
        settings.loadSettingsFromInput(List.of(src, tgt, src), Map.of());
        assertEquals(3, settings.getInputs().size());

        settings.setInputs(List.of(input(src, tgt),
            input(DCUtils.createDataContainerFromQuery(dataSource, "select * from SRC"), tgt)));
        settings.setOpenViewerOnFinish(false);
        settings.setOutputFilePath(dir.resolve("diff.csv").toString());
        settings.setOutputRelation(DCChangeRelation.TARGET);
        settings.setOutputOrder(DCChangeOrder.GROUPED);
        settings.setExporterDescriptor(DCRegistry.getInstance().getExporter("daff"));
        settings.setComparedRowsLimit(7);
        settings.setDifferentRowsLimit(3);
        settings.setFetchSize(50);
        settings.setIncludeDeletedRows(false);
        settings.setStoreResultsInMemory(false);
        settings.setOpenNewConnections(true);
        settings.setQueryRowsCount(true);
        Map<String, Object> saved = new HashMap<>();
        settings.saveConfiguration(saved);
        // Saving into dialog settings and loading them back must give the same map as saving
        // directly. Loading takes the runnable context and project, and resolves the left
        // container to src and the right key to TGT's ID.
        DialogSettingsMap dialogSettings = new DialogSettingsMap(new DialogSettings("test"));
        settings.saveConfiguration(dialogSettings);

        DCCompareTaskSettings loaded = new DCCompareTaskSettings();
        loaded.loadConfiguration(CONTEXT, dialogSettings, project);
        Map<String, Object> resaved = new HashMap<>();
        loaded.saveConfiguration(resaved);
        assertEquals(saved, resaved);
        assertEquals(List.of(src, column(tgt, "ID")), List.of(loaded.getLeftContainer(), loaded.getRightKeys()[0]));
        // The second input compares a query over SRC with TGT. With deletes excluded D3 drops out,
        // and the limit of three differences still fits U2, U4 and I5. The file is written from
        // the target side, so row 2 reads B->b.
        assertEquals("U2:NAME U4:PRICE I5", changes(DCCompareTaskHandler.perform(MONITOR, project, new StringWriter(),
            loaded.getInputs().get(1), loaded, 0), 0, 9, DCChangeOrder.DEFAULT));
        assertTrue(Files.readString(dir.resolve("diff.csv")).startsWith("@@,ID,NAME,PRICE\n->,2,B->b,\n"));
    }
}
