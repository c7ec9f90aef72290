/*
 * Covers matrix fields in two windows. One is the matrix field editor, where containers are laid
 * out and the driver is chosen. The other is the per-mode editor, opened on the first container,
 * where each mode's fields and bindings are edited. Each test opens the matrix editor from the
 * Configuration menu and, where needed, opens the per-mode window from it. Windows are found by
 * their title, and nodes are looked up inside a given window so that the same ids in both windows
 * do not clash. Results are read from the editors' DallePanes before OK, or from the configuration
 * after OK and a save-and-load round trip.
 */
package info.jalralor.editor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.FieldDriver;
import info.jalralor.editor.domain.MultipleFieldContainer;
import info.jalralor.editor.domain.SingleModeLogicalField;
import info.jalralor.editor.util.IOHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Matrix fields and their per-mode fields, edited through the dialogs opened from the main window.
 */
@ExtendWith(ApplicationExtension.class)
class MatrixFieldEditorJobsTest {

    /**
     * One configuration with a single mode, shared by the start method and every test.
     */
    private final BoardConfiguration conf = new BoardConfiguration();
    private final BoardMode mode = new BoardMode();

    @Start
    void start(Stage stage) throws Exception {
        conf.getModes().add(mode);
        MainWindowFixture.show(stage, conf);
    }

    /**
     * Ticks the matrix checkbox only while matrix fields are off, because a click toggles it and
     * would turn them off again. The menu item is matched by its label text, and the Matrix fields
     * window is returned.
     */
    private Window openMatrixFields(FxRobot r) {
        if (!conf.haveMatrixFields()) {
            r.clickOn("#useMatrixFieldsCheckbox");
        }
        r.clickOn("Конфигурация").clickOn((Predicate<Node>) n -> n.getStyleClass().contains("menu-item")
                && n.lookup(".label") instanceof Label l && "Матричные поля".equals(l.getText()));
        return window(r, "Матричные поля");
    }

    /**
     * Returns the first showing Stage with that exact title. orElseThrow fails the test if none is
     * open.
     */
    private static Window window(FxRobot r, String title) {
        return r.listWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElseThrow();
    }

    /**
     * Looks up the node only under this window's root, because both editors use ids such as
     * #addFieldButton.
     */
    private static Node node(FxRobot r, Window w, String query) {
        return r.from(w.getScene().getRoot()).lookup(query).query();
    }

    /**
     * The i-th Dalle in lookup order within the window.
     */
    private static Node dalle(FxRobot r, Window w, int i) {
        return r.from(w.getScene().getRoot()).lookup((Predicate<Node>) n -> n instanceof Dalle).nth(i).query();
    }

    @SuppressWarnings("unchecked")
    private static <T extends info.jalralor.editor.domain.RectangularArea> List<T> dalles(FxRobot r, Window w) {
        // Unchecked cast. The caller picks the element type the pane holds.
        return ((DallePane<T>) node(r, w, "#dallePane")).getDalles();
    }

    /**
     * Passes if any Label anywhere shows exactly the message text.
     */
    private static void assertPopup(FxRobot r, String message) {
        assertTrue(r.lookup((Predicate<Node>) n -> n instanceof Label && message.equals(((Label) n).getText())).tryQuery().isPresent(),
                "popup: " + message);
    }

    /**
     * Sets the text field directly on the FX thread, without typing.
     */
    private static void setText(FxRobot r, Window w, String query, String text) {
        TextField f = (TextField) node(r, w, query);
        r.interact(() -> f.setText(text));
    }

    /** Opens the per-mode editor on the first container, adding it if there is none. */
    private Window openModes(FxRobot r, Window matrix) {
        if (dalles(r, matrix).isEmpty()) {
            r.clickOn(node(r, matrix, "#addFieldButton"));
        }
        r.clickOn(dalle(r, matrix, 0));
        r.clickOn(node(r, matrix, "#editFieldModesButton"));
        return window(r, "Режимы");
    }

