/*
 * Shows the configuration's count properties as text fields and writes them back only when OK is
 * pressed. setBoardConfiguration fills each field from its property and builds one validity
 * binding per field, combining them all with "and" to drive the OK button; it must run before the
 * dialog is shown. okButtonClicked then parses every field, stores the values, and trims or
 * extends the two constant lists to match.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.IntegerConstant;
import info.jalralor.editor.domain.StringConstant;

import java.util.List;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.IntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

/**
 * Edits the configuration's counts. OK stays disabled while any field holds text that is not a
 * number from 0 to its datasource's item count (the string length: its item size), so invalid
 * text never reaches the configuration. On OK the constant lists are resized to their counts.
 */
public class ConfigurationConstrainsEditorController {

    @FXML private TextField constantStringCountField;
    @FXML private TextField constantStringLengthField;
    @FXML private TextField constantIntegerCountField;
    @FXML private TextField persistentIntegerCountField;
    @FXML private TextField transientIntegerCountField;
    @FXML private TextField persistentStringCountField;
    @FXML private TextField transientStringCountField;
    @FXML private TextField timerCountField;
    @FXML private Button okButton;

    private BoardConfiguration boardConfiguration;

    public static FXMLLoader load() {
        return new FXMLLoader(ConfigurationConstrainsEditorController.class.getResource("fxml/ConfigurationConstrainsEditor.fxml"));
    }

    public void setBoardConfiguration(BoardConfiguration c) {
        boardConfiguration = c;
        BooleanExpression valid = validField(constantStringCountField, c.constantStringCountProperty(), Datasource.CONST_STRING.getItemCount())
                .and(validField(constantStringLengthField, c.constantStringLengthProperty(), Datasource.CONST_STRING.getSize()))
                .and(validField(constantIntegerCountField, c.constantIntegerCountProperty(), Datasource.CONST_INT.getItemCount()))
                .and(validField(persistentIntegerCountField, c.persistentIntegerCountProperty(), Datasource.PERSISTENT_INT.getItemCount()))
                .and(validField(transientIntegerCountField, c.transientIntegerCountProperty(), Datasource.TRANSIENT_INT.getItemCount()))
                .and(validField(persistentStringCountField, c.persistentStringCountProperty(), Datasource.PERSISTENT_STRING.getItemCount()))
                .and(validField(transientStringCountField, c.transientStringCountProperty(), Datasource.TRANSIENT_STRING.getItemCount()))
                .and(validField(timerCountField, c.timerCountProperty(), Datasource.TIMER.getItemCount()));
        // The button is bound rather than set once, so it follows every keystroke in any field.
        okButton.disableProperty().bind(valid.not());
    }

    /**
     * Sets the field's text before building the binding, so the initial value is judged at once.
     * The && short-circuits, so parseInt runs only once isInteger holds. Example with a limit of
     * 16: "16" is valid, "17" is not, and any invalid field disables OK.
     */
    private static BooleanBinding validField(TextField field, IntegerProperty property, int max) {
        field.setText(Integer.toString(property.get()));
        IntegerValidatorBinding isInteger = IntegerValidatorBinding.containsUnsignedInteger(field);
        return Bindings.createBooleanBinding(
                () -> isInteger.get() && Integer.parseInt(field.getText()) <= max, field.textProperty());
    }

    @FXML
    private void okButtonClicked(MouseEvent event) {
        // parseInt relies on OK being enabled only while every field binding holds.
        BoardConfiguration c = boardConfiguration;
        // The counts are stored before resizing, because resize takes its target sizes from these
        // properties.
        c.constantStringCountProperty().set(Integer.parseInt(constantStringCountField.getText()));
        c.constantStringLengthProperty().set(Integer.parseInt(constantStringLengthField.getText()));
        c.constantIntegerCountProperty().set(Integer.parseInt(constantIntegerCountField.getText()));
        c.persistentIntegerCountProperty().set(Integer.parseInt(persistentIntegerCountField.getText()));
        c.transientIntegerCountProperty().set(Integer.parseInt(transientIntegerCountField.getText()));
        c.persistentStringCountProperty().set(Integer.parseInt(persistentStringCountField.getText()));
        c.transientStringCountProperty().set(Integer.parseInt(transientStringCountField.getText()));
        c.timerCountProperty().set(Integer.parseInt(timerCountField.getText()));
        // The export reads exactly count constants from each list.
        resize(c.getIntegerConstants(), c.constantIntegerCountProperty().get(), IntegerConstant::new);
        resize(c.getStringConstants(), c.constantStringCountProperty().get(), StringConstant::new);
        okButton.getScene().getWindow().hide();
    }

    @FXML
    private void cancelButtonClicked(MouseEvent event) {
        // Closes without writing anything. The properties were only read, so they stay unchanged.
        okButton.getScene().getWindow().hide();
    }

    /**
     * Removes from the end and appends fresh defaults, so existing entries keep their positions.
     * Example: with 5 items and size 3, indices 4 and then 3 are dropped; with size 7, two new
     * defaults are appended; size 0 empties the list.
     */
    private static <T> void resize(List<T> list, int size, Supplier<T> factory) {
        while (list.size() > size) {
            list.remove(list.size() - 1);
        }
        while (list.size() < size) {
            list.add(factory.get());
        }
    }
}
