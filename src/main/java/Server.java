import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.SecureRandom;
import java.util.Vector;

import libs.epixx.net.ServerSocket;
import libs.epixx.net.Socket;
import libs.epixx.net.SocketEvent;
import libs.epixx.net.SocketListener;
import libs.epixx.util.Debugger;
import libs.epixx.util.EventDispatcher;
import libs.epixx.util.SecureHash;
import libs.epixx.util.Timer;
import libs.epixx.util.TimerEvent;
import libs.epixx.util.TimerListener;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/**
 * The Server provides Rogue's Tale with cross platform client-server functionality.  The
 * server maintains a history, using a log of every message received and sent during its
 * operation.
 */
public class Server extends Frame implements ActionListener, WindowListener, TimerListener, SocketListener {

	/**
	 * Also used to rebuild the title with the port once listening succeeds.
	 */
	private final static String TITLE = "Rogue's Tale Server";

	private int MAX = 256;
	private int PORT = 45678;
	private int LEVEL = 1;
	private EventDispatcher dispatcher;
	private ServerSocket socket;
	/**
	 * The initial capacity is MAX, but the Vector still grows. The session limit is kept only by
	 * when accept is re-armed. It holds only Session objects, which is what the casts rely on.
	 */
	private Vector sessions;
	private Database database;
	/**
	 * Set when the listen socket disconnects or listening fails, and never cleared. Once set, the
	 * last client disconnect interrupts the dispatcher.
	 */
	private boolean terminating;
	private Monitor monitor;
	private Dialog dialog;
	/**
	 * A non-null timer is what isShuttingDown reports, independent of terminating.
	 */
	private Timer shutdownTimer;
	private long shutdownTime;
	private boolean suckerEnabled;
	private boolean killemEnabled;
	/**
	 * Used only by createPassword.
	 */
	private final SecureRandom random = new SecureRandom();
	
	/**
	 * Set once in main. This is the only reference kept to the running server.
	 */
	public static Server server;

	/**
	 * Creates a server with specified arguments.  The constructor creates the components for
	 * server operation and initiates the listening process.
	 * 
	 * @param args Arguments used by the server and its components.
	 */
	public Server(String args[]) {
		// Each value flag is read only if a following argument exists. The value itself is not
		// skipped, so the loop also checks it against the flag names. The full argument list is
		// handed to Database as well. Listening starts last because the connect handler uses the
		// monitor and the frame title.
		super(Server.TITLE);

		// Reads arguments
		for (int i = 0; i < args.length; i++) {

			// -max [max]
			if (args[i].compareTo("-max") == 0 && i + 1 < args.length) {

				// Reads the next argument
				this.MAX = Integer.parseInt(args[i + 1]);

				// Validates the range of the maximum client sessions
				if (this.MAX < 1 || this.MAX > 64000) {
					// Out-of-range values fall back to the same defaults as the field
					// initializers. MAX accepts 1 to 64000.
					this.MAX = 256;
				}
			}

			// -port [port]
			else if (args[i].compareTo("-port") == 0 && i + 1 < args.length) {

				// Reads the next argument
				this.PORT = Integer.parseInt(args[i + 1]);

				// Validates the range of the host port
				if (this.PORT < 0 || this.PORT > 65535) {
					// PORT accepts 0 to 65535.
					this.PORT = 45678;
				}
			}
			
			// -bsize [bytes]
			else if (args[i].compareTo("-bsize") == 0 && i + 1 < args.length) {

				// Reads the next argument
				try {
					// The last character is dropped as a unit suffix and the rest is read as
					// kilobytes. "64K" becomes 64 * 1024 = 65536 bytes. An empty value makes the
					// index -1, and substring throws into the catch below.
					int index = args[i + 1].length() - 1;
					int blockSize = Integer.parseInt(args[i + 1].substring(0, index));
					
					// Assume block size was specified in KB and convert it to bytes
					blockSize *= 1024;
					
					// Validates the range of the block size
					if (blockSize >= 1024 && blockSize <= 1048576) {
						// Only 1 to 1024 KB (1024 to 1048576 bytes) is applied. The size is set on
						// the Socket class, so it covers every socket created afterwards.
						// Out-of-range values are dropped silently.
						Socket.setBlockSize(blockSize);
					}
				}
				catch (Exception e) {
					// This catches any non-numeric or too-short value. The default block size is
					// left unchanged.
					System.err.println("Argument following -bsize is not valid.");
				}
			}

			// -level [level]
			else if (args[i].compareTo("-level") == 0 && i + 1 < args.length) {

				// Reads the next argument
				this.LEVEL = Integer.parseInt(args[i + 1]);

				// Validates the chat filter level
				if (this.LEVEL < 1 || this.LEVEL > 20) {
					// LEVEL accepts 1 to 20, the same range /filter enforces.
					this.LEVEL = 1;
				}
			}
			
			// -debug
			else if (args[i].compareTo("-debug") == 0) {
				
				// main sets level 3 before construction, so -debug lowers it to 2 and -flood to 1.
				// Whichever flag comes last wins.
				Debugger.setDebugLevel(2);
			}

			// -flood
			else if (args[i].compareTo("-flood") == 0) {
				
				Debugger.setDebugLevel(1);
			}

			// -sucker
			else if (args[i].compareTo("-sucker") == 0) {
				
				this.suckerEnabled = true;
			}

			// -killem
			else if (args[i].compareTo("-killem") == 0) {
				
				this.killemEnabled = true;
			}
		}
		
		// Creates the dispatcher, where socket events are handled
		this.dispatcher = new EventDispatcher();

		// Creates the socket
		this.socket = new ServerSocket(this.dispatcher, this);

		// Create the sessions dynamic array
		this.sessions = new Vector(this.MAX);

		// Create the database [passes the arguments to the database]
		this.database = new Database(this.dispatcher, args);

		// Create the menu
		MenuBar menuBar = new MenuBar();
		Menu fileMenu = null;

		// Creates the file menu
		fileMenu = new Menu("File");
		menuBar.add(fileMenu);

		// Creates the file exit menu item
		MenuItem menuItem = new MenuItem("Exit");
		// The same command string is also used by the warning dialog's button.
		menuItem.setActionCommand("FileMenuExit");
		menuItem.addActionListener(this);
		fileMenu.add(menuItem);

		// Sets the menu bar
		this.setMenuBar(menuBar);
		
		// Create the monitor
		this.monitor = new Monitor(this);

		// Adds the monitor to the frame
		this.add(this.monitor, BorderLayout.CENTER);

		// Adds the frame as a window listener
		this.addWindowListener(this);

		// Setup the frame
		this.setResizable(false);
		// Packing before showing keeps the shown window from staying at the size it was mapped
		// with. Centering must follow pack, because the frame has no size before it.
		this.pack();
		this.setVisible(true);

		// Retrieve the current screen size
		Dimension screen = this.getToolkit().getScreenSize();

		// Set the location of the frame in the center of the screen
		this.setLocation((screen.width - this.getWidth()) / 2, (screen.height - this.getHeight()) / 2);
	
		// Listens on specified port
		this.socket.listen(this.PORT);
	}

