/*
 * Gives field editors undo and redo over recorded user actions, plus two independent clipboards,
 * all driven by shortcut keys on the editor's scene. A subclass passes its scene property to
 * attachEventListeners and supplies copy content, cut removal and paste through the abstract
 * hooks; handleKey sends each shortcut to undo, redo or one of those hooks.
 * attachDallePaneActionHistory feeds pane moves and resizes into the same undo history.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.Rectangle;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Основа редакторов полей: история действий пользователя (отмена/повтор) и буфер обмена.
 * T is the element type of the clipboard (Ctrl+C/X/V), A of the alternative one
 * (Ctrl+Shift+C/X/V).
 */
public abstract class BasicEditor<T, A> {

    /**
     * Both are used last-in first-out, since push and pop work on the head. An undone action moves
     * to redoHistory, and moves back on redo.
     */
    private final Deque<UserAction> undoHistory = new ArrayDeque<>();
    private final Deque<UserAction> redoHistory = new ArrayDeque<>();

    private List<T> clipboard;
    private List<A> altClipboard;

    private static final KeyCombination UNDO = new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination REDO = new KeyCodeCombination(KeyCode.Y, KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination COPY = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination CUT = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination PASTE = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);
    /**
     * A KeyCodeCombination built without SHIFT_DOWN requires Shift to be released, so Ctrl+C and
     * Ctrl+Shift+C never both match.
     */
    private static final KeyCombination ALT_COPY = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
    private static final KeyCombination ALT_CUT = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
    private static final KeyCombination ALT_PASTE = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);

    /**
     * Записывает уже выполненное действие в историю; история повтора при этом очищается.
     */
    public void addUserAction(UserAction a) {
        undoHistory.push(a);
        redoHistory.clear();
    }

    /**
     * Example: after actions A and then B, undo reverts B and moves it to the redo stack. A new
     * action C then clears B for good, leaving A and C. With an empty history, undo does nothing.
     */
    public void undo() {
        if (!undoHistory.isEmpty()) {
            UserAction a = undoHistory.pop();
            a.undo();
            redoHistory.push(a);
        }
    }

    public void redo() {
        if (!redoHistory.isEmpty()) {
            UserAction a = redoHistory.pop();
            a.redo();
            undoHistory.push(a);
        }
    }

    /**
     * Installs the editor's keys on the scene once it appears. A handler, not setOnKeyPressed, is
     * used, since the subclasses set that one themselves.
     */
    protected void attachEventListeners(ReadOnlyObjectProperty<Scene> sceneProperty) {
        // The listener reacts only to later scene changes, so this must be called before the node
        // gets its scene. A handler is added to each new scene.
        sceneProperty.addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.addEventHandler(KeyEvent.KEY_PRESSED, this::handleKey);
            }
        });
    }

    private void handleKey(KeyEvent e) {
        if (UNDO.match(e)) {
            undo();
        } else if (REDO.match(e)) {
            redo();
        } else if (COPY.match(e) || CUT.match(e)) {
            List<T> content = getClipboardContent();
            if (content != null) {
                clipboard = content;
                if (CUT.match(e)) {
                    removeCutContent();
                }
            }
        } else if (PASTE.match(e)) {
            // Nothing is pasted until something has been copied, since the clipboard starts null.
            // Pasting does not clear it, so one copy can be pasted many times.
            if (clipboard != null) {
                pasteFromClipboard(clipboard);
            }
        } else if (ALT_COPY.match(e) || ALT_CUT.match(e)) {
            List<A> content = getAltClipboardContent();
            if (content != null) {
                altClipboard = content;
                if (ALT_CUT.match(e)) {
                    removeAltCutContent();
                }
            }
        } else if (ALT_PASTE.match(e)) {
            if (altClipboard != null) {
                altPasteFromClipboard(altClipboard);
            }
        } else {
            // Unmatched keys return before consume, so they still reach other handlers.
            return;
        }
        e.consume();
    }

    /**
     * Records group moves and resizes on the pane as undoable actions. A subclass that sets its
     * own resize handler afterwards replaces this one.
     */
    protected void attachDallePaneActionHistory(DallePane<?> dallePane) {
        // Each record keeps the moved models, the property name and their old origins, plus the
        // pane's requestLayout, for PropertyChangeAction to work with.
        dallePane.setDalleGroupMovedEventHandler(e -> addUserAction(
                new PropertyChangeAction(e.getModels(), "origin", e.getOldOrigins(), dallePane::requestLayout)));
        dallePane.setOnDalleResized(e -> addUserAction(
                PropertyChangeAction.forSingleObject(e.getSourceModel(), "coordinates", e.getOldDimensions(), Rectangle.class, dallePane::requestLayout)));
    }

    protected abstract void pasteFromClipboard(List<T> content);

    /**
     * Returning null means there is nothing to copy; handleKey then leaves both the clipboard and
     * the content unchanged.
     */
    protected abstract List<T> getClipboardContent();

    protected abstract void removeCutContent();

    protected abstract void altPasteFromClipboard(List<A> content);

    protected abstract List<A> getAltClipboardContent();

    protected abstract void removeAltCutContent();
}
