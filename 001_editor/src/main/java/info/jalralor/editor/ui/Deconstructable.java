/*
 * Declares one cleanup hook, deconstruct, for controllers to release what they hold.
 */
package info.jalralor.editor.ui;

public interface Deconstructable {
    void deconstruct();
}