	/**
	 * Retrieves the server's version.
	 * 
	 * @return Returns the server's version.
	 */
	public String getVersion() {
		
		return this.database.getVersion();
	}
	
	/**
	 * Returns the total number of sessions, which are currently connected.
	 * 
	 * @return Returns the total number of sessions, which are currently connected.
	 */
	public int getSessions() {

		return this.sessions.size();
	}

	/**
	 * Returns the maximum number of sessions allowed.
	 * 
	 * @return Returns the maximum number of sessions allowed.
	 */
	public int getMaxSessions() {

		return this.MAX;
	}

	/**
	 * Returns whether the server is shutting down.
	 * 
	 * @return Returns true if the server shutting down, otherwise false.
	 */
	public boolean isShuttingDown() {
		
		return this.shutdownTimer != null;
	}
	
	/**
	 * Returns whether /sucker has been enabled.
	 * 
	 * @return Returns true if the /sucker has been enabled, otherwise false..
	 */
	public boolean isSuckerEnabled() {
		
		return this.suckerEnabled;
	}
	
	/**
	 * Returns whether /killem has been enabled.
	 * 
	 * @return Returns true if the /killem has been enabled, otherwise false..
	 */
	public boolean isKillemEnabled() {
		
		return this.killemEnabled;
	}
	
	/**
	 * Returns the time of shutdown in seconds.
	 * 
	 * @return Returns the time of shutdown in seconds, zero if not initiated.
	 */
	public int getShutdownTime() {
		
		// Zero means no shutdown was requested; shutdownTime is set only by /shutdown.
		if (this.shutdownTime > 0) {
			
			// Remaining seconds are (start + 60000 - now) / 1000, truncated. With 14,500 ms
			// elapsed, (60000 - 14500) / 1000 = 45. The result can reach zero or go negative
			// between the timer firing and the exit.
			return (int)((this.shutdownTime + 60000 - System.currentTimeMillis()) / 1000);
		}
		else {
			
			return 0;
		}
	}
	
