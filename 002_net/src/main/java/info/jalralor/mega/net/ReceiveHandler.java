/*
 * Receives a deserialized reply; Client calls it on the JavaFX application thread.
 */
package info.jalralor.mega.net;

@FunctionalInterface
public interface ReceiveHandler<T extends Packet> {
	void onReceive(T packet);
}
