/*
 * Holds the three addresses as raw bytes for the wire and exposes them as ints from 0 to 255.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * The board's address, mask and gateway, four octets each.
 */
@BinarySerializable
public class NetworkSettingsPacket extends Packet {
	@Serialize(offset = 0, length = 4)
	private byte[] address;
	@Serialize(offset = 4, length = 4)
	private byte[] mask;
	@Serialize(offset = 8, length = 4)
	private byte[] gateway;

	NetworkSettingsPacket() {
	}

	NetworkSettingsPacket(final int[] address, final int[] mask, final int[] gateway) {
		setPacketType(PacketType.PUT_NETWORK_SETTINGS);
		this.address = toBytes(address);
		this.mask = toBytes(mask);
		this.gateway = toBytes(gateway);
	}

	/**
	 * Each getter returns a new array, so changing it leaves the packet untouched.
	 */
	public int[] getAddress() {
		return toInts(address);
	}

	public int[] getMask() {
		return toInts(mask);
	}

	public int[] getGateway() {
		return toInts(gateway);
	}

	private static byte[] toBytes(final int[] octets) {
		byte[] b = new byte[octets.length];
		for (int i = 0; i < octets.length; i++) {
			// The cast keeps only the low 8 bits, so 200 becomes -56.
			b[i] = (byte) octets[i];
		}
		return b;
	}

	private static int[] toInts(final byte[] octets) {
		int[] n = new int[octets.length];
		for (int i = 0; i < octets.length; i++) {
			// Masking undoes the sign, so byte -56 & 0xFF gives 200 again and octets above 127
			// round-trip.
			n[i] = octets[i] & 0xFF;
		}
		return n;
	}
}
