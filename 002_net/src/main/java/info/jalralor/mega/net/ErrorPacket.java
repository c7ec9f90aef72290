package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * The board's reply to a request it cannot carry out.
 */
@BinarySerializable
class ErrorPacket extends Packet {
	@Serialize(offset = 0)
	private String message;

	ErrorPacket() {
	}

	String getMessage() {
		return message;
	}
}
