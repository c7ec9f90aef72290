/*
 * Read request listing short indexes of transient numbers; Client expects a TransientNumberPacket
 * reply.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

@BinarySerializable
class GetTransientNumberPacket extends Packet {
	@Serialize(offset = 0)
	private short[] idxs;

	GetTransientNumberPacket(final short[] idxs) {
		setPacketType(PacketType.GET_TRANSIENT_NUMBER);
		this.idxs = idxs;
	}
}
