package libs.epixx.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import libs.epixx.util.EventDispatcher;

/**
 * A client connection accepted by a ServerSocket. Messages are UTF-8 XML text, each followed by
 * one zero byte, in both directions. Its events go to the server socket's listener through the
 * dispatcher: one SOCKET_RECEIVE per whole message, one SOCKET_SEND after each message written
 * and exactly one SOCKET_DISCONNECT.
 */
public class Socket implements Runnable
{
	/**
	 * Bytes read at a time; it covers every socket created afterwards.
	 */
	private static int blockSize = 8192;

	private final java.net.Socket socket;
	private final ServerSocket server;
	private final EventDispatcher dispatcher;
	private final SocketListener listener;
	private final String host;
	private final int port;
	private final int size = blockSize;
	private Object handler;
	private boolean closed;
	private final Object lock = new Object();

	Socket(java.net.Socket socket, ServerSocket server, EventDispatcher dispatcher, SocketListener listener)
	{
		this.socket = socket;
		this.server = server;
		this.dispatcher = dispatcher;
		this.listener = listener;
		host = socket.getInetAddress().getHostAddress();
		port = socket.getPort();
	}

	/**
	 * Sets the number of bytes read at a time by the sockets created afterwards.
	 */
	public static void setBlockSize(int bytes)
	{
		blockSize = bytes;
	}

	/**
	 * Attaches an object that handles this socket's events.
	 */
	public void setSocketHandler(Object handler) { this.handler = handler; }

	public Object getSocketHandler() { return handler; }

	void post(int id, String data)
	{
		final SocketEvent event = new SocketEvent(id, this, host, port, data);
		dispatcher.post(new Runnable() { public void run() { listener.handleSocketEvent(event); } });
	}

	/**
	 * Closes the connection. Only the first call has an effect.
	 */
	public void disconnect()
	{
		synchronized (this)
		{
			if (closed)
				return;
			closed = true;
		}
		try { socket.close(); }
		catch (Exception e) { }
		server.remove(this);
		synchronized (lock)
		{
			post(SocketEvent.SOCKET_DISCONNECT, null);
		}
	}

	public void sendMessage(String id)
	{
		sendMessage(id, null, null);
	}

	public void sendMessage(String id, String[][] attributes)
	{
		sendMessage(id, attributes, null);
	}

	/**
	 * Sends the message &lt;msg id="id" name="value" ...&gt;data&lt;/msg&gt;, or an empty element
	 * without data. Values are written as given.
	 */
	public void sendMessage(String id, String[][] attributes, String data)
	{
		StringBuilder text = new StringBuilder("<msg id=\"" + id + "\"");
		if (attributes != null)
			for (String[] attribute : attributes)
				text.append(" " + attribute[0] + "=\"" + attribute[1] + "\"");
		text.append(data == null ? "/>" : ">" + data + "</msg>");
		String message = text.toString();
		synchronized (lock)
		{
			synchronized (this)
			{
				if (closed)
					return;
			}
			try
			{
				OutputStream out = socket.getOutputStream();
				out.write((message + "\0").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			catch (Exception e)
			{
				disconnect();
				return;
			}
			post(SocketEvent.SOCKET_SEND, message);
		}
	}

	/**
	 * Reads messages until the connection ends.
	 */
	public void run()
	{
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		byte[] block = new byte[size];
		try
		{
			InputStream in = socket.getInputStream();
			int count;
			while ((count = in.read(block)) > 0)
			{
				int start = 0;
				for (int i = 0; i < count; i++)
				{
					if (block[i] == 0)
					{
						message.write(block, start, i - start);
						post(SocketEvent.SOCKET_RECEIVE, new String(message.toByteArray(), StandardCharsets.UTF_8));
						message.reset();
						start = i + 1;
					}
				}
				message.write(block, start, count - start);
			}
		}
		catch (Exception e) { }
		disconnect();
	}
}
