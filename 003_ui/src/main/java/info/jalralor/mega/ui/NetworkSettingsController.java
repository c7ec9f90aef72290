/*
 * Network page with a row of text fields each for address, mask and gateway. initialize folds
 * every field's check into one boolean expression; updateView fills the rows from the board's
 * answer, and writeSettings sends nothing unless that expression holds, then parses each row into
 * an int array.
 */
package info.jalralor.mega.ui;

import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

public class NetworkSettingsController extends SettingsGroup implements Initializable {

    @FXML
    private Parent root;
    // Each box holds the four octet fields of one address.
    @FXML
    private HBox   addressBox;
    @FXML
    private HBox   maskBox;
    @FXML
    private HBox   gatewayBox;

    /**
     * Starts true so the chain of and() calls in initialize has a neutral start.
     */
    private BooleanExpression valid = new SimpleBooleanProperty(true);

    public static Form<NetworkSettingsController> load() {
        return FxmlLoadingHelper.load(NetworkSettingsController.class, "NetworkSettings.fxml");
    }

    @Override
    public String getGroupName() {
        return "Сетевые настройки";
    }

    @Override
    public Window getWindow() {
        return root.getScene().getWindow();
    }

    @Override
    public String getIconFilename() {
        return "network.png";
    }

    @Override
    protected UpdateOperations getOperationType() {
        return UpdateOperations.READ_WRITE;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs after FXML injection, so the boxes are set; every child must be a TextField or the
        // cast throws.
        for (HBox box : new HBox[]{addressBox, maskBox, gatewayBox}) {
            for (Node n : box.getChildren()) {
                // and() builds a new expression each time; valid ends as the AND of every field's
                // check and follows the fields as their text changes.
                valid = valid.and(IntegerValidatorBinding.containsOctet((TextField) n));
            }
        }
    }

    @Override
    protected void updateView(DeviceId deviceId) {
        if (deviceId != null) {
            // The rows are filled in the callback once the board answers.
            Client.getInstance().getNetworkSettings(deviceId, (p) -> {
                show(addressBox, p.getAddress());
                show(maskBox, p.getMask());
                show(gatewayBox, p.getGateway());
            }, defaultErrorHandler);
        }
    }

    @Override
    protected void writeSettings(DeviceId deviceId) {
        if (!valid.get()) {
            // A field holding 256, as MainTest types, stops here and nothing is sent.
            FxDialogHelper.showErrorDialog(getWindow(), "Каждое число адреса, маски и шлюза должно быть от 0 до 255");
            return;
        }
        Client.getInstance().putNetworkSettings(deviceId, octets(addressBox), octets(maskBox), octets(gatewayBox),
                                                defaultReceiveHandler, defaultErrorHandler);
    }

    private static void show(HBox box, int[] octets) {
        // Writes octet i into field i, in the order the FXML lists the fields.
        for (int i = 0; i < octets.length; i++) {
            ((TextField) box.getChildren().get(i)).setText(Integer.toString(octets[i]));
        }
    }

    private static int[] octets(HBox box) {
        int[] result = new int[box.getChildren().size()];
        for (int i = 0; i < result.length; i++) {
            // Parsing relies on the check in writeSettings; text it lets through that is not a
            // decimal number throws NumberFormatException here.
            result[i] = Integer.parseInt(((TextField) box.getChildren().get(i)).getText());
        }
        return result;
    }
}
