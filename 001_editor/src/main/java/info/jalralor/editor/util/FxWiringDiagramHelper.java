/*
 * Renders a board configuration as a PNG wiring diagram: each field is drawn as a rounded,
 * gradient-filled block on a grid of 90×60-pixel cells, then the wiring between neighbouring
 * fields is drawn over it as arrows with diamond markers at both ends, and a legend goes in a
 * strip below the grid. Numeric fields are always drawn, together with the string fields when the
 * configuration has no matrix fields and the matrix fields otherwise. Every block is painted
 * before any connection so arrows stay on top, and the canvas is written to the file last.
 */
package info.jalralor.editor.util;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.FieldDriver;
import info.jalralor.editor.domain.PhysicalField;
import info.jalralor.editor.domain.Rectangle;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Affine;

import javax.imageio.ImageIO;

public class FxWiringDiagramHelper {

  /**
   * Pixel size of one grid cell; field bounds are in cell units and are multiplied by these before
   * drawing.
   */
  private static final int CELL_WIDTH = 90;
  private static final int CELL_HEIGHT = 60;
  private static final int ARC_RADIUS = 8;
  /**
   * Pixel inset of entry and exit points from a block's left and right edges and from the top of
   * its row.
   */
  private static final int ENTRY_EXIT_OFFSET = 15;
  private static final int STARTING_MARKER_SIZE = 10;
  private static final int CONNECTION_MARKER_SIZE = 5;
  private static final Color gridColor = Color.WHITE;
  private static final Color outlineColor = Color.BLACK;
  private static final Color connMarkerColor = Color.DARKGRAY;
  /**
   * Vertical gradient across each block, with proportional coordinates running from its top (0) to
   * its bottom (1).
   */
  private static final Paint cellFill = new LinearGradient(
	  0, 0,
	  0, 1,
	  true,
	  CycleMethod.NO_CYCLE,
	  new Stop(0, new Color(0.75, 0.75, 0.75, 1.0)),
	  new Stop(0.5, new Color(0.5, 0.5, 0.5, 1.0)),
	  new Stop(1.0, new Color(0.55, 0.55, 0.55, 1.0))
  );
  /**
   * Pixel strip reserved below the grid for the legend.
   */
  private static final int LEGEND_HEIGHT = 110;
  private static final int LEGEND_OFFSET = 20;
  private static final int LEGEND_SPACING_X = 35;
  private static final int LEGEND_SPACING_Y = 30;

  /**
   * Selects the starting-marker shape: a filled dot, a cross or a row number.
   */
  private enum MarkerType {
	NUMERIC, STRING, MATRIX;
  }

  private FxWiringDiagramHelper() {
  }

  /**
   * Canvas size: findMaxDimension leaves the largest inclusive right column and bottom row in d,
   * so adding 1 turns them into counts; e.g. a largest right column of 4 gives 5 cells, 450 px
   * wide. The same choice between string and matrix fields is made for sizing, drawing and
   * connecting.
   */
  public static void drawWiringDiagram(BoardConfiguration conf, File output) throws IOException {
	Dimension d = new Dimension();
	findMaxDimension(conf.getNumericFields(), d);
	if (!conf.haveMatrixFields()) {
	  findMaxDimension(conf.getStringFields(), d);
	} else {
	  findMaxDimension(conf.getMatrixFields(), d);
	}
	int width = (int) d.getWidth() + 1;
	int height = (int) d.getHeight() + 1;
	width *= CELL_WIDTH;
	height *= CELL_HEIGHT;
	height += LEGEND_HEIGHT;
	Canvas c = new Canvas(width, height);
	GraphicsContext gc = c.getGraphicsContext2D();
	// The TOP baseline makes the name offset in drawArea measure from the text's top edge.
	gc.setTextBaseline(VPos.TOP);
	gc.setTextAlign(TextAlignment.LEFT);
	gc.setFont(new Font(15));
	drawFieldList(gc, conf.getNumericFields());
	if (!conf.haveMatrixFields()) {
	  drawFieldList(gc, conf.getStringFields());
	} else {
	  drawFieldList(gc, conf.getMatrixFields());
	}
	// Connections are drawn only after every block, so no later block covers an arrow.
	drawIntervalFieldConnections(gc, conf.getNumericFields(), MarkerType.NUMERIC);
	if (!conf.haveMatrixFields()) {
	  drawIntervalFieldConnectionsReverse(gc, conf.getStringFields(), MarkerType.STRING);
	} else {
	  drawRectangularFieldConnections(gc, conf.getMatrixFields(), conf.getMatrixFieldsDriver(),
		  GeometryHelper.findAreaDimensions(conf.getMatrixFields()));
	}
	// The legend starts right below the last grid row.
	drawLegend(gc, height - LEGEND_HEIGHT);
	storeCanvasToFile(c, output);
  }

