/*
 * Holds the one string that a persistent read returns, taken from the reply body after the type
 * byte.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * The reply to GetPersistentStringPacket.
 */
@BinarySerializable
public class PersistentStringPacket extends Packet {
	@Serialize(offset = 0)
	private String string;

	PersistentStringPacket() {
	}

	public String getString() {
		return string;
	}
}
