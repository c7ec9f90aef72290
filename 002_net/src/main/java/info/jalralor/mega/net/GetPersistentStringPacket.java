/*
 * Request packet tagged as a get-persistent-string request, carrying one byte index for the binary
 * serializer to encode.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

@BinarySerializable
class GetPersistentStringPacket extends Packet {
	/**
	 * The index is serialized at offset 0.
	 */
	@Serialize(offset = 0)
	private byte idx;
	
	GetPersistentStringPacket(final byte idx) {
		setPacketType(PacketType.GET_PERSISTENT_STRING);
		this.idx = idx;
	}

	public byte getIdx() {
		return idx;
	}
}