  private static void drawFieldList(GraphicsContext gc, List<? extends PhysicalField> list) {
	for (PhysicalField f : list) {
	  drawField(gc, f);
	}
  }

  private static void drawField(GraphicsContext gc, PhysicalField f) {
	Rectangle b = f.getBoundsOnWiringDiagram();
	drawArea(gc, b.getLeftX(), b.getTopY(), b.getWidth(), b.getHeight(), f.getName());
  }

  /**
   * Draws three legend rows 30 px apart: a numeric dot, a string cross, and for matrices the text
   * "0-7" in place of a marker, each followed by a label; the caller's baseline is restored at the
   * end.
   */
  private static void drawLegend(GraphicsContext gc, int startHeight) {
	gc.setFill(outlineColor);
	gc.setStroke(outlineColor);
	VPos vp = gc.getTextBaseline();
	gc.setTextBaseline(VPos.CENTER);
	Point2D markerPos = new Point2D(LEGEND_OFFSET, startHeight + LEGEND_OFFSET + CONNECTION_MARKER_SIZE);
	drawStartingMarker(gc, MarkerType.NUMERIC, 0, (int) markerPos.getX(), (int) markerPos.getY(), outlineColor);
	drawBlackText(gc, "Подключение плат с цифрами к контроллеру", (int) markerPos.getX() + LEGEND_SPACING_X, (int) markerPos.getY());
	markerPos = markerPos.add(0, LEGEND_SPACING_Y);
	drawStartingMarker(gc, MarkerType.STRING, 0, (int) markerPos.getX(), (int) markerPos.getY(), outlineColor);
	drawBlackText(gc, "Подключение строк к контроллеру", (int) markerPos.getX() + LEGEND_SPACING_X, (int) markerPos.getY());
	markerPos = markerPos.add(0, LEGEND_SPACING_Y);
	drawBlackText(gc, "0-7", (int) markerPos.getX() - 5, (int) markerPos.getY());
	drawBlackText(gc, "Подключение матриц к контроллеру", (int) markerPos.getX() + LEGEND_SPACING_X, (int) markerPos.getY());
	gc.setTextBaseline(vp);
  }

  private static void drawBlackText(GraphicsContext gc, String s, int x, int y) {
	gc.setFill(outlineColor);
	gc.fillText(s, x, y);
  }

  private static void drawArea(GraphicsContext gc, int x, int y, int width, int height, String name) {
	x *= CELL_WIDTH;
	y *= CELL_HEIGHT;
	width *= CELL_WIDTH;
	height *= CELL_HEIGHT;
	gc.setFill(cellFill);
	gc.setStroke(outlineColor);
	gc.fillRoundRect(x, y, width, height, ARC_RADIUS, ARC_RADIUS);
	gc.strokeRoundRect(x, y, width, height, ARC_RADIUS, ARC_RADIUS);
	double endX = x + width;
	double endY = y + height;
	gc.setStroke(gridColor);
	for (int i = 1; i < (height / CELL_HEIGHT); i++) {
	  gc.strokeLine(x, y + (i * CELL_HEIGHT), endX, y + (i * CELL_HEIGHT));
	}
	gc.setFill(gridColor);
	// With the TOP baseline set in drawWiringDiagram, the name's top sits 30 px below the block's
	// top.
	gc.fillText(name, x + 5, y + 30);
  }

  /**
   * The marker is centred on (cx, cy); no is read only for MATRIX, where it is printed as the
   * marker, and the other kinds ignore it.
   */
  private static void drawStartingMarker(GraphicsContext gc, MarkerType type, int no, int cx, int cy, Paint color) {
	gc.setStroke(color);
	gc.setFill(color);
	int size = STARTING_MARKER_SIZE;
	int halfsize = STARTING_MARKER_SIZE / 2;
	switch (type) {
	  case NUMERIC: {
		gc.fillOval(cx - halfsize, cy - halfsize, size, size);
		break;
	  }
	  case STRING: {
		gc.strokeLine(cx - halfsize, cy - halfsize, cx + halfsize, cy + halfsize);
		gc.strokeLine(cx - halfsize, cy + halfsize, cx + halfsize, cy - halfsize);
		break;
	  }
	  case MATRIX: {
		VPos previousBaseline = gc.getTextBaseline();
		gc.setTextBaseline(VPos.CENTER);
		gc.fillText(Integer.toString(no), cx, cy);
		gc.setTextBaseline(previousBaseline);
		break;
	  }
	}
  }

