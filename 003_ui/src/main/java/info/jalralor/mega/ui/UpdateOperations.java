package info.jalralor.mega.ui;

/**
 * What the main window offers for a settings group; a group returning null offers neither.
 */
public enum UpdateOperations {
    READ,
    READ_WRITE
}
