/*
 * Grid geometry checks over rectangles: fillArea rasterises rectangles into boolean cell maps
 * indexed [y][x], and the maps are scanned for uncovered cells, holes or misaligned rows, while
 * overlap checks and extents work on the rectangles directly. checkMultipleFieldContainer combines
 * these to validate a container's logical fields in every board mode.
 */
package info.jalralor.editor.util;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.MultipleFieldContainer;
import info.jalralor.editor.domain.Rectangle;
import info.jalralor.editor.domain.SingleModeLogicalField;

import java.util.List;

public class GeometryHelper {

  /**
   * Returns true if visible rectangles from the supplied list have intersections one to another.
   *
   * @param list a list of rectangles
   * @return true if rectangles in the supplied list have intersections
   */
  public static boolean haveOverlaps(List<? extends Rectangle> list) {
	for (int i = 0; i < list.size() - 1; i++) {
	  Rectangle a = list.get(i);
	  for (int j = i + 1; j < list.size(); j++) {
		Rectangle b = list.get(j);
		if (!a.isInvisible() && !b.isInvisible() && a.overlap(b)) {
		  return true;
		}
	  }
	}
	return false;
  }

  /**
   * Marks covered cells and scans rows top to bottom. Without forMatrixConv each non-empty row
   * must start at column 0 and be unbroken, e.g. [T,F,T] fails at column 2; with it a row may
   * start later but must stay unbroken and end where the previous row ended. In both modes
   * non-empty rows must run from the top with no empty row between them. Borders narrower than 2
   * columns report no gaps.
   */
  public static boolean haveGaps(Rectangle border, List<? extends Rectangle> list, boolean forMatrixConv) {
	if (border.getWidth() < 2) {
	  return false;
	}
	boolean[][] area = new boolean[border.getHeight()][border.getWidth()];
	for (Rectangle r : list) {
	  fillArea(area, r);
	}
	boolean previousRowIsNotEmpty = true;
	int prevRowWidth = 0;
	for (int i = 0; i < border.getHeight(); i++) {
	  boolean currentRowIsNotEmpty = area[i][0];
	  boolean rowStarted = area[i][0];
	  int currRowWidth = rowStarted ? 1 : 0;
	  for (int j = 1; j < border.getWidth(); j++) {
		currentRowIsNotEmpty |= area[i][j];
		if (area[i][j]) {
		  // Row width here is one past the last covered column, so rows are compared by where they
		  // end.
		  currRowWidth = j + 1;
		}
		if (!forMatrixConv) {
		  if (!area[i][j-1] && area[i][j]) {
			return true;
		  }
		} else {
		  if (area[i][j] && !rowStarted) {
			rowStarted = true;
		  } else if (rowStarted && !area[i][j-1] && area[i][j]) {
			return true;
		  }
		}
	  }
	  // test matrix lengths
	  if (forMatrixConv) {
		if (i != 0 && currentRowIsNotEmpty) {
		  if (prevRowWidth != currRowWidth) {
			return true;
		  }
		}
	  }
	  prevRowWidth = currRowWidth;
	  if (!previousRowIsNotEmpty && currentRowIsNotEmpty) {
		return true;
	  }
	  previousRowIsNotEmpty = currentRowIsNotEmpty;
	}
	return false;
  }

  /**
   * Extent from the origin: width and height are the largest left+width and top+height; e.g. a
   * container at left 2 with width 3 gives width 5.
   */
  public static info.jalralor.editor.domain.Rectangle findAreaDimensions(List<MultipleFieldContainer> fields) {
	info.jalralor.editor.domain.Rectangle result = new info.jalralor.editor.domain.Rectangle(0, 0, 0, 0);
        for (MultipleFieldContainer c : fields) {
	  int mx = c.getLeftX() + c.getWidth();
	  int my = c.getTopY() + c.getHeight();
	  if (result.getWidth() < mx) {
		result.setWidth(mx);
	  }
	  if (result.getHeight() < my) {
		result.setHeight(my);
	  }
        }
	return result;
  }

  /**
   * Returns {smallest x, largest x + width}; an empty list gives {0, 0}.
   */
  public static int[] findAreaWidth(List<MultipleFieldContainer> fields) {
	int[] result = null;
	if (fields.isEmpty()) {
	  result = new int[]{0, 0};
	} else {
	  result = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
	  for (MultipleFieldContainer c : fields) {
		int x = c.getX();
		int w = x + c.getWidth();
		if (x < result[0]) {
		  result[0] = x;
		}
		if (w > result[1]) {
		  result[1] = w;
		}
	  }
	}
	return result;
  }

  /**
   * The area is in pixels; the cell map built by getCellMap is discarded and serves only to throw
   * IndexOutOfBoundsException when a field lies outside it. Returns null when every mode passes,
   * otherwise the message for the first problem found.
   */
  public static String checkMultipleFieldContainer(List<BoardMode> modes, MultipleFieldContainer f) {
	try {
	  Rectangle area = new Rectangle(0, 0, f.getWidth() * BoardConfiguration.MATRIX_PIXEL_COUNT_X, f.getHeight() * BoardConfiguration.MATRIX_PIXEL_COUNT_Y);
	  for (BoardMode m : modes) {
		List<SingleModeLogicalField> ls = f.getLogicalFields(m);
		getCellMap(ls, area);
		if(haveOverlaps(ls)) {
		  return "В режиме " + m + " некоторые из полей перекрываются";
		}
	  }
	} catch (IndexOutOfBoundsException e) {
	  return "Поля выходят за пределы области";
	}
	return null;
  }

  /**
   * True only when every cell of the border is covered; a border of zero size is always true.
   */
  public static boolean fillsWholeRectangle(Rectangle border, List<? extends Rectangle> list) {
	boolean[][] area = new boolean[border.getHeight()][border.getWidth()];
	for (Rectangle r : list) {
	  fillArea(area, r);
	}
	for (int i = 0; i < border.getHeight(); i++) {
	  for (int j = 0; j < border.getWidth(); j++) {
		if (!area[i][j]) {
		  return false;
		}
	  }
	}
	return true;
  }

  public static boolean[][] getCellMap(MultipleFieldContainer c, BoardMode m) {
	int h = c.getHeight() * BoardConfiguration.MATRIX_PIXEL_COUNT_Y;
	int w = c.getWidth() * BoardConfiguration.MATRIX_PIXEL_COUNT_X;
	boolean[][] cells = new boolean[h][w];
	for(Rectangle r : c.getLogicalFields(m)) {
	  fillArea(cells, r);
	}
	return cells;
  }

  public static boolean[][] getCellMap(List<? extends Rectangle> fields, Rectangle area) {
	boolean[][] result = new boolean[area.getHeight()][area.getWidth()];
	for (Rectangle r : fields) {
	  fillArea(result, r);
	}
	return result;
  }

  /**
   * Bounds are inclusive in both directions; a rectangle reaching outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  private static void fillArea(boolean[][] area, Rectangle r) {
	for (int i = r.getLeftX(); i <= r.getRightX(); i++) {
	  for (int j = r.getTopY(); j <= r.getBottomY(); j++) {
		area[j][i] = true;
	  }
	}
  }

}
