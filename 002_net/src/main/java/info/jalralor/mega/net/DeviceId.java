package info.jalralor.mega.net;

/**
 * Which board: the host and UDP port it answers on.
 */
public class DeviceId {
	private final String host;
	private final int port;

	public DeviceId(final String host, final int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
