/*
 * Read request listing byte indexes of transient strings; Client expects a TransientStringPacket
 * reply.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

@BinarySerializable
class GetTransientStringPacket extends Packet {
	@Serialize(offset = 0)
	private byte[] idxs;

	GetTransientStringPacket(final byte[] idxs) {
		setPacketType(PacketType.GET_TRANSIENT_STRING);
		this.idxs = idxs;
	}
}
