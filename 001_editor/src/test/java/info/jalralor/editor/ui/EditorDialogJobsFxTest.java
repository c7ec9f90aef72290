/*
 * Checks three dialogs opened from the main window's Configuration menu: the wiring diagram, the
 * Java id tables and the logic editor. Each test drives the real dialog with the robot, then reads
 * the result back from the shared BoardConfiguration or from a file written into the temporary
 * folder. The start method builds one mode and two numeric fields, A and B, laid side by side.
 * Only field A gets a data binding. Each test then opens its dialog through openFromMenu.
 */
package info.jalralor.editor.ui;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.LogicAction;
import info.jalralor.editor.domain.LogicCondition;
import info.jalralor.editor.domain.LogicPseudofield;
import info.jalralor.editor.domain.RectangularArea;
import info.jalralor.editor.domain.Rs485Action;
import info.jalralor.editor.domain.Rs485Pseudofield;
import info.jalralor.editor.domain.SingleFieldContainer;
import info.jalralor.editor.util.ConfExportHelper;
import info.jalralor.editor.util.FxWiringDiagramHelper;
import info.jalralor.editor.util.IOHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javafx.geometry.Bounds;
import javafx.geometry.Dimension2D;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * The wiring diagram, Java id and logic dialogs opened from the main window's menu.
 */
@ExtendWith(ApplicationExtension.class)
class EditorDialogJobsFxTest {

	/**
	 * The configuration, its single mode and both fields are built once per test instance, and
	 * start links them together before the window is shown.
	 */
	private final BoardConfiguration conf = new BoardConfiguration();
	private final BoardMode mode = new BoardMode();
	/**
	 * Field A covers columns 0 and 1. Field B covers columns 4 and 5, which leaves a gap so that B
	 * can be dragged without touching A.
	 */
	private final SingleFieldContainer a = field("Поле А", 0, "FieldA");
	private final SingleFieldContainer b = field("Поле Б", 4, "FieldB");
	/**
	 * Set only by the wiring diagram test once the dialog is open, because cell() reads it.
	 */
	private DallePane<RectangularArea> pane;

	@TempDir
	Path dir;

	/**
	 * Builds a numeric field two cells wide at column x on the wiring diagram, carrying the given
	 * display name and Java id.
	 */
	private static SingleFieldContainer field(String name, int x, String javaId) {
		SingleFieldContainer f = new SingleFieldContainer();
		f.setName(name);
		f.getLogicalField().setJavaId(javaId);
		f.getBoundsOnWiringDiagram().setX(x);
		f.getBoundsOnWiringDiagram().setWidth(2);
		return f;
	}

	/**
	 * Registers the mode before any field binding is created, since getDataBindings(mode) is keyed
	 * by that mode. A binding is added to field A only.
	 */
	@Start
	void start(Stage stage) throws Exception {
		conf.getModes().add(mode);
		conf.getNumericFields().addAll(a, b);
		a.getLogicalField().getDataBindings(mode).get().add(new DataBinding());
		MainWindowFixture.show(stage, conf);
	}

	private void openFromMenu(FxRobot robot, String item) {
		robot.clickOn("Конфигурация").clickOn(item);
	}

	/**
	 * Turns grid coordinates into a screen point. The cell side c is the pane's screen width
	 * divided by the column count, and the same c is used for rows, so the cells are taken to be
	 * square. For example, a pane 900 px wide with 10 columns gives c = 90, so cell(4.5, 0.5)
	 * lands 405 px right of and 45 px below the pane's corner.
	 */
	private Point2D cell(double x, double y) {
		Bounds s = pane.localToScreen(pane.getBoundsInLocal());
		double c = s.getWidth() / pane.getCellCountX();
		return new Point2D(s.getMinX() + x * c, s.getMinY() + y * c);
	}

