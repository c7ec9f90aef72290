package info.jalralor.crc;

import java.util.zip.CRC32;

/**
 * Stand-in for the maker's CRC library, which no registry serves: only the members the editor's
 * binary export calls, handing on to java.util.zip.CRC32.
 */
public class Crc32 {

    private final CRC32 crc = new CRC32();

    public void update(byte[] data, int offset, int length) {
        crc.update(data, offset, length);
    }

    public long getValue() {
        return crc.getValue();
    }
}
