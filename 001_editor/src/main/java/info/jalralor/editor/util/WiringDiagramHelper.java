/*
 * Renders a board configuration as a grid image of 160x80 px cells, plus a legend strip at the
 * bottom. Numeric fields are always drawn. Matrix fields replace string fields whenever the
 * configuration has any. Drawing runs in a fixed order: white background, field cells, then
 * translucent connection lines with black arrowheads, then the legend. Helpers that need black or
 * thin strokes save and restore the shared Graphics2D colour and stroke, so the connection style
 * set before the arrows survives each call.
 */
package info.jalralor.editor.util;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.PhysicalField;
import info.jalralor.editor.domain.Rectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Класс для генерации схемы подключения устройств в виде изображения
 *
 */
public class WiringDiagramHelper {

    /**
     * Создает изображение со схемой подключения заданной конфигурации платы управления
     *
     * @param configuration конфигурация платы управления
     */
    public static BufferedImage createWiringDiagram(final BoardConfiguration configuration) {
        // maxSize collects the largest right column and bottom row, in cell units, over the fields
        // that will be drawn.
        final Dimension maxSize = new Dimension();
        findMaxDimension(configuration.getNumericFields(), maxSize);
        if (!configuration.haveMatrixFields()) {
            findMaxDimension(configuration.getStringFields(), maxSize);
        } else {
            findMaxDimension(configuration.getMatrixFields(), maxSize);
        }

        // Cell indices are inclusive, hence +1: right column 3 gives 4 * 160 = 640 px, and bottom
        // row 1 gives 2 * 80 + 95 = 255 px.
        final int width = ((int) maxSize.getWidth() + 1) * CELL_SIZE_X;
        final int height = ((int) maxSize.getHeight() + 1) * CELL_SIZE_Y + LEGEND_HEIGHT;

        final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = result.createGraphics();

        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setFont(new Font("Arial", Font.BOLD, 14));

        drawFieldList(g, configuration.getNumericFields());
        if (!configuration.haveMatrixFields()) {
            drawFieldList(g, configuration.getStringFields());
        } else {
            drawFieldList(g, configuration.getMatrixFields());
        }

        // Lines are 8 px wide in grey with alpha 64, so cells and labels stay visible under them.
        g.setStroke(new BasicStroke(8));
        g.setColor(CONNECTION_COLOR);

        drawIntervalFieldConnections(g, configuration.getNumericFields(), NUMERIC_FIELD_MARKER);
        if (!configuration.haveMatrixFields()) {
            // String fields are chained right to left: their starting marker sits on the rightmost
            // field, and arrows point to the previous field.
            drawIntervalFieldConnectionsReverse(g, configuration.getStringFields(), STRING_FIELD_MARKER);
        } else {
            drawRectangularFieldConnections(g, configuration.getMatrixFields());
        }

        drawLegend(g, height - LEGEND_HEIGHT);
        g.dispose();

        return result;
    }

    private static void drawLegend(final Graphics2D g, final int startHeight) {
        g.setColor(Color.BLACK);
        // First marker centre is (20, start + 25); each next row is 30 px lower, and the text
        // starts 35 px to the right.
        final Point markerPos = new Point(LEGEND_OFFSET, startHeight + LEGEND_OFFSET + 5);

        drawStartingMarker(g, NUMERIC_FIELD_MARKER, 0, markerPos);
        g.drawString("Подключение плат с цифрами к контроллеру", markerPos.x + LEGEND_SPACING_X, markerPos.y);

        markerPos.y += LEGEND_SPACING_Y;
        drawStartingMarker(g, STRING_FIELD_MARKER, 0, markerPos);
        g.drawString("Подключение строк к контроллеру", markerPos.x + LEGEND_SPACING_X, markerPos.y);

        markerPos.y += LEGEND_SPACING_Y;
        // This row draws text in place of a marker, shifted 5 px left.
        g.drawString("0-7", markerPos.x - 5, markerPos.y);
        g.drawString("Подключение матриц к контроллеру", markerPos.x + LEGEND_SPACING_X, markerPos.y);
    }

