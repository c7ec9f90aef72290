/*
 * Shows the integer and string constants in two editable tables. Each commit handler writes the
 * new value into the row object, which is the constant in the lists handed over by setData.
 * deconstruct detaches those lists again.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.Format;
import info.jalralor.editor.domain.IntegerConstant;
import info.jalralor.editor.domain.StringConstant;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * Edits the configuration's constants in place: the tables show the live lists, so every commit
 * changes the configuration at once.
 */
public class ConstantDataEditorController implements Initializable, Deconstructable {

    @FXML
    private TableView<IntegerConstant> integerConstantsTable;

    @FXML
    private TableColumn<IntegerConstant, Integer> integerValueColumn;

    @FXML
    private TableView<StringConstant> stringConstantsTable;

    @FXML
    private TableColumn<StringConstant, String> stringValueColumn;

    @FXML
    private TableColumn<StringConstant, Format> stringFormatColumn;

    public static FXMLLoader getLoader() {
        return new FXMLLoader(ConstantDataEditorController.class.getResource("fxml/ConstantDataEditor.fxml"));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // With the full int range, the clamp never changes a parsed value. Text that fails to
        // parse, including a number beyond the int range such as 3000000000, commits
        // Integer.MIN_VALUE.
        integerValueColumn.setCellFactory(TextFieldTableCell.forTableColumn(
                new BoundIntegerStringConverter(Integer.MIN_VALUE, Integer.MAX_VALUE)));
        integerValueColumn.setOnEditCommit(event -> {
            event.getRowValue().setValue(event.getNewValue());
        });

        // The default converter commits the text unchanged, so any string, an empty one included,
        // is stored.
        stringValueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        stringValueColumn.setOnEditCommit(event -> {
            event.getRowValue().setValue(event.getNewValue());
        });

        // Constant strings offer the formats of their datasource.
        stringFormatColumn.setCellFactory(ComboBoxTableCell.forTableColumn(
                Format.getAvailableFormatsForDatasource(Datasource.CONST_STRING)));
        stringFormatColumn.setOnEditCommit(event -> {
            event.getRowValue().setFormat(event.getNewValue());
        });
    }

    public void setData(ObservableList<IntegerConstant> integerConstants, ObservableList<StringConstant> stringConstants) {
        // setItems keeps the given lists themselves, so constants added to or removed from them
        // show up in the tables.
        integerConstantsTable.setItems(integerConstants);
        stringConstantsTable.setItems(stringConstants);
    }

    @Override
    public void deconstruct() {
        // Clearing the items drops the tables' references to the lists passed in by setData.
        integerConstantsTable.setItems(null);
        stringConstantsTable.setItems(null);
    }
}
