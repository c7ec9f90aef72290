/*
 * Date-and-time page: reads the board's clock stamp and shows it as a dd.MM.yyyy HH:mm:ss label,
 * and on Write sends a put request whose success shows the shared popup.
 */
package info.jalralor.mega.ui;

import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DateTimeSettingsPacket;
import info.jalralor.mega.net.DeviceId;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Window;

public class DateTimeController extends SettingsGroup {

    @FXML
    private Parent root;
    @FXML
    private Label  dateTimeLabel;

    public static Form<DateTimeController> load() {
        return FxmlLoadingHelper.load(DateTimeController.class, "DateTime.fxml");
    }

    @Override
    public String getGroupName() {
        return "Дата и время";
    }

    @Override
    public Window getWindow() {
        return root.getScene().getWindow();
    }

    @Override
    public String getIconFilename() {
        return "datetime.png";
    }

    @Override
    protected UpdateOperations getOperationType() {
        return UpdateOperations.READ_WRITE;
    }

    @Override
    protected void updateView(DeviceId deviceId) {
        // With a null address (no board yet) the label keeps its text.
        if (deviceId != null) {
            // The callback runs when the board answers; failures go to the shared error dialog.
            Client.getInstance().getDateTimeSettings(deviceId, (p) -> {
                Calendar c = DateTimeSettingsPacket.convertStampToCalendar(p.getStamp());
                SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                // Formats in the calendar's own time zone so the shown fields match the
                // calendar's, not the computer's default zone.
                f.setTimeZone(c.getTimeZone());
                dateTimeLabel.setText(f.format(c.getTime()));
            }, defaultErrorHandler);
        }
    }

    /**
     * Sets the board's clock to the computer's.
     */
    @Override
    protected void writeSettings(DeviceId deviceId) {
        // Only the address and handlers are passed: the page has nothing to edit.
        Client.getInstance().putDateTimeSettings(deviceId, defaultReceiveHandler, defaultErrorHandler);
    }
}
