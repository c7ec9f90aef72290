/*
 * Checks GeometryHelper.checkMultipleFieldContainer, which returns null when each mode's fields
 * fit the container without overlapping, and an error message otherwise.
 */
package info.jalralor.editor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.MultipleFieldContainer;
import info.jalralor.editor.domain.SingleModeLogicalField;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeometryHelperContainerCheckTest {

    /**
     * Builds a field at (x, y) with size w by h.
     */
    private static SingleModeLogicalField field(int x, int y, int w, int h) {
        SingleModeLogicalField f = new SingleModeLogicalField();
        f.setX(x);
        f.setY(y);
        f.setWidth(w);
        f.setHeight(h);
        return f;
    }

    @Test
    void fieldsFillingTheContainerToItsEdgesPass() {
        BoardMode m = new BoardMode();
        MultipleFieldContainer c = new MultipleFieldContainer();
        c.setWidth(2);
        // With width 2, fields spanning x 0 to 64 still pass, and two fields meeting at x = 32 do
        // not count as overlapping.
        c.getLogicalFields(m).addAll(field(0, 0, 32, 16), field(32, 0, 32, 16));
        assertNull(GeometryHelper.checkMultipleFieldContainer(List.of(m), c));
    }

    @Test
    void fieldOutsideTheContainerIsRefused() {
        BoardMode m = new BoardMode();
        MultipleFieldContainer c = new MultipleFieldContainer();
        // A container of default size refuses a field reaching from x 30 to 33.
        c.getLogicalFields(m).add(field(30, 0, 3, 1));
        assertEquals("Поля выходят за пределы области", GeometryHelper.checkMultipleFieldContainer(List.of(m), c));
    }

    @Test
    void overlapInAnyModeIsRefusedNamingTheMode() {
        BoardMode a = new BoardMode();
        BoardMode b = new BoardMode();
        b.setName("Б");
        MultipleFieldContainer c = new MultipleFieldContainer();
        c.getLogicalFields(a).add(field(0, 0, 4, 4));
        // Mode a holds one field and passes. In mode b both fields cover cell (3, 3), so the
        // message names mode b by its name.
        c.getLogicalFields(b).addAll(field(0, 0, 4, 4), field(3, 3, 2, 2));
        assertEquals("В режиме Б некоторые из полей перекрываются",
                GeometryHelper.checkMultipleFieldContainer(List.of(a, b), c));
    }
}
