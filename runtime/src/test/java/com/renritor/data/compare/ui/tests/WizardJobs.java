/*
 * Drives the compare wizard in a running workbench the way a user would. connect(..) makes a new
 * H2 database with tables A and B, and the tests open the wizard from the navigator, an SQL
 * editor, a result set menu, the AI chat view or a saved task, and then read its pages back.
 * Commands and clicks that open modal windows go through async(..), after which wizard() or
 * dialogShell(..) waits for the window. rows(..) reads the objects page's input or mapping table
 * as "source -> target" and message(..) its status, and most assertions compare those. Helpers
 * find controls by type and by label in the widget tree, so they depend on the labels and control
 * order the pages show.
 */
package com.renritor.data.compare.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.data.compare.ui.editor.DCCompareEditorInput;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tasks.ui.wizard.TaskConfigurationWizardDialog;
import org.jkiss.dbeaver.ui.app.AIChatView;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.jkiss.dbeaver.ui.app.NavigatorView;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.junit.jupiter.api.Test;

/**
 * The wizard jobs, run in the started workbench. Each test uses a connection of its own (its tables exist before the
 * connection is first read), acts as a user does (navigator or SQL editor selection, commands, menus, the wizard's
 * controls) and reads what the wizard shows.
 */
public class WizardJobs extends WorkbenchJobs {
    /**
     * Command ids are this prefix plus the short name given to run(..); for example "pair" gives
     * com.renritor.data.compare.ui.pair.
     */
    static final String PREFIX = "com.renritor.data.compare.ui.";
    static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();

