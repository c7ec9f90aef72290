package info.jalralor.mega.net;

/**
 * A request or reply. On the wire the packet type is one byte ahead of the serialized fields.
 */
public abstract class Packet {
	private PacketType packetType;

	public PacketType getPacketType() {
		return packetType;
	}

	void setPacketType(final PacketType packetType) {
		this.packetType = packetType;
	}
}