  /**
   * For each field, looks for the field starting in the column right after it and draws an arrow
   * from this field's exit to that field's entry, so the chain runs left to right; fields starting
   * in column 0 also get a starting marker at their entry. Only the first matching neighbour in
   * list order is used.
   */
  private static void drawIntervalFieldConnections(GraphicsContext gc, List<? extends PhysicalField> fields, MarkerType mt) {
	for (PhysicalField f : fields) {
	  Point2D exit = getExitPoint(f);
	  if (f.getLeftX() == 0) {
		Point2D p = getEntryPoint(f);
		drawStartingMarker(gc, mt, 0, (int) p.getX(), (int) p.getY(), gridColor);
	  }
	  PhysicalField nextField = getNextLinearField(f, fields);
	  if (nextField != null) {
		Point2D entry = getEntryPoint(nextField);
		drawConnectionMarker(gc, (int) entry.getX(), (int) entry.getY());
		drawConnectionMarker(gc, (int) exit.getX(), (int) exit.getY());
		drawArrow(gc, (int) exit.getX(), (int) exit.getY(), (int) entry.getX(), (int) entry.getY());
	  }
	}
  }

  /**
   * Mirror of drawIntervalFieldConnections: the starting marker goes on the exit of the rightmost
   * field and each arrow runs from a field's entry to the exit of the field just left of it, so
   * the chain reads right to left.
   */
  private static void drawIntervalFieldConnectionsReverse(GraphicsContext gc, List<? extends PhysicalField> fields, MarkerType mt) {
	if (fields.isEmpty()) {
	  return;
	}
	PhysicalField rightmost = getRightmostIntervalField(fields);
	for (PhysicalField f : fields) {
	  if (f == rightmost) {
		Point2D ep = getExitPoint(f);
		drawStartingMarker(gc, mt, 0, (int) ep.getX(), (int) ep.getY(), gridColor);
	  }
	  PhysicalField prev = getPreviousLinearField(f, fields);
	  if (prev != null) {
		Point2D entryPoint = getEntryPoint(f);
		Point2D prevExitPoint = getExitPoint(prev);
		drawConnectionMarker(gc, (int) entryPoint.getX(), (int) entryPoint.getY());
		drawConnectionMarker(gc, (int) prevExitPoint.getX(), (int) prevExitPoint.getY());
		drawArrow(gc, (int) entryPoint.getX(), (int) entryPoint.getY(), (int) prevExitPoint.getX(), (int) prevExitPoint.getY());

	  }
	}
  }

  /**
   * Replaces the candidate only when a field starts strictly to the right of the candidate's last
   * column, so overlapping fields never displace it; an empty list gives null.
   */
  private static PhysicalField getRightmostIntervalField(List<? extends PhysicalField> fields) {
	PhysicalField result = null;
	for (PhysicalField f : fields) {
	  if (result == null) {
		result = f;
		continue;
	  }
	  if (result.getRightX() < f.getLeftX()) {
		result = f;
	  }
	}
	return result;
  }

  private static PhysicalField getPreviousLinearField(PhysicalField tg, List<? extends PhysicalField> fields) {
	for (PhysicalField f : fields) {
	  if (tg.getLeftX() == f.getRightX() + 1) {
		return f;
	  }
	}
	return null;
  }

