package info.jalralor.editor.ui;

import info.jalralor.editor.domain.IntegerConstant;
import info.jalralor.editor.domain.StringConstant;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;

public class ConstantDataEditorController implements Deconstructable {

    public static FXMLLoader getLoader() {
        return new FXMLLoader(ConstantDataEditorController.class.getResource("fxml/ConstantDataEditor.fxml"));
    }

    public void setData(ObservableList<IntegerConstant> integerConstants, ObservableList<StringConstant> stringConstants) {
    }

    @Override
    public void deconstruct() {
    }
}