	/**
	 * Finds the session specified by its username.
	 * 
	 * @param username Username of the session that should be retrieved.
	 * @return Returns the session specified by the username, otherwise null if not found.
	 */
	public Session getSession(String username) {

		if (username != null) {

			for (int i = 0; i < this.sessions.size(); i++) {

				Session session = (Session)this.sessions.elementAt(i);

				// Matching is exact and case-sensitive. Sessions with no username yet are skipped,
				// and a null username returns null.
				if (session.getUsername() != null && username.compareTo(session.getUsername()) == 0) {

					return session;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns the number of sessions connected in given name.
	 */
	public int getSessionCount(String username) {
		
		// A null username counts as zero sessions.
		if (username != null) {
			
			int count = 0;
			
			// Enumerate all sessions
			for (int i = 0; i < this.sessions.size(); i++) {

				Session session = (Session)this.sessions.elementAt(i);

				// Validates the username of the session
				if (session.getUsername() != null && username.compareTo(session.getUsername()) == 0) {
					
					// Increment the count for each client connected
					count++;
				}
			}
			
			return count;
		}
		
		return 0;
	}
	
	/**
	 * Closes all but the newest connection in given name.
	 */
	public void closeOldSessions(String username) {
		
		if (username != null) {
			
			// Sessions are appended on connect, so walking backwards reaches the newest matching
			// session first. That one is kept and every older one is disconnected.
			boolean ignore = false;
			
			// Enumerate all sessions [backwards]
			for (int i = this.sessions.size() - 1; i >= 0; i--) {

				Session session = (Session)this.sessions.elementAt(i);

				// Validates the username of the session
				if (session.getUsername() != null && username.compareTo(session.getUsername()) == 0) {
					
					// Ignores the first client connected
					if (!ignore) {
						
						// Sets the flag
						ignore = true;
					}
					else {
						
						// Starts the termination process
						session.disconnect();
					}
				}
			}
		}
	}
	
	/**
	 * An action performed to a component within the frame was made.
	 * 
	 * @param e Action event.
	 */
	public void actionPerformed(ActionEvent e) {

		// File: Exit
		if (e.getActionCommand().compareTo("FileMenuExit") == 0) {

			// windowClosing ignores its event, so null is passed. The first exit while listening
			// only closes the listen socket, which leads to the disconnect path that exits the
			// process. Exiting when not listening disposes the frame instead.
			this.windowClosing(null);
		}
	}

	/**
	 * Frame was opened.
	 * 
	 * @param e Window event.
	 */
	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Frame was closed.
	 * 
	 * @param e Window event.
	 */
	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Frame is closing.
	 * 
	 * @param e Window event.
	 */
	public void windowClosing(WindowEvent e) {

		// Socket not listening
		if (!this.socket.isListening()) {

			// Ends the controlling dispatchers
			this.dispatcher.interrupt();

			// Disposes the frame
			this.dispose();
		}

		// Socket is listening
		else {

			// Disconnects from host
			this.socket.disconnect();
		}
	}

	/**
	 * Frame is activated.
	 * 
	 * @param e Window event.
	 */
	public void windowActivated(WindowEvent e) {
	}

	/**
	 * Frame is deactivated.
	 * 
	 * @param e Window event.
	 */
	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Frame is iconified.
	 * 
	 * @param e Window event.
	 */
	public void windowIconified(WindowEvent e) {
	}

	/**
	 * Frame is deiconified.
	 * 
	 * @param e Window event.
	 */
	public void windowDeiconified(WindowEvent e) {
	}

	/**
	 * Handles timer events.
	 * 
	 * @param event Timer event.
	 */
	public void handleTimerEvent(TimerEvent event) {

		switch (event.getID()) {
			
			case TimerEvent.TIMER_ALERT:

				// Shutdown timer alert
				if (event.getSource() == this.shutdownTimer) {
					
					// When the 60-second shutdown timer fires, the listen socket is closed. That
					// runs the disconnect path, which drops all sessions and exits.
					this.socket.disconnect();
				}
				break;
		}
	}
	
	/**
	 * Handles socket events.
	 * 
	 * @param event Socket event.
	 */
	public void handleSocketEvent(SocketEvent event) {

		// Connect, send and receive are ignored once terminating is set. When the listen
		// socket disconnects, every session is told to disconnect, the database is closed, the
		// monitor stops and the process exits. When a client disconnects, its session is removed
		// and accepting is re-armed, which frees a slot after MAX was reached.
		switch (event.getID()) {

			case SocketEvent.SOCKET_CONNECT:

				// The server is not terminating
				if (!this.terminating) {

					// Listen socket connected
					if (event.getSource() == this.socket) {

						// Specifies the non-listen socket only
						if (!this.socket.isAccepting()) {

							// Accepts connect requests from clients
							this.socket.accept();
						}

						// Updates the frame title
						this.setTitle(TITLE + " (Port: " + PORT + ")");

						// Starts the monitoring process
						this.monitor.start();
					}

					// Client socket connected
					else if (event.getSource() != this.socket) {

						// Retrieves the client socket from the event source object
						Socket socket = (Socket) event.getSource();

						// Attaches the session handler
						Session session = new Session(socket, this);
						// The handler is attached before the session is stored, because send and
						// receive events skip sockets that have no handler. Accept is re-armed
						// only while the count is below MAX. With MAX 256, the 256th session
						// leaves accepting off, and a 257th client waits until a disconnect
						// re-arms it.
						socket.setSocketHandler(session);

						// Adds the client to the session vector array
						this.sessions.add(session);
						
						// Update the log
						this.database.appendLog("Client connected [" + event.getHost() + ":" + event.getPort() + "]", 2);

						// The session vector array has not reached its limits yet
						if (!this.socket.isAccepting() && this.sessions.size() < this.MAX) {
							
							// Accepts connect requests from clients
							this.socket.accept();
						}
					}
				}
				break;

			case SocketEvent.SOCKET_DISCONNECT:

				// Server socket disconnected
				if (event.getSource() == this.socket) {

					// Sets the terminating flag
					this.terminating = true;
					
					// Disconnects the client sessions
					for (int i = 0, size = this.sessions.size(); i < size; i++) {

						((Session) this.sessions.elementAt(i)).disconnect();
					}

					// Closes the current database
					this.database.close();

					// Terminates the monitoring process
					this.monitor.stop();

					// Terminate Java
					System.exit(0);
				}

				// Client socket disconnected
				else {

					// Retrieves the client socket from the event source object
					Socket socket = (Socket) event.getSource();

					// Removes the session for the client socket
					this.sessions.remove(socket.getSocketHandler());
					
					// Update the log
					this.database.appendLog("Client disconnected [" + event.getHost() + ":" + event.getPort() + "]", 2);

					// If the server is terminating
					if (this.terminating) {

						// There are no more clients left
						if (this.sessions.size() == 0) {

							// Ends the controlling dispatchers
							this.dispatcher.interrupt();
						}
					}

					// Specifies the non-listen socket only
					else if (!this.socket.isAccepting()) {

						// Accepts connect requests from clients
						this.socket.accept();
					}
				}
				break;
			
			case SocketEvent.SOCKET_SEND:
				
				// The server is not terminating
				if (!this.terminating) {
					
					// Client socket sent
					if (event.getSource() != this.socket) {

						// Retrieves the client socket from the event source object
						Socket socket = (Socket) event.getSource();

						// A session marked as terminating is disconnected only after a send event,
						// so it is closed once a message has gone out to it. Outgoing content is
						// always logged at level 2.
						if (socket.getSocketHandler() != null) {
							
							// Updates the log
							this.database.appendLog("Message sent [" + event.getHost() + ":" + event.getPort() + "]\n" + event.getData(), 2);
							
							// Retrieves the client's session
							Session session = (Session) socket.getSocketHandler();

							// User's session is terminating
							if (session.isTerminating()) {

								// Disconnects the session
								session.disconnect();
							}
						}
					}
				}
				break;

			case SocketEvent.SOCKET_RECEIVE:

				// The server is not terminating
				if (!this.terminating) {

					// Client socket received
					if (event.getSource() != this.socket) {

						// Retrieves the client socket from the event source object
						Socket socket = (Socket) event.getSource();

						// A client socket without a handler has no session, so its events are
						// skipped.
						if (socket.getSocketHandler() != null) {

							// Retrieves the message data
							String message = event.getData();

							// Only data beginning with "<msg" is parsed and handed to the session.
							// Anything else is dropped without logging.
							if (message != null && message.startsWith("<msg")) {

								// Updates the log
								if (Debugger.getDebugLevel() == 3) {
									
									// At level 3, which main sets by default, received content is
									// left out of the log. At levels 1 and 2 the full message text
									// is logged at level 2.
									this.database.appendLog("Message received [" + event.getHost() + ":" + event.getPort() + "]", 3);
								}
								else {
									
									this.database.appendLog("Message received [" + event.getHost() + ":" + event.getPort() + "]\n" + event.getData(), 2);
								}
								
								// Handles the receive event
								((Session)socket.getSocketHandler()).handleReceiveEvent(new XMLTree(message));
							}
						}
					}
				}
				break;

			case SocketEvent.SOCKET_ERROR:
			// Any event with ID 3 or 4 takes this path and is logged as a listen failure, whatever
			// its source. The dispatcher is interrupted first, so no further socket events arrive
			// while the modal dialog is up.
			case 4:

				// Updates the log
				this.database.appendLog("Listen failed", 3);

				// Ends the controlling dispatchers
				this.dispatcher.interrupt();

				// Sets the terminating flag
				this.terminating = true;

				// Create a dialog to warn the user
				this.dialog = new Dialog(this, "Warning", true);
				this.dialog.setBackground(Color.white);
				this.dialog.add(BorderLayout.CENTER, new Label("Unable to listen port: " + this.PORT, Label.CENTER));
				Button button = new Button("Okay");
				button.setActionCommand("FileMenuExit");
				// The Okay button reuses the File/Exit command. Because the socket is no longer
				// listening, windowClosing then interrupts the dispatcher and disposes the frame.
				button.addActionListener(this);
				this.dialog.add(BorderLayout.SOUTH, button);

				// Sets up and displays the dialog
				this.dialog.setSize(240, 120);
				this.dialog.setResizable(false);
				// AWT allows setUndecorated only before the dialog becomes displayable, so this
				// must stay ahead of setVisible.
				this.dialog.setUndecorated(true);

				// Retrieve the current screen size
				Dimension screen = this.getToolkit().getScreenSize();

				// Set the location of the dialog in the center of the screen
				this.dialog.setLocation((screen.width - this.dialog.getWidth()) / 2, (screen.height - this.dialog.getHeight()) / 2);

				// Displays the dialog
				this.dialog.setVisible(true);
				break;

			default:
				break;
		}
	}
	
	/**
	 * Adds a message to the log based on the specified message.
	 * 
	 * @param message Message, which should be added to the log.
	 */
	public void appendLog(String message) {

		// Updates the log
		this.database.appendLog(message, 2);
	}

	/**
	 * Adds a message to the log based on the specified message and debug level.
	 * 
	 * @param message Message, which should be added to the log.
	 * @param debugLevel Debugging level of the message.
	 */
	public void appendLog(String message, int debugLevel) {

		// Updates the log [with specified debugLevel]
		this.database.appendLog(message, debugLevel);
	}

	/**
	 * Creates a new user into the database.
	 * 
	 * @param username Username for the new user
	 * @param password Password for the new user, must be hashed
	 * @param version Version of the client software, which must not be older than the server's
	 * @return Returns the new user's node if successfully created, otherwise null
	 */
	public XMLNode UserCreate(String username, String password, String version) {
		
		return this.database.UserCreate(username, password, version);
	}
	
	/**
	 * Verifies a user's login.
	 * 
	 * @param username Username of the user logging in
	 * @param hash Hash of the stored password hash combined with the session
	 * @param session Session id the hash was made with
	 * @param version Version of the client software, which must not be older than the server's
	 * @return Returns the user's node if verified, otherwise an error node
	 */
	public XMLNode UserVerify(String username, String hash, String session, String version) {
		
		return this.database.UserVerify(username, hash, session, version);
	}
	
	/**
	 * Delete an entire user, its heroes and all associated records.
	 * 
	 * @param flagCheater True if the user is deleted as a cheater, which is logged.
	 * @param userNode User node for the user that should be deleted.
	 * @return Returns null if the deletion was successful, otherwise a server error message.
	 */
	public String UserDelete(XMLNode userNode, boolean flagCheater) {

		// Retrieve list of kings before deletion
		String king = this.database.getKing();
		// King and queen are read before the deletion so BroadcastHeir can compare them with the
		// state after it.
		String queen = this.database.getQueen();
				
		// Create a user-delete record
		String message = this.database.UserDelete(userNode, flagCheater);

		// Update king/queen
		if (message == null) {
			
			this.BroadcastHeir(king, queen);
		}
		
		return message;
	}

	/**
	 * Broadcast the current king and/or queen.
	 * 
	 * @param oldKing King before the change.
	 * @param oldQueen Queen before the change.
	 */
	private void BroadcastHeir(String oldKing, String oldQueen) {
		
		// Retrieve list of kings after the change
		String king = this.database.getKing();
		// A broadcast happens only when the reigning name changes. Old king A and new king B gives
		// "King A is dead. Long live King B!" An unchanged king broadcasts nothing. With no king
		// and no queen, getKing reports Mercen, so a first crowning announces Mercen's death.
		String queen = this.database.getQueen();
		
		// Broadcast a message if there is a different set of kings
		String message = null;
		if (oldKing != null) {
			
			// Moves from king
			if (king != null) {
				
				if (oldKing.compareTo(king) != 0) {
					
					// Names go through addEntities before being sent inside the broadcast XML.
					message = XMLTree.addEntities("King " + oldKing + " is dead. Long live King " + king + "!");
				}
			}
			
			// Moves from queen
			else {
				
				if (queen != null) {
					
					message = XMLTree.addEntities("King " + oldKing + " is dead. Long live Queen " + queen + "!");
				}
			}
		}
		
		// No old king
		else {
			
			// There was an old queen
			if (oldQueen != null) {
				
				// Moves from king
				if (king != null) {
					
					message = XMLTree.addEntities("Queen " + oldQueen + " is dead. Long live King " + king + "!");
				}
				
				// Moves from queen
				else {
					
					if (queen != null && oldQueen.compareTo(queen) != 0) {
						
						message = XMLTree.addEntities("Queen " + oldQueen + " is dead. Long live Queen " + queen + "!");
					}
				}
			}
		}
		
		// Broadcast a message, if necessary
		if (message != null) {
			
			// Creates the fields
			String[][] fields = {
					// (crier = true)
					{
						"crier", "true"
					},
					// (source = Town Crier)
					{
						"source", "Town crier"
					},
					// (message = [specified])
					{
						"message", message
					}
			};

			// Sends the message to all clients
			this.socket.sendMessage("broadcast", fields);
		}
	}
	
	/**
	 * Changes the user's password to a server generated hash.
	 * 
	 * @param userNode User node for the user that should be reset.
	 * @return Returns null if the reset was successful, otherwise a server error message.
	 */
	public String UserResetPass(XMLNode userNode) {

		return this.database.UserResetPass(userNode);
	}
	
	/**
	 * Changes a user's password based on user input.
	 * 
	 * @param userNode User node for the user that should be changed.
	 * @param password Password to set for user.
	 * @return Returns null if the reset was successful, otherwise a server error message.
	 */
	public String UserChangePass(XMLNode userNode, String password) {

		return this.database.UserChangePass(userNode, password);
	}

	/**
	 * Registers the user's email address with the serial key the user was given.
	 * 
	 * @param userNode User node for the user registering.
	 * @return Returns null if the registration successful, otherwise a server error message.
	 */
	public String UserRegister(XMLNode userNode, String email, String serial) {
		
		return this.database.UserRegister(userNode, email, serial);
	}

	/**
	 * Saves the user's configuration data to the database.
	 * 
	 * @param node User node for the user that configuration data should be saved for.
	 * @param tree XML tree containing the configuration data.
	 * @return Returns null if the save was successful, otherwise a server error string.
	 */
	public String ConfDataSave(XMLNode node, XMLTree tree) {
		
		return this.database.ConfDataSave(node, tree);
	}
	
	/**
	 * Load the user's configuration data from the database and returns the XML tree.
	 */
	public String ConfDataLoad(XMLNode node) {
		
		return this.database.ConfDataLoad(node);
	}

	/**
	 * Create a unique hero in the user's database.
	 */
	public XMLNode HeroCreate(XMLNode user, XMLTree tree) {
		
		return this.database.HeroCreate(user, tree);
	}
	
	/**
	 * Delete a hero from the user's database.
	 * 
	 * @param user Node for the user that is accessing the database.
	 * @param hero Node for the hero that should be deleted.
	 * @param flagCheater True if the hero is deleted as a cheater's, which is logged.
	 */
	public String HeroDelete(XMLNode user, XMLNode hero, boolean flagCheater) {

		return this.database.HeroDelete(user, hero, flagCheater);
	}

	/**
	 * Save a '*.sav' file in the user's database.
	 */
	public String HeroSave(XMLNode node, XMLNode hero, XMLTree tree) {
		
		return this.database.HeroSave(node, hero, tree);
	}
	
	/**
	 * Load a list of hero names from the user's database.
	 */
	public XMLNode HeroLoad(XMLNode node) {
		
		return this.database.HeroLoad(node);
	}
	
	/**
	 * Load a '*.sav' file from the user's database.
	 */
	public String HeroLoad(XMLNode node, XMLNode hero) {
		
		return this.database.HeroLoad(node, hero);
	}
	
	/**
	 * Crown a hero from the user's database.
	 * 
	 * @param user Node for the user that is accessing the database.
	 * @param hero Node for the hero that should be crowned.
	 * @param female True if the hero is crowned queen, otherwise king.
	 */
	public String HeroCrown(XMLNode user, XMLNode hero, boolean female) {

		// Retrieve list of kings before retiring
		String king = this.database.getKing();
		// King and queen are captured before crowning so only a real change is announced.
		String queen = this.database.getQueen();

		// Create a hero-crown record
		String message = this.database.HeroCrown(user, hero, female);
		
		// Update king/queen
		if (message == null) {
			
			this.BroadcastHeir(king, queen);
		}
		
		return message;
	}

	/**
	 * Save the temporary files stored in the tempDir database directory to prevent
	 * files from being cleared when the user restarts the client.
	 * 
	 * @param node The user requesting to save the temporary files.
	 * @param tree Tree reference containing a list of file-names.
	 */
	public String TempDataSave(XMLNode node, XMLTree tree) {
		
		return this.database.TempDataSave(node, tree);
	}
	
	/**
	 * Save the creatorData file in the user's database, which contains atributes[] and flags[] data.
	 * Also saves list of templates created by the user in L*_[usr|dat].txt
	 */
	public String MapDataSave(XMLNode node, XMLTree tree) {
		
		return this.database.MapDataSave(node, tree);
	}
	
	/**
	 * Loads all the templates stored in creatorDir and templates/usr/[name]
	 */
	public String MapDataLoad(String name) {
		
		return this.database.MapDataLoad(name);
	}
	
	/**
	 * Add the user's score to a hall of fame textfile located in the staticDir.
	 */
	public String HighscoreAdd(XMLNode node, String hero, int value, boolean female, boolean level20) {
		
		return this.database.HighscoreAdd(node, hero, value, female, level20);
	}
	
	public String HighscoreList() {
		
		return this.database.HighscoreList();
	}
	
	/**
	 * Broadcasts a message to all clients according to source, message, language and title.
	 * 
	 * @param client Client node of the user who sent the message.
	 * @param source Source node of the user's hero.
	 * @param message Message or string appearing in the broadcast.
	 * @param language Language in which the string is returned in.
	 * @param title Title of the source, which should not include level.
	 * @param level Level of the user's hero, compared against the chat filter level.
	 * @return Return null if successful, otherwise returns an error message.
	 */
	public String Broadcast(XMLNode client, XMLNode source, String message, String language, String title, int level) {

		// Validate the client node
		if (client != null && source != null && message != null && language != null) {

			// Retrieve flag for client
			boolean isAdmin = false;

			// Retrieve the modified message for client
			String response = null;

			// Retrieve the client's username
			String username = client.getAttribute("username");

			// Client is an administrator
			if ((isAdmin = this.database.isAdmin(username)) == true) {

				// Retrieve the entity-parsed message
				String parsedMessage = XMLTree.parseEntities(message);

				// Client is passing commands through the message
				if (parsedMessage != null) {

					// Client wishes to shutdown the server
					if (parsedMessage.compareTo("/shutdown") == 0) {
						
						// Client is not currently shutting down the server
						if (this.shutdownTimer == null) {
							
							// Set the message to shutdown in 60 seconds
							message = "Server is shutting down in 60 seconds.";

							// Start a timer to automatically disconnect
							this.shutdownTimer = new Timer(this.dispatcher, this, 60000);
							// The timer is never cleared, so a started shutdown cannot be
							// cancelled, and any later /shutdown is refused.
							this.shutdownTimer.start();
							// The start time is recorded so getShutdownTime can count down from 60
							// seconds.
							this.shutdownTime = System.currentTimeMillis();
						}
						else {
							
							// Nullify the message and set the response
							response = "Server is already shutting down.";
							message = null;
						}
					}

					// Client wishes to set the chat-filter level
					else if (parsedMessage.startsWith("/filter ")) {
						
						// Retrieve the desired level
						String filter = this.filterNameFromMessage(parsedMessage);

						// Level was specified
						if (filter != null && filter.length() > 0) {
							
							try {
								
								// A non-numeric level throws and is reported by the catch below.
								// "/filter 5" sets LEVEL to 5, after which non-admin heroes below
								// level 5 cannot chat.
								int level2 = Integer.parseInt(filter);
								
								// Validates the chat-filter level
								if (level2 >= 1 && level2 <= 20) {
									
									this.LEVEL = level2;
									// Command results like this are plain text. They are encoded
									// by addEntities when broadcast below.
									message = "Chat filter has been set to level " + level2 + ".";
								}
								else {
									
									response = XMLTree.addEntities("/filter fails due to an invalid level.");
									message = null;
								}
							}
							catch (Exception e) {
								
								response = XMLTree.addEntities("/filter fails due to an invalid level.");
								message = null;
							}
						}		
						else {

							response = XMLTree.addEntities("/filter fails due to a missing level.");
							message = null;
						}
					}

					// Client wishes to retrieve all info about a user
					else if (parsedMessage.startsWith("/whois ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);

						// A userid was specified
						if (filter != null && filter.length() == 19 && filter.charAt(0) >= '0' && filter.charAt(0) <= '9') {
							
							// A 19-character value starting with a digit is taken as a userid.
							// Anything else, including null, is looked up as a hero name.
							XMLNode userNode = this.database.findUserNodeByUserID(filter);
							String hero = this.database.findHeronameByUserID(filter);
							
							// User-name was found
							if (userNode != null && hero != null) {

								// Returns the user info
								response = XMLTree.addEntities(filter + " = " + userNode.getAttribute("username") + " [" + hero + "]");					
							}
							else {
								
								response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
							}
						}

						// A hero name was specified
						else {
							
							XMLNode userNode = this.database.findUserNodeByHeroname(filter);
													
							// User-name was found
							if (userNode != null) {
								
								// Returns the user info
								response = XMLTree.addEntities(filter + " = " + userNode.getAttribute("username") + " [" + userNode.getAttribute("userid") + "]");
							}
							else {
								
								response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
							}
						}
						
						// Nullify the message
						message = null;
					}

					// Client wishes to retrieve the user's email
					else if (parsedMessage.startsWith("/email ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);
						
						// Retrieve the email
						String email = this.database.findEmailByUsername(filter);

						// User-name is valid
						if (filter != null && email != null) {

							// Returns the email of the user
							response = filter + " = " + email;
						}
						else {

							// Returns an error message
							response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
						}

						// Nullify the message
						message = null;
					}					

					// Client wishes to retrieve the user's serial
					else if (parsedMessage.startsWith("/serial ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);
						
						// Retrieve the serial
						String serial = this.database.findSerialByUsername(filter);

						// User-name is valid
						if (filter != null && serial != null) {

							// Returns the serial of the user
							response = filter + " = " + serial;
						}
						else {

							// Returns an error message
							response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
						}

						// Nullify the message
						message = null;
					}					
					
					// Client wishes to reset the user's password
					else if (parsedMessage.startsWith("/reset ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);
						
						// Retrieve the user XMLNode
						XMLNode userNode = this.database.findUserNodeByUsername(filter);

						// User-name is valid
						if (userNode != null) {

							// Reset the user's password to the hash of a randomly generated password
							String newPassword = this.createPassword();
							// A fresh 12-character password is generated and only its hash is
							// stored. The plain text goes back to the requesting admin in the
							// reply and is the only copy. A null result means the change
							// succeeded; otherwise the database error becomes the reply.
							response = this.UserChangePass(userNode, SecureHash.createHash(newPassword));

							// User's password was changed
							if (response == null) {
								
								response = XMLTree.addEntities(parsedMessage + " completed succesfully. New password: " + newPassword);
							}
						}
						else {

							// Returns an error message
							response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
						}

						// Nullify the message
						message = null;
					}
					
					// Client wishes to kill the user's hero
					else if (parsedMessage.startsWith("/kill ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);
						
						// Retrieve the username of the hero
						String targetName = this.database.findUsernameByHeroname(filter);

						// Heroname is valid
						if (filter != null && targetName != null && !this.database.isAdmin(targetName)) {
							
							// Send a message to the clients that the hero has been killed
							message = filter + " is struck by a bolt of lightning.";
							
							// Check if there is not a session 
							if (this.getSession(targetName) == null) {
								
								// Deletes the user's hero and assigns next hero in the chain
								this.database.HeroDelete(targetName, false);
							}
						}
						else {

							// Returns an error message
							response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
							// An online target is not deleted; only the broadcast goes out. Admin
							// targets are always refused.
							message = null;
						}
					}					
					
					// Client wishes to kick the user's hero
					else if (parsedMessage.startsWith("/kick ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);
						
						// Retrieve the username of the hero
						String targetName = this.database.findUsernameByHeroname(filter);

						// Heroname is valid
						if (filter != null && targetName != null && !this.database.isAdmin(targetName)) {
							
							// Retrieve the associated session for the username
							Session session = this.getSession(targetName);
							
							// Session was found
							if (session != null) {
								
								// Disconnect the session
								session.disconnect();
								
								// Send a message to the clients that the hero has been kicked
								message = filter + " is hit by a boot of kicking.";
							}
							else {

								// Returns an error message
								response = XMLTree.addEntities(parsedMessage + " fails due to a missing session.");
								// /kick needs a live session; an offline hero yields an error
								// reply and no broadcast.
								message = null;
							}
						}
						else {

							// Returns an error message
							response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
							message = null;
						}
					}					
					
					// Client wishes to ban a user from the game
					else if (parsedMessage.startsWith("/ban ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);

						// A userid was specified
						if (filter != null && filter.length() == 19 && filter.charAt(0) >= '0' && filter.charAt(0) <= '9') {
							
							// Retrieve the username of the user
							String targetName = this.database.findUsernameByUserID(filter);

							// Userid is valid
							if (filter != null && targetName != null && !this.database.isAdmin(targetName)) {
								
								// Retrieve the associated session for the username
								Session session = this.getSession(targetName);
								
								// Session was found
								if (session != null) {
									
									// Disconnect the session
									session.disconnect();
								}
								
								// Delete the user
								this.UserDelete(this.database.findUserNodeByUsername(targetName), false);
								
								// Send a general message to the clients
								message = "An unknown rogue is hit by a club of banning.";
							}
							else {

								// Returns an error message
								response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
								// The userid form of /ban broadcasts without naming anyone. The
								// hero-name form below names the hero. Both delete through
								// UserDelete, so a change of king or queen is also announced.
								message = null;
							}
						}
						else {

							// Retrieve the username of the hero
							String targetName = this.database.findUsernameByHeroname(filter);

							// Heroname is valid
							if (filter != null && targetName != null && !this.database.isAdmin(targetName)) {
								
								// Retrieve the associated session for the username
								Session session = this.getSession(targetName);
								
								// Session was found
								if (session != null) {
									
									// Disconnect the session
									session.disconnect();
								}
								
								// Delete the user
								this.UserDelete(this.database.findUserNodeByUsername(targetName), false);
								
								// Send a message to the clients
								message = filter + " is hit by a club of banning.";
							}
							else {

								// Returns an error message
								response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
								message = null;
							}
						}
					}					

					// Client wishes to decay inactive heroes
					else if (parsedMessage.startsWith("/decay ")) {

						// Retrieve the decay parameter
						String filter = this.filterNameFromMessage(parsedMessage);
						
						if (filter != null) {
						
							try {
								
								// The week count goes to UserDecay in days, unchecked for range. Its
								// result is appended to the command text in the reply.
								int weeks = Integer.parseInt(filter);
								
								// Process the decay and return its result
								response = XMLTree.addEntities(parsedMessage + " " + this.database.UserDecay(weeks * 7));
							}
							catch (Exception e) {
								
								response = XMLTree.addEntities(parsedMessage + " fails due to invalid parameter.");
							}
						}
						else {

							response = XMLTree.addEntities(parsedMessage + " fails due to invalid parameter.");
						}

						// Nullify the message
						message = null;
					}		
					
					// Client wishes to mute the user's messages
					else if (parsedMessage.startsWith("/mute ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);
						
						// Retrieve the username of the hero
						String targetName = this.database.findUsernameByHeroname(filter);

						// Heroame is valid
						if (filter != null && targetName != null && !this.database.isAdmin(targetName)) {
							
							// Mute the user's messages
							response = this.database.UserMute(targetName);
							
							// A null response from UserMute means success. Otherwise the database
							// message becomes the reply and nothing is broadcast.
							if (response == null) {
								
								// Send a general message to the clients
								message = filter + " is hit by a kiss of muting.";
							}
							else {
								
								message = null;
							}
						}
						else {

							// Returns an error message
							response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
							message = null;
						}
					}					

					// Client wishes to unmute the user's messages
					else if (parsedMessage.startsWith("/unmute ")) {

						// Retrieve the username of the desired client
						String filter = this.filterNameFromMessage(parsedMessage);
						
						// Retrieve the username of the hero
						String targetName = this.database.findUsernameByHeroname(filter);

						// Heroame is valid
						if (filter != null && targetName != null && !this.database.isAdmin(targetName)) {
							
							// Unmute the user's messages
							response = this.database.UserUnmute(targetName);
							
							if (response == null) {
								
								// Send a general message to the clients
								message = filter + " is no longer muted.";
							}
							else {
								
								message = null;
							}
						}
						else {

							// Returns an error message
							response = XMLTree.addEntities(parsedMessage + " fails due to missing user data.");
							message = null;
						}
					}					

					// Client wishes to list the mutes
					else if (parsedMessage.compareTo("/mutes") == 0) {

						// Retrieve the mute list
						Vector list = this.database.getMuteList();				
						
						// Mute list is empty
						if (list == null || list.size() == 0) {
							
							// Create the message without any usernames
							response = "/mutes:";
						}
						else {
							
							// Rebuild the messages
							StringBuffer buffer = new StringBuffer("/mutes: ");
							
							for (int i = 0; i < list.size(); i++) {
								
								if (i > 0) {
									
									buffer.append(", ");
								}
								
								// Names are joined with ", ". An empty or null list gives
								// "/mutes:" with no trailing space.
								buffer.append(list.elementAt(i));
							}
							
							// Create the message with the usernames
							response = XMLTree.addEntities(buffer.toString());
						}

						// Nullify the message
						message = null;
					}					
					
					// Client wishes to activate /sucker
					else if (parsedMessage.compareTo("/sucker") == 0) {
						
						// Check if it is already enabled
						if (this.suckerEnabled) {

							// Disable the feature
							this.suckerEnabled = false;
							
							// Return the message
							response = "SUCKER tax is now disabled.";
						}
						else {
							
							// Enable the feature
							this.suckerEnabled = true;
							
							// Return the message
							response = "SUCKER tax is now enabled.";
						}

						// Nullify the message
						message = null;
					}		
					
					// Client wishes to activate /kill 'em all
					else if (parsedMessage.compareTo("/killem") == 0) {
						
						// Check if it is already enabled
						if (this.killemEnabled) {

							// Disable the feature
							this.killemEnabled = false;
							
							// Return the message
							response = "Kill 'em all is now disabled.";
						}
						else {
							
							// Enable the feature
							this.killemEnabled = true;
							
							// Return the message
							response = "Kill 'em all is now enabled.";
						}

						// Nullify the message
						message = null;
					}		

					// Client wishes to pass an unknown command
					else if (parsedMessage.startsWith("/")) {

						// Return an automated error message with the command
						response = XMLTree.addEntities(parsedMessage + " is not recognized by the server.");
						
						// Nullify the message
						message = null;
					}
				}
				else {

					// Modifies the return value
					response = "Server was unable to parse the message.";

					// Nullify the message
					message = null;
				}
			}

			// Client is muted
			else if (this.database.isMuted(client)) {
				
				// Only non-admins reach this check, so admins are never muted.
				response = "Your messages are blocked until you are unmuted by the admin.";

				// Nullify the message
				message = null;
			}
			
			// Message is not to be blocked
			if (message != null) {

				// Client is not an admin and is below reserved level
				if (!isAdmin && level < this.LEVEL) {

					// Modifies the return value
					response = "Your messages are blocked until you have reached level " + this.LEVEL + ".";
				}
				else {

					// Adds the entities to the message
					String parsedMessage = XMLTree.addEntities(message);

					// Title must be included in message
					if (title != null) {

						// Creates the fields
						String[][] fields = {
								// (admin = true/false)
								{
										"admin", "" + isAdmin
								},
								// (source = [specified])
								{
										"source", XMLTree.addEntities(source.getAttribute("name"))
								},
								// (message = [specified])
								{
										"message", parsedMessage
								},
								// (language = [specified])
								{
										"language", XMLTree.addEntities(language)
								},
								// (title = [specified])
								{
										"title", XMLTree.addEntities(title)
								}
						};

						// Updates the log
						if (Debugger.getDebugLevel() == 3) {
							
							// Broadcast content is logged only at level 3, the opposite of receive
							// logging.
							this.database.appendLog("Broadcast (" + source.getAttribute("name") + " " + title + "): " + parsedMessage, 3);
						}

						// Sends the message to all clients
						this.socket.sendMessage("broadcast", fields);
					}

					// Title is not included in message
					else {

						// Creates the fields
						String[][] fields = {
								// (admin = true/false)
								{
										"admin", "" + isAdmin
								},
								// (source = [specified])
								{
										"source", XMLTree.addEntities(source.getAttribute("name"))
								},
								// (message = [specified])
								{
										"message", parsedMessage
								},
								// (language = [specified])
								{
										"language", XMLTree.addEntities(language)
								}
						};

						// Updates the log
						if (Debugger.getDebugLevel() == 3) {
						
							this.database.appendLog("Broadcast (" + source.getAttribute("name") + "): " + parsedMessage, 3);
						}

						// Sends the message to all clients
						this.socket.sendMessage("broadcast", fields);
					}
				}
			}
			
			// Null means the message went out, or that an admin command had no reply. Otherwise
			// this is the text returned to the sender alone.
			return response;
		}

		// Missing arguments also return null, so callers cannot tell this apart from a successful
		// broadcast.
		return null;
	}

	/**
	 * Returns the name following the command in the specified message.
	 * 
	 * @param message Command message, including the name.
	 * @return Returns the name, otherwise null if the message does not consist of two tokens.
	 */
	private String filterNameFromMessage(String message) {
		
		if (message != null) {
			
			// Split the message
			String[] tokens = message.split(" ");

			// Two tokens were found
			if (tokens != null && tokens.length == 2) {
				
				return tokens[1];
			}
		}							

		return null;
	}
	
	/**
	 * Generates a random alphanumeric password.
	 * 
	 * @return Returns the generated password.
	 */
	private String createPassword() {
		
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < 12; i++) {
			
			// SecureRandom picks each character uniformly from the alphabet; nextInt(56) returns 0
			// to 55, always a valid index.
			buffer.append(chars.charAt(this.random.nextInt(chars.length())));
		}
		
		return buffer.toString();
	}
	
	/**
	 * The core of the Java application.  Sets the debug packet to true and creates a server
	 * object.
	 * 
	 * @param args Arguments passed to Java.
	 */
	public static void main(String args[]) {

		// Creates the debugger to operate using packets
		Debugger.setDebugLevel(3);
		// Debug level 3 is set before construction so that -debug and -flood can override it.
		Debugger.setPacked(true);

		// The server is a class-based application
		Server.server = new Server(args);
	}
}
