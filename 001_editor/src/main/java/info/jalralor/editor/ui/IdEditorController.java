/*
 * Controller for the FXML view returned by getLoader, with two linked tables: selecting a board
 * mode fills the fields table with that mode's logical fields from the BoardConfiguration.
 * setBoardConfiguration must be called before any mode is selected, because the selection listener
 * dereferences the configuration. deconstruct empties both tables, and the export handler writes
 * the configuration to a file the user picks.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.LogicalField;
import info.jalralor.editor.util.ConfExportHelper;
import info.jalralor.editor.util.PopupHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class IdEditorController implements Initializable, Deconstructable {

    @FXML
    private TableView<BoardMode> modesTable;

    @FXML
    private TableView<LogicalField> fieldsTable;

    private BoardConfiguration boardConfiguration;

    public static FXMLLoader getLoader() {
        return new FXMLLoader(IdEditorController.class.getResource("fxml/IdEditor.fxml"));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        modesTable.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<BoardMode>() {
                    @Override
                    public void changed(ObservableValue<? extends BoardMode> ov,
                                        BoardMode oldMode, BoardMode newMode) {
                        // newMode is null when the selection is cleared, and it is passed on to
                        // getAllLogicalFields as is.
                        fieldsTable.setItems(boardConfiguration.getAllLogicalFields(newMode));
                    }
                });
    }

    @Override
    public void deconstruct() {
        // Setting the items to null detaches both tables from the configuration's lists.
        modesTable.setItems(null);
        fieldsTable.setItems(null);
    }

    public void setBoardConfiguration(BoardConfiguration c) {
        boardConfiguration = c;
        // Fills only the modes table; the fields table stays as it is until a mode is selected.
        modesTable.setItems(c.getModes());
    }

    @FXML
    private void exportButtonClicked(MouseEvent event) {
        Window window = modesTable.getScene().getWindow();
        FileChooser chooser = new FileChooser();
        // Returns null when the dialog is cancelled, and then nothing is written.
        File file = chooser.showSaveDialog(window);
        if (file != null) {
            try {
                ConfExportHelper.exportBoardConfiguration(boardConfiguration,
                        new FileOutputStream(file));
            } catch (IOException ex) {
                // An IOException from opening or writing the file shows a popup over the same
                // window instead of propagating.
                PopupHelper.showPopup("Не удалось эспортировать файл", window);
            }
        }
    }
}
