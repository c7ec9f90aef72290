/*
 * Checks the byte layouts BinarySerializer gives the packet classes: little-endian numbers,
 * records packed back to back, windows-1251 strings in fixed-size fields, and network octets as
 * single bytes. Each test serializes a packet, compares the raw bytes and deserializes them again
 * to check the getters.
 */
package info.jalralor.mega.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import info.jalralor.binaryserializer.BinarySerializer;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class PacketSerializationTest {

	@Test
	void superclassStampIsWrittenLittleEndian() {
		PutDateTimeSettings put = new PutDateTimeSettings();
		byte[] b = BinarySerializer.serialize(put);
		// Four bytes in all, so the put packet's bytes hold nothing but the stamp that reads back
		// through DateTimeSettingsPacket.
		assertEquals(4, b.length);
		assertEquals(put.getStamp(), BinarySerializer.deserialize(b, DateTimeSettingsPacket.class).getStamp());
		// Little-endian: 0x01020304 is written lowest byte first, giving 04 03 02 01.
		assertArrayEquals(new byte[]{4, 3, 2, 1}, BinarySerializer.serialize(new DateTimeSettingsPacket(0x01020304)));
	}

	@Test
	void stampCountsWallClockSecondsSince2000() {
		// GregorianCalendar months count from 0, so this is 2000-01-02 00:00:01: one day (86400 s)
		// plus one second after 2000-01-01 00:00:00, giving 86401.
		assertEquals(86401, DateTimeSettingsPacket.convertCalendarToStamp(new GregorianCalendar(2000, 0, 2, 0, 0, 1)));
		// Round trip through a leap day (month 1 is February) just before midnight; Calendar
		// equality needs the time zone and calendar settings to match as well as the time.
		assertEquals(new GregorianCalendar(2024, 1, 29, 23, 59, 58), DateTimeSettingsPacket.convertStampToCalendar(
				DateTimeSettingsPacket.convertCalendarToStamp(new GregorianCalendar(2024, 1, 29, 23, 59, 58))));
	}

	@Test
	void numberRecordsFollowEachOther() {
		byte[] b = BinarySerializer.serialize(new TransientNumberPacket(new short[]{1, 258}, new int[]{-2, 0x12345678}));
		// Each record is a short then an int, six bytes, one record per pair: 1 gives 01 00, -2
		// gives FE FF FF FF, 258 = 0x0102 gives 02 01, and 0x12345678 gives 78 56 34 12.
		assertArrayEquals(new byte[]{1, 0, -2, -1, -1, -1, 2, 1, 0x78, 0x56, 0x34, 0x12}, b);
		// Reading back splits the twelve bytes into two six-byte records.
		assertArrayEquals(new int[]{-2, 0x12345678}, BinarySerializer.deserialize(b, TransientNumberPacket.class).getValues());
		// The get request holds only the shorts: 2 gives 02 00 and 259 = 0x0103 gives 03 01.
		assertArrayEquals(new byte[]{2, 0, 3, 1}, BinarySerializer.serialize(new GetTransientNumberPacket(new short[]{2, 259})));
	}

	@Test
	void stringsAreWindows1251InFixedFields() {
		byte[] b = BinarySerializer.serialize(new TransientStringPacket(new byte[]{0, 5}, new byte[]{3, 4}, new String[]{"Привет", "x"}));
		// Record i is the first array's byte i, the profile's byte i, then a TEXT_SIZE text field,
		// so two records take twice this size.
		int size = 2 + TransientStringPacket.TEXT_SIZE;
		assertEquals(2 * size, b.length);
		// First record: 0 from the first array, 3 from the profile, the word's six windows-1251
		// bytes and its terminating zero.
		assertArrayEquals(new byte[]{0, 3, (byte) 0xCF, (byte) 0xF0, (byte) 0xE8, (byte) 0xE2, (byte) 0xE5, (byte) 0xF2, 0}, Arrays.copyOf(b, 9));
		assertArrayEquals(new byte[]{5, 4, 'x', 0}, Arrays.copyOfRange(b, size, size + 4));
		TransientStringPacket back = BinarySerializer.deserialize(b, TransientStringPacket.class);
		assertArrayEquals(new String[]{"Привет", "x"}, back.getStrings());
		assertArrayEquals(new byte[]{3, 4}, back.getProfile());

		// Each of these letters is one windows-1251 byte, so TEXT_SIZE of them leave no room for
		// the zero and serialize throws.
		String tooLong = "ж".repeat(TransientStringPacket.TEXT_SIZE);
		assertThrows(IllegalArgumentException.class, () -> BinarySerializer.serialize(new TransientStringPacket(new byte[]{0}, new byte[]{0}, new String[]{tooLong})));
		// Four bytes without a terminating zero still read back as a four-letter word.
		assertEquals("Ёлка", BinarySerializer.deserialize(new byte[]{(byte) 0xA8, (byte) 0xEB, (byte) 0xEA, (byte) 0xE0}, PersistentStringPacket.class).getString());
	}

	@Test
	void networkOctetsAreFixedAndUnsigned() {
		byte[] b = BinarySerializer.serialize(new NetworkSettingsPacket(new int[]{192, 168, 0, 1}, new int[]{255, 255, 255, 0}, new int[]{192, 168, 0, 254}));
		// Each octet is one byte, so 255 shows as -1 and 192 as (byte) 192; reading back gives
		// 0–255 again.
		assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 0, 1, -1, -1, -1, 0, (byte) 192, (byte) 168, 0, (byte) 254}, b);
		assertArrayEquals(new int[]{192, 168, 0, 254}, BinarySerializer.deserialize(b, NetworkSettingsPacket.class).getGateway());
	}
}
