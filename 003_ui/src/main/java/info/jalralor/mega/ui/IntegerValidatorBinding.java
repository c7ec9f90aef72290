/*
 * A boolean binding that is true only while a text field's text parses as a long inside an
 * inclusive range. The factory methods fix that range and bind to the field's text.
 */
package info.jalralor.mega.ui;

import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringExpression;
import javafx.scene.control.TextField;

public class IntegerValidatorBinding extends BooleanBinding {
    private final StringExpression expr;
    private final long min;
    private final long max;

    private IntegerValidatorBinding(TextField f, long min, long max) {
        this.expr = f.textProperty();
        this.min = min;
        this.max = max;
        // Binding to the text invalidates this value on every edit, and computeValue runs again on
        // the next read.
        bind(expr);
    }

    public static IntegerValidatorBinding containsByte(TextField f) {
        return new IntegerValidatorBinding(f, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsUnsignedByte(TextField f) {
        // The unsigned ranges stop at the signed maximum, so this accepts 0 to 127, while
        // containsOctet accepts 0 to 255.
        return new IntegerValidatorBinding(f, 0, Byte.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsOctet(TextField f) {
        return new IntegerValidatorBinding(f, 0, 255);
    }

    public static IntegerValidatorBinding containsShort(TextField f) {
        return new IntegerValidatorBinding(f, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsUnsignedShort(TextField f) {
        return new IntegerValidatorBinding(f, 0, Short.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsInteger(TextField f) {
        return new IntegerValidatorBinding(f, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsUnsignedInteger(TextField f) {
        return new IntegerValidatorBinding(f, 0, Integer.MAX_VALUE);
    }

    @Override
    protected boolean computeValue() {
        try {
            // Null, empty, whitespace-padded or out-of-long-range text throws here and yields
            // false; "+5" parses as 5.
            long i = Long.parseLong(expr.getValue());
            return i >= min && i <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
