package info.jalralor.editor.ui;

import javafx.util.StringConverter;

/**
 * Converts text to an integer clamped to [min, max]. Text that is not a number gives min, so the
 * result is never null.
 */
public class BoundIntegerStringConverter extends StringConverter<Integer> {

    private final int min;
    private final int max;

    public BoundIntegerStringConverter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString(Integer value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public Integer fromString(String s) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
        } catch (NumberFormatException | NullPointerException e) {
            return min;
        }
    }
}
