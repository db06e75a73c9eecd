package libs.epixx.net;

import java.net.InetSocketAddress;
import java.util.Vector;

import libs.epixx.util.EventDispatcher;

/**
 * Listens on a TCP port and accepts client Sockets, one per call of accept(). Its own events
 * and those of its clients go to the listener through the dispatcher: SOCKET_CONNECT once it
 * listens, SOCKET_ERROR when it can't, SOCKET_DISCONNECT once it is closed.
 */
public class ServerSocket
{
	private final EventDispatcher dispatcher;
	private final SocketListener listener;
	private java.net.ServerSocket socket;
	private volatile boolean listening;
	private volatile boolean accepting;
	private final Vector<Socket> clients = new Vector<Socket>();

	public ServerSocket(EventDispatcher dispatcher, SocketListener listener)
	{
		this.dispatcher = dispatcher;
		this.listener = listener;
	}

	private void post(int id)
	{
		final SocketEvent event = new SocketEvent(id, this, null, 0, null);
		dispatcher.post(new Runnable() { public void run() { listener.handleSocketEvent(event); } });
	}

	/**
	 * Starts listening on the port; true on success.
	 */
	public boolean listen(int port)
	{
		try
		{
			java.net.ServerSocket server = new java.net.ServerSocket();
			try
			{
				server.bind(new InetSocketAddress(port));
			}
			catch (Exception e)
			{
				server.close();
				throw e;
			}
			socket = server;
			listening = true;
			post(SocketEvent.SOCKET_CONNECT);
			return true;
		}
		catch (Exception e)
		{
			post(SocketEvent.SOCKET_ERROR);
			return false;
		}
	}

	public boolean isListening() { return listening; }

	/**
	 * Returns whether an acceptance is armed and no client has taken it yet.
	 */
	public boolean isAccepting() { return accepting; }

	/**
	 * Arms the acceptance of one client, without waiting for it. The client's SOCKET_CONNECT
	 * follows once it connects.
	 */
	public void accept()
	{
		if (accepting || !listening)
			return;
		accepting = true;
		Thread thread = new Thread("Accept")
		{
			public void run()
			{
				try
				{
					Socket client = new Socket(socket.accept(), ServerSocket.this, dispatcher, listener);
					clients.add(client);
					accepting = false;
					client.post(SocketEvent.SOCKET_CONNECT, null);
					Thread reader = new Thread(client, "Socket");
					reader.setDaemon(true);
					reader.start();
				}
				catch (Exception e)
				{
					accepting = false;
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	void remove(Socket client)
	{
		clients.remove(client);
	}

	/**
	 * Stops listening. Only the first call has an effect.
	 */
	public void disconnect()
	{
		synchronized (this)
		{
			if (!listening)
				return;
			listening = false;
		}
		try { socket.close(); }
		catch (Exception e) { }
		post(SocketEvent.SOCKET_DISCONNECT);
	}

	/**
	 * Sends the message to every connected client.
	 */
	public void sendMessage(String id, String[][] fields)
	{
		for (Object client : clients.toArray())
			((Socket)client).sendMessage(id, fields);
	}
}
