package info.jalralor.editor.util;

import javafx.animation.FadeTransition;
import javafx.animation.FadeTransitionBuilder;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.stage.Popup;
import javafx.stage.PopupBuilder;
import javafx.stage.Window;
import javafx.util.Duration;

public class PopupHelper {
    public static Popup showPopup(final String message, final Window window) {
        final Label label = LabelBuilder.create()
                .text(message)
                .stylesheets(PopupHelper.class.getResource("/info/jalralor/editor/ui/css/popup.css").toString())
                .styleClass("popup")
                .build();

        final Popup result = PopupBuilder.create()
                .autoFix(true)
                .autoHide(true)
                .hideOnEscape(true)
                .content(label).build();
        // Shown before positioning because the popup's width and height are only known once it is
        // laid out, and the centring below needs them.
        result.show(window);

        // Centred horizontally and raised 75 px above the window's bottom edge; e.g. window x 100,
        // width 800, popup width 200 gives x = 100 + 400 - 100 = 400.
        final double x = window.getX() + window.getWidth() / 2 - result.getWidth() / 2;
        final double y = window.getY() + window.getHeight() - result.getHeight() - POPUP_BOTTOM_OFFSET;

        result.setX(x);
        result.setY(y);

        // The popup stays fully visible for 3 s, then fades over 0.5 s and hides itself, about 3.5
        // s after showing unless auto-hide closes it sooner.
        FadeTransition fade = FadeTransitionBuilder.create()
                .node(label)
                .duration(FADE_DURATION)
                .delay(VISIBILITY_DURATION)
                .fromValue(1.0)
                .toValue(0.0)
                .onFinished(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        result.hide();
                    }
                })
                .build();
        fade.play();
        return result;
    }

    private static final Duration VISIBILITY_DURATION = new Duration(3000);
    private static final Duration FADE_DURATION = new Duration(500);
    private static final int POPUP_BOTTOM_OFFSET = 75;
}
