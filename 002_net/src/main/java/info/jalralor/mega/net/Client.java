/*
 * Exchanges request and reply datagrams with boards without blocking the caller. Each public call
 * builds its packet on the caller's thread, then request runs the exchange on a pool thread. It
 * sends the type byte followed by the serialized body, waits up to TIMEOUT for one reply, and
 * checks the reply type before deserializing. Replies and failures reach the handlers on the
 * JavaFX thread. Calls are not queued, so two calls in a row may run at once.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

/**
 * Talks to boards over UDP: each request is one datagram to the board's host and port, each
 * reply one datagram back. Handlers run on the JavaFX application thread; null ones are skipped.
 */
public class Client {
	/**
	 * Milliseconds to wait for a reply.
	 */
	static final int TIMEOUT = 2000;
	/**
	 * 65507 is the largest UDP payload over IPv4 (65535 less 8 UDP and 20 IP header bytes), so any
	 * reply fits.
	 */
	private static final int MAX_DATAGRAM = 65507;
	private static final Client INSTANCE = new Client();

	/**
	 * Daemon threads never keep the JVM from exiting, and the cached pool adds a thread while
	 * requests are running.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool((r) -> {
		Thread t = new Thread(r, "board-client");
		t.setDaemon(true);
		return t;
	});

	private Client() {
	}

	public static Client getInstance() {
		return INSTANCE;
	}

	/**
	 * The packet is built before request hands off, so a values array shorter than idxs throws
	 * here on the caller's thread instead of reaching e.
	 */
	public void setTransientNumber(final DeviceId d, final short[] idxs, final int[] values, final ReceiveHandler<Packet> h, final ErrorHandler e) {
		request(d, new TransientNumberPacket(idxs, values), EmptyPacket.class, h, e);
	}

	public void setTransientString(final DeviceId d, final byte[] idxs, final byte[] profiles, final String[] texts, final ReceiveHandler<Packet> h, final ErrorHandler e) {
		request(d, new TransientStringPacket(idxs, profiles, texts), EmptyPacket.class, h, e);
	}

	public void getTransientNumber(final DeviceId d, final short[] idxs, final ReceiveHandler<TransientNumberPacket> h, final ErrorHandler e) {
		request(d, new GetTransientNumberPacket(idxs), TransientNumberPacket.class, h, e);
	}

	public void getTransientString(final DeviceId d, final byte[] idxs, final ReceiveHandler<TransientStringPacket> h, final ErrorHandler e) {
		request(d, new GetTransientStringPacket(idxs), TransientStringPacket.class, h, e);
	}

	public void getPersistentString(final DeviceId d, final byte idx, final ReceiveHandler<PersistentStringPacket> h, final ErrorHandler e) {
		request(d, new GetPersistentStringPacket(idx), PersistentStringPacket.class, h, e);
	}

	public void getDateTimeSettings(final DeviceId d, final ReceiveHandler<DateTimeSettingsPacket> h, final ErrorHandler e) {
		request(d, new EmptyPacket(PacketType.GET_DATETIME_SETTINGS), DateTimeSettingsPacket.class, h, e);
	}

	public void putDateTimeSettings(final DeviceId d, final ReceiveHandler<Packet> h, final ErrorHandler e) {
		// Takes no time from the caller; a field-less reply of the same type acknowledges the
		// write.
		request(d, new PutDateTimeSettings(), EmptyPacket.class, h, e);
	}

	public void getNetworkSettings(final DeviceId d, final ReceiveHandler<NetworkSettingsPacket> h, final ErrorHandler e) {
		request(d, new EmptyPacket(PacketType.GET_NETWORK_SETTINGS), NetworkSettingsPacket.class, h, e);
	}

	public void putNetworkSettings(final DeviceId d, final int[] address, final int[] mask, final int[] gateway, final ReceiveHandler<Packet> h, final ErrorHandler e) {
		request(d, new NetworkSettingsPacket(address, mask, gateway), EmptyPacket.class, h, e);
	}

	private <T extends Packet> void request(final DeviceId d, final Packet request, final Class<T> replyType, final ReceiveHandler<? super T> h, final ErrorHandler e) {
		executor.execute(() -> {
			// Uses a fresh socket for each request, closed on exit, so a late reply to one call
			// can never be read by another.
			try (DatagramSocket socket = new DatagramSocket()) {
				byte[] body = BinarySerializer.serialize(request);
				byte[] data = new byte[body.length + 1];
				data[0] = request.getPacketType().getCode();
				System.arraycopy(body, 0, data, 1, body.length);
				// Set before sending, so the receive below gives up after TIMEOUT ms with
				// SocketTimeoutException.
				socket.setSoTimeout(TIMEOUT);
				socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(d.getHost(), d.getPort())));

				DatagramPacket reply = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
				socket.receive(reply);
				// An empty reply has no type byte. The resulting null then fails the comparison
				// below as a wrong reply.
				PacketType type = reply.getLength() > 0 ? PacketType.fromCode(reply.getData()[0]) : null;
				// Skips the type byte; a 5-byte reply gives bytes 1 to 4. The max keeps the end at
				// least 1, so an empty reply yields an empty body instead of an exception.
				byte[] replyBody = Arrays.copyOfRange(reply.getData(), 1, Math.max(1, reply.getLength()));
				if (type == PacketType.ERROR) {
					fail(e, "Плата сообщила об ошибке: " + BinarySerializer.deserialize(replyBody, ErrorPacket.class).getMessage());
				}
				else if (type != request.getPacketType()) {
					fail(e, "Неверный ответ платы");
				}
				else {
					T packet = BinarySerializer.deserialize(replyBody, replyType);
					// The type byte was cut off before deserializing, so it is set here from the
					// header.
					packet.setPacketType(type);
					if (h != null) {
						Platform.runLater(() -> h.onReceive(packet));
					}
				}
			}
			catch (SocketTimeoutException ex) {
				fail(e, "Плата не ответила");
			}
			catch (IOException ex) {
				fail(e, "Ошибка сети: " + ex.getMessage());
			}
			catch (RuntimeException ex) {
				// Routes serializer failures on a malformed body to e, instead of leaving them to
				// the pool thread.
				fail(e, "Ошибка обмена с платой: " + ex.getMessage());
			}
		});
	}

	/**
	 * Posts message to e on the JavaFX thread; with a null e the failure is dropped.
	 */
	private static void fail(final ErrorHandler e, final String message) {
		if (e != null) {
			Platform.runLater(() -> e.onError(message));
		}
	}
}
