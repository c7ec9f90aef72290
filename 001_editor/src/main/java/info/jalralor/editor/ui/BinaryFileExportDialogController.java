package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardConfiguration;

import javafx.fxml.FXMLLoader;
import javafx.stage.Window;

public class BinaryFileExportDialogController {

    public static FXMLLoader load() {
        return new FXMLLoader(BinaryFileExportDialogController.class.getResource("fxml/BinaryFileExportDialog.fxml"));
    }

    public void setBoardConfiguration(BoardConfiguration c) {
    }

    public static void resetLastFileInfo() {
    }

    public static boolean canExportWithoutDialog() {
        return false;
    }

    public static void exportConfigurationToLastFile(BoardConfiguration c, Window owner) {
    }
}
