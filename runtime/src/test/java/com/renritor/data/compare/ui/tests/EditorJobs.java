/*
 * Drives the data compare editor end to end inside a running workbench. Each test builds two H2
 * in-memory tables through compare(..), runs the compare task to get a DCSummary, opens the editor
 * on it with open(..) and then reads back what the widgets show. Pane contents are checked as
 * text, with change marks taken from cell backgrounds; the ruler's links are checked by painting
 * it into an image; dialogs such as export and the AI error are found by searching the widget tree
 * with widgets(..). Widget reads and changes are wrapped in ui(..), while clicks that open modal
 * windows go through async(..) so the test thread can go on to wait for the window. Every test
 * closes its editors before it ends.
 */
package com.renritor.data.compare.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeList;
import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCIterator;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.model.tasks.DCCompareTaskHandler;
import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;
import com.renritor.data.compare.ui.dialog.ExportChangesDialog;
import com.renritor.data.compare.ui.editor.DCCompareEditorInput;
import com.renritor.data.compare.ui.editor.DCCompareViewer;
import com.renritor.data.compare.ui.editor.DCCompareViewerPane;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.app.ObjectEditor;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetModel;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetThemeSettings;
import org.jkiss.dbeaver.ui.controls.resultset.spreadsheet.SpreadsheetPresentation;
import org.junit.jupiter.api.Test;

/**
 * The compare editor jobs, run in the started workbench. Each test compares SRC with TGT (ID key, NAME and AGE
 * mapped, NOTE not) in a connection of its own, made before its tables are first read, and opens the compare editor
 * as the wizard's Finish does.
 */
public class EditorJobs extends WorkbenchJobs {
    /**
     * Passed wherever the model API asks for a monitor; no test here watches progress.
     */
    private static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Keyed on ID with NAME and AGE compared and NOTE ignored, these rows give: 1 equal (only NOTE
     * differs), 2 modified (AGE 40 -> 41), 3 and 4 deleted, 5 inserted, 6 modified (Fay -> Fey, 70
     * -> 71). That is 2 modified, 2 deleted and 1 inserted, with 6 keys compared and 5 of them
     * different, 5/6 = 83.33%.
     */
    private static final String[] SMALL = {
        "INSERT INTO SRC VALUES (1,'Ann',30,'a'),(2,'Bob',40,'a'),(3,'Cid',50,'a'),(4,'Dan',60,'a'),(6,'Fay',70,'a')",
        "INSERT INTO TGT VALUES (1,'Ann',30,'b'),(2,'Bob',41,'b'),(5,'Eve',25,'b'),(6,'Fey',71,'b')"};

    @Test
    public void compareEditorShowsAndLinksTheChangedRows() throws Exception {
        DCCompareViewer viewer = open(compare("e8", SMALL));
        // The source pane lists only its rows that take part in a change (2, 3, 4, 6). A modified
        // row marks just the cells that differ, a deleted row marks every visible cell, and NOTE
        // is hidden.
        assertEquals("2,Bob,40* | 3-,Cid-,50- | 4-,Dan-,60- | 6,Fay*,70*", waitForRows(viewer, DCChangeRelation.SOURCE, 4));
        // The target pane lists 2 and 6 as modified and 5 as inserted; the equal row 1 is in
        // neither pane.
        assertEquals("2,Bob,41* | 5+,Eve+,25+ | 6,Fey*,71*", waitForRows(viewer, DCChangeRelation.TARGET, 3));
        // The containers' own counts must agree with the rows shown: 4 on the source side and 3 on
        // the target side.
        assertEquals(List.of(4L, 3L), ui(() -> List.of(count(viewer, DCChangeRelation.SOURCE), count(viewer, DCChangeRelation.TARGET))));
        // Only the Elapsed row is compared by its label, since its value changes from run to run.
        assertEquals("Elapsed time, Modified rows=2, Deleted rows=2, Inserted rows=1, Total compared rows=6, Total different rows=5 (83.33%)",
            ui(() -> summary(viewer)));
        // The editor lays out again once the summary table is packed, which moves the panes, so
        // selection and ruler checks wait for that layout first.
        waitForSummaryInSight(viewer);

        // Fay (source row 3) selects Fey (target row 2); the ruler joins Bob's rows and Fay's
        ui(() -> select(viewer.getPane(DCChangeRelation.SOURCE), 3));
        // Source row 3 is Fay, and its partner Fey is at index 2 of the target rows (2, 5, 6).
        assertEquals(2, (int) ui(() -> viewer.getPane(DCChangeRelation.TARGET).getSpreadsheet().getControl().getSelectionIndex()));
        // Pairs (0,0) Bob/Bob and (3,2) Fay/Fey are partners and get a line; (1,1) pairs a deleted
        // Cid with an inserted Eve, which are not partners, so there is no line.
        assertEquals(List.of(true, false, true), ui(() -> List.of(rulerLinks(viewer, 0, 0), rulerLinks(viewer, 1, 1), rulerLinks(viewer, 3, 2))));

        // The summary's source link opens the source table in the object editor
        ui(() -> click(widgets(viewer.getControl(), Link.class).getFirst()));
        // The supplier gives null until the active editor is an ObjectEditor, then that editor's
        // part name.
        assertEquals("SRC", waitFor("the object editor", () -> page().getActiveEditor() instanceof ObjectEditor editor ? editor.getPartName() : null));
        closeEditors();
    }

