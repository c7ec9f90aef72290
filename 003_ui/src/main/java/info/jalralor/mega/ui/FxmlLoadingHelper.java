package info.jalralor.mega.ui;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

public class FxmlLoadingHelper {
    /**
     * Loads the FXML file lying beside the class; the controller is the one the file names.
     */
    public static <T> Form<T> load(Class<T> cls, String fxml) {
        FXMLLoader loader = new FXMLLoader(cls.getResource(fxml));
        try {
            Parent root = loader.load();
            return new Form<>(root, loader.<T>getController());
        } catch (IOException e) {
            throw new RuntimeException("Cannot load " + fxml, e);
        }
    }
}
