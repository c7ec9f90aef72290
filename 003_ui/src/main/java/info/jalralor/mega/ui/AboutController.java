/*
 * Information page of the main window: shows the board type the window handed it and offers
 * neither Read nor Write.
 */
package info.jalralor.mega.ui;

import info.jalralor.mega.net.DeviceId;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Window;

public class AboutController extends SettingsGroup {

    @FXML
    private Parent root;
    @FXML
    private Label  deviceTypeLabel;

    public static Form<AboutController> load() {
        return FxmlLoadingHelper.load(AboutController.class, "About.fxml");
    }

    @Override
    public String getGroupName() {
        return "О программе";
    }

    @Override
    public Window getWindow() {
        return root.getScene().getWindow();
    }

    @Override
    public String getIconFilename() {
        return "about.png";
    }

    @Override
    protected UpdateOperations getOperationType() {
        // Null makes the main window hide both Read and Write while this page is selected.
        return null;
    }

    @Override
    protected void updateView(DeviceId deviceId) {
        // Ignores the address: the window sets the type before its first updateView(null), so the
        // label is filled even with no board connected.
        deviceTypeLabel.setText("Тип табло: " + getDeviceType());
    }
}