    @Test
    void containersAreAddedMovedResizedRemovedAndStoredOnOkOnly(FxRobot r) throws Exception {
        Window w = openMatrixFields(r);
        // A container added and then cancelled leaves the configuration with no matrix fields.
        r.clickOn(node(r, w, "#addFieldButton"));
        r.clickOn(node(r, w, "#cancelButton"));
        assertTrue(conf.getMatrixFields().isEmpty());

        w = openMatrixFields(r);
        r.clickOn(node(r, w, "#addFieldButton")).clickOn(node(r, w, "#addFieldButton"));
        r.clickOn(dalle(r, w, 1)).clickOn(node(r, w, "#removeFieldButton"));
        Node a = dalle(r, w, 0);
        r.clickOn(a);
        ((TextField) node(r, w, "#fieldNameField")).clear();
        r.clickOn(node(r, w, "#fieldNameField")).write("М1");
        // Takes the cell size from the dalle's width, since a new container is one cell wide.
        double cell = a.getBoundsInLocal().getWidth();
        Bounds b = a.localToScreen(a.getBoundsInLocal());
        // Presses 2 px inside the bottom-right corner and drags one cell to the right, then moves
        // the body 1.2 cells right. The result is x 1 and width 2.
        r.drag(b.getMaxX() - 2, b.getMaxY() - 2, MouseButton.PRIMARY).moveBy(cell, 0).release(MouseButton.PRIMARY);
        r.drag(a).moveBy(cell * 1.2, 0).release(MouseButton.PRIMARY);
        MultipleFieldContainer f = this.<MultipleFieldContainer>dalles(r, w).get(0);
        assertEquals(List.of(1, 2), List.of(f.getX(), f.getWidth()));

        // OK is refused while the container does not start at column 0, and the window stays open.
        r.clickOn(node(r, w, "#okButton"));
        assertPopup(r, "Есть зазоры между полями");
        assertTrue(w.isShowing());
        // Dragging three cells left from x 1 leaves the container at x 0, and then OK is accepted.
        r.drag(a).moveBy(-cell * 3, 0).release(MouseButton.PRIMARY);
        r.clickOn(node(r, w, "#okButton"));

        assertEquals(1, conf.getMatrixFields().size());
        File file = Files.createTempFile("matrix", ".conf").toFile();
        file.deleteOnExit();
        IOHelper.writeConfiguration(conf, file);
        MultipleFieldContainer saved = IOHelper.readConfiguration(file).getMatrixFields().get(0);
        // The saved container keeps its name, origin (0, 0) and size 2 by 1 through the IOHelper
        // round trip.
        assertEquals(List.of("М1", 0, 0, 2, 1), List.of(saved.getName(), saved.getX(), saved.getY(), saved.getWidth(), saved.getHeight()));
    }

    @Test
    void perModeFieldsAreEditedAndReturnedToTheMatrixEditor(FxRobot r) {
        Window matrix = openMatrixFields(r);
        @SuppressWarnings("unchecked")
        ComboBox<FieldDriver> driver = (ComboBox<FieldDriver>) node(r, matrix, "#driverCombo");
        // The driver is set in the matrix editor before the per-mode editor opens, so the per-mode
        // field picks it up.
        r.interact(() -> driver.setValue(FieldDriver.MATRIX_HUB75));
        Window w = openModes(r, matrix);
        r.clickOn(node(r, w, "#addFieldButton")).clickOn(node(r, w, "#addFieldButton"));
        r.clickOn(dalle(r, w, 1)).clickOn(node(r, w, "#removeFieldButton"));
        r.clickOn(dalle(r, w, 0));
        setText(r, w, "#xField", "2");
        setText(r, w, "#yField", "1");
        setText(r, w, "#widthField", "10");
        setText(r, w, "#heightField", "4");
        // Position and size are typed into the fields, then applied with the transform button.
        r.clickOn(node(r, w, "#transformButton"));
        // The field's invisible flag is checked as true below.
        r.clickOn("Скрыть");
        r.clickOn(node(r, w, "#addBindingButton"));
        // the table, once filled, is emptied while no field is selected
        r.clickOn(node(r, w, "#dallePane")).clickOn(dalle(r, w, 0));
        // Column 1 of the bindings table is the one whose cell receives 5, which is read back as
        // the binding's item index.
        Object column = ((TableView<?>) node(r, w, "#bindingsTable")).getColumns().get(1);
        Node index = r.from(w.getScene().getRoot()).lookup((Predicate<Node>) n -> n instanceof TableCell
                && ((TableCell<?, ?>) n).getTableColumn() == column && ((TableCell<?, ?>) n).getIndex() == 0).query();
        r.doubleClickOn(index).write("5").type(KeyCode.ENTER);
        // OK in the per-mode window returns the edited fields to the container in the matrix
        // editor.
        r.clickOn(r.from(w.getScene().getRoot()).lookup("OK").queryButton());

        SingleModeLogicalField f = this.<MultipleFieldContainer>dalles(r, matrix).get(0).getLogicalFields(mode).get(0);
        assertEquals(1, this.<MultipleFieldContainer>dalles(r, matrix).get(0).getLogicalFields(mode).size());
        assertEquals(List.of(2, 1, 10, 4, true), List.of(f.getX(), f.getY(), f.getWidth(), f.getHeight(), f.isInvisible()));
        assertEquals(FieldDriver.MATRIX_HUB75, f.getFieldDriver());
        DataBinding binding = f.getDataBindings().get(0);
        assertEquals(5, binding.getItemIndex());

        r.clickOn(node(r, matrix, "#okButton"));
        // The chosen driver reaches the configuration only when the matrix editor's OK is pressed.
        assertEquals(FieldDriver.MATRIX_HUB75, conf.getMatrixFieldsDriver());
    }

