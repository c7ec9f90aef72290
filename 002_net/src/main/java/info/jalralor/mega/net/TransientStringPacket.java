package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * Transient strings with their indexes and profile (format) bytes: the write request, and the
 * reply to a read in request order.
 */
@BinarySerializable
public class TransientStringPacket extends Packet {
	/**
	 * Bytes of a string's text in the packet, terminating zero included.
	 */
	static final int TEXT_SIZE = 127;

	@Serialize(offset = 0)
	private Item[] items;

	TransientStringPacket() {
	}

	TransientStringPacket(final byte[] idxs, final byte[] profiles, final String[] texts) {
		setPacketType(PacketType.PUT_TRANSIENT_STRING);
		items = new Item[idxs.length];
		for (int i = 0; i < idxs.length; i++) {
			items[i] = new Item(idxs[i], profiles[i], texts[i]);
		}
	}

	public String[] getStrings() {
		String[] strings = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			strings[i] = items[i].text;
		}
		return strings;
	}

	public byte[] getProfile() {
		byte[] profile = new byte[items.length];
		for (int i = 0; i < items.length; i++) {
			profile[i] = items[i].profile;
		}
		return profile;
	}

	@BinarySerializable
	static class Item {
		@Serialize(offset = 0)
		private byte idx;
		@Serialize(offset = 1)
		private byte profile;
		@Serialize(offset = 2, length = TEXT_SIZE)
		private String text;

		Item() {
		}

		Item(final byte idx, final byte profile, final String text) {
			this.idx = idx;
			this.profile = profile;
			this.text = text;
		}
	}
}
