/*
 * Drives the linear field editor, which is opened for numeric or string fields from the
 * Configuration menu. Fields are added and laid out as dalles, and their data bindings are edited
 * in the bindings table. The tests cover storing on OK, discarding on Cancel, undo and redo, the
 * clipboard shortcuts, and the layout and binding checks that keep the dialog open. The helpers
 * below start cell edits through the TableView API instead of clicking, then commit with Enter.
 * They also wait for FX events after menu and shortcut actions so that the asserts see the settled
 * state. The shared configuration starts with one mode.
 */
package info.jalralor.editor.ui;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.FieldDriver;
import info.jalralor.editor.domain.Format;
import info.jalralor.editor.domain.ModuleType;
import info.jalralor.editor.domain.SingleFieldContainer;
import info.jalralor.editor.util.IOHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class LinearFieldEditorJobsTest {

    private MainStageController main;
    private BoardConfiguration conf;
    /**
     * The single mode is kept so that the bindings of each field can be read for it after OK.
     */
    private BoardMode mode;

    @Start
    void start(Stage stage) throws Exception {
        conf = new BoardConfiguration();
        mode = new BoardMode();
        conf.getModes().add(mode);
        main = MainWindowFixture.show(stage, conf);
    }

    @Test
    void numericFieldsAreEditedAndStoredOnOk(FxRobot r) throws Exception {
        open(r, "Числовые поля");
        r.clickOn("Добавить поле").clickOn("Добавить поле");
        List<Node> dalles = dalles(r);
        // the second field is widened by one cell with its bottom-right marker
        r.clickOn(dalles.get(1)).drag(r.from(dalles.get(1)).lookup("#bottomRightMarker").queryAs(Node.class)).moveBy(60, 0).drop();
        r.clickOn(dalles.get(0));
        r.clickOn(r.lookup("#fieldNameField").queryAs(TextField.class)).write("Часы");
        // The module type and driver are set on the combos directly on the FX thread, not picked
        // with the mouse.
        r.interact(() -> {
            r.lookup("#typeCombo").queryComboBox().setValue(ModuleType.ITS200_12);
            r.lookup("#driverCombo").queryComboBox().setValue(FieldDriver.SEGMENT_FULL);
        });
        // Clicks the module count field, erases one character and types 3.
        r.clickOn(r.lookup("#moduleCount").queryAs(TextField.class)).eraseText(1).write("3");
        r.clickOn("Добавить привязку");
        // Each binding column is edited in row 0. Datasource, then cell, format, duration item and
        // default font.
        editCombo(r, 0, "#datasourceColumn", Datasource.CONST_INT);
        editText(r, 0, "#datasourceCellColumn", "5");
        editCombo(r, 0, "#formatColumn", Format.INT_RIGHT);
        editText(r, 0, "#durationItemColumn", "2");
        editText(r, 0, "#defaultFontColumn", "7");
        r.clickOn("OK");

        List<SingleFieldContainer> fs = conf.getNumericFields();
        assertEquals(2, fs.size());
        assertEquals(2, fs.get(1).getWidth());
        SingleFieldContainer c = fs.get(0);
        assertEquals("Часы", c.getName());
        assertEquals(ModuleType.ITS200_12, c.getModuleType());
        assertEquals(3, c.getModuleCount());
        assertEquals(FieldDriver.SEGMENT_FULL, fs.get(1).getLogicalField().getFieldDriver());
        File f = Files.createTempFile("linear", ".object").toFile();
        // The bindings are checked after a write and read through IOHelper. toString covers
        // datasource, item index, format and duration item, and the default font is checked on its
        // own.
        IOHelper.writeConfiguration(conf, f);
        BoardConfiguration read = IOHelper.readConfiguration(f);
        DataBinding b = read.getNumericFields().get(0).getLogicalField().getDataBindings(read.getModes().get(0)).get().get(0);
        assertEquals("DataBinding{datasource=" + Datasource.CONST_INT + ", itemIndex=5, format=" + Format.INT_RIGHT + ", durationItem=2}", b.toString());
        assertEquals(7, b.getDefaultFont());

        // Cancel leaves the configuration's fields alone
        open(r, "Числовые поля");
        // A field added and then cancelled leaves the stored count at 2.
        r.clickOn("Добавить поле").clickOn("Отмена");
        assertEquals(2, conf.getNumericFields().size());
    }

    @Test
    void stringFieldsUseTheStringDriversAndFollowTheMatrixCheckbox(FxRobot r) {
        // The first click turns matrix fields on and disables the string field menu. The second
        // click turns them off again.
        r.clickOn("Матричные поля");
        assertTrue(menuItemDisabled(r, "Строковые поля"));
        r.clickOn("Матричные поля");
        assertFalse(menuItemDisabled(r, "Строковые поля"));
        open(r, "Строковые поля");
        // The string editor's driver choices are exactly DYNAMIC and STATIC, in that order. A new
        // string field gets DYNAMIC.
        assertEquals(List.of(FieldDriver.DYNAMIC, FieldDriver.STATIC), r.lookup("#driverCombo").queryComboBox().getItems());
        r.clickOn("Добавить поле").clickOn("OK");
        assertEquals(1, conf.getStringFields().size());
        assertEquals(FieldDriver.DYNAMIC, conf.getStringFields().get(0).getLogicalField().getFieldDriver());
        assertTrue(conf.getNumericFields().isEmpty());
    }

    @Test
    void undoRedoClipboardAndCtrlDelete(FxRobot r) {
        open(r, "Числовые поля");
        r.clickOn("Добавить поле").clickOn("Добавить поле");
        List<Node> dalles = dalles(r);
        r.clickOn(dalles.get(0)).clickOn("Добавить привязку");
        editCombo(r, 0, "#datasourceColumn", Datasource.CONST_STRING);
        editCombo(r, 0, "#formatColumn", Format.STR_RIGHT);
        // Switching the datasource to TIMER also changes the binding's format to TIMER_SS.
        editCombo(r, 0, "#datasourceColumn", Datasource.TIMER);
        TableView<DataBinding> table = r.lookup("#bindingsTable").queryTableView();
        DataBinding b = table.getItems().get(0);
        assertEquals(Format.TIMER_SS, b.getFormat());
        // A single Ctrl+Z restores both the datasource and the format, so the switch is undone as
        // one step.
        shortcut(r, KeyCode.Z);
        assertEquals(Datasource.CONST_STRING, b.getDatasource());
        assertEquals(Format.STR_RIGHT, b.getFormat());
        shortcut(r, KeyCode.Y);
        assertEquals(Datasource.TIMER, b.getDatasource());

        shortcut(r, KeyCode.C);
        r.clickOn(dalles.get(1));
        // Pasting onto the second field adds a new binding object that carries the copied TIMER
        // datasource.
        shortcut(r, KeyCode.V);
        assertEquals(1, table.getItems().size());
        assertNotSame(b, table.getItems().get(0));
        assertEquals(Datasource.TIMER, table.getItems().get(0).getDatasource());
        // Ctrl+X removes the pasted binding, and Ctrl+Z brings it back.
        shortcut(r, KeyCode.X);
        assertTrue(table.getItems().isEmpty());
        shortcut(r, KeyCode.Z);
        assertEquals(1, table.getItems().size());

        // Ctrl+Delete removes the selected second field. The first Ctrl+Z restores the field and
        // the second undoes the paste, which leaves the second field with no bindings.
        shortcut(r, KeyCode.DELETE);
        assertEquals(1, dalles(r).size());
        shortcut(r, KeyCode.Z);
        shortcut(r, KeyCode.Z);
        assertEquals(2, dalles(r).size());
        // The table's items may be null here, which is counted as empty.
        assertEquals(0, table.getItems() == null ? 0 : table.getItems().size());
        r.clickOn("OK");
        List<SingleFieldContainer> fs = conf.getNumericFields();
        assertEquals(2, fs.size());
        assertEquals(1, fs.get(0).getLogicalField().getDataBindings(mode).get().size());
        assertEquals(0, fs.get(1).getLogicalField().getDataBindings(mode).get().size());
    }

    @Test
    void refusedLayoutsAndBindingsKeepTheDialogOpen(FxRobot r) {
        open(r, "Числовые поля");
        r.clickOn("Добавить поле").clickOn("Добавить поле");
        Node second = dalles(r).get(1);
        // Dragging the second dalle 90 px right opens a gap between the fields, so OK is refused
        // with a popup.
        r.clickOn(second).drag(second).moveBy(90, 0).drop();
        r.clickOn("OK");
        assertPopupAndOpen(r, "Есть зазоры между полями");
        shortcut(r, KeyCode.Z);
        r.clickOn(second);
        // Ctrl+Shift+C then Ctrl+Shift+V on the second field leaves fields overlapping, and OK is
        // refused again.
        r.push(KeyCode.CONTROL, KeyCode.SHIFT, KeyCode.C).push(KeyCode.CONTROL, KeyCode.SHIFT, KeyCode.V);
        r.clickOn("OK");
        assertPopupAndOpen(r, "Некоторые из полей пересекаются");
        shortcut(r, KeyCode.Z);
        r.clickOn(second).clickOn("Добавить привязку");
        // A new binding's datasource is TRANSIENT_INT, whose valid indices are 0 to 15. Index 16
        // is refused with that range in the message, and 15 is accepted.
        editText(r, 0, "#datasourceCellColumn", "16");
        r.clickOn("OK");
        assertPopupAndOpen(r, "недопустимый индекс элемента в источнике " + Datasource.TRANSIENT_INT + " - 16 (0 <= n <= 15)");
        editText(r, 0, "#datasourceCellColumn", "15");
        r.clickOn("OK");
        // With the layout and binding valid, OK closes the dialog and stores both fields.
        assertEquals(2, conf.getNumericFields().size());
    }

    private void open(FxRobot r, String item) {
        r.clickOn("Конфигурация").clickOn(item);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Lists every Dalle sorted by layoutX, so index 0 is always the leftmost field whatever the
     * scene order.
     */
    private List<Node> dalles(FxRobot r) {
        return r.lookup(n -> n instanceof Dalle).queryAll().stream()
                .sorted((a, b) -> Double.compare(a.getLayoutX(), b.getLayoutX())).collect(Collectors.toList());
    }

    /**
     * Pushes Ctrl with the key, then waits until the FX queue is drained.
     */
    private void shortcut(FxRobot r, KeyCode k) {
        r.push(KeyCode.CONTROL, k);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Starts editing through the table, finds the editing text field inside the bindings table and
     * selects all of its text. The typed text then replaces the old value, and Enter commits it.
     */
    private void editText(FxRobot r, int row, String column, String text) {
        startEdit(r, row, column);
        TextField tf = r.from(r.lookup("#bindingsTable").queryAs(Node.class)).lookup(".text-field").queryAs(TextField.class);
        r.interact(() -> {
            tf.requestFocus();
            tf.selectAll();
        });
        r.write(text).type(KeyCode.ENTER);
    }

    /**
     * Sets the editing combo's value directly, focuses the combo, and commits the edit with Enter.
     */
    private void editCombo(FxRobot r, int row, String column, Object value) {
        startEdit(r, row, column);
        ComboBox<Object> cb = r.from(r.lookup("#bindingsTable").queryAs(Node.class)).lookup(".combo-box").queryComboBox();
        r.interact(() -> {
            cb.setValue(value);
            cb.requestFocus();
        });
        r.type(KeyCode.ENTER);
    }

    /**
     * The column is matched by its id with a leading #. The row is selected before edit() so that
     * the edit and the selection agree. get() throws if no column has that id.
     */
    private void startEdit(FxRobot r, int row, String column) {
        TableView<DataBinding> t = r.lookup("#bindingsTable").queryTableView();
        TableColumn<DataBinding, ?> c = t.getColumns().stream().filter(x -> column.equals("#" + x.getId())).findFirst().get();
        r.interact(() -> {
            t.getSelectionModel().select(row);
            t.edit(row, c);
        });
    }

    private boolean menuItemDisabled(FxRobot r, String text) {
        return r.lookup(".menu-bar").queryAs(MenuBar.class).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().get().isDisable();
    }

    /**
     * Gathers the text of every showing Popup, joined with |, reading each popup's first content
     * node as a Label. It also checks that the bindings table's window is still showing, which
     * means the dialog stayed open.
     */
    private void assertPopupAndOpen(FxRobot r, String message) {
        WaitForAsyncUtils.waitForFxEvents();
        String shown = Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
                .map(w -> ((Label) ((Popup) w).getContent().get(0)).getText()).collect(Collectors.joining("|"));
        assertTrue(shown.contains(message), shown);
        assertTrue(r.lookup("#bindingsTable").query().getScene().getWindow().isShowing());
    }
}
