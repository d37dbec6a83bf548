/*
 * Checks the AI prompt built from a comparison result. prompt builds a separate in-memory H2
 * database for each row count and compares its two tables on ID, with V as the only mapped column.
 * It then passes the summary to AIPromptAnalyzeDiff.createPrompt from the source side. The test
 * checks the counts header, the tabular change lines, the closing line for changes past the listed
 * ones, and the shorter display message.
 */
package com.renritor.data.compare.ui.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.tasks.DCCompareTaskHandler;
import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;

/**
 * The AI prompt of a comparison: the counts, at most 200 changes as a tabular diff, and a line for the rest.
 */
class AIPromptAnalyzeDiffTest {
    private static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();

    /** SRC has rows 1..rows, TGT row 1 changed and nothing else: one update and rows - 1 deletes. */
    private static AIMessage prompt(int rows) throws Exception {
        // The database name includes the row count, so each call gets its own tables instead of
        // finding ones kept alive from an earlier call by DB_CLOSE_DELAY=-1.
        String db = "ai_prompt_" + rows;
        String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = new org.h2.Driver().connect(url, new Properties()); Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE SRC (ID INT PRIMARY KEY, V INT)");
            st.execute("CREATE TABLE TGT (ID INT PRIMARY KEY, V INT)");
            // Key 0 exists only in TGT, and key 1 has V 0 there against 1 in SRC. The result is
            // one insert, one update and a delete for each key from 2 to rows.
            st.execute("INSERT INTO TGT VALUES (1, 0), (0, 0)");
            // SYSTEM_RANGE fills SRC with ID and V both running from 1 to rows.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO SRC SELECT X, X FROM SYSTEM_RANGE(1, ?)")) {
                insert.setInt(1, rows);
                insert.execute();
            }
        }
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        DBSObjectContainer schema = (DBSObjectContainer) ((DBSObjectContainer) project.getDataSourceRegistry().addDataSource(db, url)
            .getDataSource()).getChild(MONITOR, "PUBLIC");
        DBSEntity src = (DBSEntity) schema.getChild(MONITOR, "SRC");
        DBSEntity tgt = (DBSEntity) schema.getChild(MONITOR, "TGT");
        DCCompareTaskSettings.Input input = new DCCompareTaskSettings.Input();
        input.setContainer(DCChangeRelation.SOURCE, (DBSDataContainer) src);
        input.setContainer(DCChangeRelation.TARGET, (DBSDataContainer) tgt);
        input.setKeys(DCChangeRelation.SOURCE, new DBSAttributeBase[]{src.getAttribute(MONITOR, "ID")});
        input.setKeys(DCChangeRelation.TARGET, new DBSAttributeBase[]{tgt.getAttribute(MONITOR, "ID")});
        input.setMappings(List.of(new DCSettings.Mapping(src.getAttribute(MONITOR, "V"), tgt.getAttribute(MONITOR, "V"))));
        return AIPromptAnalyzeDiff.createPrompt(MONITOR,
            DCCompareTaskHandler.perform(MONITOR, project, new StringWriter(), input, new DCCompareTaskSettings(), 0), DCChangeRelation.SOURCE);
    }

    @Test
    void promptCountsTheChangesAndListsAtMost200() throws Exception {
        // 250 source rows give 1 insert, 1 update and 249 deletes, 251 changes in all. The listing
        // stops at 200 changes, keys 0 to 199, so 51 are left for the closing line.
        AIMessage message = prompt(250);
        String content = message.getContent();
        assertTrue(content.startsWith("""
            Summary of changes between 'PUBLIC.SRC' and 'PUBLIC.TGT':
            - Inserted rows: 1
            - Deleted rows: 249
            - Modified rows: 1
            - Total compared rows: 251
            - Total different rows: 251.

            Below are change details (up to 200 changes):
            @@,ID,V
            +++,0,0
            ->,1,1->0
            ---,2,2
            """), content);
        assertEquals(200, content.lines().filter(line -> line.matches("(\\+\\+\\+|---|->),.*")).count());
        assertTrue(content.endsWith("---,199,199\n\n... and 51 more changes."), content);
        // The display message names the tables in bold and gives only the three kind counts.
        assertEquals("Analyze data changes between **PUBLIC.SRC** and **PUBLIC.TGT**. Summary of changes:\n"
            + "- Rows inserted: 1\n- Rows deleted: 249\n- Rows modified: 1", message.getDisplayMessage());

        // Exactly 200 changes: no line for the rest
        assertTrue(prompt(199).getContent().endsWith("---,199,199\n"));
    }
}