	@Test
	void wiringDiagramSelectMoveUndoResizeExport(FxRobot robot) throws Exception {
		openFromMenu(robot, "Сборочный чертеж");
		pane = robot.lookup("#dallePane").query();
		ComboBox<SingleFieldContainer> combo = robot.lookup("#fieldCombo").query();
		// The pane opens with one dalle per numeric field, and field A, the first one, is
		// selected.
		assertEquals(2, pane.getDalles().size());
		assertSame(a.getBoundsOnWiringDiagram(), pane.getSelectedDalle());

		robot.clickOn(combo).clickOn("Поле Б");
		assertSame(b.getBoundsOnWiringDiagram(), pane.getSelectedDalle());

		// The drag starts inside B at (4.5, 0.5) and drops 2.3 cells right and 2.3 cells down. B
		// lands on whole cells at (6, 2).
		robot.drag(cell(4.5, 0.5)).dropTo(cell(6.8, 2.8));
		assertEquals(new Point2D(6, 2), b.getBoundsOnWiringDiagram().getOrigin());
		// Ctrl+Z puts B back at (4, 0), and the Ctrl+Y below moves it again, so the move is one
		// undoable step.
		robot.press(KeyCode.CONTROL, KeyCode.Z).release(KeyCode.Z, KeyCode.CONTROL);
		assertEquals(new Point2D(4, 0), b.getBoundsOnWiringDiagram().getOrigin());
		robot.press(KeyCode.CONTROL, KeyCode.Y).release(KeyCode.Y, KeyCode.CONTROL);
		assertEquals(new Point2D(6, 2), b.getBoundsOnWiringDiagram().getOrigin());

		// Dragging only the left edge by one whole cell widens the dalle by one and keeps its row.
		Dalle d = robot.lookup((Predicate<Node>) n -> n instanceof Dalle && ((Dalle) n).getModel() == b.getBoundsOnWiringDiagram()).query();
		double c = d.getHeight();
		// Calls the resize handler directly rather than dragging. The new size is 3 cells by 1 and
		// the new corner is (5, 2), so the right edge stays at column 8 while x goes from 6 to 5.
		robot.interact(() -> d.getOnResizing().handle(Dalle.ResizingEvent.newResizingFinishedEvent(d, new Dimension2D(3 * c, c), new Point2D(5 * c, 2 * c))));
		assertEquals(List.of(5, 2, 3), List.of(b.getBoundsOnWiringDiagram().getX(), b.getBoundsOnWiringDiagram().getY(), b.getBoundsOnWiringDiagram().getWidth()));

		// A click on empty space selects nothing, in the pane and in the combo.
		robot.clickOn(cell(10.5, 8.5));
		assertNull(pane.getSelectedDalle());
		assertNull(combo.getValue());

		// The grid never shrinks below the rightmost and lowest cell in use (7, 2).
		robot.doubleClickOn("#widthField").write("3").doubleClickOn("#heightField").write("30");
		robot.clickOn("Изменить размер");
		assertEquals(8, pane.getCellCountX());
		assertEquals(30, pane.getCellCountY());

		File png = dir.resolve("diagram.png").toFile();
		// Drawing runs on the FX thread. Checked exceptions are wrapped because the lambda cannot
		// throw them.
		robot.interact(() -> {
			try {
				FxWiringDiagramHelper.drawWiringDiagram(conf, png);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The image width follows the grid's 8 columns, multiplied by 90.
		assertEquals(8 * 90, ImageIO.read(png).getWidth());
		robot.interact(() -> ((Stage) pane.getScene().getWindow()).close());
	}

	@Test
	void javaIdsEditedInPlaceAndExported(FxRobot robot) throws Exception {
		openFromMenu(robot, "Идентификаторы");
		TableView<BoardMode> modes = robot.lookup("#modesTable").query();
		// Double-clicks the cell that shows Mode and types Day. The assert shows that the typed
		// text replaces the mode's whole Java id.
		robot.doubleClickOn("Mode").write("Day").type(KeyCode.ENTER);
		assertEquals("Day", mode.getJavaId());
		robot.doubleClickOn("FieldA").write("Speed").type(KeyCode.ENTER);
		assertEquals("Speed", a.getLogicalField().getJavaId());

		File out = dir.resolve("BoardConfiguration.java").toFile();
		// The exported Java source is checked for a nested class named after the mode's id and a
		// DataBinding array named after field A's new id.
		ConfExportHelper.exportBoardConfiguration(conf, new FileOutputStream(out));
		String src = Files.readString(out.toPath());
		assertTrue(src.contains("public static class Day {"), src);
		assertTrue(src.contains("public static DataBinding[] Speed = "), src);
		robot.interact(() -> ((Stage) modes.getScene().getWindow()).close());
	}

	/**
	 * Finds the rendered cell in row 0 of the column with the given id. get() throws if no such
	 * cell is on screen.
	 */
	private TableCell<?, ?> firstRowCell(FxRobot robot, String columnId) {
		return robot.lookup(".table-cell").queryAllAs(TableCell.class).stream()
				.filter(c -> c.getIndex() == 0 && c.getTableColumn() != null && columnId.equals(c.getTableColumn().getId()))
				.findFirst().get();
	}

	/**
	 * Clicks the cell up to three times, stopping as soon as it is editing. The cell is returned
	 * even when it never entered edit mode.
	 */
	private TableCell<?, ?> startEdit(FxRobot robot, String columnId) {
		TableCell<?, ?> c = firstRowCell(robot, columnId);
		for (int i = 0; i < 3 && !c.isEditing(); i++) {
			robot.clickOn(c);
		}
		return c;
	}

	private void editText(FxRobot robot, String columnId, String text) {
		startEdit(robot, columnId);
		robot.write(text).type(KeyCode.ENTER);
	}

	/**
	 * After the cell starts editing, clicks its combo box and then the option text. The cell's
	 * shown text must equal the option once the edit is committed.
	 */
	private void editCombo(FxRobot robot, String columnId, String option) {
		TableCell<?, ?> c = startEdit(robot, columnId);
		robot.clickOn(robot.from(c).lookup(".combo-box").queryAs(ComboBox.class)).clickOn(option);
		assertEquals(option, c.getText());
	}

	@Test
	void logicEditsKeptOnAcceptSavedAndDroppedOnCancel(FxRobot robot) throws Exception {
		openFromMenu(robot, "Логика");
		// Adds one logic row and one RS-485 row. The edits below work on row 0 of each table.
		robot.clickOn("#addFieldButton").clickOn("#addRs485FieldButton");
		editCombo(robot, "conditionColumn", "Низкий уровень");
		editCombo(robot, "actionColumn", "Перезагрузить");
		// Index and params clamp to 0..1024, RS-485 address and index to 0..255.
		editText(robot, "indexColumn", "5000");
		editText(robot, "param1Column", "7");
		editText(robot, "param2Column", "8");
		editCombo(robot, "rs485ActionColumn", "Запись в ведомый");
		editCombo(robot, "rs458DatasourceColumn", "Таймер");
		editText(robot, "rs485AddressColumn", "300");
		editText(robot, "rs485IndexColumn", "9");
		// Applying writes the dialog's rows into the configuration for the mode.
		robot.clickOn("Применить");

		assertEquals(1, conf.getLogicPseudofields(mode).size());
		LogicPseudofield f = conf.getLogicPseudofields(mode).get(0);
		assertEquals(LogicCondition.LOW_LEVEL, f.getCondition());
		assertEquals(LogicAction.REBOOT, f.getAction());
		// 5000 was typed and 1024 is stored. The address check below shows 300 stored as 255.
		assertEquals(1024, f.getIndex());
		assertEquals(7, f.getParam1());
		assertEquals(8, f.getParam2());
		Rs485Pseudofield r = conf.getRs485Pseudofields(mode).get(0);
		assertEquals(Rs485Action.WRITE_TO_SLAVE, r.getAction());
		assertEquals(Datasource.TIMER, r.getDatasource());
		assertEquals(255, r.getSlaveAddress());
		assertEquals(9, r.getDatasourceElementIndex());

		File saved = dir.resolve("conf.object").toFile();
		// A write and read through IOHelper must keep the condition, the clamped index and the
		// clamped address.
		IOHelper.writeConfiguration(conf, saved);
		BoardConfiguration read = IOHelper.readConfiguration(saved);
		LogicPseudofield g = read.getLogicPseudofields(read.getModes().get(0)).get(0);
		assertEquals(LogicCondition.LOW_LEVEL, g.getCondition());
		assertEquals(1024, g.getIndex());
		assertEquals(255, read.getRs485Pseudofields(read.getModes().get(0)).get(0).getSlaveAddress());

		// Reopens the dialog, adds a row and edits it to index 3, then cancels. The configuration
		// still holds only the one row saved earlier, with index 1024.
		openFromMenu(robot, "Логика");
		robot.clickOn("#addFieldButton");
		editText(robot, "indexColumn", "3");
		robot.clickOn("Отмена");
		assertEquals(1, conf.getLogicPseudofields(mode).size());
		assertEquals(1024, conf.getLogicPseudofields(mode).get(0).getIndex());
	}
}
