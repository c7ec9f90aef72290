/*
 * Runs a JavaFX editor dialog for a single-row layout of fields. A DallePane shows each
 * container's logical field, and a table edits that field's data bindings for the mode chosen in a
 * combo. setBoardConfiguration must be called after FXML initialization: it fills the pane, the
 * modes and the drivers, and hands over the physicalFields list that every handler edits in place.
 * Each change to that list, the pane or a binding list is recorded through addUserAction as a
 * UserAction with undo and redo. OK closes the window only after overlap, gap and binding checks
 * pass, and stores the result in changesApproved.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.FieldDriver;
import info.jalralor.editor.domain.Format;
import info.jalralor.editor.domain.ModuleType;
import info.jalralor.editor.domain.MultimodeLogicalField;
import info.jalralor.editor.domain.Rectangle;
import info.jalralor.editor.domain.SingleFieldContainer;
import info.jalralor.editor.util.BindingHelper;
import info.jalralor.editor.util.GeometryHelper;
import info.jalralor.editor.util.PopupHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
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

/**
 * The normal clipboard payload is one binding list per selected field; the alt payload is whole
 * containers.
 */
public class LinearFieldEditorController extends BasicEditor<List<DataBinding>,SingleFieldContainer> implements Initializable, Deconstructable {

    @FXML
    private DallePane<MultimodeLogicalField> dallePane;
    @FXML
    private TableView<DataBinding> bindingsTable;
    @FXML
    private TableColumn<DataBinding, Datasource> datasourceColumn;
    @FXML
    private TableColumn<DataBinding, Integer> datasourceCellColumn;
    @FXML
    private TableColumn<DataBinding, Format> formatColumn;
    @FXML
    private TableColumn<DataBinding, Integer> durationItemColumn;
    @FXML
    private TableColumn<DataBinding, Integer> defaultFontColumn;
    @FXML
    private ComboBox<FieldDriver> driverCombo;
    @FXML
    private TextField fieldNameField;
    @FXML
    private ComboBox<BoardMode> boardModeCombo;
    @FXML
    private Button addDalleButton;
    @FXML
    private Button removeDalleButton;
    @FXML
    private Button addBindingButton;
    @FXML
    private Button removeBindingButton;
    @FXML
    private ComboBox<ModuleType> typeCombo;
    @FXML
    private TextField moduleCount;

    /**
     * Both properties are bound in initialize, so they only mirror the pane selection and the mode
     * combo; calling set on a bound JavaFX property throws.
     */
    private ObjectProperty<MultimodeLogicalField> selectedField = new SimpleObjectProperty<>();
    private ObjectProperty<BoardMode> selectedMode = new SimpleObjectProperty<>();
    /**
     * Null until setBoardConfiguration runs, and the caller's own list after that, so each add or
     * remove here changes the caller's data directly.
     */
    private ObservableList<SingleFieldContainer> physicalFields;
    /**
     * Stays false unless finish(true) runs from a successful OK.
     */
    private boolean changesApproved;
    /**
     * Read only by the binding checks in okButtonClicked.
     */
    private BoardConfiguration conf;