    @Test
    void aCancelledDriverChoiceDoesNotReachTheNextEditor(FxRobot r) {
        Window matrix = openMatrixFields(r);
        @SuppressWarnings("unchecked")
        ComboBox<FieldDriver> driver = (ComboBox<FieldDriver>) node(r, matrix, "#driverCombo");
        // HUB75 is chosen and then cancelled. After reopening and adding a per-mode field, the
        // configuration's driver is still MATRIX_ITD2M.
        r.interact(() -> driver.setValue(FieldDriver.MATRIX_HUB75));
        r.clickOn(node(r, matrix, "#cancelButton"));
        matrix = openMatrixFields(r);
        Window w = openModes(r, matrix);
        r.clickOn(node(r, w, "#addFieldButton"));
        r.clickOn(r.from(w.getScene().getRoot()).lookup("OK").queryButton());
        r.clickOn(node(r, matrix, "#okButton"));
        assertEquals(FieldDriver.MATRIX_ITD2M, conf.getMatrixFieldsDriver());
    }

    @Test
    void undoAndRedoPutFieldsBackInTheirOwnModeOnly(FxRobot r) {
        BoardMode night = new BoardMode();
        night.setName("Ночь");
        // A second mode is added on the FX thread so that both modes can be chosen in the per-mode
        // editor.
        r.interact(() -> conf.getModes().add(night));
        Window w = openModes(r, openMatrixFields(r));
        @SuppressWarnings("unchecked")
        ComboBox<BoardMode> modes = (ComboBox<BoardMode>) node(r, w, "#boardModeCombo");
        r.clickOn(node(r, w, "#addFieldButton"));
        // Adds a field in the first mode and undoes it. After switching to the second mode, the
        // redo still puts the field back in the first mode only.
        r.press(KeyCode.CONTROL).type(KeyCode.Z).release(KeyCode.CONTROL);
        r.interact(() -> modes.setValue(night));
        r.press(KeyCode.CONTROL).type(KeyCode.Y).release(KeyCode.CONTROL);
        assertEquals(0, dalles(r, w).size());
        r.interact(() -> modes.setValue(mode));
        assertEquals(1, dalles(r, w).size());

        // Removes the field in the first mode, switches modes, then undoes. The field returns to
        // the first mode and not to the one on show.
        r.clickOn(dalle(r, w, 0)).clickOn(node(r, w, "#removeFieldButton"));
        r.interact(() -> modes.setValue(night));
        r.press(KeyCode.CONTROL).type(KeyCode.Z).release(KeyCode.CONTROL);
        assertEquals(0, dalles(r, w).size());
        r.interact(() -> modes.setValue(mode));
        assertEquals(1, dalles(r, w).size());
    }

    @Test
    void undoRedoAndCopyPasteWorkInBothEditors(FxRobot r) {
        Window matrix = openMatrixFields(r);
        r.clickOn(node(r, matrix, "#addFieldButton")).clickOn(node(r, matrix, "#addFieldButton"));
        // In the matrix editor, undo takes away the second added container and redo brings it
        // back.
        r.press(KeyCode.CONTROL).type(KeyCode.Z).release(KeyCode.CONTROL);
        assertEquals(1, dalles(r, matrix).size());
        r.press(KeyCode.CONTROL).type(KeyCode.Y).release(KeyCode.CONTROL);
        assertEquals(2, dalles(r, matrix).size());

        Window w = openModes(r, matrix);
        r.clickOn(node(r, w, "#addFieldButton"));
        r.clickOn(dalle(r, w, 0));
        // Copy and paste in the per-mode editor duplicate the selected field. Two undos remove the
        // paste and the add, and one redo brings back the added field.
        r.press(KeyCode.CONTROL).type(KeyCode.C).type(KeyCode.V).release(KeyCode.CONTROL);
        assertEquals(2, dalles(r, w).size());
        r.press(KeyCode.CONTROL).type(KeyCode.Z).type(KeyCode.Z).release(KeyCode.CONTROL);
        assertEquals(0, dalles(r, w).size());
        r.press(KeyCode.CONTROL).type(KeyCode.Y).release(KeyCode.CONTROL);
        assertEquals(1, dalles(r, w).size());
    }

    @Test
    void overlappingFieldsAndFieldsOutsideTheContainerAreRefused(FxRobot r) {
        Window matrix = openMatrixFields(r);
        Window w = openModes(r, matrix);
        r.clickOn(node(r, w, "#addFieldButton"));
        r.clickOn(dalle(r, w, 0));
        // Pasting a copy onto the same spot makes two fields overlap. OK is refused with a message
        // naming the mode, and the window stays open.
        r.press(KeyCode.CONTROL).type(KeyCode.C).type(KeyCode.V).release(KeyCode.CONTROL);
        r.clickOn(r.from(w.getScene().getRoot()).lookup("OK").queryButton());
        assertPopup(r, "В режиме Режим некоторые из полей перекрываются");
        assertTrue(w.isShowing());

        r.press(KeyCode.CONTROL).type(KeyCode.Z).release(KeyCode.CONTROL);
        r.clickOn(dalle(r, w, 0));
        // The field is moved to x 31 with width 2, which falls outside the container's area, so OK
        // is refused.
        setText(r, w, "#xField", "31");
        setText(r, w, "#widthField", "2");
        r.clickOn(node(r, w, "#transformButton"));
        r.clickOn(r.from(w.getScene().getRoot()).lookup("OK").queryButton());
        assertPopup(r, "Поля выходят за пределы области");
        assertTrue(w.isShowing());
    }
}
