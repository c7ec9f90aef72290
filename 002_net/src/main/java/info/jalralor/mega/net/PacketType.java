package info.jalralor.mega.net;

/**
 * The first byte of each datagram. A reply carries its request's type, or ERROR with a message.
 */
public enum PacketType {
	GET_TRANSIENT_NUMBER(1),
	PUT_TRANSIENT_NUMBER(2),
	GET_TRANSIENT_STRING(3),
	PUT_TRANSIENT_STRING(4),
	GET_PERSISTENT_STRING(5),
	GET_DATETIME_SETTINGS(6),
	PUT_DATETIME_SETTINGS(7),
	GET_NETWORK_SETTINGS(8),
	PUT_NETWORK_SETTINGS(9),
	ERROR(127);

	private final byte code;

	PacketType(final int code) {
		this.code = (byte) code;
	}

	byte getCode() {
		return code;
	}

	static PacketType fromCode(final byte code) {
		for (PacketType t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		return null;
	}
}
