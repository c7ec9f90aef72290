/*
 * Checks the rules for fields laid along a row: overlap and gap detection in GeometryHelper, range
 * checks on data bindings in BindingHelper, and the formats offered for a remaining-time string
 * source.
 */
package info.jalralor.editor.util;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.Format;
import info.jalralor.editor.domain.MultimodeLogicalField;
import info.jalralor.editor.domain.Rectangle;

import java.util.List;

import org.junit.jupiter.api.Test;

class LinearFieldRulesTest {

    /**
     * A 1024 by 1 row that bounds the gap checks.
     */
    private static final Rectangle ROW = new Rectangle(0, 0, 1024, 1);

    @Test
    void overlapsCountOnlyBetweenVisibleRectangles() {
        Rectangle a = new Rectangle(0, 0, 3, 1);
        Rectangle b = new Rectangle(2, 0, 2, 1);
        // a covers x 0 to 2 and b covers x 2 to 3, so they share x = 2. Hiding b removes the
        // overlap, and a rectangle starting at x = 3 only touches a.
        assertTrue(GeometryHelper.haveOverlaps(List.of(a, b)));
        b.setInvisible(true);
        assertFalse(GeometryHelper.haveOverlaps(List.of(a, b)));
        assertFalse(GeometryHelper.haveOverlaps(List.of(a, new Rectangle(3, 0, 1, 1))));
    }

    @Test
    void aRowMustBeFilledFromTheLeftWithoutHoles() {
        // Cells 0 to 1 and then 2 to 4 are contiguous from the left, and the rest of the row may
        // stay empty.
        assertFalse(GeometryHelper.haveGaps(ROW, List.of(new Rectangle(0, 0, 2, 1), new Rectangle(2, 0, 3, 1)), false));
        // x = 2 is left empty between the two rectangles.
        assertTrue(GeometryHelper.haveGaps(ROW, List.of(new Rectangle(0, 0, 2, 1), new Rectangle(3, 0, 1, 1)), false));
        // The row has to start at x = 0.
        assertTrue(GeometryHelper.haveGaps(ROW, List.of(new Rectangle(1, 0, 2, 1)), false));
    }

    @Test
    void indexAndDurationAreCheckedAgainstTheConfiguration() {
        BoardConfiguration conf = new BoardConfiguration();
        MultimodeLogicalField f = new MultimodeLogicalField();
        f.setName("A");
        StringBuilder out = new StringBuilder();
        // The default configuration allows timer index 0 to 31, display time 0 to 6 and RTC index
        // 0 only. The STOP_LINE binding raises nothing, while the second binding raises two lines.
        BindingHelper.checkDataBindings(List.of(
                new DataBinding(Datasource.TIMER, 31, Format.TIMER_SS, 6),
                new DataBinding(Datasource.TIMER, 32, Format.TIMER_SS, 7),
                new DataBinding(Datasource.RTC, 1, Format.RTC_TIME, 0),
                new DataBinding(Datasource.STOP_LINE, 99, Format.STR_LEFT, 0)), f, conf, out);
        assertEquals("Поле A: недопустимый индекс элемента в источнике " + Datasource.TIMER + " - 32 (0 <= n <= 31)\n"
                + "Поле A: недопустимое значение времени отображения 7 (0 <= n <= 6)\n"
                + "Поле A: недопустимый индекс элемента в источнике " + Datasource.RTC + " - 1 (0 <= n <= 0)\n", out.toString());
        // Raising the timer count widens the index range, so index 32 now passes.
        conf.timerCountProperty().set(40);
        // Cleared so that only the next call's messages are compared.
        out.setLength(0);
        BindingHelper.checkDataBinding(new DataBinding(Datasource.TIMER, 32, Format.TIMER_SS, 0), f, conf, out);
        assertEquals("", out.toString());
    }

    @Test
    void remainingTimeAsStringTakesTheStringFormats() {
        DataBinding b = new DataBinding();
        // Choosing this source switches the format to STR_LEFT and offers the same formats as a
        // constant string.
        b.setDatasource(Datasource.STOP_TIME_REMAINING_STRING);
        assertEquals(Format.STR_LEFT, b.getFormat());
        assertEquals(List.of(Format.getAvailableFormatsForDatasource(Datasource.CONST_STRING)), List.of(b.getAvalableFormats().toArray()));
    }
}