    @Test
    public void resultsInATemporaryFileStillLinkPartnerRows() throws Exception {
        DCCompareTaskSettings settings = new DCCompareTaskSettings();
        // The change list is kept in a temporary file instead of memory; partner selection and
        // ruler links must work the same way.
        settings.setStoreResultsInMemory(false);
        DCCompareViewer viewer = open(compare("e8f", settings, List.of("ID"), SMALL));
        // Here the rows are awaited only for their count, before selecting by position.
        waitForRows(viewer, DCChangeRelation.SOURCE, 4);
        waitForRows(viewer, DCChangeRelation.TARGET, 3);
        waitForSummaryInSight(viewer);
        ui(() -> select(viewer.getPane(DCChangeRelation.SOURCE), 3));
        assertEquals(2, (int) ui(() -> viewer.getPane(DCChangeRelation.TARGET).getSpreadsheet().getControl().getSelectionIndex()));
        assertTrue(ui(() -> rulerLinks(viewer, 3, 2)));
        closeEditors();
    }

    /** With a composite key each pane reads the rows of its changes alone: (1,a) modified, (1,b) deleted, (2,a) equal, (2,b) inserted. */
    @Test
    public void panesOnACompositeKeyListOnlyTheirChanges() throws Exception {
        // With ID and NAME as the key, only AGE is compared as a mapped column.
        DCCompareViewer viewer = open(compare("e8k", new DCCompareTaskSettings(), List.of("ID", "NAME"),
            "INSERT INTO SRC VALUES (1,'a',10,'s'),(1,'b',20,'s'),(2,'a',30,'s')", "INSERT INTO TGT VALUES (1,'a',11,'t'),(2,'a',30,'t'),(2,'b',40,'t')"));
        // The equal row (2,a) appears in neither pane; the source pane shows only the modified row
        // and the deleted row.
        assertEquals("1,a,10* | 1-,b-,20-", waitForRows(viewer, DCChangeRelation.SOURCE, 2));
        assertEquals("1,a,11* | 2+,b+,40+", waitForRows(viewer, DCChangeRelation.TARGET, 2));
        closeEditors();
    }

    @Test
    public void mirroredEditorSwapsPanesAndSummaryLinks() throws Exception {
        // The summary is made before the preference is set; the mirroring is taken up when the
        // editor is opened.
        DCSummary summary = compare("e8m", SMALL);
        // the compare preference "swap left and right" makes new configurations mirrored
        IPreferenceStore store = CompareUIPlugin.getDefault().getPreferenceStore();
        store.setValue("org.eclipse.compare.Swapped", true);
        try {
            DCCompareViewer viewer = open(summary);
            // Mirrored, the target pane's table starts to the left of the source pane's table on
            // the display.
            assertTrue(ui(() -> x(viewer, DCChangeRelation.TARGET) < x(viewer, DCChangeRelation.SOURCE)));
            List<Link> links = ui(() -> widgets(viewer.getControl(), Link.class));
            // The summary links follow the mirrored left-to-right order, so the target table's
            // link comes first.
            assertEquals(List.of("<a>PUBLIC.TGT</a>", "<a>PUBLIC.SRC</a>"), ui(() -> links.stream().map(Link::getText).toList()));
            ui(() -> click(links.getFirst()));
            // The first link now opens the target table.
            assertEquals("TGT", waitFor("the object editor", () -> page().getActiveEditor() instanceof ObjectEditor editor ? editor.getPartName() : null));
        } finally {
            // The preference is reset in finally so that later tests open unmirrored editors even
            // if an assertion fails.
            store.setToDefault("org.eclipse.compare.Swapped");
            closeEditors();
        }
    }

    private static int x(DCCompareViewer viewer, DCChangeRelation side) {
        // The pane table's top-left corner in display coordinates, so panes in different parents
        // can be compared by their x.
        return viewer.getPane(side).getSpreadsheet().getControl().toDisplay(0, 0).x;
    }

