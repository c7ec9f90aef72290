/*
 * Settings form that edits four decimal numbers and one text string held on the device. When a
 * device is set, updateView reads number slots 0–3 and string slot 0 into the fields. The send
 * button writes them back, and the checkbox picks the format byte sent with the string. Numbers
 * travel as integer hundredths: parseDecimal turns text into that form and formatDecimal turns it
 * back. Validator reuses parseDecimal to keep sending disabled until every number field parses.
 */
package info.jalralor.tp_1215_5;

import info.jalralor.editor.domain.Format;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.ui.Form;
import info.jalralor.mega.ui.FxmlLoadingHelper;
import info.jalralor.mega.ui.SettingsGroup;
import info.jalralor.mega.ui.UpdateOperations;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.BooleanBinding;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Window;

public class SpecificPane extends SettingsGroup implements Initializable {

    /**
     * Slot indexes used in both directions; their order matches the four fields and positions 0 to
     * 3 of the returned values.
     */
    private static final short[] NUMBER_IDXS  = new short[]{0, 1, 2, 3};
    private static final byte[]  STRING_IDXS  = new byte[]{0};
    /**
     * Format byte sent with string slot 0: FMT_CREEPING when the checkbox is ticked, FMT_STATIC
     * otherwise; on reading, any other profile byte leaves the box unticked.
     */
    private static final byte    FMT_STATIC   = (byte) Format.STR_CSCROLL.getValue();
    private static final byte    FMT_CREEPING = (byte) Format.STR_MEDIUM_SPEED.getValue();

    @FXML
    private Parent         root;
    @FXML
    private TextField      number1Edit;
    @FXML
    private TextField      number2Edit;
    @FXML
    private TextField      number3Edit;
    @FXML
    private TextField      number4Edit;
    @FXML
    private TextField      creepingLine;
    @FXML
    private Button         sendButton;
    @FXML
    private CheckBox       showCreepingLine;

    public static Form<SpecificPane> load() {
        return FxmlLoadingHelper.load(SpecificPane.class, "SpecificPane.fxml");
    }

    @Override
    public String getGroupName() {
        return "Информация";
    }

    @Override
    public Window getWindow() {
        return root.getScene().getWindow();
    }

    @Override
    public String getIconFilename() {
        return "schedule.png";
    }

    @Override
    protected UpdateOperations getOperationType() {
        return null;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The binding recomputes on each edit of the four fields, so the button is clickable only
        // while every one of them matches DECIMAL.
        sendButton.disableProperty().bind(new Validator(number1Edit, number2Edit, number3Edit, number4Edit).not());
        sendButton.setOnAction((e) -> {
            // Numbers and string go out as two separate requests, numbers first, sharing the
            // default receive and error handlers.
            Client.getInstance().setTransientNumber(getDeviceId(), NUMBER_IDXS, new int[]{
                parseDecimal(number1Edit.getText()),
                parseDecimal(number2Edit.getText()),
                parseDecimal(number3Edit.getText()),
                parseDecimal(number4Edit.getText())
            }, defaultReceiveHandler, defaultErrorHandler);
            Client.getInstance().setTransientString(getDeviceId(), STRING_IDXS, new byte[]{showCreepingLine.isSelected() ? FMT_CREEPING : FMT_STATIC}, new String[]{creepingLine.getText()},
                                                    defaultReceiveHandler, defaultErrorHandler);
        });
    }

    @Override
    protected void updateView(DeviceId deviceId) {
        // With no device the fields keep whatever they already show.
        if(deviceId != null) {
            // Four values are expected back.
            Client.getInstance().getTransientNumber(deviceId, NUMBER_IDXS, (p) -> {
                int[] ns = p.getValues();
                number1Edit.setText(formatDecimal(ns[0]));
                number2Edit.setText(formatDecimal(ns[1]));
                number3Edit.setText(formatDecimal(ns[2]));
                number4Edit.setText(formatDecimal(ns[3]));
            }, null);
            Client.getInstance().getTransientString(deviceId, STRING_IDXS, (p) -> {
                creepingLine.setText(p.getStrings()[0]);
                showCreepingLine.setSelected(p.getProfile()[0] == FMT_CREEPING);
            }, null);
        }
    }

    // Parses "N.NN" text into an integer count of hundredths.
    private static int parseDecimal(String v) {
        Matcher m = DECIMAL.matcher(v);
        // matches needs the whole text to fit, so empty text, a sign, spaces or a missing dot all
        // throw.
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an acceptable number: " + v);
        }
        String d = m.group(1) + m.group(2);
        // One fractional digit means tenths and is padded: "3.5" gives "35", then "350"; "12.34"
        // gives 1234; the largest accepted text, "99.99", gives 9999.
        if (m.group(2).length() == 1) {
            d += "0";
        }
        return Integer.parseInt(d);
    }

    private static String formatDecimal(int i) {
        // Reverses parseDecimal for values it produced: 350 becomes "3.50" and 5 becomes "0.05",
        // as %02d keeps the hundredths two digits wide.
        return String.format("%d.%02d", i / 100, i % 100);
    }

    /**
     * One or two digits on each side of a required dot; group 1 is the whole part, group 2 the
     * fraction.
     */
    private static final Pattern DECIMAL = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})");

    /**
     * True while every given field's text passes parseDecimal; the send button uses its negation
     * as its disabled state.
     */
    private static class Validator extends BooleanBinding {

        private final List<TextField> fields = new ArrayList<>();

        public Validator(TextField... list) {
            for (TextField f : list) {
                // Binding each text property makes any edit invalidate the value so computeValue
                // runs again.
                bind(f.textProperty());
                fields.add(f);
            }
        }

        @Override
        protected boolean computeValue() {
            try {
                for (TextField f : fields) {
                    parseDecimal(f.getText());
                }
                return true;
            }
            catch (IllegalArgumentException ex) {
                return false;
            }
        }

    }
}