  /**
   * Works row by row inside each field, since a matrix field can span several cell rows and each
   * row is wired separately.
   */
  private static void drawRectangularFieldConnections(GraphicsContext gc, List<? extends PhysicalField> fields, FieldDriver drv,
	  Rectangle fullArea) {
	for (PhysicalField f : fields) {
	  // draw starting marker
	  for (int i = 0; i < f.getBoundsOnWiringDiagram().getHeight(); i++) {
		// With MATRIX_ITD2M only absolute row 0 in column 0 gets a starting marker; with
		// MAXTRIX_MATRIX_CONV every row of each column-0 field gets one, labelled with its
		// absolute row number.
		if (f.getLeftX() == 0 && ((drv == FieldDriver.MATRIX_ITD2M && f.getTopY() + i == 0) || drv == FieldDriver.MAXTRIX_MATRIX_CONV)) {
		  Point2D p = getEntryPoint(f, i);
		  drawStartingMarker(gc, MarkerType.MATRIX, f.getTopY() + i, (int) p.getX(), (int) p.getY(), gridColor);
		}
		// draw ordinary connections
		Point2D exit = getExitPoint(f, i);
		PhysicalField next = getNextRectangularField(f, fields, i);
		if (next != null) {
		  // Converts the absolute row to a row inside next; e.g. f with top 1 and i 1 is row 2,
		  // and a next field with top 0 gets offset 2.
		  int offset = f.getTopY() + i - next.getTopY();
		  Point2D entry = getEntryPoint(next, offset);
		  drawConnectionMarker(gc, (int) entry.getX(), (int) entry.getY());
		  drawConnectionMarker(gc, (int) exit.getX(), (int) exit.getY());
		  drawArrow(gc, (int) exit.getX(), (int) exit.getY(), (int) entry.getX(), (int) entry.getY());
		}
		// connect the end of a row to the start of the next row
		if (drv == FieldDriver.MATRIX_ITD2M) {
		  // Only a field reaching the right column of the whole area is wired onward; the arrow
		  // goes to the column-0 field covering the following absolute row, at that row.
		  if (f.getRightX() == fullArea.getRightX()) {
			PhysicalField nextRow = getNextFieldForItd2m(f, fields, i);
			if (nextRow != null) {
			  Point2D entry = getEntryPoint(nextRow, (f.getTopY() + i - nextRow.getTopY() + 1));
			  drawConnectionMarker(gc, (int) exit.getX(), (int) exit.getY());
			  drawConnectionMarker(gc, (int) entry.getX(), (int) entry.getY());
			  drawArrow(gc, (int) exit.getX(), (int) exit.getY(), (int) entry.getX(), (int) entry.getY());
			}
		  }
		}
	  }
	}
  }

  /**
   * Draws a 10×10 square rotated 45 degrees about (x, y), i.e. a diamond centred on the point. The
   * transform is then reset to identity, so any transform set before this call is discarded.
   */
  private static void drawConnectionMarker(GraphicsContext gc, int x, int y) {
	gc.setFill(gridColor);
	int s = CONNECTION_MARKER_SIZE;
	Affine t = new Affine();
	t.appendRotation(45, x, y);
	gc.setTransform(t);
	gc.fillRect(x - s, y - s, 2 * s, 2 * s);
	gc.setTransform(new Affine());
  }

  /**
   * Draws the shaft and two 10 px head strokes at dir+135° and dir+225°, both pointing back from
   * (x2, y2); for a rightward line dir is 0 and the strokes go left-down and left-up, since y
   * grows downward. Line width 3 stays set on gc after return.
   */
  private static void drawArrow(GraphicsContext gc, int x1, int y1, int x2, int y2) {
	double dir = getLineDirection(x1, y1, x2, y2);
	double angle1 = dir + Math.PI / 2 + Math.PI / 4;
	double angle2 = angle1 + Math.PI / 2;
	gc.setStroke(outlineColor);
	gc.setLineWidth(3);
	gc.strokeLine(x1, y1, x2, y2);
	int arrowLength = 10;
	gc.strokeLine(x2, y2, (int) (x2 + arrowLength * Math.cos(angle1)), (int) (y2 + arrowLength * Math.sin(angle1)));
	gc.strokeLine(x2, y2, (int) (x2 + arrowLength * Math.cos(angle2)), (int) (y2 + arrowLength * Math.sin(angle2)));
  }

  /**
   * acos alone only yields 0..π, so upward directions (dy < 0) are mirrored into π..2π; e.g.
   * (0,0)→(0,-10) gives acos(0) = π/2, turned into 3π/2.
   */
  private static double getLineDirection(int x1, int y1, int x2, int y2) {
	double dx = x2 - x1;
	double dy = y2 - y1;
	double cosine = dx / Math.sqrt(dx * dx + dy * dy);
	double angle = Math.acos(cosine);
	if (dy < 0) {
	  angle = 2 * Math.PI - angle;
	}
	return angle;
  }