    @Test
    public void exportChangesPreviewsAndWritesTheFile() throws Exception {
        DCCompareViewer viewer = open(compare("e9", SMALL));
        ExportChangesDialog dialog = openFromToolBar(viewer, "Export changes...", ExportChangesDialog.class);
        // The preview is the script that makes SRC match TGT. It is in key order, so its first
        // statement sets Bob's AGE (ID 2) to the target's 41.
        String preview = waitForPreview(dialog, "UPDATE \"PUBLIC\".\"SRC\" SET \"AGE\" = 41 WHERE \"ID\" = 2;\n");
        // The delete of ID 4 is directly followed by the insert of ID 5, in key order; the INSERT
        // lists only the mapped columns, so NOTE is absent.
        assertTrue(preview.contains("DELETE FROM \"PUBLIC\".\"SRC\" WHERE \"ID\" = 4;\nINSERT INTO \"PUBLIC\".\"SRC\" (\"ID\", \"NAME\", \"AGE\") VALUES (5, 'Eve', 25);"), preview);

        // A new temporary directory ensures the file does not exist before the export writes it.
        Path file = Files.createTempDirectory("e9").resolve("changes.sql");
        Button export = ui(() -> widgets(dialog.getShell(), Button.class).stream().filter(b -> b.getText().equals("&Export...")).findFirst().orElseThrow());
        // Run through async(..) because the click opens a modal file dialog that would otherwise
        // block the call.
        async(() -> click(export));
        // The platform's file dialog has no SWT widgets to wait for, so a fixed pause lets it open
        // and take the focus.
        Thread.sleep(2000);
        // The host's file dialog is the platform's own: the path is typed into it
        type(SWT.CTRL, 'a');
        // The trailing carriage return confirms the dialog.
        for (char c : (file + "\r").toCharArray()) {
            type(0, c);
        }
        // A null shell means the export dialog has closed, which happens only after the file is
        // chosen.
        waitFor("the exported file", () -> Files.exists(file) && dialog.getShell() == null);
        // The written file must be exactly the text the preview showed.
        assertEquals(preview, Files.readString(file));
        closeEditors();
    }

    @Test
    public void analyzeWithAIShowsThePromptInTheChat() throws Exception {
        DCCompareViewer viewer = open(compare("e10", SMALL));
        // The chat's length before the click, so that only the text posted by this action is
        // examined.
        int before = ui(() -> chat().length());
        ui(() -> click(toolItem(viewer, "Analyze with AI")));
        // The supplier gives null until the chat has grown, then only the new part.
        String posted = waitFor("the AI chat", () -> chat().length() > before ? chat().substring(before) : null);
        assertTrue(posted.startsWith("=== System prompt (generator data-compare-analyze-diff) ===\n"), posted);
        assertTrue(posted.contains("You are an analytical assistant tasked with interpreting changes in tabular data"), posted);
        // The change details use the daff form: "->" marks a modified row, where the unchanged
        // NAME is left empty and AGE shows 40->41, and "---" marks the deleted row 3 with its
        // values.
        assertTrue(posted.contains("- Inserted rows: 1\n- Deleted rows: 2\n- Modified rows: 2\n- Total compared rows: 6\n"
            + "- Total different rows: 5.\n\nBelow are change details (up to 200 changes):\n@@,ID,NAME,AGE\n->,2,,40->41\n---,3,Cid,50\n"), posted);
        assertTrue(posted.contains("=== Shown to the user ===\nAnalyze data changes between **PUBLIC.SRC** and **PUBLIC.TGT**."), posted);
        // The chat still reports on the service after posting the prompt, since none is connected
        // in this workbench.
        assertTrue(posted.contains("No AI service is connected"), posted);
        closeEditors();
    }

    @Test
    public void analyzeWithAIReportsAChangeListThatCannotBeRead() throws Exception {
        DCSummary compared = compare("e10f", SMALL);
        // A one-element array lets the anonymous change list read a flag that the test flips
        // later.
        boolean[] broken = {false};
        // The change list answers normally until the flag is set, after which every iterator
        // request fails.
        DCChangeList list = new DCChangeList(compared.getSettings(), true) {
            @Override
            public DCIterator<DCChange> iterator(long offset, long count, DCChangeOrder order) throws DBException {
                if (broken[0]) {
                    throw new DBException("The change list is gone");
                }
                return super.iterator(offset, count, order);
            }
        };
        // A summary with zero counts over this list, so the editor opens with nothing to show.
        DCCompareViewer viewer = open(new DCSummary(compared.getSettings(), list, 0, 0, 0, 0, 0));
        // The panes are left to finish their first read before the list breaks, so the failure is
        // met by the AI action.
        waitForRows(viewer, DCChangeRelation.SOURCE, 0);
        broken[0] = true;
        // Run through async(..) because the error dialog is modal.
        async(() -> click(toolItem(viewer, "Analyze with AI")));
        ErrorDialog error = waitForWindow(ErrorDialog.class);
        // The dialog's title is the AI error title, and one of its labels holds the message about
        // collecting the changes.
        assertEquals(List.of(DCMessages.data_compare_ai_error_title, true), ui(() -> List.of(error.getShell().getText(),
            widgets(error.getShell(), Label.class).stream().anyMatch(l -> l.getText().contains(DCMessages.data_compare_ai_collect_error)))));
        closeDialogs();
        closeEditors();
    }

