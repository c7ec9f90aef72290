/*
 * Drives a dialog that edits the logical fields laid out on a multiple-field container, one board
 * mode at a time. setBoardConfiguration must run after FXML loading: it binds the mode list, sizes
 * the cell grid and shows the fields of the first mode, and choosing another mode reloads the pane
 * from the container's list for that mode. Selecting a field on the pane ties its name, position
 * and data bindings to the side controls. Each add, remove, paste or resize changes both the pane
 * and the container and is recorded as an undoable action. OK runs geometry and binding checks
 * before closing, and callers read isChangesApproved afterwards.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.Main;
import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.Format;
import info.jalralor.editor.domain.MultipleFieldContainer;
import info.jalralor.editor.domain.Rectangle;
import info.jalralor.editor.domain.RectangularArea;
import info.jalralor.editor.domain.SingleModeLogicalField;
import info.jalralor.editor.util.BindingHelper;
import info.jalralor.editor.util.GeometryHelper;
import info.jalralor.editor.util.PopupHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

public class MultipleFieldContainerEditorController extends BasicEditor<SingleModeLogicalField, Void> implements Initializable, Deconstructable {
    @FXML
    private DallePane<SingleModeLogicalField> dallePane;
    @FXML
    private TableView<DataBinding> bindingsTable;
    @FXML
    private TableColumn<DataBinding, Datasource> datasourceColumn;
    @FXML
    private TableColumn<DataBinding, Integer> itemIndexColumn;
    @FXML
    private TableColumn<DataBinding, Format> formatColumn;
    @FXML
    private TableColumn<DataBinding, Integer> durationItemColumn;
    @FXML
    private TableColumn<DataBinding, Integer> defaultFontColumn;
    @FXML
    private TextField fieldNameField;
    @FXML
    private Button addFieldButton;
    @FXML
    private Button removeFieldButton;
    @FXML
    private Button addBindingButton;
    @FXML
    private Button removeBindingButton;
    @FXML
    private ComboBox<BoardMode> boardModeCombo;
    @FXML
    private TextField xField;
    @FXML
    private TextField yField;
    @FXML
    private TextField widthField;
    @FXML
    private TextField heightField;
    @FXML
    private Button transformButton;

    /**
     * These follow the pane's selection and the mode combo through one-way bindings set in
     * initialize, so they must not be set directly.
     */
    private ObjectProperty<SingleModeLogicalField> selectedField = new SimpleObjectProperty<>();
    private ObjectProperty<BoardMode> selectedMode = new SimpleObjectProperty<>();

    /**
     * The container being edited; assigned in setBoardConfiguration and changed in place, per
     * mode, by adds, removes, pastes and their undo actions.
     */
    private MultipleFieldContainer physicalField;

    /**
     * Set only by finish: true after OK passed validation, false on cancel.
     */
    private boolean changesApproved;

    /**
     * Read only by the data binding checks run on OK.
     */
    private BoardConfiguration conf;

    public static FXMLLoader getLoader() {
        return new FXMLLoader(MultipleFieldContainerEditorController.class.getResource(
                Main.getFullOrCustomerFxmlVersion("fxml/MultipleFieldContainerEditor.fxml")
        ));
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        attachEventListeners(dallePane.sceneProperty());
        attachDallePaneActionHistory(dallePane);

        selectedMode.bind(boardModeCombo.valueProperty());
        selectedField.bind(dallePane.selectedDalleProperty());

        if (!Main.IS_BUILD_FOR_CUSTOMER) {
            // Ctrl+Delete removes the selected fields
            dallePane.sceneProperty().addListener((observable, oldScene, newScene) ->
                newScene.setOnKeyPressed((KeyEvent t) -> {
                    // Both Delete and Control must be down; plain Delete does nothing here.
                    if (t.getCode() == KeyCode.DELETE && t.isControlDown()) {
                        removeSelectedFields();
                    }
                })
            );
        }

        // Runs whenever the pane's selection changes. The name field is unbound from the previous
        // field first, or typing would keep renaming that field. The coordinate fields are emptied
        // so they stay blank when nothing is selected.
        dallePane.setOnDalleSelected(t -> {
            if (t.getPreviouslySelectedDalle() != null) {
                fieldNameField.textProperty().unbindBidirectional(t.getPreviouslySelectedDalle().nameProperty());
                fieldNameField.setText("");
            }

            xField.setText("");
            yField.setText("");
            widthField.setText("");
            heightField.setText("");

            // A bound items property cannot be set, so it is unbound before the table is cleared.
            // An empty list rather than null: the table's skin fails on null items.
            bindingsTable.itemsProperty().unbind();
            bindingsTable.setItems(FXCollections.observableArrayList());

            if (t.getSelectedDalle() != null) {
                SingleModeLogicalField f = t.getSelectedDalle();

                fieldNameField.textProperty().bindBidirectional(f.nameProperty());

                xField.setText(Integer.toString(f.getX()));
                yField.setText(Integer.toString(f.getY()));
                widthField.setText(Integer.toString(f.getWidth()));
                heightField.setText(Integer.toString(f.getHeight()));

                BoardMode selectedMode = boardModeCombo.getValue();

                // The table is tied to the field's bindings only while a mode is chosen. Selecting
                // the first row also fires the row listener below, which sets the format choices
                // for that row.
                if (selectedMode != null) {
                    bindingsTable.itemsProperty().bind(t.getSelectedDalle().dataBindingsProperty());

                    if (!bindingsTable.getItems().isEmpty()) {
                        bindingsTable.getSelectionModel().select(0);
                    }
                }
            }
        });

        // Datasource and format cells offer fixed choice lists; the format list is narrowed per
        // row by the selection listener below.
        datasourceColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Datasource.values()));
        formatColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Format.values()));
        // Integer cells use converters built with the limits 0 to 15, 0 to 255 and 0 to 63 for
        // duration, item index and default font.
        durationItemColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 15)));
        itemIndexColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 255)));
        defaultFontColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 63)));

        // Each committed cell edit is recorded as an undoable action on this editor; for the
        // datasource column, undo also restores the format.
        TableHelper.attachCommitListeners(this, datasourceColumn, itemIndexColumn, formatColumn, durationItemColumn, defaultFontColumn);

        // Replaces the whole format column's cell factory with the formats the newly selected
        // binding offers, so the choices follow the row selection; an empty selection keeps the
        // last factory.
        bindingsTable.getSelectionModel().selectedIndexProperty().addListener((observable, oldIndex, newIndex) -> {
            DataBinding b = bindingsTable.getSelectionModel().getSelectedItem();

            if (b == null) {
                return;
            }

            formatColumn.setCellFactory(ComboBoxTableCell.forTableColumn(b.getAvalableFormats()));
        });

        BooleanBinding dalleNotSelected = dallePane.selectedDalleProperty().isNull();
        BooleanBinding bindingNotSelected = bindingsTable.getSelectionModel().selectedItemProperty().isNull();

        // In the customer build these controls keep their FXML state; the geometry controls below
        // are bound in both builds.
        if (!Main.IS_BUILD_FOR_CUSTOMER) {
            fieldNameField.disableProperty().bind(dalleNotSelected);
            bindingsTable.disableProperty().bind(dalleNotSelected);

            // Adding a field needs a mode because the new field goes into that mode's list.
            addFieldButton.disableProperty().bind(selectedMode.isNull());

            addBindingButton.disableProperty().bind(dalleNotSelected.or(selectedMode.isNull()));
            removeBindingButton.disableProperty().bind(bindingNotSelected);
        }


        xField.disableProperty().bind(dalleNotSelected);
        yField.disableProperty().bind(dalleNotSelected);
        widthField.disableProperty().bind(dalleNotSelected);
        heightField.disableProperty().bind(dalleNotSelected);
        transformButton.disableProperty().bind(dalleNotSelected);

        dallePane.setCellSize(20);

        // Pressing Enter in any one of the four fields applies all four values at once, as the
        // transform button does.
        EventHandler<ActionEvent> dimensionInputHandler = (ActionEvent t) -> transformSelectedDalle();

        xField.setOnAction(dimensionInputHandler);
        yField.setOnAction(dimensionInputHandler);
        widthField.setOnAction(dimensionInputHandler);
        heightField.setOnAction(dimensionInputHandler);

        // Dragging only refreshes the x and y fields; width and height keep their text.
        dallePane.setOnDalleMoved(t -> {
            RectangularArea m = t.getSourceModel();

            xField.setText(Integer.toString(m.getX()));
            yField.setText(Integer.toString(m.getY()));
        });

        // The action is built after the resize, so PropertyChangeAction reads the current
        // rectangle through getCoordinates as the new value. Undo writes oldModel back through
        // setCoordinates and then relayouts the pane.
        dallePane.setOnDalleResized(t -> {
            RectangularArea m = t.getSourceModel();

            widthField.setText(Integer.toString(m.getWidth()));
            heightField.setText(Integer.toString(m.getHeight()));

            Rectangle oldModel = t.getOldDimensions();

            addUserAction(PropertyChangeAction.forSingleObject(t.getSourceModel(), "coordinates", oldModel, Rectangle.class, dallePane::requestLayout));
        });
    }

    /**
     * Puts new objects built from each selected field on the clipboard, not the pane's own
     * instances.
     */
    @Override
    protected List<SingleModeLogicalField> getClipboardContent() {
        List<SingleModeLogicalField> sf = dallePane.getSelectedDalles();
        List<SingleModeLogicalField> result = new ArrayList<>();

        for (SingleModeLogicalField f: sf) {
            result.add(new SingleModeLogicalField(f));
        }

        return result;
    }

    @Override
    protected void pasteFromClipboard(List<SingleModeLogicalField> content) {
        // Pasting is ignored while no mode is selected, since there is no list to add to.
        if (selectedMode.get() == null) {
            return;
        }

        // Fresh instances are built on every paste, so pasting the same content twice yields two
        // sets of distinct objects.
        List<SingleModeLogicalField> copy = new ArrayList<>();

        for (SingleModeLogicalField f: content) {
            copy.add(new SingleModeLogicalField(f));
        }

        // The copies go into the model and into the pane, where they are selected. AddFields holds
        // this same list, so undo removes exactly these objects.
        physicalField.getLogicalFields(selectedMode.get()).addAll(copy);
        dallePane.addAllDallesAndSelect(copy);

        addUserAction(new AddFields(selectedMode.get(), copy));
    }

    @Override
    protected void removeCutContent() {
        removeSelectedFields();
    }

    /**
     * Releases the bindings that tie this dialog to outside objects: the shared mode list, and the
     * selected field's name and bindings.
     */
    @Override
    public void deconstruct() {
        SingleModeLogicalField sf = dallePane.getSelectedDalle();

        boardModeCombo.itemsProperty().unbind();

        if (sf != null) {
            bindingsTable.itemsProperty().unbind();
            fieldNameField.textProperty().unbindBidirectional(sf.nameProperty());
        }
    }

    /**
     * The alternate clipboard type is Void, so these hooks do nothing and the getter returns null.
     */
    @Override
    protected void altPasteFromClipboard(List<Void> content) {
    }

    @Override
    protected List<Void> getAltClipboardContent() {
        return null;
    }

    @Override
    protected void removeAltCutContent() {
    }

    /**
     * Call once after loading. physicalField must be set before selectMode, which reads it. The
     * grid is the container's size in matrices times the pixels per matrix, so a container 3 wide
     * gets 3 * MATRIX_PIXEL_COUNT_X columns. With an empty mode list nothing is selected and the
     * pane stays empty.
     */
    public void setBoardConfiguration(BoardConfiguration conf, ObjectProperty<ObservableList<BoardMode>> modes, MultipleFieldContainer physicalField) {
        boardModeCombo.itemsProperty().bind(modes);

        this.physicalField = physicalField;

        dallePane.setCellCountX(physicalField.getWidth() * BoardConfiguration.MATRIX_PIXEL_COUNT_X);
        dallePane.setCellCountY(physicalField.getHeight() * BoardConfiguration.MATRIX_PIXEL_COUNT_Y);

        if (!modes.get().isEmpty()) {
            boardModeCombo.getSelectionModel().select(0);
            selectMode();
        }

        this.conf = conf;
    }

    /**
     * Meaningful after the window closes: true only if OK passed both validation stages.
     */
    public boolean isChangesApproved() {
        return changesApproved;
    }

    public MultipleFieldContainer getPhysicalField() {
        return physicalField;
    }

    @FXML
    private void boardModeSelected(ActionEvent t) {
        selectMode();
    }

    /**
     * Swaps the pane contents to the chosen mode. If a field is selected, its name and bindings
     * are unbound from the side controls first, so they stop editing a field of the old mode. With
     * no mode the pane is left empty.
     */
    private void selectMode() {
        if (dallePane.getSelectedDalle() != null) {
            fieldNameField.textProperty().unbindBidirectional(dallePane.getSelectedDalle().nameProperty());
            fieldNameField.setText("");

            bindingsTable.itemsProperty().unbind();
            bindingsTable.setItems(FXCollections.observableArrayList());
        }

        dallePane.removeAllDalles();

        if (selectedMode.get() == null) {
            return;
        }

        dallePane.addAllDalles(physicalField.getLogicalFields(selectedMode.get()));
    }

    @FXML
    private void transformButtonClicked(ActionEvent t) {
        transformSelectedDalle();
    }

    @FXML
    private void addFieldButtonClicked(MouseEvent t) {
        SingleModeLogicalField newField = new SingleModeLogicalField();

        // The new field goes to the right of the last field in the list, on that field's top row,
        // when that spot is inside the grid and its cell is free. Otherwise it goes to the first
        // row whose leftmost cell is free. For example, if the last field's right edge is at
        // column 5 and map[top][6] is false, the new field starts at x 6. With no fields yet, the
        // constructor's position is kept.
        List<SingleModeLogicalField> allFieldsInMode = physicalField.getLogicalFields(selectedMode.get());

        if (!allFieldsInMode.isEmpty()) {
            SingleModeLogicalField lastField = allFieldsInMode.get(allFieldsInMode.size() - 1);

            // Indexed [row][column]; the code below treats false as a free cell.
            boolean[][] map = GeometryHelper.getCellMap(physicalField, selectedMode.get());

            if (lastField.getRightX() < physicalField.getWidth() * BoardConfiguration.MATRIX_PIXEL_COUNT_X - 1 &&
                    !map[lastField.getTopY()][lastField.getRightX() + 1]) {

                newField.setX(lastField.getRightX() + 1);
                newField.setY(lastField.getTopY());
            } else {
                // If every row's first cell is taken, the loop finds nothing and the field goes to
                // row 0.
                int nextFreeRow = 0;

                for (int i = 0; i < map.length; i++) {
                    if (!map[i][0]) {
                        nextFreeRow = i;

                        break;
                    }
                }

                newField.setY(nextFreeRow);
            }
        }

        // The new field takes the driver currently chosen in MatrixFieldEditorController.
        newField.setFieldDriver(MatrixFieldEditorController.getCurrentFieldDriver());

        physicalField.getLogicalFields(selectedMode.get()).add(newField);
        dallePane.addDalle(newField);

        addUserAction(new FieldAdditionAction(newField, selectedMode.get()));
    }

    @FXML
    private void removeFieldButtonCicked(MouseEvent t) {
        removeSelectedFields();
    }

    /**
     * The pane removes its selection first and returns the removed fields. Those same objects are
     * then dropped from the mode's list and kept in the undo record.
     */
    private void removeSelectedFields() {
        BoardMode sm = selectedMode.get();

        List<SingleModeLogicalField> sf = dallePane.removeSelectedDalles();

        // With no mode or nothing returned, nothing is removed from the model and nothing is
        // recorded.
        if ((sm == null) || (sf == null)) {
            return;
        }

        for (SingleModeLogicalField f: sf) {
            physicalField.getLogicalFields(sm).remove(f);
        }

        addUserAction(new FieldRemovingAction(sf, sm));
    }

    @FXML
    private void addBindingButtonClicked(MouseEvent t) {
        DataBinding b = new DataBinding();

        // The binding is appended to the selected field's own list, which the table shows while a
        // mode is selected. Outside the customer build the button is enabled only when a field is
        // selected.
        List<DataBinding> list = selectedField.get().getDataBindings();
        list.add(b);

        addUserAction(new ObjectAdditionAction<>(list, b));
    }

    @FXML
    private void removeBindingButtonClicked(MouseEvent t) {
        // Removes the selected row from the field's list; undo appends it back at the end.
        DataBinding b = bindingsTable.getSelectionModel().getSelectedItem();

        List<DataBinding> list = selectedField.get().getDataBindings();
        list.remove(b);

        addUserAction(new ObjectRemovingAction<>(list, b));
    }

    /**
     * Two checks must pass before the dialog closes with approval. The geometry check returns one
     * message or null. The binding check appends problems for every field of every mode to one
     * buffer, so they are all shown together.
     */
    @FXML
    private void okButtonClicked() {
        Window w = dallePane.getScene().getWindow();

        String s = GeometryHelper.checkMultipleFieldContainer(boardModeCombo.getItems(), physicalField);

        if (s != null) {
            PopupHelper.showPopup(s, w);

            return;
        }

        StringBuilder out = new StringBuilder();

        for (BoardMode m: boardModeCombo.getItems()) {
            for (SingleModeLogicalField f : physicalField.getLogicalFields(m)) {
                BindingHelper.checkDataBindings(f.getDataBindings(), f, conf, out);
            }
        }

        if (out.length() != 0) {
            PopupHelper.showPopup(out.toString(), w);

            return;
        }

        finish(true);
    }

    /**
     * Show and hide change only the invisible flag of the selected fields and record no undo step.
     */
    @FXML
    private void showButtonAction() {
        for (RectangularArea a: dallePane.getSelectedDalles()) {
            a.setInvisible(false);
        }
    }

    @FXML
    private void hideButtonAction() {
        for (RectangularArea a: dallePane.getSelectedDalles()) {
            a.setInvisible(true);
        }
    }

    @FXML
    private void cancelButtonClicked() {
        finish(false);
    }

    /**
     * The flag is set before hiding, so code waiting on the window sees the result.
     */
    private void finish(boolean isChangesApproved) {
        changesApproved = isChangesApproved;
        dallePane.getScene().getWindow().hide();
    }

    /**
     * Returns null for text that is not an integer or is negative, and with nonZero also for 0.
     * For example, "0" gives 0 for x but null for width, and "-2" or "abc" give null.
     */
    private static Integer parseDimension(String s, boolean nonZero) {
        try {
            int r = Integer.parseInt(s);

            if (nonZero && r < 1) {
                return null;
            }

            if (r < 0) {
                return null;
            }

            return r;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Applies only when all four fields parse; otherwise the pane is left unchanged and no message
     * is shown.
     */
    private void transformSelectedDalle() {
        Integer x = parseDimension(xField.getText(), false);
        Integer y = parseDimension(yField.getText(), false);
        Integer width = parseDimension(widthField.getText(), true);
        Integer height = parseDimension(heightField.getText(), true);

        if (x == null || y == null ||
                width == null || height == null) {

            return;
        }

        dallePane.transformSelectedDalle(x, y, width, height);
    }

    /**
     * Holds the list returned by the pane. Undo puts the fields back into the model, and into the
     * pane when their mode is shown.
     */
    private class FieldRemovingAction implements UserAction {
        private final List<SingleModeLogicalField> fields;
        private final BoardMode mode;

        public FieldRemovingAction(List<SingleModeLogicalField> fields, BoardMode mode) {
            this.fields = fields;
            this.mode = mode;
        }

        @Override
        public void undo() {
            physicalField.getLogicalFields(mode).addAll(fields);
            if (mode == selectedMode.get()) dallePane.addAllDalles(fields);
        }

        @Override
        public void redo() {
            // Redo removes the fields from the model and asks the pane to remove each one,
            // whatever mode is shown.
            physicalField.getLogicalFields(mode).removeAll(fields);

            for (SingleModeLogicalField f: fields) {
                dallePane.removeDalle(f);
            }
        }
    }

    /**
     * Redo adds to the pane (when the mode is shown) before the model. Undo does the reverse.
     */
    private class FieldAdditionAction implements UserAction {
        private final SingleModeLogicalField field;
        private final BoardMode mode;

        public FieldAdditionAction(SingleModeLogicalField field, BoardMode mode) {
            this.field = field;
            this.mode = mode;
        }

        @Override
        public void undo() {
            // Undo asks the pane to drop the field whichever mode is shown.
            physicalField.getLogicalFields(mode).remove(field);
            dallePane.removeDalle(field);
        }

        @Override
        public void redo() {
            if (mode == selectedMode.get()) dallePane.addDalle(field);
            physicalField.getLogicalFields(mode).add(field);
        }
    }

    /**
     * Undo record for a paste. It holds the pasted copies, re-adds them to the model on redo and
     * removes them on undo, touching the pane only when their mode is shown.
     */
    private class AddFields implements UserAction {
        private BoardMode mode;
        private List<SingleModeLogicalField> fields;

        public AddFields(BoardMode mode, List<SingleModeLogicalField> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        @Override
        public void redo() {
            physicalField.getLogicalFields(mode).addAll(fields);

            if (mode == selectedMode.get()) {
                dallePane.addAllDalles(fields);
            }
        }

        @Override
        public void undo() {
            if (mode == selectedMode.get()) {
                for (SingleModeLogicalField f: fields) {
                    dallePane.removeDalle(f);
                }
            }

            physicalField.getLogicalFields(mode).removeAll(fields);
        }
    }
}
