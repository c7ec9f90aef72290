/*
 * Handles commits in a table's datasource column: it sets the row's DataBinding to the new
 * Datasource and registers an undoable action with the editor. The binding's format is read before
 * and after the change, so undo and redo restore the datasource and the format together.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.Format;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;

public class DatasourceColumnEditCommitListener implements
        EventHandler<TableColumn.CellEditEvent<DataBinding, Datasource>> {

    private BasicEditor<?, ?> editor;

    public DatasourceColumnEditCommitListener(BasicEditor<?, ?> editor) {
        this.editor = editor;
    }

    @Override
    public void handle(TableColumn.CellEditEvent<DataBinding, Datasource> cellEditEvent) {
        DataBinding binding = cellEditEvent.getRowValue();

        Format oldFormat = binding.getFormat();
        Datasource oldSource = binding.getDatasource();

        binding.setDatasource(cellEditEvent.getNewValue());

        Datasource newSource = cellEditEvent.getNewValue();
        // Read after setDatasource so that it captures whatever format the binding has once the
        // new datasource is set.
        Format newFormat = binding.getFormat();

        editor.addUserAction(new DatasourceEditAction(binding, oldSource, newSource, oldFormat,
                newFormat));
    }

    private static class DatasourceEditAction implements UserAction {

        private final DataBinding binding;

        private final Datasource oldSource;
        private final Datasource newSource;

        private final Format oldFormat;
        private final Format newFormat;

        public DatasourceEditAction(DataBinding binding, Datasource oldSource, Datasource newSource,
                Format oldFormat, Format newFormat) {
            this.binding = binding;
            this.oldSource = oldSource;
            this.newSource = newSource;
            this.oldFormat = oldFormat;
            this.newFormat = newFormat;
        }

        @Override
        public void undo() {
            binding.setDatasource(oldSource);
            // Set after the datasource, so the saved format replaces any format that setDatasource
            // leaves on the binding.
            binding.setFormat(oldFormat);
        }

        @Override
        public void redo() {
            binding.setDatasource(newSource);
            binding.setFormat(newFormat);
        }

    }
}