    /** Each pane reads the rows of the first 200 changes of its side, one row per change in change order; a later page the next ones. */
    @Test
    public void panesReadOneRowPerChangeOfTheirSideInChangeOrder() throws Exception {
        // Keys 1..600 are in SRC, and TGT has 1..700 without multiples of 7, with AGE + 1 on even
        // keys. That gives 85 deletes (the multiples of 7 up to 595), 258 updates (300 even keys
        // less 42 multiples of 14), odd keys equal, and 85 inserts (601..700 less 15 multiples of
        // 7).
        DCSummary summary = compare("pane", "INSERT INTO SRC SELECT X, 'n' || X, X, 'a' FROM SYSTEM_RANGE(1, 600)",
            "INSERT INTO TGT SELECT X, 'n' || X, CASE WHEN MOD(X, 2) = 0 THEN X + 1 ELSE X END, 'b' FROM SYSTEM_RANGE(1, 700) WHERE MOD(X, 7) <> 0");
        DCCompareViewer viewer = open(summary);
        for (DCChangeRelation side : DCChangeRelation.values()) {
            List<String> expected = new ArrayList<>();
            List<Object> laterKeys = new ArrayList<>();
            // Walks the whole list in default order and keeps only the changes related to the
            // pane's side: the first 200 become the expected rows, and only the keys of the rest
            // are kept.
            try (DCIterator<DCChange> it = summary.getChangeList().iterator(0, Long.MAX_VALUE, DCChangeOrder.DEFAULT)) {
                while (it.hasNext()) {
                    DCChange change = it.next();
                    if (side.isRelated(change)) {
                        Object key = change.keys()[0].getValue();
                        if (expected.size() == 200) {
                            laterKeys.add(key);
                            continue;
                        }
                        expected.add(switch (change) {
                            // In an update only AGE differs: the source has the key and the target
                            // has key + 1, and only that cell is marked.
                            case DCChange.Update u -> key + ",n" + key + "," + (side.isSource() ? key : (Integer) key + 1) + "*";
                            case DCChange.Delete d -> key + "-,n" + key + "-," + key + "-";
                            // An inserted row's AGE follows TGT's rule: key + 1 for even keys, the
                            // key itself for odd ones.
                            case DCChange.Insert i -> key + "+,n" + key + "+," + ((Integer) key % 2 == 0 ? (Integer) key + 1 : key) + "+";
                        });
                    }
                }
            }
            // The first page holds exactly 200 rows.
            assertEquals(String.join(" | ", expected), waitForRows(viewer, side, 200));
            // Reading from row 200 must give the remaining keys of the side in the same order: 343
            // - 200 = 143 keys.
            assertEquals(laterKeys, readKeys(viewer.getPane(side), 200, 200));
        }
        // Each side has 343 rows: 258 updates plus 85 deletes on the source side, and 258 updates
        // plus 85 inserts on the target side.
        assertEquals(List.of(258L + 85, 258L + 85), ui(() -> List.of(count(viewer, DCChangeRelation.SOURCE), count(viewer, DCChangeRelation.TARGET))));
        closeEditors();
    }

