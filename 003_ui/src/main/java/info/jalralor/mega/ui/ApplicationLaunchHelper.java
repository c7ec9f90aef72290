/*
 * Wires the pages into one stage: each form's controller becomes a SettingsGroup holding the board
 * type, the list on the left picks which stacked page is visible and which buttons show, and the
 * connect button hands every page the parsed address and makes it read. Read and Write call the
 * selected page's updateView and writeSettings with the address it stored. Every page first gets
 * updateView(null), then the first page is selected and the stage shown.
 */
package info.jalralor.mega.ui;

import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.DeviceType;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Builds and shows the configurator's main window: the board's address and a connect button on
 * top, the pages listed on the left in the given order, the chosen page in the middle, and the
 * Read and Write buttons its operation type allows below.
 */
public class ApplicationLaunchHelper {

    /**
     * The two flags are kept as the callers pass them; nothing here depends on them.
     */
    public static void launchApplication(Application application, Stage stage, DeviceType deviceType,
                                         boolean flag1, boolean flag2, Form[] forms) {
        // groups and the stack's children are filled in the same order, so list index i matches
        // child i, which showSelected relies on.
        List<SettingsGroup> groups = new ArrayList<>();
        StackPane pages = new StackPane();
        // All pages stay in the scene, so every page has a window for its popups and dialogs.
        for (Form form : forms) {
            // Every form's controller must extend SettingsGroup, or this cast throws
            // ClassCastException.
            SettingsGroup group = (SettingsGroup) form.getController();
            group.setDeviceType(deviceType);
            groups.add(group);
            // Hidden until selected; showSelected makes only the selected page visible.
            form.getRoot().setVisible(false);
            pages.getChildren().add(form.getRoot());
        }

        TextField addressField = new TextField();
        // MainTest looks the field up by this id.
        addressField.setId("addressField");
        addressField.setPromptText("адрес:порт");
        Button connectButton = new Button("Подключиться");
        HBox top = new HBox(8, new Label("Табло:"), addressField, connectButton);
        top.setAlignment(Pos.CENTER_LEFT);
        top.setPadding(new Insets(8));

        ListView<SettingsGroup> groupList = new ListView<>();
        groupList.setPrefWidth(200);
        groupList.getItems().addAll(groups);
        groupList.setCellFactory((l) -> new ListCell<SettingsGroup>() {
            @Override
            protected void updateItem(SettingsGroup group, boolean empty) {
                super.updateItem(group, empty);
                if (empty || group == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(group.getGroupName());
                    // The icon file must lie beside the page's class: getResource returns null
                    // otherwise and building the cell fails.
                    setGraphic(new ImageView(new Image(group.getClass().getResource(group.getIconFilename()).toString())));
                }
            }
        });

        Button readButton = new Button("Прочитать");
        Button writeButton = new Button("Записать");
        HBox bottom = new HBox(8, readButton, writeButton);
        bottom.setAlignment(Pos.CENTER_RIGHT);
        bottom.setPadding(new Insets(8));

        Runnable showSelected = () -> {
            // -1 when nothing is selected, which hides every page.
            int selected = groupList.getSelectionModel().getSelectedIndex();
            for (int i = 0; i < groups.size(); i++) {
                pages.getChildren().get(i).setVisible(i == selected);
            }
            SettingsGroup group = groupList.getSelectionModel().getSelectedItem();
            UpdateOperations operations = group == null ? null : group.getOperationType();
            // Read shows for READ and READ_WRITE, Write only for READ_WRITE; a null type, as on
            // the About page, hides both.
            readButton.setVisible(operations != null);
            writeButton.setVisible(operations == UpdateOperations.READ_WRITE);
            // Both buttons stay disabled until connect has given the page an address.
            readButton.setDisable(group == null || group.getDeviceId() == null);
            writeButton.setDisable(readButton.isDisable());
        };
        // Re-runs on every selection change so page, buttons and enabled state follow the list.
        groupList.getSelectionModel().selectedIndexProperty().addListener((o, oldValue, newValue) -> showSelected.run());
        readButton.setOnAction((e) -> {
            SettingsGroup group = groupList.getSelectionModel().getSelectedItem();
            // Re-reads with the address the page stored at connect, not the current text of the
            // address field.
            group.updateView(group.getDeviceId());
        });
        writeButton.setOnAction((e) -> {
            SettingsGroup group = groupList.getSelectionModel().getSelectedItem();
            group.writeSettings(group.getDeviceId());
        });
        connectButton.setOnAction((e) -> {
            DeviceId deviceId = parseAddress(addressField.getText());
            if (deviceId == null) {
                FxDialogHelper.showErrorDialog(stage, "Адрес табло задаётся как адрес:порт");
                return;
            }
            for (SettingsGroup group : groups) {
                // Every page, not only the shown one, gets the address and starts reading, so
                // switching pages later shows values already fetched.
                group.setDeviceId(deviceId);
                group.updateView(deviceId);
            }
            // Enables the buttons now that the pages have an address.
            showSelected.run();
        });

        // Pages in the center, address bar on top, nothing on the right, buttons at the bottom,
        // list on the left.
        BorderPane root = new BorderPane(pages, top, null, bottom, groupList);
        stage.setScene(new Scene(root));
        stage.setTitle("Конфигуратор табло");
        for (SettingsGroup group : groups) {
            // Null means no board yet; pages that read only with an address do nothing.
            group.updateView(null);
        }
        groupList.getSelectionModel().select(0);
        showSelected.run();
        stage.show();
    }

    // "host:port"; null when the text has no host or no port number.
    private static DeviceId parseAddress(String text) {
        // lastIndexOf takes the port after the final colon; colon < 1 rejects text with no colon
        // (-1) and an empty host (":80" gives 0). "host:80" gives colon 4, host "host" and port
        // 80.
        int colon = text.trim().lastIndexOf(':');
        if (colon < 1) {
            return null;
        }
        try {
            return new DeviceId(text.trim().substring(0, colon), Integer.parseInt(text.trim().substring(colon + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