    private static void drawStartingMarker(final Graphics2D g, final int type, final int no, final Point center) {
        final Color c = g.getColor();
        g.setColor(Color.BLACK);
        final Stroke s = g.getStroke();
        g.setStroke(new BasicStroke(2));

        final int size = STARTING_MARKER_SIZE;
        final int halfsize = size / 2;
        // A cross marks string fields and a 10 px circle marks numeric fields; matrix markers
        // print the given number. Any other type draws nothing.
        switch (type) {
            case STRING_FIELD_MARKER:
                g.drawLine(center.x - halfsize, center.y - halfsize, center.x + halfsize, center.y + halfsize);
                g.drawLine(center.x - halfsize, center.y + halfsize, center.x + halfsize, center.y - halfsize);
                break;
            case NUMERIC_FIELD_MARKER:
                g.drawOval(center.x - halfsize, center.y - halfsize, size, size);
                break;
            case MATRIX_FIELD_MARKER:
                g.drawString(Integer.toString(no), center.x, center.y);
        }

        g.setColor(c);
        g.setStroke(s);
    }

    private static void drawIntervalFieldConnections(final Graphics2D g, final List<? extends PhysicalField> fields, final int startingMarkerType) {
        for (final PhysicalField f : fields) {
            // Only fields starting in column 0 get a starting marker, placed on their entry point.
            if (f.getLeftX() == 0) {
                drawStartingMarker(g, startingMarkerType, 0, getEntryPoint(f));
            }

            final PhysicalField nextField = getNextLinearField(f, fields);
            if (nextField != null) {
                final Point exitPoint = getExitPoint(f);
                final Point nextEntryPoint = getEntryPoint(nextField);
                drawArrow(g, exitPoint, nextEntryPoint);
            }
        }
    }

    private static void drawIntervalFieldConnectionsReverse(final Graphics2D g, final List<? extends PhysicalField> fields, final int startingMarkerType) {
        // With no fields there is no rightmost field and nothing to draw.
        if (fields.isEmpty()) {
            return;
        }

        final PhysicalField rightmost = getRightmostIntervalField(fields);

        for (final PhysicalField f : fields) {
            if (f == rightmost) {
                drawStartingMarker(g, startingMarkerType, 0, getExitPoint(f));
            }

            final PhysicalField prev = getPreviousLinearField(f, fields);
            if (prev != null) {
                final Point entryPoint = getEntryPoint(f);
                final Point prevExitPoint = getExitPoint(prev);
                // The arrow runs from this field's entry back to the previous field's exit, so it
                // points leftward.
                drawArrow(g, entryPoint, prevExitPoint);
            }
        }
    }

    private static PhysicalField getRightmostIntervalField(final List<? extends PhysicalField> fields) {
        PhysicalField result = null;
        for (final PhysicalField f : fields) {
            if (result == null) {
                result = f;
                continue;
            }
            // A field replaces the candidate only if it starts strictly right of the candidate's
            // right edge: for [0-1], [2-3], [4-5] in that order the result is [4-5], while an
            // overlapping field never replaces it.
            if (result.getRightX() < f.getLeftX()) {
                result = f;
            }
        }
        return result;
    }

    private static void drawRectangularFieldConnections(final Graphics2D g, final List<? extends PhysicalField> fields) {
        for (final PhysicalField f : fields) {
            // Each row of a matrix field is wired separately; row i corresponds to absolute row
            // getTopY() + i.
            for (int i = 0; i < f.getBoundsOnWiringDiagram().getHeight(); i++) {
                if (f.getLeftX() == 0) {
                    // The marker prints the absolute row number of a first-column field.
                    drawStartingMarker(g, MATRIX_FIELD_MARKER, f.getTopY() + i, getEntryPoint(f, i));
                }
                final PhysicalField next = getNextRectangularField(f, fields, i);
                if (next != null) {
                    // Converts the absolute row into a row inside next: top 2 and i = 1 give row
                    // 3, and a next top of 1 gives offset 2.
                    final int nextOffset = f.getTopY() + i - next.getTopY();
                    final Point exit = getExitPoint(f, i);
                    final Point nextEntry = getEntryPoint(next, nextOffset);
                    drawArrow(g, exit, nextEntry);
                }
            }
        }
    }

