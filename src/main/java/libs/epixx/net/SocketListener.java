package libs.epixx.net;

import libs.epixx.util.EventListener;

/**
 * Receives the events of a server socket and of the sockets it accepts.
 */
public interface SocketListener extends EventListener
{
	/**
	 * Notifies the listener of a socket event.
	 */
	public void handleSocketEvent(SocketEvent e);
}
