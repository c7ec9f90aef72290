/*
 * Declares a single device kind, MEGA_BOARD.
 */
package info.jalralor.mega.net;

public enum DeviceType {
	MEGA_BOARD
}
