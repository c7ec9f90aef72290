package info.jalralor.editor.ui;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringExpression;
import javafx.scene.control.TextField;

/**
 * Holds true while the text of a field parses as an integer within [min, max].
 */
public class IntegerValidatorBinding extends BooleanBinding {

    private final StringExpression expr;
    private final long min;
    private final long max;

    private IntegerValidatorBinding(TextField field, long min, long max) {
        this.expr = field.textProperty();
        this.min = min;
        this.max = max;
        // Binding to the text makes the value invalid on every edit; computeValue runs again only
        // when the value is read.
        this.bind(expr);
    }

    public static IntegerValidatorBinding containsByte(TextField field) {
        return new IntegerValidatorBinding(field, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsUnsignedByte(TextField field) {
        // The unsigned factories use 0 as the lower bound and the signed maximum as the upper one;
        // here that accepts 0 to 127.
        return new IntegerValidatorBinding(field, 0, Byte.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsShort(TextField field) {
        return new IntegerValidatorBinding(field, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsUnsignedShort(TextField field) {
        return new IntegerValidatorBinding(field, 0, Short.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsInteger(TextField field) {
        return new IntegerValidatorBinding(field, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static IntegerValidatorBinding containsUnsignedInteger(TextField field) {
        return new IntegerValidatorBinding(field, 0, Integer.MAX_VALUE);
    }


    @Override
    protected boolean computeValue() {

        long value;

        try {
            // Long.parseLong rejects null, empty text, spaces and numbers beyond the long range
            // with NumberFormatException, so all of these give false. A leading plus sign is
            // accepted.
            value = Long.parseLong(expr.getValue());
        } catch (NumberFormatException ex) {
            return false;
        }

        // Both bounds are inclusive; for example, containsByte accepts "-128" and "127" but
        // rejects "128".
        if (value >= min && value <= max) {
            return true;
        }
        return false;
    }
}
