/*
 * Declares an action that can be reversed with undo and reapplied with redo.
 */
package info.jalralor.editor.ui;

public interface UserAction {
	
	void undo();
	
	void redo();

}
