package libs.epixx.net;

import libs.epixx.util.Event;

/**
 * A SocketEvent is sent when a socket connects, disconnects, has sent or has received a message,
 * or when a server socket fails to listen.
 */
public class SocketEvent extends Event
{
	public static final int SOCKET_ERROR = 3;
	public static final int SOCKET_CONNECT = 8;
	public static final int SOCKET_DISCONNECT = 9;
	public static final int SOCKET_SEND = 10;
	public static final int SOCKET_RECEIVE = 11;

	private String host;

	/**
	 * Constructs an event with the remote host and port of its socket and the message it carries.
	 */
	public SocketEvent(int id, Object source, String host, int port, String data)
	{
		super(id, source, data, port);
		this.host = host;
	}

	/**
	 * Gets the address of the remote host.
	 */
	public String getHost() { return host; }

	/**
	 * Gets the port of the remote host.
	 */
	public int getPort() { return value; }

	/**
	 * Gets the message sent or received, without its terminating zero byte.
	 */
	public String getData() { return (String)data; }
}
