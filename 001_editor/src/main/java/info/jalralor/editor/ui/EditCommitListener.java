/*
 * Generic table-cell commit handler: it writes the new value into the row object's named property
 * through PropertyChangeAction, then gives the editor an undo action built from the row, the
 * property name, the old value and the cell class.
 */
package info.jalralor.editor.ui;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;

public class EditCommitListener<R, C> implements EventHandler<TableColumn.CellEditEvent<R, C>> {

    private BasicEditor<?, ?> editor;

    private String propertyName;

    private Class<?> cellClass;

    public EditCommitListener(BasicEditor<?, ?> editor, String propertyName, Class<?> cellClass) {
        this.editor = editor;
        this.propertyName = propertyName;
        this.cellClass = cellClass;
    }

    @Override
    public void handle(TableColumn.CellEditEvent<R, C> cellEditEvent) {
        C oldValue = cellEditEvent.getOldValue();
        C newValue = cellEditEvent.getNewValue();
        // The value is written before the action is recorded, so the action is created after the
        // row already holds the new value.
        PropertyChangeAction.setPropertyValue(cellEditEvent.getRowValue(), propertyName,
                newValue, cellClass);

        editor.addUserAction(PropertyChangeAction.forSingleObject(cellEditEvent.getRowValue(),
                propertyName, oldValue, cellClass, null));
    }

}
