/*
 * JavaFX dialog controller that edits, for each board mode, a list of logic pseudofields and a
 * list of RS485 pseudofields, in two tables that show one mode at a time. A caller loads the FXML
 * through getLoader and then calls setBoardConfiguration with the modes and two maps. After the
 * window hides, the caller reads isAccepted. The two maps are shared with the caller and are
 * updated in place: a mode's entries are replaced with copies of the table rows when the user
 * switches away from that mode and again when the dialog closes.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.LogicAction;
import info.jalralor.editor.domain.LogicCondition;
import info.jalralor.editor.domain.LogicPseudofield;
import info.jalralor.editor.domain.Rs485Action;
import info.jalralor.editor.domain.Rs485Pseudofield;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

public class LogicPseudofieldEditor
    implements Initializable, Deconstructable
{
    @FXML
    private Button addFieldButton;

    @FXML
    private Button removeFieldButton;

    @FXML
    private Button addRs485FieldButton;


    @FXML
    private Button removeRs485FieldButton;

    @FXML
    private ComboBox<BoardMode> modeCombo;


    @FXML
    private TableColumn<LogicPseudofield, info.jalralor.editor.domain.LogicCondition> conditionColumn;

    @FXML
    private TableColumn<LogicPseudofield, info.jalralor.editor.domain.LogicAction> actionColumn;

    @FXML
    private TableColumn<LogicPseudofield, Integer> indexColumn;

    @FXML
    private TableColumn<LogicPseudofield, Integer> param1Column;

    @FXML
    private TableColumn<LogicPseudofield, Integer> param2Column;

    @FXML
    private TableView<LogicPseudofield> fieldsTable;


    @FXML
    private TableColumn<Rs485Pseudofield, Rs485Action> rs485ActionColumn;

    @FXML
    private TableColumn<Rs485Pseudofield, Integer> rs485AddressColumn;

    @FXML
    private TableColumn<Rs485Pseudofield, info.jalralor.editor.domain.Datasource> rs458DatasourceColumn;

    @FXML
    private TableColumn<Rs485Pseudofield, Integer> rs485IndexColumn;

    @FXML
    private TableView<Rs485Pseudofield> rs485FieldsTable;

    /**
     * Caller-owned maps keyed by mode. Entries are created lazily by getFields and getRs485Fields
     * and are replaced, not mutated, when table contents are saved back.
     */
    private Map<BoardMode, List<LogicPseudofield>> fields;
    private Map<BoardMode, List<Rs485Pseudofield>> rs485Fields;

    /**
     * Stays false until finish runs, so a window closed by other means reports not accepted.
     */
    private boolean accepted;

    /**
     * The path is resolved relative to this class's package on the classpath.
     */
    public static FXMLLoader getLoader()
    {
        return new FXMLLoader(LogicPseudofieldEditor.class.getResource("fxml/LogicPseudofieldEditor.fxml"));
    }

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {

    }

    /**
     * Must be called once after the FXML is loaded and before the dialog is used, because every
     * binding, cell factory and commit handler is set up here. The initial selection of index 0
     * happens before the listener is added, so that mode's rows are shown directly and nothing is
     * saved for it.
     */
    public void setBoardConfiguration(ObservableList<BoardMode> modes,
                                      Map<BoardMode, List<LogicPseudofield>> fields,
                                      Map<BoardMode, List<Rs485Pseudofield>> rs485Fields)
    {
        this.fields = fields;
        this.rs485Fields = rs485Fields;
        addFieldButton.disableProperty().bind(modeCombo.getSelectionModel().selectedItemProperty().isNull());
        addRs485FieldButton.disableProperty().bind(modeCombo.getSelectionModel().selectedItemProperty().isNull());
        modeCombo.setItems(modes);
        if(!modes.isEmpty()) {
            modeCombo.getSelectionModel().select(0);
            showItemsForMode(modes.get(0));
        }
        // Order matters here: the outgoing mode's visible rows are saved before the tables are
        // refilled. If the order were reversed, showItemsForMode would replace the table lists and
        // the unsaved adds and removes would be lost.
        modeCombo.getSelectionModel().selectedItemProperty().addListener((observed, oldMode,  newMode) -> {
            if(oldMode != null) {
                saveFieldsFromTable(oldMode);
            }
            if(newMode != null) {
                showItemsForMode(newMode);
            }
        });

        removeFieldButton.disableProperty().bind(fieldsTable.getSelectionModel().selectedItemProperty().isNull());
        removeRs485FieldButton.disableProperty().bind(rs485FieldsTable.getSelectionModel().selectedItemProperty().isNull());

        conditionColumn.setCellFactory(ComboBoxTableCell.forTableColumn(LogicCondition.values()));
        // Commit handlers write straight into the row object. Rows are shared with the lists in
        // the maps, so these edits reach the caller's objects at once, even if the dialog is later
        // rejected.
        conditionColumn.setOnEditCommit(event -> {
            event.getRowValue().setCondition(event.getNewValue());
        });

        actionColumn.setCellFactory(ComboBoxTableCell.forTableColumn(LogicAction.values()));
        actionColumn.setOnEditCommit(event -> {
            event.getRowValue().setAction(event.getNewValue());
        });

        // Index, param1 and param2 cells parse text with a converter that is given the bounds 0
        // and 1024.
        indexColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 1024)));
        indexColumn.setOnEditCommit(event -> {
            event.getRowValue().setIndex(event.getNewValue());
        });
        param1Column.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 1024)));
        param1Column.setOnEditCommit(event -> {
            event.getRowValue().setParam1(event.getNewValue());
        });
        param2Column.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 1024)));
        param2Column.setOnEditCommit(event -> {
            event.getRowValue().setParam2(event.getNewValue());
        });

        rs485ActionColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Rs485Action.values()));
        rs485ActionColumn.setOnEditCommit(event -> {
            event.getRowValue().setAction(event.getNewValue());
        });
        // Only two datasource constants are offered here, not the whole enum.
        rs458DatasourceColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Datasource.TRANSIENT_INT, Datasource.TIMER));
        rs458DatasourceColumn.setOnEditCommit(event -> {
            event.getRowValue().setDatasource(event.getNewValue());
        });
        // Slave address and element index use a converter with the bounds 0 and 255.
        rs485AddressColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 255)));
        rs485AddressColumn.setOnEditCommit(event -> {
            event.getRowValue().setSlaveAddress(event.getNewValue());
        });
        rs485IndexColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BoundIntegerStringConverter(0, 255)));
        rs485IndexColumn.setOnEditCommit(event -> {
            event.getRowValue().setDatasourceElementIndex(event.getNewValue());
        });
    }

    /**
     * Each table gets a new observable list that copies the stored list. Adds and removes
     * therefore change only the table until saveFieldsFromTable or finish writes them back.
     */
    private void showItemsForMode(BoardMode m) {
        fieldsTable.setItems(FXCollections.observableArrayList(getFields(m)));
        rs485FieldsTable.setItems(FXCollections.observableArrayList(getRs485Fields(m)));
    }

    /**
     * Stores fresh ArrayList copies, so later table edits do not alias the saved lists.
     */
    private void saveFieldsFromTable(BoardMode m) {
        fields.put(m, new ArrayList<>(fieldsTable.getItems()));
        rs485Fields.put(m, new ArrayList<>(rs485FieldsTable.getItems()));
    }


    /**
     * For a mode with no key yet, an empty list is created and stored. Viewing a mode therefore
     * adds an entry to the caller's map even if no rows are added.
     */
    private List<LogicPseudofield> getFields(BoardMode m) {
        if(fields.containsKey(m)) {
            return fields.get(m);
        }
        else {
            List<LogicPseudofield> r = new ArrayList<>();
            fields.put(m, r);
            return r;
        }
    }

    private List<Rs485Pseudofield> getRs485Fields(BoardMode m) {
        if(rs485Fields.containsKey(m)) {
            return rs485Fields.get(m);
        }
        else {
            List<Rs485Pseudofield> r = new ArrayList<>();
            rs485Fields.put(m, r);
            return r;
        }
    }


    /**
     * Replaces the combo items with an empty list, which detaches the caller's mode list from the
     * control.
     */
    @Override
    public void deconstruct()
    {
        modeCombo.setItems(FXCollections.observableArrayList());
    }

    @FXML
    private void changesAccepted() {
        finish(true);
    }

    @FXML
    private void changesRejected() {
        finish(false);
    }

    /**
     * Appends a default row to the current mode's table only. The button is disabled while no mode
     * is selected, and the row reaches the map on a mode switch or on finish.
     */
    @FXML
    private void addField() {
        if(fieldsTable.getItems() != null) {
            fieldsTable.getItems().add(new LogicPseudofield());
        }
    }

    @FXML
    private void removeField() {
        // List.remove(Object) removes the first row equal to the selection. The button binding
        // disables this action when nothing is selected.
        if(fieldsTable.getItems() != null && fieldsTable.getSelectionModel().getSelectedItem() != null) {
            fieldsTable.getItems().remove(fieldsTable.getSelectionModel().getSelectedItem());
        }
    }

    @FXML
    private void addRs485Field() {
        if(rs485FieldsTable.getItems() != null) {
            rs485FieldsTable.getItems().add(new Rs485Pseudofield());
        }
    }

    @FXML
    private void removeRs485Field() {
        if(rs485FieldsTable.getItems() != null && rs485FieldsTable.getSelectionModel().getSelectedItem() != null) {
            rs485FieldsTable.getItems().remove(rs485FieldsTable.getSelectionModel().getSelectedItem());
        }
    }


    public boolean isAccepted()
    {
        return accepted;
    }

    /**
     * Both accept and reject store the visible rows for the selected mode before the window hides.
     * If no mode is selected, nothing is written. Hiding goes through the combo's scene, so the
     * controller's view must already be in a shown window.
     */
    private void finish(boolean accepted) {
        this.accepted = accepted;
        if(modeCombo.getSelectionModel().getSelectedItem() != null && fieldsTable.getItems() != null) {
            fields.put(modeCombo.getSelectionModel().getSelectedItem(), new ArrayList<>(fieldsTable.getItems()));
        }
        if(modeCombo.getSelectionModel().getSelectedItem() != null && rs485FieldsTable.getItems() != null) {
            rs485Fields.put(modeCombo.getSelectionModel().getSelectedItem(), new ArrayList<>(rs485FieldsTable.getItems()));
        }
        modeCombo.getScene().getWindow().hide();
    }
}