    /**
     * The FXML path is resolved relative to this class's package.
     */
    public static FXMLLoader getLoader() {
        return new FXMLLoader(LinearFieldEditorController.class.getResource("fxml/LinearFieldEditor.fxml"));
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        attachEventListeners(dallePane.sceneProperty());
        attachDallePaneActionHistory(dallePane);
        selectedMode.bind(boardModeCombo.valueProperty());
        selectedField.bind(dallePane.selectedDalleProperty());

        // Each new scene gets a Ctrl+Delete handler that deletes the selected fields; it replaces
        // any onKeyPressed handler the scene already had.
        dallePane.sceneProperty().addListener((ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) -> {
            newScene.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.DELETE && event.isControlDown()) {
                    deleteSelectedFields();
                }
            });
        });
        
        // Moves the editors from the old field to the new one. Each unbind comes before its reset,
        // because clearing text or value while still bound would write a blank name or null type
        // into the previously selected field.
        dallePane.setOnDalleSelected(event -> {
            if (event.getPreviouslySelectedDalle() != null) {
                fieldNameField.textProperty().unbindBidirectional(event.getPreviouslySelectedDalle().nameProperty());
                fieldNameField.setText("");
                typeCombo.valueProperty().unbindBidirectional(findContainerByField(event.getPreviouslySelectedDalle()).moduleTypeProperty());
                typeCombo.setValue(null);
            }
            // The table is reset to an empty list first, so it shows nothing when no field or no
            // mode is selected instead of the old field's bindings.
            bindingsTable.itemsProperty().unbind();
            bindingsTable.setItems(FXCollections.observableArrayList());
            if (event.getSelectedDalle() != null) {
                fieldNameField.textProperty().bindBidirectional(event.getSelectedDalle().nameProperty());
                typeCombo.valueProperty().bindBidirectional(findContainerByField(event.getSelectedDalle()).moduleTypeProperty());
                // This local shadows the field of the same name and reads the combo directly.
                BoardMode selectedMode = boardModeCombo.getValue();
                if (selectedMode != null) {
                    bindingsTable.itemsProperty().bind(event.getSelectedDalle().getDataBindings(selectedMode));
                }
                // The count is only copied into the text box; changes go back through the
                // key-released handler below.
                moduleCount.setText(Integer.toString(findContainerByField(event.getSelectedDalle()).getModuleCount()));
            }
            // Selecting the first row also fires the row listener, which sets up the format
            // choices for that binding.
            if (bindingsTable.getItems() != null && !bindingsTable.getItems().isEmpty()) {
                bindingsTable.getSelectionModel().select(0);
            }
        });
        // Integer cells go through BoundIntegerStringConverter with bounds 0..15, 0..255 and
        // 0..63; the enum columns offer all values.
        datasourceColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Datasource.values()));
        formatColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Format.values()));
        durationItemColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 15)));
        datasourceCellColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 255)));
        defaultFontColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 63)));

        TableHelper.attachCommitListeners(this, datasourceColumn, datasourceCellColumn, formatColumn, durationItemColumn, defaultFontColumn);

        // The format cell factory applies to the whole column, so it is rebuilt with the formats
        // of the selected binding each time the selected row changes.
        bindingsTable.getSelectionModel().selectedIndexProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            DataBinding b = bindingsTable.getSelectionModel().getSelectedItem();
            if (b == null) {
                return;
            }
            formatColumn.setCellFactory(ComboBoxTableCell.forTableColumn(b.getAvalableFormats()));
        });
        BooleanBinding dalleNotSelected = dallePane.selectedDalleProperty().isNull();
        BooleanBinding bindingNotSelected = bindingsTable.getSelectionModel().selectedItemProperty().isNull();
        fieldNameField.disableProperty().bind(dalleNotSelected);
        bindingsTable.disableProperty().bind(dalleNotSelected);
        // Bindings are stored per mode, so adding one needs both a field and a mode.
        addBindingButton.disableProperty().bind(dalleNotSelected.or(selectedMode.isNull()));
        removeBindingButton.disableProperty().bind(bindingNotSelected);
        typeCombo.disableProperty().bind(dalleNotSelected);
        moduleCount.disableProperty().bind(dalleNotSelected);
        typeCombo.setItems(FXCollections.observableArrayList(ModuleType.ITS80, ModuleType.ITS120, ModuleType.ITS200_12, ModuleType.ITS200_15, ModuleType.ITS280, ModuleType.ITS280_1, ModuleType.ITS400,
                ModuleType.ITT38_4, ModuleType.ITT57_4, ModuleType.ITT90_4_12, ModuleType.ITT90_4_18, ModuleType.ITT90_6_1, ModuleType.ITT90_6_2, ModuleType.ITT90_6_3, ModuleType.ITT90_6_4, ModuleType.ITT90_6_5, ModuleType.ITT90_6_6,
                ModuleType.ITT130_12, ModuleType.ITT130_18, ModuleType.ITT130_4_12, ModuleType.ITT130_4_18, ModuleType.ITT130_5_1, ModuleType.ITT130_5_2, ModuleType.ITT130_5_3, ModuleType.ITT130_5_4, ModuleType.ITT130_5_5, ModuleType.ITT130_5_3_18,
                ModuleType.ITT200_15, ModuleType.ITT200_24, ModuleType.ITT200_4_12, ModuleType.ITT200_4_15, ModuleType.ITTC200_4_12, ModuleType.ITTC200_4_15, ModuleType.ITT300_24, ModuleType.ITT300_30, ModuleType.ITT500, ModuleType.ITT700, ModuleType.ITT1000));
        // One row of cells; addFieldButtonClicked places new fields by X only.
        dallePane.setCellSize(60);
        dallePane.setCellCountY(1);
        // Parses the text on every key release. "12" sets 12, while "0", "-3", "" or "1a" leave
        // the count unchanged. No undo entry is recorded for this change.
        moduleCount.setOnKeyReleased(event -> {
            if (dallePane.getSelectedDalle() == null) {
                return;
            }
            String txt = moduleCount.getText();
            try {
                int c = Integer.parseInt(txt);
                if (c > 0) {
                    findContainerByField(dallePane.getSelectedDalle()).setModuleCount(c);
                }
            } catch (NumberFormatException e) {
                // non-numeric input is ignored until it becomes a valid count
            }
        });
    }

    /**
     * Runs only when a mode is chosen and the number of selected fields equals the number of
     * clipboard lists. The i-th list goes to the i-th selected field, so copying 2 fields and
     * pasting onto 3 does nothing.
     */
    @Override
    protected void pasteFromClipboard(List<List<DataBinding>> content) {
        if (selectedMode.get() == null) {
            return;
        }
        List<MultimodeLogicalField> fs = dallePane.getSelectedDalles();
        if (fs.size() != content.size()) {
            return;
        }
        List<MultimodeLogicalField> fields = new ArrayList<>();
        List<List<DataBinding>> bindings = new ArrayList<>();
        Iterator<List<DataBinding>> it = content.iterator();
        for (MultimodeLogicalField f : fs) {
            List<DataBinding> tmp = new ArrayList<>();
            // Each binding is copied, so pasting the same clipboard twice never puts one
            // DataBinding object into two lists.
            for (DataBinding b : it.next()) {
                tmp.add(new DataBinding(b));
            }
            fields.add(f);
            // The action keeps the same instances that were added, so undo removes exactly these.
            bindings.add(new ArrayList(tmp));
            f.getDataBindings(selectedMode.get()).get().addAll(tmp);
        }
        addUserAction(new AddBindings(selectedMode.get(), fields, bindings));
        // The confirmation popup appears only when more than one field received bindings.
        if (dallePane.getSelectedDalles().size() > 1) {
            PopupHelper.showPopup("Добавлены привязки к источникам данных", dallePane.getScene().getWindow());
        }
    }

    /**
     * Returns null when no mode is chosen. Otherwise it returns one shallow list per selected
     * field, in selection order, which pasteFromClipboard relies on; the bindings themselves are
     * copied at paste time.
     */
    @Override
    protected List<List<DataBinding>> getClipboardContent() {
        if (selectedMode.get() == null) {
            return null;
        }
        List<List<DataBinding>> result = new ArrayList<>();
        for (MultimodeLogicalField f : dallePane.getSelectedDalles()) {
            result.add(new ArrayList(f.getDataBindings(selectedMode.get()).get()));
        }
        return result;
    }

    /**
     * Takes a snapshot of each field's list before clearing it, so RemoveBindings.undo can put the
     * same bindings back.
     */
    @Override
    protected void removeCutContent() {
        if (selectedMode.get() == null) {
            return;
        }
        List<MultimodeLogicalField> fields = new ArrayList<>();
        List<List<DataBinding>> bindings = new ArrayList<>();
        for (MultimodeLogicalField f : dallePane.getSelectedDalles()) {
            fields.add(f);
            bindings.add(new ArrayList(f.getDataBindings(selectedMode.get()).get()));
            f.getDataBindings(selectedMode.get()).get().clear();
        }
        addUserAction(new RemoveBindings(selectedMode.get(), fields, bindings));
    }

    /**
     * Containers are matched to the selected fields by identity and copied, so later edits don't
     * reach the clipboard.
     */
    @Override
    protected List<SingleFieldContainer> getAltClipboardContent() {
        List<SingleFieldContainer> result = new ArrayList<>();
        for (MultimodeLogicalField f : dallePane.getSelectedDalles()) {
            for (SingleFieldContainer c : physicalFields) {
                if (c.getLogicalField() == f) {
                    result.add(new SingleFieldContainer(c));
                }
            }
        }
        return result;
    }

    @Override
    protected void removeAltCutContent() {
        deleteSelectedFields();
    }

    /**
     * Copies again so that one clipboard can be pasted repeatedly without sharing containers.
     * Positions stay as copied; overlaps are only reported when OK is pressed.
     */
    @Override
    protected void altPasteFromClipboard(List<SingleFieldContainer> content) {
        List<SingleFieldContainer> copy = new ArrayList<>();
        for (SingleFieldContainer c : content) {
            copy.add(new SingleFieldContainer(c));
        }
        physicalFields.addAll(copy);
        List<MultimodeLogicalField> tmp = new ArrayList<>();
        for (SingleFieldContainer c : copy) {
            tmp.add(c.getLogicalField());
        }
        dallePane.addAllDallesAndSelect(tmp);
        addUserAction(new AddMultipleDalles(copy));
    }

    /**
     * Empties the mode combo and detaches the selected field's name and type from the controls, so
     * the model is no longer tied to this dialog's widgets. The caller's modes list is not
     * changed, because the combo gets a new list.
     */
    @Override
    public void deconstruct() {
        boardModeCombo.setItems(FXCollections.observableArrayList());
        if (dallePane.getSelectedDalle() != null) {
            bindingsTable.itemsProperty().unbind();
            MultimodeLogicalField sf = dallePane.getSelectedDalle();
            fieldNameField.textProperty().unbindBidirectional(sf.nameProperty());
            typeCombo.valueProperty().unbindBidirectional(findContainerByField(sf).moduleTypeProperty());
        }
    }

    /**
     * Resets the pane to the given containers. Drivers offered are DYNAMIC/STATIC for string
     * fields and SEGMENT/SEGMENT_FULL otherwise. The first container with a non-null driver picks
     * the selection; if none has one, the first option is chosen.
     */
    public void setBoardConfiguration(BoardConfiguration conf, ObservableList<BoardMode> modes, ObservableList<SingleFieldContainer> fields, boolean stringFields) {
        dallePane.removeAllDalles();
        for (SingleFieldContainer f : fields) {
            dallePane.addDalle(f.getLogicalField());
        }
        boardModeCombo.setItems(modes);
        FieldDriver[] drivers;
        if (stringFields) {
            drivers = new FieldDriver[]{FieldDriver.DYNAMIC, FieldDriver.STATIC};
        } else {
            drivers = new FieldDriver[]{FieldDriver.SEGMENT, FieldDriver.SEGMENT_FULL};
        }
        driverCombo.setItems(FXCollections.observableArrayList(drivers));
        FieldDriver drv = getFieldDriver(fields);
        if (drv != null) {
            driverCombo.getSelectionModel().select(drv);
        } else {
            driverCombo.getSelectionModel().select(0);
        }
        if (!modes.isEmpty()) {
            boardModeCombo.getSelectionModel().select(0);
        }
        // physicalFields is set only after the combos, so on the first call driverSelected, if it
        // runs during the selection above, finds it null and writes no driver into the fields.
        this.physicalFields = fields;
        this.conf = conf;

    }

    /**
     * One driver applies to every container; choosing it overwrites each field's driver, and no
     * undo entry is recorded.
     */
    @FXML
    private void driverSelected(ActionEvent t) {
        if (physicalFields != null) {
            setFieldDriver(driverCombo.getSelectionModel().getSelectedItem(), physicalFields);
        }
    }

    /**
     * Returns the first non-null driver in list order, or null when none is set.
     */
    private FieldDriver getFieldDriver(List<SingleFieldContainer> fields) {
        for (SingleFieldContainer c : fields) {
            if (c.getLogicalField().getFieldDriver() != null) {
                return c.getLogicalField().getFieldDriver();
            }
        }
        return null;
    }

    private void setFieldDriver(FieldDriver drv, List<SingleFieldContainer> list) {
        for (SingleFieldContainer c : list) {
            c.getLogicalField().setFieldDriver(drv);
        }
    }

    public ObservableList<SingleFieldContainer> getPhysicalField() {
        return physicalFields;
    }

    public void setCellCountX(int v) {
        dallePane.setCellCountX(v);
    }

    public int getCellCountX() {
        return dallePane.getCellCountX();
    }

    /**
     * Places the new field just right of the rightmost one. If the right edges are 3 and 7, the
     * new X is max(3+1, 7+1) = 8; with no fields it is 0. It takes the driver currently chosen in
     * the combo.
     */
    @FXML
    private void addFieldButtonClicked(MouseEvent t) {
        int rightmostCellPos = 0;
        for (SingleFieldContainer c : physicalFields) {
            rightmostCellPos = Math.max(c.getLogicalField().getRightX() + 1, rightmostCellPos);
        }
        SingleFieldContainer newPhysicalField = new SingleFieldContainer();
        newPhysicalField.getLogicalField().setFieldDriver(driverCombo.getValue());
        physicalFields.add(newPhysicalField);
        newPhysicalField.getLogicalField().setX(rightmostCellPos);
        dallePane.addDalle(newPhysicalField.getLogicalField());
        addUserAction(new DalleAdditionAction(newPhysicalField));
    }

    public boolean isChangesApproved() {
        return changesApproved;
    }

    @FXML
    private void removeFieldButtonClicked(MouseEvent t) {
        deleteSelectedFields();
    }

    /**
     * The selection is read before the pane removes the dalles, so its editors can still be
     * detached afterwards. Each removed field is matched to its container by identity. One undo
     * entry is recorded even when nothing was removed.
     */
    protected void deleteSelectedFields() {
        MultimodeLogicalField selectedLogicalField = selectedField.get();
        List<MultimodeLogicalField> removedFields = dallePane.removeSelectedDalles();
        List<SingleFieldContainer> deletedPhysicalFields = new ArrayList<>();
        for (MultimodeLogicalField f : removedFields) {
            SingleFieldContainer selectedPhysicalField = null;
            for (SingleFieldContainer sf : physicalFields) {
                if (sf.getLogicalField() == f) {
                    selectedPhysicalField = sf;
                    break;
                }
            }
            if (selectedPhysicalField != null) {
                physicalFields.remove(selectedPhysicalField);
                deletedPhysicalFields.add(selectedPhysicalField);
            }
        }

        addUserAction(new DalleRemovingAction(deletedPhysicalFields));
        disablePropertyEditors(selectedLogicalField);
    }

    /**
     * A null f means nothing was selected, so there is nothing to detach.
     */
    private void disablePropertyEditors(MultimodeLogicalField f) {
        if (f != null) {
            fieldNameField.textProperty().unbindBidirectional(f.nameProperty());
            fieldNameField.setText("");
            bindingsTable.itemsProperty().unbind();
            if (bindingsTable.getItems() != null) {
                bindingsTable.getItems().clear();
            }
        }
    }

    /**
     * The new empty binding goes into the list the table is bound to, so it appears at once; undo
     * removes that same object.
     */
    @FXML
    private void addBindingButtonClicked(MouseEvent t) {
        if (!isFieldAndModeSelected()) {
            return;
        }
        List<DataBinding> list = selectedField.get().getDataBindings(selectedMode.get()).get();
        DataBinding b = new DataBinding();
        list.add(b);
        addUserAction(new ObjectAdditionAction<>(list, b));
    }

    /**
     * Removes the selected row from the current mode's list of the selected field and records the
     * removal for undo.
     */
    @FXML
    private void removeBindingButtonClicked(MouseEvent t) {
        DataBinding b = bindingsTable.getSelectionModel().getSelectedItem();
        if (b == null) {
            return;
        }
        List<DataBinding> list = selectedField.get().getDataBindings(selectedMode.get()).get();
        list.remove(b);
        addUserAction(new ObjectRemovingAction<>(list, b));
    }

    /**
     * Switches the table to the new mode's list of the selected field; if no field or no mode is
     * selected, the table stays as it is.
     */
    @FXML
    private void boardModeSelected(ActionEvent t) {
        if (!isFieldAndModeSelected()) {
            return;
        }
        bindingsTable.itemsProperty().unbind();
        bindingsTable.itemsProperty().bind(selectedField.get().getDataBindings(selectedMode.get()));
    }

    /**
     * Checks run in order and stop at the first failure: overlaps, then gaps inside the rectangle
     * (0, 0, 1024, 1), then the binding checks for every field in every mode of the combo. Binding
     * problems are collected into one message, and any text blocks closing.
     */
    @FXML
    private void okButtonClicked(MouseEvent t) {
        Window w = fieldNameField.getScene().getWindow();
        if (GeometryHelper.haveOverlaps(physicalFields)) {
            PopupHelper.showPopup("Некоторые из полей пересекаются", w);
            return;
        }
        if (GeometryHelper.haveGaps(new Rectangle(0, 0, 1024, 1), physicalFields, false)) {
            PopupHelper.showPopup("Есть зазоры между полями", w);
            return;
        }
        StringBuilder out = new StringBuilder();
        for (SingleFieldContainer c : physicalFields) {
            MultimodeLogicalField f = c.getLogicalField();
            for (BoardMode m : boardModeCombo.getItems()) {
                BindingHelper.checkDataBindings(f.getDataBindings(m).get(), f, conf, out);
            }
        }
        if (out.length() != 0) {
            PopupHelper.showPopup(out.toString(), w);
            return;
        }
        finish(true);
    }

    @FXML
    private void cancelButtonClicked(MouseEvent t) {
        finish(false);
    }

    /**
     * Guards the handlers that need both a field and a mode to reach a binding list.
     */
    private boolean isFieldAndModeSelected() {
        return selectedField.get() != null && selectedMode.get() != null;
    }

    /**
     * Hides the window; the caller reads isChangesApproved afterwards to decide whether to keep
     * the edits.
     */
    private void finish(boolean isChangesApproved) {
        this.changesApproved = isChangesApproved;
        dallePane.getScene().getWindow().hide();
    }

    /**
     * Matches with equals, unlike the identity checks elsewhere, and throws when no container
     * holds f, so callers must pass a field that is on the pane.
     */
    private SingleFieldContainer findContainerByField(MultimodeLogicalField f) {
        for (SingleFieldContainer c : physicalFields) {
            if (c.getLogicalField().equals(f)) {
                return c;
            }
        }
        throw new RuntimeException("Field has no container");
    }

    /**
     * Undo re-adds containers at the end of physicalFields, so list order after undo can differ
     * from the order before deletion.
     */
    private class DalleRemovingAction implements UserAction {

        private final List<SingleFieldContainer> target;

        public DalleRemovingAction(List<SingleFieldContainer> target) {
            this.target = target;
        }

        @Override
        public void undo() {
            for (SingleFieldContainer c : target) {
                physicalFields.add(c);
                dallePane.addDalle(c.getLogicalField());
            }
        }

        @Override
        public void redo() {
            // Redo takes the dalles off the pane before removing the containers, the reverse of
            // undo.
            for (SingleFieldContainer c : target) {
                dallePane.removeDalle(c.getLogicalField());
                physicalFields.remove(c);
            }
        }
    }

    /**
     * Undoes a single Add Field click by removing that same container and its dalle; redo adds
     * them back.
     */
    private class DalleAdditionAction implements UserAction {

        private final SingleFieldContainer target;

        public DalleAdditionAction(SingleFieldContainer target) {
            this.target = target;
        }

        @Override
        public void undo() {
            dallePane.removeDalle(target.getLogicalField());
            physicalFields.remove(target);
        }

        @Override
        public void redo() {
            physicalFields.add(target);
            dallePane.addDalle(target.getLogicalField());
        }

    }

    /**
     * Undo removes the dalles first, then the containers with removeAll; redo adds them back in
     * list order.
     */
    private class AddMultipleDalles implements UserAction {

        private List<SingleFieldContainer> fields;

        public AddMultipleDalles(List<SingleFieldContainer> fields) {
            this.fields = fields;
        }

        @Override
        public void redo() {
            physicalFields.addAll(fields);
            for (SingleFieldContainer c : fields) {
                dallePane.addDalle(c.getLogicalField());
            }
        }

        @Override
        public void undo() {
            for (SingleFieldContainer c : fields) {
                dallePane.removeDalle(c.getLogicalField());
            }
            physicalFields.removeAll(fields);
        }
    }

    /**
     * fields and bindings line up by position; undo gives each field back its snapshot, and redo
     * clears the field's list for that mode again.
     */
    private static class RemoveBindings implements UserAction {

        private BoardMode mode;
        private List<MultimodeLogicalField> fields;
        private List<List<DataBinding>> bindings;

        public RemoveBindings(BoardMode mode, List<MultimodeLogicalField> fields, List<List<DataBinding>> bindings) {
            this.mode = mode;
            this.fields = fields;
            this.bindings = bindings;
        }

        @Override
        public void redo() {
            for (MultimodeLogicalField f : fields) {
                f.getDataBindings(mode).get().clear();
            }
        }

        @Override
        public void undo() {
            Iterator<List<DataBinding>> it = bindings.iterator();
            for (MultimodeLogicalField f : fields) {
                f.getDataBindings(mode).get().addAll(it.next());
            }
        }

    }

    /**
     * Pairs each field with the list added to it, by position. Undo uses removeAll, which drops
     * every element equal to one of the added bindings.
     */
    public static class AddBindings implements UserAction {

        private final BoardMode mode;
        private final List<MultimodeLogicalField> fields;
        private final List<List<DataBinding>> bindings;

        public AddBindings(BoardMode mode, List<MultimodeLogicalField> fields, List<List<DataBinding>> bindings) {
            this.mode = mode;
            this.fields = fields;
            this.bindings = bindings;
        }

        @Override
        public void redo() {
            Iterator<List<DataBinding>> it = bindings.iterator();
            for (MultimodeLogicalField f : fields) {
                f.getDataBindings(mode).get().addAll(it.next());
            }
        }

        @Override
        public void undo() {
            Iterator<List<DataBinding>> it = bindings.iterator();
            for (MultimodeLogicalField f : fields) {
                f.getDataBindings(mode).get().removeAll(it.next());
            }
        }
    }
}
