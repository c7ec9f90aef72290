/*
 * Checks the main window's own jobs through its menus and controls: starting the application,
 * editing modes, switching between matrix and string fields, saving, editing constants and
 * parameters, and exporting the binary configuration. Each test starts from an empty
 * BoardConfiguration shown through MainWindowFixture, which keeps the controller so that the save
 * test can set its current file. Results are read from the configuration, the stage title or the
 * files written.
 */
package info.jalralor.editor.ui;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.editor.Main;
import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.Format;
import info.jalralor.editor.domain.SingleFieldContainer;
import info.jalralor.editor.util.IOHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * The main window's jobs, driven through its menus and dialogs as Main builds it.
 */
@ExtendWith(ApplicationExtension.class)
class EditorMainWindowJobsTest {

    /**
     * Kept from start so that the tests can read the window title, the controller and the
     * configuration the window edits.
     */
    private Stage stage;
    private MainStageController controller;
    private BoardConfiguration conf;

    @TempDir
    Path dir;

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        conf = new BoardConfiguration();
        controller = MainWindowFixture.show(stage, conf);
    }

    private void menu(FxRobot robot, String menu, String item) {
        robot.clickOn(menu).clickOn(item);
    }

    /**
     * Searches the top-level items of every menu in the bar and returns the first whose text
     * matches. get() throws if no item has that text.
     */
    private MenuItem menuItem(FxRobot robot, String text) {
        return robot.lookup(".menu-bar").queryAs(MenuBar.class).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().get();
    }

    @Test
    void editorStartsAndShowsMainWindow(FxRobot robot) {
        // Main is started on a new Stage inside the FX thread, and any checked exception is
        // rethrown unchecked.
        robot.interact(() -> {
            try {
                new Main().start(new Stage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Passes if any showing window carries the editor's title.
        assertTrue(robot.listWindows().stream().anyMatch(
                w -> w.isShowing() && "Редактор конфигураций".equals(((Stage) w).getTitle())));
    }

    @Test
    void modesAreAddedRenamedAndRemoved(FxRobot robot) {
        Button remove = robot.lookup("Удалить").queryButton();
        // Removing starts disabled while the modes table is empty, and it is enabled once a row
        // exists.
        assertTrue(remove.isDisabled());
        robot.clickOn("Добавить");
        assertEquals(1, conf.getModes().size());
        // Double-clicking the first cell of the new row opens it for editing. Enter commits the
        // name into the BoardMode.
        robot.doubleClickOn(".table-row-cell .table-cell").write("Night").type(KeyCode.ENTER);
        assertEquals("Night", conf.getModes().get(0).getName());
        assertFalse(remove.isDisabled());
        robot.clickOn(remove);
        assertTrue(conf.getModes().isEmpty());
    }

    @Test
    void matrixCheckboxSwitchesFieldMenus(FxRobot robot) {
        // Both menu items are looked up before the click. The same MenuItem objects then show the
        // change in their disable state.
        MenuItem strings = menuItem(robot, "Строковые поля");
        MenuItem matrix = menuItem(robot, "Матричные поля");
        assertFalse(strings.isDisable());
        assertTrue(matrix.isDisable());
        // Ticking the matrix checkbox sets the configuration's matrix flag and swaps which of the
        // two field menus is enabled.
        robot.clickOn(".check-box");
        assertTrue(conf.haveMatrixFields());
        assertTrue(strings.isDisable());
        assertFalse(matrix.isDisable());
    }

    @Test
    void saveWritesTheFileThatOpensAgain(FxRobot robot) throws Exception {
        // The saved file must carry one mode and integer constant 3 set to 77, so that the reload
        // below proves both were written.
        conf.getModes().add(new BoardMode());
        conf.getIntegerConstants().get(3).setValue(77);
        File f = dir.resolve("board.object").toFile();
        // The chooser is native; a current file makes Save write without it.
        Field current = MainStageController.class.getDeclaredField("currentFile");
        current.setAccessible(true);
        current.set(controller, f);
        // Save remembers the folder in ./preferences; the user's file is put back afterwards.
        Path prefs = Path.of("preferences");
        // kept is null when no preferences file existed, and then the finally block deletes the
        // file that Save created.
        byte[] kept = Files.exists(prefs) ? Files.readAllBytes(prefs) : null;
        try {
            menu(robot, "Файл", "Сохранить");
        } finally {
            if (kept != null) Files.write(prefs, kept); else Files.deleteIfExists(prefs);
        }
        // After saving, the title shows the saved file's name.
        assertEquals("Редактор конфигураций: board.object", stage.getTitle());
        BoardConfiguration read = IOHelper.readConfiguration(f);
        assertEquals(1, read.getModes().size());
        assertEquals(77, read.getIntegerConstants().get(3).getValue());
    }

    @Test
    void constantsAreEditedInTheConfiguration(FxRobot robot) {
        menu(robot, "Конфигурация", "Константы");
        TableView<?> ints = robot.lookup("#integerConstantsTable").queryTableView();
        // The first cell of each constants table is double-clicked, typed into and committed with
        // Enter.
        robot.doubleClickOn(ints.lookup(".table-row-cell .table-cell"));
        robot.write("42").type(KeyCode.ENTER);
        TableView<?> strings = robot.lookup("#stringConstantsTable").queryTableView();
        robot.doubleClickOn(strings.lookup(".table-row-cell .table-cell"));
        robot.write("Hello").type(KeyCode.ENTER);
        // The constants window is hidden before the values are read from the configuration.
        robot.interact(() -> ints.getScene().getWindow().hide());
        assertEquals(42, conf.getIntegerConstants().get(0).getValue());
        assertEquals("Hello", conf.getStringConstants().get(0).getValue());
    }

    @Test
    void parametersRefuseInvalidTextAndKeepConstantCounts(FxRobot robot) {
        menu(robot, "Конфигурация", "Параметры");
        Button ok = robot.lookup("OK").queryButton();
        TextField count = robot.lookup("#constantIntegerCountField").queryAs(TextField.class);
        // Text is set directly on the FX thread. Both non-numeric text and 257 leave OK disabled.
        robot.interact(() -> count.setText("x"));
        assertTrue(ok.isDisabled());
        robot.interact(() -> count.setText("257"));
        assertTrue(ok.isDisabled());
        robot.interact(() -> count.setText("4"));
        robot.clickOn(ok);
        // Accepting 4 sets the count property and also resizes the integer constants list to 4
        // entries, and then the dialog closes.
        assertEquals(4, conf.constantIntegerCountProperty().get());
        assertEquals(4, conf.getIntegerConstants().size());
        assertFalse(ok.getScene().getWindow().isShowing());
    }

    @Test
    void binaryExportWritesFileReportsLongStringAndReExports(FxRobot robot) throws Exception {
        // Clears the last export's file info so that the Quick export at the end can only use the
        // file exported in this test.
        BinaryFileExportDialogController.resetLastFileInfo();
        File f = dir.resolve("conf.bin").toFile();
        BoardMode m = new BoardMode();
        conf.getModes().add(m);
        SingleFieldContainer field = new SingleFieldContainer();
        // One numeric field bound to integer constant 0 with format I_8_R in the single mode.
        field.getLogicalField().getDataBindings(m).get().add(new DataBinding(Datasource.CONST_INT, 0, Format.I_8_R, 0));
        conf.getNumericFields().add(field);
        conf.getStringConstants().get(0).setValue("x".repeat(127));
        menu(robot, "Файл", "Экспорт бинарной конфигурации...");
        TextField file = robot.lookup("#fileField").queryAs(TextField.class);
        robot.interact(() -> file.setText(f.getPath()));
        robot.clickOn("Экспорт");
        // A 127-character string constant is refused with a message naming constant 0, and no file
        // is written.
        assertTrue(robot.lookup("Постоянная строка 0 слишком длинная").tryQuery().isPresent());
        assertFalse(f.exists());

        conf.getStringConstants().get(0).setValue("x".repeat(126));
        // With 126 characters the export succeeds and writes a file of exactly 65536 bytes.
        robot.clickOn("Экспорт");
        assertEquals(65536, Files.size(f.toPath()));
        ByteBuffer bin = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // the numeric field's entry follows the 60-byte header; its sixth byte is the format
        assertEquals(0x61, bin.get(60 + 5));
        // the trailer's timestamp counts seconds from 1 January 2000
        long since2000 = (System.currentTimeMillis() - new GregorianCalendar(2000, Calendar.JANUARY, 1).getTimeInMillis()) / 1000;
        // The timestamp is read as a little-endian int 12 bytes before the end. It is compared
        // with the test's own count, allowing 60 seconds either way.
        assertEquals(since2000, bin.getInt(65536 - 12), 60.0);
        Window dialog = file.getScene().getWindow();
        // A successful export closes the dialog.
        assertFalse(dialog.isShowing());

        // The file is deleted first, so its return proves that Quick export wrote it again without
        // the dialog, using the last export's settings.
        assertTrue(f.delete());
        menu(robot, "Файл", "Быстрый экспорт");
        assertEquals(65536, Files.size(f.toPath()));
    }
}
