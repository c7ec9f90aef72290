/*
 * Builds application-modal stages over an owner window and forwards error dialogs to
 * ErrorDialogController. With an owner, three handlers share the owner's root node: showing blurs
 * it, shown centers the stage, and hiding restores the earlier effect.
 */
package info.jalralor.mega.ui;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.effect.BoxBlur;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class FxDialogHelper {
    /**
     * creates an application-modal window owned by the specified owner;
     * the owner is blurred while the window is shown and the window is centered over it
     */
    public static Stage createModalStage(Pane rootNode, Window owner, StageStyle style, String title) {
        Scene scene = new Scene(rootNode);
        Stage stage = new Stage(style);
        stage.setScene(scene);
        stage.setTitle(title);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(owner);
        // Without an owner there is nothing to blur or center against, so no handlers are added.
        if (owner == null) {
            return stage;
        }

        final Parent ownerRoot = owner.getScene().getRoot();
        stage.setOnShowing(new EventHandler() {
            @Override public void handle(Event t) {
                BoxBlur blur = new BoxBlur(3, 3, 1);
                // The earlier effect becomes the blur's input so the hiding handler can put it
                // back.
                blur.setInput(ownerRoot.getEffect());
                ownerRoot.setEffect(blur);
            }
        });
        stage.setOnShown(new EventHandler() {
           	@Override
        	public void handle(Event event) {
        		// Runs once shown, when the stage size is known: owner x=100, width 800 and stage
        		// width 200 give 100 + 400 - 100 = 400.
        		stage.setX((owner.getX() + (owner.getWidth() / 2))
        				- (stage.getWidth() / 2));
        		stage.setY((owner.getY() + (owner.getHeight() / 2))
        				- (stage.getHeight() / 2));
        	}
        });
        stage.setOnHiding(new EventHandler() {
            @Override public void handle(Event t) {
                // Expects the root's effect to still be the blur added on showing.
                ownerRoot.setEffect(((BoxBlur)ownerRoot.getEffect()).getInput());
            }
        });
        return stage;
    }

    public static void showErrorDialog(Window owner, String message) {
        ErrorDialogController.showAndWait(owner, message);
    }

}
