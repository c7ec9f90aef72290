/*
 * Pairs each index with its value in an Item array; getValues returns only the values, in array
 * order.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * Transient numbers with their indexes: the write request, and the reply to a read in request order.
 */
@BinarySerializable
public class TransientNumberPacket extends Packet {
	@Serialize(offset = 0)
	private Item[] items;

	TransientNumberPacket() {
	}

	TransientNumberPacket(final short[] idxs, final int[] values) {
		setPacketType(PacketType.PUT_TRANSIENT_NUMBER);
		items = new Item[idxs.length];
		for (int i = 0; i < idxs.length; i++) {
			// Pairs by position: a values array shorter than idxs throws
			// ArrayIndexOutOfBoundsException, and extra values are ignored.
			items[i] = new Item(idxs[i], values[i]);
		}
	}

	public int[] getValues() {
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			values[i] = items[i].value;
		}
		return values;
	}

	@BinarySerializable
	static class Item {
		@Serialize(offset = 0)
		private short idx;
		/**
		 * The value follows the 2-byte short index.
		 */
		@Serialize(offset = 2)
		private int value;

		Item() {
		}

		Item(final short idx, final int value) {
			this.idx = idx;
			this.value = value;
		}
	}
}