    /** A new connection db with tables A (ID key, NAME) and B (ID key, NAME, AGE), filled by the statements. */
    static DBSObjectContainer connect(String db, String... statements) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the filling session closes.
        DBPDataSourceContainer container = DBWorkbench.getPlatform().getWorkspace().getActiveProject().getDataSourceRegistry()
            .addDataSource(db, "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        DBPDataSource dataSource = container.getDataSource();
        try (DBCSession session = dataSource.getDefaultContext().openSession(MONITOR, "Fill"); Statement st = session.getConnection().createStatement()) {
            st.execute("CREATE TABLE A (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            st.execute("CREATE TABLE B (ID INT PRIMARY KEY, NAME VARCHAR(20), AGE INT)");
            for (String statement : statements) {
                st.execute(statement);
            }
        }
        return (DBSObjectContainer) ((DBSObjectContainer) dataSource).getChild(MONITOR, "PUBLIC");
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Selects the tables of the schema in the navigator, makes it the active part and runs the command. */
    static TaskConfigurationWizardDialog fromNavigator(DBSObjectContainer schema, String command, String... tables) {
        ui(() -> {
            // The navigator is shown and made the active part, so the command runs on its
            // selection.
            IViewPart view = page().showView(NavigatorView.ID);
            page().activate(view);
            TreeViewer viewer = (TreeViewer) view.getSite().getSelectionProvider();
            viewer.refresh();
            List<Object> nodes = new ArrayList<>();
            for (String table : tables) {
                nodes.add(DBWorkbench.getPlatform().getNavigatorModel().getNodeByObject((DBSObject) schema.getChild(MONITOR, table)));
            }
            // True reveals the selected nodes in the tree.
            viewer.setSelection(new StructuredSelection(nodes), true);
            return null;
        });
        return run(command);
    }

    static TaskConfigurationWizardDialog run(String command) {
        // The command opens a modal wizard, so it runs through async(..); a checked exception is
        // rethrown unchecked because the lambda cannot declare it.
        async(() -> {
            try {
                PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(PREFIX + command, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return wizard();
    }

    /** The open wizard, once its objects page shows its inputs. */
    static TaskConfigurationWizardDialog wizard() {
        TaskConfigurationWizardDialog dialog = waitForWindow(TaskConfigurationWizardDialog.class);
        // The dialog counts as ready only once the first table of its current page has rows.
        waitFor("the wizard's inputs", () -> !rows(dialog, 0).isEmpty());
        return dialog;
    }

    /** An SQL editor on the connection of the schema with the text, all of it selected. */
    static SQLEditor sqlEditor(DBSObjectContainer schema, String text) {
        return ui(() -> {
            // The editor opened on the connection is taken to be the active editor right after.
            SQLEditor.open(page(), (DBPDataSourceContainer) schema.getDataSource().getContainer());
            SQLEditor editor = (SQLEditor) page().getActiveEditor();
            StyledText widget = editor.getTextViewer().getTextWidget();
            widget.setText(text);
            // All of the text is selected; compareQueries shows each selected statement becoming
            // its own input.
            widget.selectAll();
            return editor;
        });
    }

    /**
     * The same tree search as EditorJobs.widgets(..), but without tool items.
     */
    static <T extends Widget> List<T> find(Control root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite composite) {
            Arrays.stream(composite.getChildren()).forEach(child -> found.addAll(find(child, type)));
        }
        return found;
    }

    static Button button(Control root, String text) {
        // Matches the label with its "&" mnemonic marks removed, or the tooltip for buttons
        // without a label; a missing button fails the test with its name.
        return find(root, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)
            || text.equals(b.getToolTipText())).findFirst().orElseThrow(() -> new AssertionError("No button " + text));
    }

    /** Clicks a push button, or sets a check box or radio button and tells its listeners. */
    static void click(Control root, String text, boolean... selected) {
        ui(() -> {
            Button button = button(root, text);
            // Giving no value leaves the selection alone, which is a plain push.
            if (selected.length > 0) {
                button.setSelection(selected[0]);
            }
            button.notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    /** The rows of the page's table (0: inputs, 1: mappings) as "source -> target". */
    static List<String> rows(TaskConfigurationWizardDialog dialog, int table) {
        return ui(() -> {
            // Index 0 is the inputs table and 1 the mappings table of the current page.
            List<Table> tables = find((Control) dialog.getCurrentPage().getControl(), Table.class);
            List<String> rows = new ArrayList<>();
            for (TableItem item : tables.get(table).getItems()) {
                // Columns 2 and 3 hold the source and the target.
                rows.add(item.getText(2) + " -> " + item.getText(3));
            }
            return rows;
        });
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself and not its superclasses;
        // setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void compareDataOfSelectedTables() throws Exception {
        DBSObjectContainer schema = connect("w01");
        TaskConfigurationWizardDialog dialog = fromNavigator(schema, "sources", "A", "B");
        // Tables run through the "sources" command each become an input of their own, with no
        // target yet.
        assertEquals(List.of("PUBLIC.A -> Choose target table", "PUBLIC.B -> Choose target table"), rows(dialog, 0));
        assertEquals("Several inputs have problems: see the status column", message(dialog));
    }

    @Test
    public void comparePair() throws Exception {
        DBSObjectContainer schema = connect("w02");
        TaskConfigurationWizardDialog dialog = fromNavigator(schema, "pair", "A", "B");
        assertEquals(List.of("PUBLIC.A -> PUBLIC.B"), rows(dialog, 0).stream().map(row -> row.replace("", "")).toList());
        // "(1)" marks the key column; AGE exists only in B, so its source side is unspecified.
        assertEquals(List.of("ID (1) -> ID (1)", "NAME -> NAME", "<unspecified> -> AGE"), rows(dialog, 1));
        // the page completes inside its activation's run(..): Next must not stay disabled
        waitFor("Next enabled", () -> button(dialog.getShell(), "Next >").isEnabled());
    }

    @Test
    public void compareQueries() throws Exception {
        DBSObjectContainer schema = connect("w03");
        sqlEditor(schema, "SELECT * FROM A;\nSELECT ID, NAME FROM B WHERE ID > 1");
        TaskConfigurationWizardDialog dialog = run("query");
        // Each of the two selected statements becomes an input with no target.
        assertEquals(List.of("SELECT * FROM A -> Choose target query", "SELECT ID, NAME FROM B WHERE ID > 1 -> Choose target query"),
            rows(dialog, 0));
        // a double click on the source cell replaces the source of an input with no target yet
        async(() -> mouse(dialog, 0, 0, 2, 1, 2));
        Shell script = dialogShell("Source query");
        ui(() -> {
            find(script, StyledText.class).getFirst().setText("SELECT * FROM B");
            return null;
        });
        // OK is enabled only once the dialog accepts the typed query.
        waitFor("the query accepted", () -> button(script, "OK").isEnabled());
        click(script, "OK");
        waitFor("the new source", () -> rows(dialog, 0).getFirst().equals("SELECT * FROM B -> Choose target query"));
        closeDialogs();
        ui(() -> page().closeAllEditors(false));
    }

    @Test
    public void resultSetCompareTo() throws Exception {
        DBSObjectContainer schema = connect("w04", "INSERT INTO A VALUES (1, 'a')", "INSERT INTO B VALUES (1, 'a', 3)");
        SQLEditor editor = sqlEditor(schema, "SELECT * FROM A;\nSELECT * FROM B");
        List<MenuItem> items = ui(() -> {
            // Executing the selected script gives one result set per query; the first result's
            // context menu is then filled by sending it a Show event, and so is its "Compare to"
            // submenu.
            editor.execute();
            Menu menu = ((ResultSetViewer) editor.getResultSetController()).getControl().getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            MenuItem compareTo = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("Compare to")).findFirst().orElseThrow();
            compareTo.getMenu().notifyListeners(SWT.Show, new Event());
            return List.of(compareTo.getMenu().getItems());
        });
        // The submenu offers "Choose...", a separator with no text, and the other query's result.
        assertEquals(List.of("Choose...", "", "1 SELECT * FROM B"), ui(() -> items.stream().map(i -> i.getText().replace("&", "")).toList()));
        // Picking the other result pairs the two cached result sets as source and target.
        async(() -> items.get(2).notifyListeners(SWT.Selection, new Event()));
        assertEquals(List.of("SELECT * FROM A (cached rows) -> SELECT * FROM B (cached rows)"), rows(wizard(), 0).stream().map(row -> row.replace("", "")).toList());
        closeDialogs();
        // "Choose..." opens the wizard with only a source, leaving the target to be chosen.
        async(() -> items.get(0).notifyListeners(SWT.Selection, new Event()));
        assertEquals(List.of("SELECT * FROM A (cached rows) -> Choose target query"), rows(wizard(), 0));
        closeDialogs();
        ui(() -> page().closeAllEditors(false));
    }

    static Control pageControl(TaskConfigurationWizardDialog dialog) {
        return ui(() -> (Control) dialog.getCurrentPage().getControl());
    }

    static String message(TaskConfigurationWizardDialog dialog) {
        // An error message takes precedence over the page's plain message.
        return ui(() -> dialog.getCurrentPage().getErrorMessage() != null ? dialog.getCurrentPage().getErrorMessage() : dialog.getCurrentPage().getMessage());
    }

    /** A mouse button pressed on the cell of the page's table (0: inputs, 1: mappings). */
    static void mouse(TaskConfigurationWizardDialog dialog, int table, int row, int column, int button, int count) {
        ui(() -> {
            Table widget = find(pageControl(dialog), Table.class).get(table);
            // The row is selected and the event points at the middle of the cell, as a real press
            // would.
            widget.setSelection(row);
            Rectangle bounds = widget.getItem(row).getBounds(column);
            Event event = new Event();
            event.x = bounds.x + bounds.width / 2;
            event.y = bounds.y + bounds.height / 2;
            event.button = button;
            event.count = count;
            widget.notifyListeners(SWT.MouseDown, event);
            return null;
        });
    }

    /** Right-clicks the input's source cell and chooses the item of the context menu the page shows. */
    static void inputMenu(TaskConfigurationWizardDialog dialog, String item) {
        // Button 3 is the right button, with one press on the source cell of the first input.
        mouse(dialog, 0, 0, 2, 3, 1);
        MenuItem menuItem = ui(() -> {
            // The page's context menu is read through its private menuManager field and hidden
            // again, so the popup does not stay open; the item is found by its text.
            Menu menu = ((MenuManager) field(dialog.getCurrentPage(), "menuManager")).getMenu();
            menu.setVisible(false);
            return Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(item)).findFirst().orElseThrow();
        });
        async(() -> {
            // Toggling the selection first makes check and radio items behave as if clicked;
            // async(..) is used because the item may open a modal dialog.
            menuItem.setSelection(!menuItem.getSelection());
            menuItem.notifyListeners(SWT.Selection, new Event());
        });
    }

    /** The open dialog whose shell has the title. */
    static Shell dialogShell(String title) {
        // Only a visible shell with exactly this title matches.
        return waitFor(title, () -> Arrays.stream(display().getShells()).filter(s -> s.isVisible() && title.equals(s.getText())).findFirst().orElse(null));
    }

    /** Selects a row of the mapping table and presses Space on it. */
    static void pressSpaceOnMapping(TaskConfigurationWizardDialog dialog, int row) {
        ui(() -> {
            Table mappings = find(pageControl(dialog), Table.class).get(1);
            mappings.setSelection(row);
            Event event = new Event();
            // Space is sent as the key code of a key press on the selected mapping row.
            event.keyCode = ' ';
            mappings.notifyListeners(SWT.KeyDown, event);
            return null;
        });
    }

    @Test
    public void objectsPageEditsTheInputs() throws Exception {
        // Without AGE in B, both tables have just ID and NAME, so every column pairs up.
        DBSObjectContainer schema = connect("w05", "ALTER TABLE B DROP COLUMN AGE");
        TaskConfigurationWizardDialog dialog = fromNavigator(schema, "pair", "A", "B");
        // Space and a click on the include cell toggle a mapping
        pressSpaceOnMapping(dialog, 1);
        assertEquals("Only key columns are compared", message(dialog));
        // A press on the include cell (column 1) of the same row includes NAME again and clears
        // the message.
        mouse(dialog, 1, 1, 1, 1, 1);
        assertEquals(null, message(dialog));
        // swap, then assign again
        inputMenu(dialog, "Swap source and target");
        waitFor("the swap", () -> rows(dialog, 0).equals(List.of("PUBLIC.B -> PUBLIC.A")));
        // After the swap the mappings still pair ID as key and NAME.
        assertEquals(List.of("ID (1) -> ID (1)", "NAME -> NAME"), rows(dialog, 1));
        // the source replaced by a query: an empty query is refused
        inputMenu(dialog, "Replace with query...");
        Shell script = dialogShell("Source query");
        ui(() -> {
            find(script, StyledText.class).getFirst().setText(" ");
            return null;
        });
        // A query of blanks keeps OK disabled.
        waitFor("the empty query refused", () -> !button(script, "OK").isEnabled());
        ui(() -> {
            find(script, StyledText.class).getFirst().setText("SELECT ID, NAME FROM B");
            return null;
        });
        waitFor("the query accepted", () -> button(script, "OK").isEnabled());
        click(script, "OK");
        waitFor("the query target", () -> rows(dialog, 0).equals(List.of("SELECT ID, NAME FROM B -> PUBLIC.A")));
        assertEquals(List.of("ID (1) -> ID (1)", "NAME -> NAME"), rows(dialog, 1));
        // A query source has no unique constraints, which the page reports in its status.
        assertTrue(message(dialog).endsWith("has no unique constraints"), message(dialog));
        // keys through the constraint dialog
        async(() -> click(pageControl(dialog), "Choose constraints"));
        Shell constraints = dialogShell("Configure constraints");
        click(constraints, "OK");
        // Confirming the constraint dialog unchanged keeps ID as the key.
        assertEquals(List.of("ID (1) -> ID (1)", "NAME -> NAME"), rows(dialog, 1));
        // remove
        ui(() -> {
            find(pageControl(dialog), Table.class).get(0).setSelection(0);
            return null;
        });
        click(pageControl(dialog), "Remove the selected input");
        assertEquals(List.of(), rows(dialog, 0));
        // With the only input removed, the page asks for at least one table or query.
        assertEquals("Add at least one table or query to compare", message(dialog));
    }

    /** The settings page of a pair wizard on the connection's A and B. */
    static TaskConfigurationWizardDialog settingsPage(DBSObjectContainer schema) {
        TaskConfigurationWizardDialog dialog = fromNavigator(schema, "pair", "A", "B");
        // The settings page is reached with Next from the objects page of a pair wizard.
        click(ui(dialog::getShell), "Next >");
        waitFor("the settings page", () -> button(pageControl(dialog), "Open compare viewer") != null);
        return dialog;
    }

    static void setOutputFile(TaskConfigurationWizardDialog dialog, String path) {
        ui(() -> {
            // The first text on the settings page is the output file path.
            find(pageControl(dialog), Text.class).getFirst().setText(path);
            return null;
        });
    }

    @Test
    public void settingsPageValidatesItsOptions() throws Exception {
        TaskConfigurationWizardDialog dialog = settingsPage(connect("w06"));
        Control page = pageControl(dialog);
        // Turning off both outputs leaves the task with nothing to do, which the page reports.
        click(page, "Open compare viewer", false);
        click(page, "Export changes to file", false);
        assertEquals("Either choose to open viewer or to export diff", message(dialog));
        click(page, "Export changes to file", true);
        // A path of blanks counts as empty.
        setOutputFile(dialog, " ");
        assertEquals("Output file path cannot be empty", message(dialog));
        setOutputFile(dialog, "/tmp/w06.sql");
        // With all three row kinds off, Finish is disabled until at least one kind is chosen
        // again.
        for (String kind : List.of("Modified rows", "Deleted rows", "Inserted rows")) {
            click(page, kind, false);
        }
        assertEquals("Choose at least one row type to show", message(dialog));
        assertEquals(false, ui(() -> button(dialog.getShell(), "Finish").isEnabled()));
        click(page, "Deleted rows", true);
        assertEquals(true, ui(() -> button(dialog.getShell(), "Finish").isEnabled()));
    }

    @Test
    public void finishComparesExportsAndOpensTheEditor() throws Exception {
        // A has no AGE, so only ID and NAME are compared: 2 is modified (b -> x), 3 is deleted and
        // 4 is inserted, so the script holds one statement of each kind.
        DBSObjectContainer schema = connect("w07", "INSERT INTO A VALUES (1, 'a'), (2, 'b'), (3, 'c')",
            "INSERT INTO B VALUES (1, 'a', 0), (2, 'x', 0), (4, 'd', 0)");
        TaskConfigurationWizardDialog dialog = settingsPage(schema);
        Path output = Files.createTempDirectory("w07").resolve("w07.sql");
        Control page = pageControl(dialog);
        click(page, "Open compare viewer", true);
        click(page, "Export changes to file", true);
        for (String kind : List.of("Modified rows", "Deleted rows", "Inserted rows")) {
            click(page, kind, true);
        }
        setOutputFile(dialog, output.toString());
        click(ui(dialog::getShell), "Finish");
        // The supplier gives the active editor only once its input is a compare editor input.
        IEditorPart editor = waitFor("the compare editor", () -> page().getActiveEditor() != null
            && page().getActiveEditor().getEditorInput() instanceof DCCompareEditorInput ? page().getActiveEditor() : null);
        String script = Files.readString(output);
        assertTrue(script.contains("DELETE") && script.contains("UPDATE") && script.contains("INSERT"), script);
        // After Finish the page's first text holds the task's log.
        assertTrue(waitFor("the log", () -> find(pageControl(dialog), Text.class).getFirst().getText()).length() > 0);
        closeDialogs();
        ui(() -> page().closeEditor(editor, false));
    }

    @Test
    public void aiFunctionOpensThePairedWizard() throws Exception {
        // the chat lists the connections given at start: the tables go to the left one
        try (DBCSession session = DBWorkbench.getPlatform().getWorkspace().getActiveProject().getDataSourceRegistry().getDataSource("left")
            .getDataSource().getDefaultContext().openSession(MONITOR, "Fill"); Statement st = session.getConnection().createStatement()) {
            st.execute("CREATE TABLE W11_SRC (ID INT PRIMARY KEY)");
            st.execute("CREATE TABLE W11_TGT (ID INT PRIMARY KEY)");
        }
        Control view = ui(() -> {
            // The chat view's controls are searched from the grandparent of its Call button.
            Composite root = button(page().showView(AIChatView.ID).getSite().getShell(), "Call").getParent().getParent();
            Combo connection = find(root, Combo.class).getFirst();
            connection.select(connection.indexOf("left"));
            return root;
        });
        // The arguments go into the view's single-line text.
        Text arguments = ui(() -> find(view, Text.class).stream().filter(t -> (t.getStyle() & SWT.SINGLE) != 0).findFirst().orElseThrow());
        ui(() -> {
            arguments.setText("{\"sourceTable\": \"W11_SRC\"}");
            button(view, "Call").notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // Without targetTable the call fails and the view shows the error.
        assertTrue(ui(() -> find(view, Text.class).stream().anyMatch(t -> t.getText().equals("Error: Target table name parameter is missing"))));
        ui(() -> {
            arguments.setText("{\"sourceTable\": \"W11_TGT\", \"targetTable\": \"W11_SRC\"}");
            button(view, "Call").notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // sourceTable becomes the source and targetTable the target; on failure the message lists
        // every text the view shows.
        assertEquals(List.of("PUBLIC.W11_TGT -> PUBLIC.W11_SRC"), rows(wizard(), 0),
            ui(() -> find(view, Text.class).stream().map(Text::getText).toList().toString()));
        closeDialogs();
        ui(() -> {
            page().hideView(page().findView(AIChatView.ID));
            return null;
        });
    }

    @Test
    public void savedTaskReopensWithItsOwnProperties() throws Exception {
        // B without AGE, so the objects page maps just ID and NAME.
        TaskConfigurationWizardDialog dialog = settingsPage(connect("w12", "ALTER TABLE B DROP COLUMN AGE"));
        click(pageControl(dialog), "Open compare viewer", false);
        click(pageControl(dialog), "Export changes to file", true);
        setOutputFile(dialog, "/tmp/w12.sql");
        click(ui(dialog::getShell), "< Back");
        // Back on the objects page, NAME is excluded, so the saved task must keep that mapping
        // choice.
        pressSpaceOnMapping(dialog, 1);
        // Saving opens a modal dialog for the task's name, so the button is clicked through
        // async(..).
        async(() -> click(ui(dialog::getShell), "Save task"));
        Shell name = dialogShell("Save task");
        ui(() -> {
            find(name, Text.class).getFirst().setText("w12 task");
            return null;
        });
        click(name, "OK");
        // Another shell with the same title is then confirmed.
        click(dialogShell("Save task"), "OK");
        closeDialogs();
        // The saved task is looked up in the project's task manager by its name.
        DBTTask task = DBWorkbench.getPlatform().getWorkspace().getActiveProject().getTaskManager().getAllTasks().stream()
            .filter(t -> t.getName().equals("w12 task")).findFirst().orElseThrow();
        async(() -> TaskConfigurationWizardDialog.openTaskDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), task));
        TaskConfigurationWizardDialog reopened = wizard();
        assertTrue(ui(() -> reopened.getShell().getText()).endsWith("w12 task"));
        assertEquals(List.of("PUBLIC.A -> PUBLIC.B"), rows(reopened, 0));
        // The restored mappings still exclude NAME, so only the key is compared.
        assertEquals("Only key columns are compared", message(reopened));
        click(ui(reopened::getShell), "Next >");
        // The settings page comes back with the viewer off and the saved output path.
        waitFor("the settings page", () -> !button(pageControl(reopened), "Open compare viewer").getSelection()
            && find(pageControl(reopened), Text.class).getFirst().getText().equals("/tmp/w12.sql"));
    }
}
