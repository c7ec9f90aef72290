package info.jalralor.board;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.BinarySerializer;
import info.jalralor.binaryserializer.Serialize;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

/**
 * Stand-in for the LED display board (hardware), for trying the configurator and for tests. It
 * listens on 127.0.0.1 at the given UDP port and answers each request datagram with one reply
 * datagram, as the board client (info.jalralor.mega.net) expects: first byte the packet type,
 * then the fields. It holds in memory 256 transient numbers, 32 transient strings with their
 * profile bytes, 2 persistent strings, its clock (an offset from the computer's clock) and its
 * network settings; writes change them (network settings are only kept, the stand-in stays on
 * its port). Usage: BoardStandIn PORT [PERSISTENT_STRING_0 [PERSISTENT_STRING_1]]
 */
public class BoardStandIn implements Closeable {

    private static final byte GET_TRANSIENT_NUMBER = 1;
    private static final byte PUT_TRANSIENT_NUMBER = 2;
    private static final byte GET_TRANSIENT_STRING = 3;
    private static final byte PUT_TRANSIENT_STRING = 4;
    private static final byte GET_PERSISTENT_STRING = 5;
    private static final byte GET_DATETIME_SETTINGS = 6;
    private static final byte PUT_DATETIME_SETTINGS = 7;
    private static final byte GET_NETWORK_SETTINGS = 8;
    private static final byte PUT_NETWORK_SETTINGS = 9;
    private static final byte ERROR = 127;

