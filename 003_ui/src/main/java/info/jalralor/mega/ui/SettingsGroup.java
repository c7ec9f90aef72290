package info.jalralor.mega.ui;

import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.DeviceType;
import info.jalralor.mega.net.ErrorHandler;
import info.jalralor.mega.net.Packet;
import info.jalralor.mega.net.ReceiveHandler;

import javafx.stage.Window;

/**
 * A page of the main window. The window hands every page the board's address on connect and then
 * calls updateView; the Read and Write buttons call updateView and writeSettings as
 * getOperationType allows.
 */
public abstract class SettingsGroup {

    private DeviceId deviceId;
    private DeviceType deviceType;

    protected final ReceiveHandler<Packet> defaultReceiveHandler = (p) -> PopupHelper.showPopup("Данные записаны", getWindow());

    protected final ErrorHandler defaultErrorHandler = (message) -> FxDialogHelper.showErrorDialog(getWindow(), message);

    public abstract String getGroupName();

    public abstract Window getWindow();

    /**
     * An image lying beside the page's class.
     */
    public abstract String getIconFilename();

    protected abstract UpdateOperations getOperationType();

    /**
     * Reads the board's values into the page; null means no board is connected.
     */
    protected abstract void updateView(DeviceId deviceId);

    /**
     * Writes the page's values to the board; called only for READ_WRITE pages.
     */
    protected void writeSettings(DeviceId deviceId) {
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    void setDeviceId(DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    protected DeviceType getDeviceType() {
        return deviceType;
    }

    void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }
}
