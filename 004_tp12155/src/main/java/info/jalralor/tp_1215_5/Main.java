/*
 * Entry point of the JavaFX application: start hands the primary stage, the MEGA_BOARD device
 * type, two false flags and four loaded forms (SpecificPane, network settings, date-time and
 * about) to ApplicationLaunchHelper.
 */
package info.jalralor.tp_1215_5;

import info.jalralor.mega.net.DeviceType;
import info.jalralor.mega.ui.AboutController;
import info.jalralor.mega.ui.ApplicationLaunchHelper;
import info.jalralor.mega.ui.DateTimeController;
import info.jalralor.mega.ui.Form;
import info.jalralor.mega.ui.NetworkSettingsController;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) {
        ApplicationLaunchHelper.launchApplication(this, primaryStage, DeviceType.MEGA_BOARD, false, false, new Form[]{
            SpecificPane.load(),
            NetworkSettingsController.load(),
            DateTimeController.load(),
            AboutController.load()
        });
    }

    public static void main(String[] args) {
        // launch creates this Application and calls start on the JavaFX application thread.
        launch(args);
    }

}
