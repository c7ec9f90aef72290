/*
 * Shows a message in an auto-hiding popup at the bottom center of a window, styled from a
 * stylesheet resolved next to this class. The popup fades out after a fixed delay and is then
 * hidden.
 */
package info.jalralor.mega.ui;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

public class PopupHelper {
	public static Popup showPopup(String message, Window window) {
		Label label;
		Popup result = new Popup();
		result.setAutoFix(true);
		result.setAutoHide(true);
		result.setHideOnEscape(true);
		label = new Label(message);
		label.getStylesheets().add(
										PopupHelper.class
												.getResource("css/popup.css")
												.toString());
		label.getStyleClass().add("popup");
		result.getContent().add(label);
		// Shown before positioning because the popup's width and height are known only once it is
		// displayed.
		result.show(window);
		double x = window.getX() + window.getWidth() / 2 - result.getWidth()
				/ 2;
		// The bottom edge sits 75 px above the window's: window y=0, height 600 and popup height
		// 40 give y=485.
		double y = window.getY() + window.getHeight() - result.getHeight()
				- POPUP_BOTTOM_OFFSET;
		result.setX(x);
		result.setY(y);
		Rectangle clip = new Rectangle(result.getWidth(), result.getHeight());
		clip.setArcHeight(10);
		clip.setArcWidth(10);
		// The rounded clip and the transparent fill keep the corners from showing as square.
		result.getScene().getRoot().setClip(clip);
		result.getScene().setFill(Color.TRANSPARENT);
		FadeTransition fade = new FadeTransition(FADE_DURATION, label);
		// The label stays fully visible for 3 s and fades over 0.5 s, then the finished handler
		// hides the popup.
		fade.setDelay(VISIBILITY_DURATION);
		fade.setFromValue(1.0);
		fade.setToValue(0.0);
		fade.setOnFinished(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						result.hide();
					}
				});
		fade.play();
		return result;
	}

	private static final int POPUP_BOTTOM_OFFSET = 75;
	private static final Duration VISIBILITY_DURATION = new Duration(3000);
	private static final Duration FADE_DURATION = new Duration(500);
}
