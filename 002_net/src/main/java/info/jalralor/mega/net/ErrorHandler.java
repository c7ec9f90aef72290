/*
 * Receives a failure message; Client calls it on the JavaFX application thread.
 */
package info.jalralor.mega.net;

@FunctionalInterface
public interface ErrorHandler {
	void onError(String message);
}