    @Test
    public void exportPreviewFollowsFormatSideAndOrderUpToItsCap() throws Exception {
        // 1001 updates (1..1001), 2 deletes (1002, 1003), 2 inserts (2001, 2002)
        DCCompareViewer viewer = open(compare("cap", "INSERT INTO SRC SELECT X, 'n', X, 'a' FROM SYSTEM_RANGE(1, 1003)",
            "INSERT INTO TGT SELECT X, 'n', X + 1, 'b' FROM SYSTEM_RANGE(1, 1001)", "INSERT INTO TGT VALUES (2001, 'n', 1, 'b'), (2002, 'n', 2, 'b')"));
        ExportChangesDialog dialog = openFromToolBar(viewer, "Export changes...", ExportChangesDialog.class);
        // On the source side each update sets SRC's AGE to the target's value, so ID 1 gets AGE 2.
        String sql = waitForPreview(dialog, "UPDATE \"PUBLIC\".\"SRC\" SET \"AGE\" = 2 WHERE \"ID\" = 1;\n");
        // The preview stops at 1000 statements. Index 999 is the update of ID 1000, so the update
        // of ID 1001 and all deletes and inserts are cut off.
        assertEquals(List.of(1000, "UPDATE \"PUBLIC\".\"SRC\" SET \"AGE\" = 1001 WHERE \"ID\" = 1000;"), List.of(sql.split("\n").length, sql.split("\n")[999]));

        // Only the "Target table" radio is left selected; the first selected button is then
        // notified as a click would do.
        ui(() -> {
            for (Button radio : widgets(dialog.getShell(), Button.class)) {
                radio.setSelection(radio.getText().equals("&Target table"));
            }
            return click(widgets(dialog.getShell(), Button.class).stream().filter(Button::getSelection).findFirst().orElseThrow());
        });
        // For the target side the direction reverses, and ID 1 gets AGE 1 back.
        waitForPreview(dialog, "UPDATE \"PUBLIC\".\"TGT\" SET \"AGE\" = 1 WHERE \"ID\" = 1;\n");
        // The second combo's next entry groups statements by kind. For the target side the
        // source's deleted rows 1002 and 1003 become inserts, and they come first.
        ui(() -> select(widgets(dialog.getShell(), Combo.class).get(1), 1));
        String grouped = waitForPreview(dialog, "INSERT INTO \"PUBLIC\".\"TGT\" (\"ID\", \"NAME\", \"AGE\") VALUES (1002, 'n', 1002);\n");
        // 2 inserts and then 998 updates fill the 1000 statements, so index 999 is the update of
        // ID 998.
        assertEquals("UPDATE \"PUBLIC\".\"TGT\" SET \"AGE\" = 998 WHERE \"ID\" = 998;", grouped.split("\n")[999]);
        ui(() -> select(widgets(dialog.getShell(), Combo.class).get(0), 1));
        // The first combo's next entry gives the daff form with the same grouping: a header, then
        // the "+++" rows, then "->" rows such as AGE 2->1.
        String daff = waitForPreview(dialog, "@@,ID,NAME,AGE\n+++,1002,n,1002\n+++,1003,n,1003\n->,1,,2->1\n");
        // The header plus the 1000 capped change rows.
        assertEquals(1001, daff.split("\n").length);
        closeDialogs();
        closeEditors();
    }

    @Test
    public void selectingARowKeepsItsPartnerAtTheSameDistanceFromTheTop() throws Exception {
        DCCompareViewer viewer = open(compare("scroll", "INSERT INTO SRC SELECT X, 'n', X, 'a' FROM SYSTEM_RANGE(1, 150)",
            "INSERT INTO TGT SELECT X, 'n', X + 1, 'b' FROM SYSTEM_RANGE(1, 150)"));
        waitForRows(viewer, DCChangeRelation.SOURCE, 150);
        waitForRows(viewer, DCChangeRelation.TARGET, 150);
        waitForSummaryInSight(viewer);
        Table source = ui(() -> viewer.getPane(DCChangeRelation.SOURCE).getSpreadsheet().getControl());
        Table target = ui(() -> viewer.getPane(DCChangeRelation.TARGET).getSpreadsheet().getControl());
        // Scrolled as by dragging the scroll bar (GTK's setTopIndex scrolls in an animation, which may stop under Xvfb)
        assertEquals(3, (int) ui(() -> {
            // The bar's selection is in pixels here: 50 item heights scrolls 50 rows, which leaves
            // row 53 three rows below the top.
            source.getVerticalBar().setSelection(50 * source.getItemHeight());
            return rowsAbove(source, 53);
        }));
        // Selected without scrolling, so the source keeps its offset of 3.
        ui(() -> select(viewer.getPane(DCChangeRelation.SOURCE), 53));
        // The partner pane's scrolling is given time to settle, since there is no state to wait
        // for.
        Thread.sleep(1000);
        // The target selects the same row 53 and scrolls it to the same 3 rows from its top.
        assertEquals(List.of(53, 3, 3), ui(() -> List.of(target.getSelectionIndex(), rowsAbove(target, 53), rowsAbove(source, 53))));
        closeEditors();
    }

    /** The first column of the rows the pane's container reads from firstRow, as a later page of the grid is read. */
    static List<Object> readKeys(DCCompareViewerPane pane, long firstRow, long maxRows) throws DBException {
        List<Object> keys = new ArrayList<>();
        try (DBCSession session = pane.getExecutionContext().openSession(MONITOR, "Read a page")) {
            // A null filter reads the container from firstRow for at most maxRows rows; the
            // receiver keeps the first column of each fetched row and ignores the start, end and
            // close calls.
            pane.getDataContainer().readData(null, session, new DBDDataReceiver() {
                @Override public void fetchStart(DBCSession s, DBCResultSet resultSet, long offset, long max) { }
                @Override public void fetchRow(DBCSession s, DBCResultSet resultSet) throws DBCException {
                    keys.add(resultSet.getAttributeValue(0));
                }
                @Override public void fetchEnd(DBCSession s, DBCResultSet resultSet) { }
                @Override public void close() { }
            }, null, firstRow, maxRows, 0, 0);
        }
        return keys;
    }

