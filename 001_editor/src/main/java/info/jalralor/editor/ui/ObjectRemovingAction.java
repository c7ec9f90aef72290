/*
 * Records that one object was removed from a list: undo appends it back at the end, not at its old
 * index, and redo removes it again.
 */
package info.jalralor.editor.ui;

import java.util.List;

public class ObjectRemovingAction<T> implements UserAction {
    private final List<T> list;
    private final T object;

    public ObjectRemovingAction(List<T> list, T object) {
        this.list = list;
        this.object = object;
    }

    @Override
    public void undo() {
        list.add(object);
    }

    @Override
    public void redo() {
        list.remove(object);
    }
}
