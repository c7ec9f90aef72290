/*
 * Records that one object was appended to a list: undo removes it, and redo appends it again to
 * the same list.
 */
package info.jalralor.editor.ui;

import java.util.List;

public class ObjectAdditionAction<T> implements UserAction {
    private final List<T> list;
    private final T object;

    public ObjectAdditionAction(List<T> list, T object) {
        this.list = list;
        this.object = object;
    }

    @Override
    public void undo() {
        list.remove(object);
    }

    @Override
    public void redo() {
        list.add(object);
    }
}
