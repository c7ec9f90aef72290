/*
 * Packet tagged as a put-datetime-settings request, stamped with the date and time at
 * construction.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

import java.util.GregorianCalendar;

@BinarySerializable
class PutDateTimeSettings extends DateTimeSettingsPacket {
	PutDateTimeSettings() {
		// The time is read once here, so it grows stale if the packet is sent later.
		super(convertCalendarToStamp(new GregorianCalendar()));
		setPacketType(PacketType.PUT_DATETIME_SETTINGS);
	}
}
