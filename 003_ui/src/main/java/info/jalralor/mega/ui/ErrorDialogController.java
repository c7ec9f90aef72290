/*
 * Shows a modal error dialog loaded from FXML with its label set to the message, and blocks until
 * the user closes it; close is the handler the FXML calls.
 */
package info.jalralor.mega.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class ErrorDialogController {

    // One dialog at a time: requests sent together to a board that does not answer fail together.
    private static boolean showing;

    @FXML
    private Label messageLabel;

    private Stage stage;

    public static void showAndWait(Window owner, String message) {
        // A call while a dialog is open returns at once and shows nothing.
        if (showing) {
            return;
        }
        Form<ErrorDialogController> form = FxmlLoadingHelper.load(ErrorDialogController.class, "ErrorDialog.fxml");
        ErrorDialogController controller = form.getController();
        controller.messageLabel.setText(message);
        controller.stage = FxDialogHelper.createModalStage((Pane) form.getRoot(), owner, StageStyle.UTILITY, "Ошибка");
        showing = true;
        try {
            // Blocks in a nested event loop until the dialog closes; finally clears the flag even
            // if showAndWait throws.
            controller.stage.showAndWait();
        } finally {
            showing = false;
        }
    }

    @FXML
    private void close() {
        stage.close();
    }
}
