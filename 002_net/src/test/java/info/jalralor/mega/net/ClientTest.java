/*
 * Drives Client against a BoardStandIn on the loopback address and checks each exchange end to
 * end: transient numbers and strings, the persistent string and an error reply, the clock, network
 * settings, and a timeout. One board serves every test, and each test reads back only what it
 * wrote itself or the board's starting state. Each call waits for its reply before the next one,
 * since Client may run calls concurrently.
 */
package info.jalralor.mega.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.jalralor.board.BoardStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientTest {
	private static final Client CLIENT = Client.getInstance();
	private static BoardStandIn board;
	private static DeviceId device;

	@BeforeAll
	static void startBoard() throws Exception {
		try {
			// Client posts handlers with Platform.runLater, which needs the toolkit running;
			// startup throws IllegalStateException when it is already running.
			Platform.startup(() -> { });
		}
		catch (IllegalStateException ex) {
			// already started
		}
		board = new BoardStandIn(0, "Добро пожаловать");
		board.start();
		device = new DeviceId("127.0.0.1", board.getPort());
	}

	@AfterAll
	static void stopBoard() {
		board.close();
	}

	// Makes the call; the reply (on the FX thread) or the error message completes the future.
	private static <T extends Packet> CompletableFuture<Object> call(final BiConsumer<ReceiveHandler<T>, ErrorHandler> c) {
		CompletableFuture<Object> f = new CompletableFuture<>();
		// Both handlers complete the same future. A packet delivered off the FX thread is replaced
		// by a marker string, so reply fails on it.
		c.accept((p) -> f.complete(Platform.isFxApplicationThread() ? p : "not on the FX thread"), (m) -> f.complete(m));
		return f;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Packet> T reply(final BiConsumer<ReceiveHandler<T>, ErrorHandler> c) throws Exception {
		// Five seconds outlast Client.TIMEOUT, so a silent board shows up as its error message
		// rather than as a get timeout.
		Object r = call(c).get(5, TimeUnit.SECONDS);
		assertTrue(r instanceof Packet, String.valueOf(r));
		return (T) r;
	}

	@Test
	void writesAndReadsTransientNumbersAndString() throws Exception {
		reply((h, e) -> CLIENT.setTransientNumber(device, new short[]{0, 1, 2, 3}, new int[]{1234, 0, 9999, -5}, h, e));
		// Reads in the order 3, 0, 1, 2, and the reply follows that order, so the written values
		// come back rearranged.
		TransientNumberPacket n = reply((h, e) -> CLIENT.getTransientNumber(device, new short[]{3, 0, 1, 2}, h, e));
		assertArrayEquals(new int[]{-5, 1234, 0, 9999}, n.getValues());

		reply((h, e) -> CLIENT.setTransientString(device, new byte[]{0}, new byte[]{7}, new String[]{"Бегущая строка"}, h, e));
		TransientStringPacket s = reply((h, e) -> CLIENT.getTransientString(device, new byte[]{0}, h, e));
		assertArrayEquals(new String[]{"Бегущая строка"}, s.getStrings());
		assertArrayEquals(new byte[]{7}, s.getProfile());
	}

	@Test
	void readsPersistentStringAndReportsErrorReply() throws Exception {
		PersistentStringPacket p = reply((h, e) -> CLIENT.getPersistentString(device, (byte) 0, h, e));
		assertEquals("Добро пожаловать", p.getString());
		// The typed lambda parameters set T, which cannot be inferred through a
		// CompletableFuture<Object>. Index 2 is expected to draw an ERROR reply.
		Object error = call((ReceiveHandler<PersistentStringPacket> h, ErrorHandler e) -> CLIENT.getPersistentString(device, (byte) 2, h, e)).get(5, TimeUnit.SECONDS);
		assertTrue(String.valueOf(error).startsWith("Плата сообщила об ошибке"), String.valueOf(error));
	}

	@Test
	void setsDateTimeToComputersAndReadsItBack() throws Exception {
		// Puts the board's clock a year off first, with a datagram of its own.
		int yearAgo = DateTimeSettingsPacket.convertCalendarToStamp(new GregorianCalendar()) - 365 * 86400;
		try (DatagramSocket s = new DatagramSocket()) {
			// Type byte first, then the stamp low byte first, so a stamp of 0x01020304 is sent as
			// 04 03 02 01.
			byte[] d = {PacketType.PUT_DATETIME_SETTINGS.getCode(), (byte) yearAgo, (byte) (yearAgo >> 8), (byte) (yearAgo >> 16), (byte) (yearAgo >> 24)};
			s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), device.getPort()));
			// Waits for the board's answer with no timeout set, so the clock has changed before
			// the read below.
			s.receive(new DatagramPacket(new byte[16], 16));
		}
		DateTimeSettingsPacket off = reply((h, e) -> CLIENT.getDateTimeSettings(device, h, e));
		// Allows 2 seconds for the board clock running on between the write and the read.
		assertTrue(Math.abs(off.getStamp() - yearAgo) <= 2);

		reply((h, e) -> CLIENT.putDateTimeSettings(device, h, e));
		DateTimeSettingsPacket p = reply((h, e) -> CLIENT.getDateTimeSettings(device, h, e));
		// convertStampToCalendar uses the default time zone, so its millis compare directly with
		// the system clock.
		long board = DateTimeSettingsPacket.convertStampToCalendar(p.getStamp()).getTimeInMillis();
		assertTrue(Math.abs(board - System.currentTimeMillis()) <= 2000, "board time " + p.getStamp());
	}

	@Test
	void readsWritesAndReadsNetworkSettings() throws Exception {
		NetworkSettingsPacket before = reply((h, e) -> CLIENT.getNetworkSettings(device, h, e));
		// The board starts out reporting 127.0.0.1.
		assertArrayEquals(new int[]{127, 0, 0, 1}, before.getAddress());

		// Octets above 127 (200, 255, 254) exercise the byte conversion in both directions.
		reply((h, e) -> CLIENT.putNetworkSettings(device, new int[]{10, 1, 2, 200}, new int[]{255, 255, 255, 0}, new int[]{10, 1, 2, 254}, h, e));
		NetworkSettingsPacket after = reply((h, e) -> CLIENT.getNetworkSettings(device, h, e));
		assertArrayEquals(new int[]{10, 1, 2, 200}, after.getAddress());
		assertArrayEquals(new int[]{255, 255, 255, 0}, after.getMask());
		assertArrayEquals(new int[]{10, 1, 2, 254}, after.getGateway());
	}

	@Test
	void silentBoardReachesErrorHandlerAfterTimeout() throws Exception {
		// Bound to a free loopback port and never read, so the request gets no reply.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			long start = System.nanoTime();
			Object r = call((ReceiveHandler<DateTimeSettingsPacket> h, ErrorHandler e) -> CLIENT.getDateTimeSettings(new DeviceId("127.0.0.1", silent.getLocalPort()), h, e))
					.get(5, TimeUnit.SECONDS);
			assertEquals("Плата не ответила", r);
			// The error must not arrive before the full receive timeout has passed.
			assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(Client.TIMEOUT));
		}
	}
}
