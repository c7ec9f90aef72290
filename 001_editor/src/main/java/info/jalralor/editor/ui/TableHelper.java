package info.jalralor.editor.ui;

import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.Format;

import javafx.scene.control.TableColumn;

public class TableHelper {
    /**
     * Each column gets a listener built from the editor, a DataBinding property name, and a value
     * type. The integer columns pass int.class and the format column Format.class. The datasource
     * column gets DatasourceColumnEditCommitListener, whose undo also restores the format.
     */
    public static void attachCommitListeners(BasicEditor<?, ?> editor, TableColumn<DataBinding, Datasource> datasource,
                                             TableColumn<DataBinding, Integer> itemIndex, TableColumn<DataBinding, Format> format,
                                             TableColumn<DataBinding, Integer> durationItem, TableColumn<DataBinding, Integer> defaultFont) {

        durationItem.setOnEditCommit(new EditCommitListener<>(editor,"durationItem", int.class));

        defaultFont.setOnEditCommit(new EditCommitListener<>(editor,"defaultFont", int.class));

        itemIndex.setOnEditCommit(new EditCommitListener<>(editor, "itemIndex", int.class));

        format.setOnEditCommit(new EditCommitListener<>(editor, "format", Format.class));

        datasource.setOnEditCommit(new DatasourceColumnEditCommitListener(editor));
    }
}