    /** The rows in sight above the row, from where it is drawn (GTK's getTopIndex may give the last one set). */
    private static int rowsAbove(Table table, int row) {
        // The row's y is measured from the table's client top, so dividing by the row height gives
        // the rows above it in sight; for example y = 3 * height gives 3.
        return table.getItem(row).getBounds().y / table.getItemHeight();
    }

    /** SRC and TGT (ID key, NAME and AGE mapped, NOTE not) in a new connection named db, compared. */
    static DCSummary compare(String db, String... statements) throws Exception {
        return compare(db, new DCCompareTaskSettings(), List.of("ID"), statements);
    }

    /** SRC and TGT keyed by the named columns of ID, NAME, AGE, NOTE, the others but NOTE mapped, compared. */
    static DCSummary compare(String db, DCCompareTaskSettings settings, List<String> keys, String... statements) throws Exception {
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the filling session
        // closes, so the compare later reads the same rows.
        DBPDataSource dataSource = project.getDataSourceRegistry().addDataSource(db, "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1").getDataSource();
        try (DBCSession session = dataSource.getDefaultContext().openSession(MONITOR, "Fill"); Statement st = session.getConnection().createStatement()) {
            for (String table : List.of("SRC", "TGT")) {
                // The primary key is made of the named key columns, so every compared table has a
                // unique key.
                st.execute("CREATE TABLE " + table + " (ID INT, NAME VARCHAR(20), AGE INT, NOTE VARCHAR(20), PRIMARY KEY (" + String.join(", ", keys) + "))");
            }
            for (String statement : statements) {
                st.execute(statement);
            }
        }
        // The schema is looked up only after the tables are made and filled.
        DBSObjectContainer schema = (DBSObjectContainer) ((DBSObjectContainer) dataSource).getChild(MONITOR, "PUBLIC");
        DBSEntity src = (DBSEntity) schema.getChild(MONITOR, "SRC");
        DBSEntity tgt = (DBSEntity) schema.getChild(MONITOR, "TGT");
        DCCompareTaskSettings.Input input = new DCCompareTaskSettings.Input();
        input.setContainer(DCChangeRelation.SOURCE, (DBSDataContainer) src);
        input.setContainer(DCChangeRelation.TARGET, (DBSDataContainer) tgt);
        List<DBSAttributeBase> srcKeys = new ArrayList<>();
        List<DBSAttributeBase> tgtKeys = new ArrayList<>();
        List<DCSettings.Mapping> mappings = new ArrayList<>();
        // Each of ID, NAME and AGE becomes either a key pair or a mapping pair from the same-named
        // columns of both tables. NOTE is never listed, so it is neither compared nor mapped.
        for (String column : List.of("ID", "NAME", "AGE")) {
            if (keys.contains(column)) {
                srcKeys.add(src.getAttribute(MONITOR, column));
                tgtKeys.add(tgt.getAttribute(MONITOR, column));
            } else {
                mappings.add(new DCSettings.Mapping(src.getAttribute(MONITOR, column), tgt.getAttribute(MONITOR, column)));
            }
        }
        input.setKeys(DCChangeRelation.SOURCE, srcKeys.toArray(DBSAttributeBase[]::new));
        input.setKeys(DCChangeRelation.TARGET, tgtKeys.toArray(DBSAttributeBase[]::new));
        input.setMappings(mappings);
        // The task's log goes to a StringWriter that is not read.
        return DCCompareTaskHandler.perform(MONITOR, project, new StringWriter(), input, settings, 0);
    }