  /**
   * Point 15 px inside the block's left edge and 15 px below the top of row offset, counted from
   * the field's top; e.g. left 2, top 1, offset 0 gives (195, 75).
   */
  private static Point2D getEntryPoint(PhysicalField f, int offset) {
	return new Point2D(f.getBoundsOnWiringDiagram().getLeftX() * CELL_WIDTH + ENTRY_EXIT_OFFSET,
		(f.getBoundsOnWiringDiagram().getTopY() + offset) * CELL_HEIGHT + ENTRY_EXIT_OFFSET);
  }

  /**
   * The right edge is (rightX + 1) cells because rightX is the last column inclusive; e.g. rightX
   * 3 gives x = 360 − 15 = 345.
   */
  private static Point2D getExitPoint(PhysicalField f, int offset) {
	return new Point2D((f.getBoundsOnWiringDiagram().getRightX() + 1) * CELL_WIDTH - ENTRY_EXIT_OFFSET,
		(f.getBoundsOnWiringDiagram().getTopY() + offset) * CELL_HEIGHT + ENTRY_EXIT_OFFSET);
  }

  /**
   * Same as the offset variant with offset 0, i.e. the field's top row.
   */
  private static Point2D getEntryPoint(PhysicalField f) {
	return new Point2D(f.getBoundsOnWiringDiagram().getLeftX() * CELL_WIDTH + ENTRY_EXIT_OFFSET,
		(f.getBoundsOnWiringDiagram().getTopY()) * CELL_HEIGHT + ENTRY_EXIT_OFFSET);
  }

  private static Point2D getExitPoint(PhysicalField f) {
	return new Point2D((f.getBoundsOnWiringDiagram().getRightX() + 1) * CELL_WIDTH - ENTRY_EXIT_OFFSET,
		(f.getBoundsOnWiringDiagram().getTopY()) * CELL_HEIGHT + ENTRY_EXIT_OFFSET);
  }

  private static PhysicalField getNextLinearField(PhysicalField field, List<? extends PhysicalField> fields) {
	for (PhysicalField f : fields) {
	  if (field.getRightX() + 1 == f.getLeftX()) {
		return f;
	  }
	}
	return null;
  }

  /**
   * Needs a different field that covers the given absolute row and starts exactly one column past
   * this field's right edge.
   */
  private static PhysicalField getNextRectangularField(PhysicalField field, List<? extends PhysicalField> fields, int innerOffset) {
	int outerOffset = innerOffset + field.getTopY();
	for (PhysicalField f : fields) {
	  if (field == f) {
		continue;
	  }
	  if (f.getTopY() <= outerOffset && outerOffset <= f.getBottomY()) {
		if (field.getRightX() + 1 == f.getLeftX()) {
		  return f;
		}
	  }
	}
	return null;
  }

  /**
   * Only column-0 fields qualify; the first in list order covering the row just below the given
   * absolute row is returned.
   */
  private static PhysicalField getNextFieldForItd2m(PhysicalField field, List<? extends PhysicalField> fields, int off) {
	int outerOffset = off + field.getTopY();
	for (PhysicalField f : fields) {
	  if (f.getLeftX() != 0) {
		continue;
	  }
	  if (f.getTopY() <= outerOffset + 1 && outerOffset + 1 <= f.getBottomY()) {
		return f;
	  }
	}
	return null;
  }

  /**
   * Only raises d's values, so successive calls accumulate the maximum over all lists; d holds
   * inclusive indices, not sizes.
   */
  private static void findMaxDimension(List<? extends PhysicalField> fields, Dimension d) {
	for (PhysicalField f : fields) {
	  Rectangle b = f.getBoundsOnWiringDiagram();
	  if (b.getBottomY() > d.height) {
		d.height = b.getBottomY();
	  }
	  if (b.getRightX() > d.width) {
		d.width = b.getRightX();
	  }
	}
  }

  /**
   * The whole canvas is snapshotted, converted to an AWT image and written as PNG; JavaFX requires
   * the snapshot to run on the JavaFX Application Thread.
   */
  private static void storeCanvasToFile(Canvas c, File output) throws IOException {
	WritableImage img = new WritableImage((int) c.getWidth(), (int) c.getHeight());
	c.snapshot(null, img);
	ImageIO.write(SwingFXUtils.fromFXImage(img, null), "PNG", output);
  }

}
