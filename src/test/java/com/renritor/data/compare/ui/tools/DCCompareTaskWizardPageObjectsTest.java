/*
 * Creates five H2 tables once in a shared in-memory database, registers that database with the
 * host's active project and keeps its PUBLIC schema for every test. Each test loads table metadata
 * with ContainerInfo.load and pairs a source and a target table in an Input.Container. It then
 * checks the container through the string forms of its mappings and its validation results. The
 * mapping strings show the pairing, the keys and the exclusions. The helpers below rely on schema,
 * so they only work after connect has run.
 */
package com.renritor.data.compare.ui.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;
import com.renritor.data.compare.ui.tools.DCCompareTaskWizardPageObjects.ContainerInfo;
import com.renritor.data.compare.ui.tools.DCCompareTaskWizardPageObjects.Input;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the wizard's objects page (mappings, keys, validation, metadata refresh, the round trip through the
 * task settings) on H2 tables read through the host's metadata.
 */
class DCCompareTaskWizardPageObjectsTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the creating connection closes,
     * so the host's own connection to the same URL still finds the tables.
     */
    private static final String URL = "jdbc:h2:mem:dc_objects;DB_CLOSE_DELAY=-1";
    private static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Set once by connect; info() and every test read tables through it.
     */
    private static DBSObjectContainer schema;

    @BeforeAll
    static void connect() throws Exception {
        // The tables differ on purpose. S and T order and name their columns differently
        // (USER_NAME against USERNAME) and type AGE differently. K's primary key is CODE. N has no
        // constraints. U has only a three-column unique constraint.
        try (Connection connection = new org.h2.Driver().connect(URL, new Properties()); Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE S (ID INT PRIMARY KEY, USER_NAME VARCHAR(20), AGE INT)");
            st.execute("CREATE TABLE T (USERNAME VARCHAR(20), ID INT PRIMARY KEY, AGE VARCHAR(20), EXTRA INT)");
            st.execute("CREATE TABLE K (CODE INT PRIMARY KEY, USER_NAME VARCHAR(20))");
            st.execute("CREATE TABLE N (A INT, C INT, ID INT)");
            st.execute("CREATE TABLE U (A INT, B INT, C INT, UNIQUE (A, B, C))");
        }
        // PUBLIC is H2's default schema, where the unquoted table names above were created in
        // upper case.
        schema = (DBSObjectContainer) ((DBSObjectContainer) DBWorkbench.getPlatform().getWorkspace().getActiveProject()
            .getDataSourceRegistry().addDataSource("objects", URL).getDataSource()).getChild(MONITOR, "PUBLIC");
    }

    static ContainerInfo info(String table) throws Exception {
        // Table names must be given in upper case, as H2 stored them.
        return ContainerInfo.load(MONITOR, (DBSDataContainer) schema.getChild(MONITOR, table));
    }

    static Input.Container assigned(String source, String target) throws Exception {
        // Both automatic steps run, so every test starts from the same default pairing and key.
        Input.Container container = new Input.Container(info(source), info(target));
        container.autoAssignMappings();
        container.autoAssignKey();
        return container;
    }

    static List<String> mappings(Input.Container container) {
        // The expected strings show the form "SOURCE -> TARGET", with "<null>" for a missing side
        // and the suffixes "(key #n)" or "(excluded)".
        return container.mappings.stream().map(Object::toString).toList();
    }

    static List<String> validate(Input.Container container) {
        List<?> validations = container.validate();
        // The expected values read as Error[message=...] or Warning[message=...].
        return validations.stream().map(String::valueOf).toList();
    }

    @Test
    void mappingsByPositionThenByNormalisedNameAndKeysFromMatchingConstraints() throws Exception {
        Input.Container container = assigned("S", "T");
        // T's ID is second yet pairs with S's first column. USER_NAME meets USERNAME, and EXTRA
        // has no source column left.
        assertEquals(List.of("ID -> ID (key #0)", "USER_NAME -> USERNAME", "AGE -> AGE", "<null> -> EXTRA"), mappings(container));
        // AGE is INT on one side and VARCHAR on the other
        List<?> types = container.mappings.get(2).validate();
        assertEquals(1, types.size());
        // The type problem of the AGE pair does not appear among the container's own results.
        assertEquals(List.of(), validate(container));
        // the primary keys pair by position whatever their column names
        assertEquals(List.of("ID -> CODE (key #0)", "USER_NAME -> USER_NAME", "AGE -> <null>"), mappings(assigned("S", "K")));
    }

    @Test
    void keysFromConstraintNamesTakeTheLeadingColumnsFound() throws Exception {
        // U's unique (A, B, C): B is not in N, so only A becomes a key
        Input.Container container = assigned("N", "U");
        // ID finds no B by name and keeps it: no target column is lost
        assertEquals(List.of("A -> A (key #0)", "C -> C", "ID -> B"), mappings(container));
        // Only N has no constraints here; U's unique constraint raises no warning.
        assertEquals(List.of("Warning[message=PUBLIC.N has no unique constraints]"), validate(container));
    }

    @Test
    void validationErrorsAndWarnings() throws Exception {
        // Without a target, this error is the only result.
        assertEquals(List.of("Error[message=Choose a target table]"), validate(new Input.Container(info("S"), null)));
        Input.Container self = assigned("S", "S");
        // After this, only ID is both included and a key.
        self.mappings.forEach(mapping -> mapping.include = mapping.key);
        assertEquals(List.of("Warning[message=Only key columns are compared]", "Warning[message=PUBLIC.S is compared with itself]"), validate(self));
        // The keys move to USER_NAME and AGE, but include still holds only ID. No key is included,
        // so the error appears, and each of the two keys adds the unused-constraint warning.
        self.mappings.forEach(mapping -> mapping.key = !mapping.key);
        String unused = "Warning[message=The keys of PUBLIC.S match none of its unique constraints]";
        assertEquals(List.of("Error[message=No key columns selected]", "Warning[message=PUBLIC.S is compared with itself]", unused, unused), validate(self));
        // keys USER_NAME and AGE: no unique constraint starts with them
        self.mappings.forEach(mapping -> mapping.include = true);
        // With every column included, the error and the "Only key columns" warning go away, but
        // the per-key warnings stay.
        assertEquals(List.of("Warning[message=PUBLIC.S is compared with itself]", unused, unused), validate(self));
    }

    @Test
    void refreshMetadataRebindsByNameAndDropsKeysOfLostColumns() throws Exception {
        Input.Container container = assigned("S", "T");
        // the source becomes N: ID stays bound but AGE and USER_NAME are gone, A and C come new
        container.refreshMetadata(info("N"), true);
        assertEquals(List.of("ID -> ID (key #0)", "<null> -> USERNAME", "<null> -> AGE", "<null> -> EXTRA", "A -> <null>", "C -> <null>"),
            mappings(container));
        // the target becomes K: USER_NAME is found for the source's USERNAME by normalised name, the key column is lost
        Input.Container toK = assigned("S", "T");
        toK.refreshMetadata(info("K"), false);
        // T's key column ID is gone, so ID loses both its target and its key. K's CODE is appended
        // with no source.
        assertEquals(List.of("ID -> <null>", "USER_NAME -> USER_NAME", "AGE -> <null>", "<null> -> CODE"), mappings(toK));
    }

    @Test
    void containerToSettingsInputAndBack() throws Exception {
        Input.Container container = assigned("S", "T");
        container.mappings.get(1).include = false;
        // getDeclaredMethod with setAccessible lets invoke reach these static helpers whatever
        // their access; the null receiver works only because they are static.
        Method save = DCCompareTaskWizardPageObjects.class.getDeclaredMethod("saveContainerToInput", Input.Container.class);
        Method load = DCCompareTaskWizardPageObjects.class.getDeclaredMethod("loadContainerFromInput",
            org.jkiss.dbeaver.model.runtime.DBRProgressMonitor.class, DCCompareTaskSettings.Input.class);
        save.setAccessible(true);
        load.setAccessible(true);
        DCCompareTaskSettings.Input input = (DCCompareTaskSettings.Input) save.invoke(null, container);
        assertEquals("[ID]", Arrays.toString(Arrays.stream(input.getKeys(DCChangeRelation.TARGET)).map(DBSAttributeBase::getName).toArray()));
        // The settings hold a single mapping entry, yet loading still rebuilds all four pairs.
        assertEquals(1, input.getMappings().size());
        Input.Container loaded = (Input.Container) load.invoke(null, MONITOR, input);
        // The exclusion set before saving survives the round trip, and EXTRA, which had no source,
        // comes back excluded.
        assertEquals(List.of("ID -> ID (key #0)", "USER_NAME -> USERNAME (excluded)", "AGE -> AGE", "<null> -> EXTRA (excluded)"), mappings(loaded));
    }
}