    /** Opens the compare editor on the summary as the wizard's Finish does and gives its content viewer. */
    static DCCompareViewer open(DCSummary summary) {
        ui(() -> {
            // The compare editor input is made from the settings' left and right inputs together
            // with this summary.
            CompareUI.openCompareEditor(new DCCompareEditorInput(summary.getSettings().getLeftInput(), summary.getSettings().getRightInput(), summary));
            return null;
        });
        // Of all content viewers in the window, the one showing this very summary, matched by
        // identity, so other editors left open are not taken.
        return waitFor("the compare viewer", () -> widgets(page().getWorkbenchWindow().getShell(), CompareViewerSwitchingPane.class).stream()
            .map(CompareViewerSwitchingPane::getViewer).filter(v -> v instanceof DCCompareViewer dc && dc.getSummary() == summary)
            .map(DCCompareViewer.class::cast).findFirst().orElse(null));
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    static void closeEditors() {
        // False closes without asking to save.
        ui(() -> page().closeAllEditors(false));
    }

    /** The pane's rows once it has the given number: visible cells, marked * modified, - deleted, + added. */
    static String waitForRows(DCCompareViewer viewer, DCChangeRelation side, int rows) {
        DCCompareViewerPane pane = viewer.getPane(side);
        return waitFor(side + " rows", () -> {
            ResultSetModel model = pane.getResultSetViewer().getModel();
            Table table = pane.getSpreadsheet().getControl();
            // Not ready until the table and the model both hold the expected rows, the model has
            // all 4 attributes, and NOTE (the fourth) is hidden.
            if (table.getItemCount() != rows || model.getRowCount() != rows || model.getAttributes().size() != 4 || model.isAttributeVisible(model.getAttributes().get(3))) {
                return null;
            }
            SpreadsheetPresentation colors = pane.getPresentation();
            StringJoiner text = new StringJoiner(" | ");
            for (TableItem item : table.getItems()) {
                StringJoiner cells = new StringJoiner(",");
                for (int i = 0; i < model.getAttributes().size(); i++) {
                    if (model.isAttributeVisible(model.getAttributes().get(i))) {
                        RGB rgb = item.getBackground(i).getRGB();
                        // A cell's mark comes from its background: the presentation's modified
                        // color gives "*", its deleted color gives "-", and the theme's added
                        // color gives "+"; other cells get no mark.
                        cells.add(item.getText(i) + (rgb.equals(colors.getBackgroundModified().getRGB()) ? "*"
                            : rgb.equals(colors.getBackgroundDeleted().getRGB()) ? "-"
                            : rgb.equals(ResultSetThemeSettings.instance.backgroundAdded.getRGB()) ? "+" : ""));
                    }
                }
                text.add(cells.toString());
            }
            return text.toString();
        });
    }

    /** The row count the pane's container gives the viewer. */
    static long count(DCCompareViewer viewer, DCChangeRelation side) throws DBException {
        // Counts with no source, filter or flags, as the viewer asks for its total.
        return viewer.getPane(side).getDataContainer().countData(null, null, null, 0);
    }

    static String summary(DCCompareViewer viewer) {
        StringJoiner text = new StringJoiner(", ");
        // The first table under the viewer is the summary; each row is "label=value", except the
        // Elapsed row, which adds only its label.
        for (TableItem item : widgets(viewer.getControl(), Table.class).getFirst().getItems()) {
            text.add(item.getText(0) + (item.getText(0).startsWith("Elapsed") ? "" : "=" + item.getText(1)));
        }
        return text.toString();
    }

    /** The editor is laid out again once the summary table is packed: it then shows the whole table. */
    static void waitForSummaryInSight(DCCompareViewer viewer) {
        waitFor("the whole summary table in sight", () -> {
            Table table = widgets(viewer.getControl(), Table.class).getFirst();
            // The table must be as wide as its two columns and tall enough for its six rows:
            // Elapsed plus the five counts.
            return table.getSize().x >= table.getColumn(0).getWidth() + table.getColumn(1).getWidth() && table.getSize().y >= 6 * table.getItemHeight();
        });
    }

    /** Selects a row as a click does: without scrolling. */
    static boolean select(DCCompareViewerPane pane, int row) {
        // Clearing first leaves only the given row selected; select(..) does not scroll the table
        // the way setSelection(..) does.
        pane.getSpreadsheet().getControl().deselectAll();
        pane.getSpreadsheet().getControl().select(row);
        return click(pane.getSpreadsheet().getControl());
    }

    static boolean select(Combo combo, int index) {
        combo.select(index);
        return click(combo);
    }

    static boolean click(Widget widget) {
        // The listeners get an empty event directly, without going through the OS; true is
        // returned so the call can be the value of a lambda that must return one.
        widget.notifyListeners(SWT.Selection, new Event());
        return true;
    }

    /** Whether the ruler, as painted, has a line in its middle between the two rows' middles. */
    static boolean rulerLinks(DCCompareViewer viewer, int sourceRow, int targetRow) {
        // The ruler is the first widget whose class is exactly Canvas, which leaves out Canvas
        // subclasses.
        Canvas ruler = widgets(viewer.getControl(), Canvas.class).stream().filter(c -> c.getClass() == Canvas.class).findFirst().orElseThrow();
        // The point halfway between the two rows' middles, in the ruler's own coordinates; a link
        // line crosses the ruler's centre there.
        int middle = (rowY(ruler, viewer, DCChangeRelation.SOURCE, sourceRow) + rowY(ruler, viewer, DCChangeRelation.TARGET, targetRow)) / 2;
        Image image = new Image(ruler.getDisplay(), ruler.getSize().x, ruler.getSize().y);
        try {
            GC gc = new GC(image);
            // The ruler is printed into an image and the GC is disposed before the pixels are
            // read.
            ruler.print(gc);
            gc.dispose();
            // Five pixels around the middle are checked, so rounding of either row's middle does
            // not miss the line.
            for (int y = middle - 2; y <= middle + 2; y++) {
                RGB rgb = image.getImageData().palette.getRGB(image.getImageData().getPixel(ruler.getSize().x / 2, y));
                // A pixel counts as part of the line when its red is below 200 and its red and
                // blue are within 10 of each other.
                if (rgb.red < 200 && Math.abs(rgb.red - rgb.blue) < 10) {
                    return true;
                }
            }
            return false;
        } finally {
            image.dispose();
        }
    }

    private static int rowY(Canvas ruler, DCCompareViewer viewer, DCChangeRelation side, int row) {
        Table table = viewer.getPane(side).getSpreadsheet().getControl();
        org.eclipse.swt.graphics.Rectangle bounds = table.getItem(row).getBounds();
        // The row's middle, taken from the table through display coordinates into the ruler's
        // coordinates.
        return ruler.toControl(table.toDisplay(0, bounds.y + bounds.height / 2)).y;
    }

    static ToolItem toolItem(DCCompareViewer viewer, String text) {
        // The search starts from the viewer control's parent, so the tool bar around the viewer is
        // included.
        return widgets(viewer.getControl().getParent(), ToolItem.class).stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    static <T extends org.eclipse.jface.window.Window> T openFromToolBar(DCCompareViewer viewer, String action, Class<T> type) {
        // Run through async(..) so that the modal dialog the tool item opens does not block;
        // waitForWindow(..) then waits for it.
        ui(() -> {
            ToolItem item = toolItem(viewer, action);
            async(() -> click(item));
            return null;
        });
        return waitForWindow(type);
    }

    /** The preview's text once it starts with the given text. */
    static String waitForPreview(ExportChangesDialog dialog, String start) {
        return waitFor("a preview starting with " + start, () -> {
            for (Control control : widgets(dialog.getShell(), Control.class)) {
                // Only StyledText and Text controls have their text read; every other control
                // counts as empty and never matches.
                String text = control instanceof StyledText styled ? styled.getText() : control instanceof Text plain ? plain.getText() : "";
                if (text.startsWith(start) && control.isVisible()) {
                    return text;
                }
            }
            return null;
        });
    }

    /** The AI chat's conversation. */
    static String chat() {
        // The chat is taken to be the first text in the window that is multi-line, read-only and
        // vertically scrolled; with none, the result is empty.
        return widgets(page().getWorkbenchWindow().getShell(), Text.class).stream()
            .filter(t -> (t.getStyle() & SWT.MULTI) != 0 && (t.getStyle() & SWT.READ_ONLY) != 0 && (t.getStyle() & SWT.V_SCROLL) != 0)
            .findFirst().map(Text::getText).orElse("");
    }

    /** A key typed into whatever has the keyboard focus, also outside SWT (the platform's file dialog). */
    static boolean type(int modifier, char character) {
        // The events are posted through the display as native input, so they reach whatever has
        // the focus, including the platform's file dialog. The modifier is pressed first and
        // released last, as for a real key chord.
        Event event = new Event();
        if (modifier != 0) {
            event.type = SWT.KeyDown;
            event.keyCode = modifier;
            display().post(event);
        }
        for (int type : new int[]{SWT.KeyDown, SWT.KeyUp}) {
            event = new Event();
            event.type = type;
            event.character = character;
            // A carriage return also sets the CR key code, so Enter is seen as such; other
            // characters are sent by character alone.
            event.keyCode = character == '\r' ? SWT.CR : 0;
            display().post(event);
        }
        if (modifier != 0) {
            event = new Event();
            event.type = SWT.KeyUp;
            event.keyCode = modifier;
            display().post(event);
        }
        return true;
    }

    /** The widgets of a type under a control (tool items included), in tree order. */
    static <T> List<T> widgets(Control root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // Tool items are not controls and so are absent from getChildren(); they are added here
        // from their tool bar.
        if (root instanceof org.eclipse.swt.widgets.ToolBar bar) {
            for (ToolItem item : bar.getItems()) {
                if (type.isInstance(item)) {
                    found.add(type.cast(item));
                }
            }
        }
        if (root instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                found.addAll(widgets(child, type));
            }
        }
        return found;
    }
}
