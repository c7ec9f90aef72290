package info.jalralor.editor.ui;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.RectangularArea;
import info.jalralor.editor.domain.SingleFieldContainer;
import info.jalralor.editor.util.FxWiringDiagramHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class WiringDiagramEditorFxTest {

	private final BoardConfiguration conf = new BoardConfiguration();
	private SingleFieldContainer a;
	private SingleFieldContainer b;
	private DallePane<RectangularArea> pane;
	private ComboBox<SingleFieldContainer> combo;

	static SingleFieldContainer field(String name, int x) {
		SingleFieldContainer f = new SingleFieldContainer();
		f.setName(name);
		f.getBoundsOnWiringDiagram().setX(x);
		f.getBoundsOnWiringDiagram().setWidth(2);
		return f;
	}

	@Start
	void start(Stage stage) throws Exception {
		a = field("Поле А", 0);
		b = field("Поле Б", 4);
		conf.getNumericFields().addAll(a, b);
		FXMLLoader loader = WiringDiagramEditorController.getLoader();
		Parent root = loader.load();
		((WiringDiagramEditorController) loader.getController()).setBoardConfiguration(conf);
		stage.setScene(new Scene(root, 900, 600));
		stage.show();
		pane = (DallePane<RectangularArea>) root.lookup("#dallePane");
		combo = (ComboBox<SingleFieldContainer>) root.lookup("#fieldCombo");
	}

	private Point2D cell(double x, double y) {
		Bounds s = pane.localToScreen(pane.getBoundsInLocal());
		double c = s.getWidth() / pane.getCellCountX();
		return new Point2D(s.getMinX() + x * c, s.getMinY() + y * c);
	}

	@Test
	void selectMoveUndoResizeAndExport(FxRobot robot, @TempDir Path dir) throws Exception {
		assertEquals(2, pane.getDalles().size());
		assertSame(a.getBoundsOnWiringDiagram(), pane.getSelectedDalle());

		robot.clickOn(combo).clickOn("Поле Б");
		assertSame(b.getBoundsOnWiringDiagram(), pane.getSelectedDalle());

		robot.drag(cell(4.5, 0.5)).dropTo(cell(6.8, 2.8));
		assertEquals(6, b.getBoundsOnWiringDiagram().getX());
		assertEquals(2, b.getBoundsOnWiringDiagram().getY());
		robot.press(KeyCode.CONTROL, KeyCode.Z).release(KeyCode.Z, KeyCode.CONTROL);
		assertEquals(4, b.getBoundsOnWiringDiagram().getX());
		robot.press(KeyCode.CONTROL, KeyCode.Y).release(KeyCode.Y, KeyCode.CONTROL);
		assertEquals(6, b.getBoundsOnWiringDiagram().getX());

		robot.clickOn(cell(10.5, 8.5));
		assertNull(pane.getSelectedDalle());
		assertNull(combo.getValue());

		// The grid never shrinks below the rightmost and lowest cell in use (7, 2).
		robot.doubleClickOn("#widthField").write("3").doubleClickOn("#heightField").write("30");
		robot.clickOn("Изменить размер");
		assertEquals(8, pane.getCellCountX());
		assertEquals(30, pane.getCellCountY());

		File png = dir.resolve("diagram.png").toFile();
		robot.interact(() -> {
			try {
				FxWiringDiagramHelper.drawWiringDiagram(conf, png);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		BufferedImage img = ImageIO.read(png);
		assertEquals(8 * 90, img.getWidth());
	}
}
