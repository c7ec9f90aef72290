package info.jalralor.mega.ui;

import javafx.scene.Parent;

/**
 * A view loaded from FXML together with its controller.
 */
public class Form<T> {
    private final Parent root;
    private final T controller;

    public Form(Parent root, T controller) {
        this.root = root;
        this.controller = controller;
    }

    public Parent getRoot() {
        return root;
    }

    public T getController() {
        return controller;
    }
}
