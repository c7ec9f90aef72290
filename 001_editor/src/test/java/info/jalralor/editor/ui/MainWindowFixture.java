/*
 * Loads the main window's FXML, hands the controller the configuration and the stage, then shows
 * the scene. The tests use the returned controller to reach its state.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardConfiguration;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Shows the editor's main window on the configuration, joined as Main joins it.
 */
final class MainWindowFixture {

    private MainWindowFixture() {
    }

    static MainStageController show(Stage stage, BoardConfiguration conf) throws IOException {
        FXMLLoader loader = MainStageController.getLoader();
        Parent root = loader.load();
        MainStageController controller = loader.getController();
        // The configuration and the window are set only after load() returns, so anything the
        // controller does while loading runs before it has them.
        controller.setBoardConfiguration(conf);
        controller.setWindow(stage);
        stage.setScene(new Scene(root));
        stage.show();
        return controller;
    }
}
