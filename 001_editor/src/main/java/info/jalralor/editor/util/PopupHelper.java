/*
 * Shows a short styled message in a popup centred near the bottom of a window, then fades it out
 * and hides it. The popup is shown before it is positioned, and the fade runs on its own after a
 * delay. The caller gets the popup back and can hide it sooner.
 */
package info.jalralor.editor.util;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

public class PopupHelper {
    public static Popup showPopup(final String message, final Window window) {
        final Label label = new Label(message);
        label.getStylesheets().add(PopupHelper.class.getResource("/info/jalralor/editor/ui/css/popup.css").toString());
        label.getStyleClass().add("popup");

        final Popup result = new Popup();
        // Auto-fix keeps the popup on screen, and auto-hide or Escape can close it before the fade
        // ends.
        result.setAutoFix(true);
        result.setAutoHide(true);
        result.setHideOnEscape(true);
        result.getContent().add(label);
        // show() comes before the size is read, so that getWidth() and getHeight() reflect the
        // laid-out label.
        result.show(window);

        // Centre horizontally: for window x=100, width 800 and popup width 200, x = 100 + 400 -
        // 100 = 400.
        final double x = window.getX() + window.getWidth() / 2 - result.getWidth() / 2;
        // Bottom edge sits 75 px above the window's bottom edge.
        final double y = window.getY() + window.getHeight() - result.getHeight() - POPUP_BOTTOM_OFFSET;

        result.setX(x);
        result.setY(y);

        // The label stays fully opaque for 3000 ms, then fades to transparent over 500 ms, after
        // which the popup is hidden.
        FadeTransition fade = new FadeTransition(FADE_DURATION, label);
        fade.setDelay(VISIBILITY_DURATION);
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setOnFinished(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        result.hide();
                    }
                });
        fade.play();
        return result;
    }

    private static final Duration VISIBILITY_DURATION = new Duration(3000);
    private static final Duration FADE_DURATION = new Duration(500);
    private static final int POPUP_BOTTOM_OFFSET = 75;
}
