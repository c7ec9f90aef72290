package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

/**
 * A request or reply without fields: a settings read, or the board's acknowledgement of a write.
 */
@BinarySerializable
class EmptyPacket extends Packet {
	EmptyPacket() {
	}

	EmptyPacket(final PacketType packetType) {
		setPacketType(packetType);
	}
}