    private static PhysicalField getNextRectangularField(final PhysicalField field, final List<? extends PhysicalField> fields, final int innerOffset) {
        final int outerOffset = innerOffset + field.getTopY();

        for (final PhysicalField f : fields) {
            // A match must cover the absolute row and start in the column right after field's
            // right edge; the first such field in list order wins.
            if ((field != f) && (f.getTopY() <= outerOffset) && (outerOffset <= f.getBottomY()) &&
                    (field.getRightX() + 1 == f.getLeftX())) {
                return f;
            }
        }
        return null;
    }

    private static double getLineDirection(final Point start, final Point end) {
        final double dx = end.x - start.x;
        final double dy = end.y - start.y;
        // Screen y grows downward, so acos gives [0, π] and negative dy is mirrored to reach [0,
        // 2π). For example, dx = 0 and dy = -10 give π/2, then 3π/2. Equal points give NaN from
        // 0/0.
        final double cosine = dx / Math.sqrt(dx * dx + dy * dy);
        double angle = Math.acos(cosine);
        if (dy < 0) {
            angle = 2 * Math.PI - angle;
        }
        return angle;
    }

    private static void drawArrow(final Graphics2D g, final Point start, final Point end) {
        final double dir = getLineDirection(start, end);
        // The head lines sit at dir + 135° and dir + 225°, 45° either side of the reversed
        // direction: for dir 0 they go left-up and left-down.
        final double a1 = dir + 3 * Math.PI / 4;
        final double a2 = a1 + Math.PI / 2;
        g.drawLine(start.x, start.y, end.x, end.y);

        final int arrowLength = 20;
        final Stroke s = g.getStroke();
        final Color c = g.getColor();
        g.setStroke(new BasicStroke(2));
        g.setColor(Color.BLACK);
        g.drawLine(end.x, end.y, (int) (end.x + arrowLength * Math.cos(a1)), (int) (end.y + arrowLength * Math.sin(a1)));
        g.drawLine(end.x, end.y, (int) (end.x + arrowLength * Math.cos(a2)), (int) (end.y + arrowLength * Math.sin(a2)));
        g.setStroke(s);
        g.setColor(c);
    }

    private static Point getEntryPoint(final PhysicalField f, final int offset) {
        // The point lies 20 px inside the top-left of the row's cell: left 1, top 2 and offset 1
        // give (180, 260).
        return new Point(
                f.getBoundsOnWiringDiagram().getLeftX() * CELL_SIZE_X + ENTRY_EXIT_OFFSET,
                (f.getBoundsOnWiringDiagram().getTopY() + offset) * CELL_SIZE_Y + ENTRY_EXIT_OFFSET
        );
    }

    private static Point getExitPoint(final PhysicalField f, final int offset) {
        // The x lies 20 px inside the right edge of the rightmost cell: right column 1 gives 2 *
        // 160 - 20 = 300.
        return new Point(
                (f.getBoundsOnWiringDiagram().getRightX() + 1) * CELL_SIZE_X - ENTRY_EXIT_OFFSET,
                (f.getBoundsOnWiringDiagram().getTopY() + offset) * CELL_SIZE_Y + ENTRY_EXIT_OFFSET
        );
    }

    /**
     * Same as the offset overload with offset 0, i.e. the field's top row.
     */
    private static Point getEntryPoint(final PhysicalField f) {
        return new Point(
                f.getBoundsOnWiringDiagram().getLeftX() * CELL_SIZE_X + ENTRY_EXIT_OFFSET,
                f.getBoundsOnWiringDiagram().getTopY() * CELL_SIZE_Y + ENTRY_EXIT_OFFSET
        );
    }