    private static final LocalDateTime EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);

    private final DatagramSocket socket;
    private final int[] numbers = new int[256];
    private final String[] strings = new String[32];
    private final byte[] profiles = new byte[32];
    private final String[] persistent = {"", ""};
    private long clockOffset;
    private byte[] network = new byte[12];

    public BoardStandIn(int port, String... persistentStrings) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Arrays.fill(strings, "");
        System.arraycopy(persistentStrings, 0, persistent, 0, Math.min(persistentStrings.length, persistent.length));
        // Starts with the address it listens on, mask 255.0.0.0, no gateway.
        System.arraycopy(socket.getLocalAddress().getAddress(), 0, network, 0, 4);
        network[4] = (byte) 255;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Usage: BoardStandIn PORT [PERSISTENT_STRING_0 [PERSISTENT_STRING_1]]");
            System.exit(2);
        }
        BoardStandIn board = new BoardStandIn(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Board stand-in on 127.0.0.1:" + board.getPort());
        board.serve();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Serves on a daemon thread until closed. */
    public void start() {
        Thread t = new Thread(this::serve, "board-stand-in");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[65507];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                byte[] reply = answer(Arrays.copyOf(buf, p.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            }
            catch (IOException ex) {
                if (!socket.isClosed()) {
                    System.err.println(ex);
                }
            }
        }
    }

    private synchronized byte[] answer(byte[] request) {
        if (request.length == 0) {
            return error("Пустой запрос");
        }
        byte type = request[0];
        byte[] body = Arrays.copyOfRange(request, 1, request.length);
        try {
            switch (type) {
                case GET_TRANSIENT_NUMBER: {
                    short[] idxs = BinarySerializer.deserialize(body, ShortIndexes.class).idxs;
                    Numbers reply = new Numbers();
                    reply.items = new NumberItem[idxs.length];
                    for (int i = 0; i < idxs.length; i++) {
                        reply.items[i] = new NumberItem();
                        reply.items[i].idx = idxs[i];
                        reply.items[i].value = numbers[index(idxs[i] & 0xFFFF, numbers.length)];
                    }
                    return reply(type, reply);
                }
                case PUT_TRANSIENT_NUMBER: {
                    NumberItem[] items = BinarySerializer.deserialize(body, Numbers.class).items;
                    for (NumberItem item : items) {
                        index(item.idx & 0xFFFF, numbers.length);
                    }
                    for (NumberItem item : items) {
                        numbers[item.idx & 0xFFFF] = item.value;
                    }
                    return reply(type, new Empty());
                }
                case GET_TRANSIENT_STRING: {
                    byte[] idxs = BinarySerializer.deserialize(body, ByteIndexes.class).idxs;
                    Strings reply = new Strings();
                    reply.items = new StringItem[idxs.length];
                    for (int i = 0; i < idxs.length; i++) {
                        int k = index(idxs[i] & 0xFF, strings.length);
                        reply.items[i] = new StringItem();
                        reply.items[i].idx = idxs[i];
                        reply.items[i].profile = profiles[k];
                        reply.items[i].text = strings[k];
                    }
                    return reply(type, reply);
                }
                case PUT_TRANSIENT_STRING: {
                    StringItem[] items = BinarySerializer.deserialize(body, Strings.class).items;
                    for (StringItem item : items) {
                        index(item.idx & 0xFF, strings.length);
                    }
                    for (StringItem item : items) {
                        strings[item.idx & 0xFF] = item.text;
                        profiles[item.idx & 0xFF] = item.profile;
                    }
                    return reply(type, new Empty());
                }
                case GET_PERSISTENT_STRING: {
                    Text reply = new Text();
                    reply.text = persistent[index(BinarySerializer.deserialize(body, ByteIndex.class).idx & 0xFF, persistent.length)];
                    return reply(type, reply);
                }
                case GET_DATETIME_SETTINGS: {
                    Stamp reply = new Stamp();
                    reply.stamp = (int) (computerStamp() + clockOffset);
                    return reply(type, reply);
                }
                case PUT_DATETIME_SETTINGS:
                    clockOffset = BinarySerializer.deserialize(body, Stamp.class).stamp - computerStamp();
                    return reply(type, new Empty());
                case GET_NETWORK_SETTINGS: {
                    Network reply = new Network();
                    reply.octets = network.clone();
                    return reply(type, reply);
                }
                case PUT_NETWORK_SETTINGS:
                    network = BinarySerializer.deserialize(body, Network.class).octets;
                    return reply(type, new Empty());
                default:
                    return error("Неизвестный запрос " + type);
            }
        }
        catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
            return error("Неверный запрос: " + ex.getMessage());
        }
    }

    private static int index(int idx, int count) {
        if (idx >= count) {
            throw new IllegalArgumentException("нет элемента " + idx);
        }
        return idx;
    }

    // The computer's wall-clock time in seconds since 2000-01-01 00:00:00.
    private static long computerStamp() {
        return ChronoUnit.SECONDS.between(EPOCH, LocalDateTime.now());
    }

    private static byte[] reply(byte type, Object fields) {
        byte[] body = BinarySerializer.serialize(fields);
        byte[] data = new byte[body.length + 1];
        data[0] = type;
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }

    private static byte[] error(String message) {
        Text t = new Text();
        t.text = message;
        return reply(ERROR, t);
    }

    @BinarySerializable
    private static class Empty {
    }

    @BinarySerializable
    private static class ShortIndexes {
        @Serialize(offset = 0)
        short[] idxs;
    }

    @BinarySerializable
    private static class ByteIndexes {
        @Serialize(offset = 0)
        byte[] idxs;
    }

    @BinarySerializable
    private static class ByteIndex {
        @Serialize(offset = 0)
        byte idx;
    }

    @BinarySerializable
    private static class NumberItem {
        @Serialize(offset = 0)
        short idx;
        @Serialize(offset = 2)
        int value;
    }

    @BinarySerializable
    private static class Numbers {
        @Serialize(offset = 0)
        NumberItem[] items;
    }

    @BinarySerializable
    private static class StringItem {
        @Serialize(offset = 0)
        byte idx;
        @Serialize(offset = 1)
        byte profile;
        @Serialize(offset = 2, length = 127)
        String text;
    }

    @BinarySerializable
    private static class Strings {
        @Serialize(offset = 0)
        StringItem[] items;
    }

    @BinarySerializable
    private static class Text {
        @Serialize(offset = 0)
        String text;
    }

    @BinarySerializable
    private static class Stamp {
        @Serialize(offset = 0)
        int stamp;
    }

    @BinarySerializable
    private static class Network {
        @Serialize(offset = 0, length = 12)
        byte[] octets;
    }
}
