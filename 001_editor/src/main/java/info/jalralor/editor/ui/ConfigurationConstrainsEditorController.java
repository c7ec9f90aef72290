package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardConfiguration;

import javafx.fxml.FXMLLoader;

public class ConfigurationConstrainsEditorController {

    public static FXMLLoader load() {
        return new FXMLLoader(ConfigurationConstrainsEditorController.class.getResource("fxml/ConfigurationConstrainsEditor.fxml"));
    }

    public void setBoardConfiguration(BoardConfiguration c) {
    }
}