    private static Point getExitPoint(final PhysicalField f) {
        return new Point(
                (f.getBoundsOnWiringDiagram().getRightX() + 1) * CELL_SIZE_X - ENTRY_EXIT_OFFSET,
                f.getBoundsOnWiringDiagram().getTopY() * CELL_SIZE_Y + ENTRY_EXIT_OFFSET
        );
    }

    private static PhysicalField getNextLinearField(final PhysicalField field, final List<? extends PhysicalField> fields) {
        for (final PhysicalField f : fields) {
            // Only columns are compared, not rows, and the first field in list order that starts
            // right after this one is taken.
            if (field.getRightX() + 1 == f.getLeftX()) {
                return f;
            }
        }
        return null;
    }

    private static PhysicalField getPreviousLinearField(final PhysicalField tg, final List<? extends PhysicalField> fields) {
        for (final PhysicalField f : fields) {
            // Mirror of getNextLinearField: the first field whose right edge ends just before this
            // field's left column.
            if (tg.getLeftX() == f.getRightX() + 1) {
                return f;
            }
        }
        return null;
    }

    private static void findMaxDimension(final List<? extends PhysicalField> fields, final Dimension maxSize) {
        for (final PhysicalField f : fields) {
            final Rectangle b = f.getBoundsOnWiringDiagram();
            // Starts from the caller's values, so several lists can be folded into one Dimension;
            // an empty list changes nothing.
            if (b.getBottomY() > maxSize.height) {
                maxSize.height = b.getBottomY();
            }
            if (b.getRightX() > maxSize.width) {
                maxSize.width = b.getRightX();
            }
        }
    }

    private static void drawFieldList(final Graphics2D g, final List<? extends PhysicalField> list) {
        for (final PhysicalField f : list) {
            drawField(g, f);
        }
    }

    private static void drawField(final Graphics2D g, final PhysicalField f) {
        final Rectangle b = f.getBoundsOnWiringDiagram();
        for (int i = b.getLeftX(); i <= b.getRightX(); i++) {
            for (int j = b.getTopY(); j <= b.getBottomY(); j++) {
                final int x = i * CELL_SIZE_X;
                final int y = j * CELL_SIZE_Y;

                g.setColor(CELL_COLOR);
                // Each cell is filled, then outlined one pixel smaller, so the border stays inside
                // the cell.
                g.fillRect(x, y, CELL_SIZE_X, CELL_SIZE_Y);
                g.setColor(Color.LIGHT_GRAY);
                g.drawRect(x, y, CELL_SIZE_X - 1, CELL_SIZE_Y - 1);
            }
        }

        final int x = b.getLeftX() * CELL_SIZE_X + 5;
        // The label baseline sits 5 px in from the left and 55 px below the top of the field's
        // first cell.
        final int y = b.getTopY() * CELL_SIZE_Y + (CELL_SIZE_Y / 2) + 15;
        g.setColor(Color.BLACK);
        g.drawString(f.getLabel(), x, y);
    }

    private static final int CELL_SIZE_X = 160;
    private static final int CELL_SIZE_Y = 80;
    private static final int STARTING_MARKER_SIZE = 10;
    private static final int ENTRY_EXIT_OFFSET = 20;
    private static final Color CELL_COLOR = new Color(230, 230, 230);
    private static final Color CONNECTION_COLOR = new Color(128, 128, 128, 64);

    /**
     * Marker type codes chosen in the drawStartingMarker switch.
     */
    private static final int NUMERIC_FIELD_MARKER = 0;
    private static final int STRING_FIELD_MARKER = 1;
    private static final int MATRIX_FIELD_MARKER = 2;

    /**
     * Vertical space reserved below the grid for the three legend rows.
     */
    private static final int LEGEND_HEIGHT = 95;
    private static final int LEGEND_OFFSET = 20;
    private static final int LEGEND_SPACING_X = 35;
    private static final int LEGEND_SPACING_Y = 30;
}
