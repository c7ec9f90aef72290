/*
 * Carries the board clock as an int stamp and converts it to and from Calendar through
 * LocalDateTime. Calendar fields are read as they stand, so no time zone shift is applied.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;

@BinarySerializable
public class DateTimeSettingsPacket extends Packet {
	private static final LocalDateTime EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);

	/**
	 * The board's wall-clock time: seconds since 2000-01-01 00:00:00, without a time zone.
	 */
	@Serialize(offset = 0)
	private int stamp;

	DateTimeSettingsPacket() {
	}

	DateTimeSettingsPacket(final int stamp) {
		this.stamp = stamp;
	}

	public int getStamp() {
		return stamp;
	}

	public static int convertCalendarToStamp(final Calendar c) {
		LocalDateTime t = LocalDateTime.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		// Milliseconds are dropped: 00:00:10 on the day after EPOCH gives 86400 + 10 = 86410.
		return (int) ChronoUnit.SECONDS.between(EPOCH, t);
	}

	public static Calendar convertStampToCalendar(final int stamp) {
		LocalDateTime t = EPOCH.plusSeconds(stamp);
		// Calendar months count from 0, so 1 is subtracted; the new calendar takes the default
		// time zone.
		return new GregorianCalendar(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
	}
}
