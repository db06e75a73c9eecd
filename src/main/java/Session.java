/*
 * Tracks one client connection and dispatches each incoming XML message, by the root's id
 * attribute, to the matching Server operation, usually answering with a message of the same name
 * that carries an error attribute on failure. handleReceiveEvent works in two phases keyed on
 * username: before login only sesinit, seslogin and usercreate are accepted, and after a
 * successful seslogin the remaining ids become available. userNode and heroNode carry the
 * authenticated user and current hero between calls and are handed to the server operations that
 * need them. The terminating flag, once set, makes the next received message close the connection.
 */
import libs.epixx.net.Socket;
import libs.epixx.util.Identifier;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/**
 * Class representing a concrete user session of the server.
 */

public class Session {
	private Socket           socket;
	private Server           server;
	/**
	 * Stays null until seslogin succeeds; this null check is what separates the logged-out and
	 * logged-in message sets.
	 */
	private String           username;
	/**
	 * Created once per connection; sent back on sesinit and usercreate and passed to UserVerify at
	 * login.
	 */
	private String           sessionID;
	private XMLNode          userNode;
	/**
	 * Set by herocreate or lazily by heroload, and cleared by hero or user deletion.
	 */
	private XMLNode          heroNode;
	/**
	 * Set before each disconnect and after failed login, user creation or hero loading; any
	 * message received while it is set is logged as invalid and drops the connection.
	 */
	private boolean          terminating;

	public Session(Socket socket, Server server) {
		sessionID = Identifier.createUniqueID();
		this.socket = socket;
		this.server = server;
		userNode = null;
		heroNode = null;
	}

	public Socket getSocket() {
		return socket;
	}

	public String getUsername() {
		return username;
	}

	public XMLNode getUserNode() {
		return userNode;
	}

	public XMLNode getHeroNode() {
		return heroNode;
	}

	public String getSessionID() {
		return sessionID;
	}

	public boolean isTerminating() {
		return terminating;
	}

	public void disconnect() {
		terminating = true;
		socket.disconnect();
	}

	public void handleReceiveEvent(XMLTree tree) {
		XMLNode root = tree.getRoot();
		// A missing root or a message arriving after terminating was set closes the connection;
		// this is how a failed login, which only sets the flag and replies, ends on the client's
		// next message.
		if(root == null || terminating) {
			server.appendLog("Invalid message", 3);
			terminating = true;
			socket.disconnect();
			return;
		}

		String id = root.getAttribute("id");
		// Messages without an id are ignored without replying or disconnecting.
		if(id == null)
			return;

		if(id.compareTo("invalid") == 0) {
			server.appendLog("Invalid message (cheater)", 3);
			terminating = true;
			socket.disconnect();
			return;
		}

		if(username == null) { // User is not logged on
			if(id.compareTo("sesinit") == 0) {
				String[][] attributes = {
					{ "sesid", sessionID }
				};
				socket.sendMessage("sesinit", attributes);
			}
			else if(id.compareTo("seslogin") == 0) {
				String loginName = root.getAttribute("username");
				String password = root.getAttribute("password");
				if(loginName == null || password == null) {
					terminating = true;
					socket.disconnect();
					return;
				}
				XMLNode node = server.UserVerify(loginName, password, sessionID, root.getAttribute("version"));
				// On failure the error is sent but the socket stays open; terminating makes the
				// next message close it.
				if(node.getName().compareTo("error") == 0) {
					terminating = true;
					String[][] attributes = {
						{ "error", node.getAttribute("desc") }
					};
					socket.sendMessage("seslogin", attributes);
				}
				else {
					userNode = node;
					username = new String(loginName);
					// The username is set before this check; when the server reports more than one
					// session for the login, older sessions are closed and this client receives
					// sesexit instead of a login reply.
					if(server.getSessionCount(loginName) > 1) { // User is logged on already
						server.closeOldSessions(loginName);
						socket.sendMessage("sesexit");
					}
					else { // User is not logged on
						String[][] attributes = {
							{ "userid", node.getAttribute("userid") },
							{ "sucker", server.isSuckerEnabled() + "" }
						};
						socket.sendMessage("seslogin", attributes);
					}
				}
			}
			else if(id.compareTo("usercreate") == 0) {
				// usercreate does not set username, so the session stays in the logged-out phase
				// and the client still has to send seslogin.
				XMLNode node = server.UserCreate(root.getAttribute("username"), root.getAttribute("password"), root.getAttribute("version"));
				if(node.getName().compareTo("error") == 0) {
					terminating = true;
					String[][] attributes = {
						{ "error", node.getAttribute("desc") }
					};
					socket.sendMessage("usercreate", attributes);
				}
				else {
					userNode = node;
					String[][] attributes = {
						{ "sesid", sessionID }
					};
					socket.sendMessage("usercreate", attributes);
				}
			}
			else {
				// Any other id before login disconnects immediately.
				terminating = true;
				socket.disconnect();
				return;
			}
		}
		else { // User is logged on
			if(id.compareTo("ping") == 0) {
				socket.sendMessage("ping");
			}
			else if(id.compareTo("seslogout") == 0) {
				terminating = true;
				socket.disconnect();
				return;
			}
			else if(id.compareTo("userdelete") == 0) {
				// The cheater flag is passed through; both nodes are cleared before the connection
				// is closed.
				server.UserDelete(userNode, root.getBooleanAttribute("cheater"));
				userNode = null;
				heroNode = null;
				terminating = true;
				socket.disconnect();
				return;
			}
			else if(id.compareTo("userchangepass") == 0) {
				// Without a password attribute no reply is sent.
				if(root.getAttribute("password") != null) {
					String error = server.UserChangePass(userNode, root.getAttribute("password"));
					if(error == null) {
						String[][] attributes = {
							{ "username", username }
						};
						socket.sendMessage("userchangepass", attributes);
					}
					else {
						String[][] attributes = {
							{ "username", username },
							{ "error", error }
						};
						socket.sendMessage("userchangepass", attributes);
					}
				}
			}
			else if(id.compareTo("userregister") == 0) {
				if(root.getAttribute("email") != null && root.getAttribute("serial") != null) {
					String error = server.UserRegister(userNode, root.getAttribute("email"), root.getAttribute("serial"));
					if(error == null) {
						String[][] attributes = {
							{ "username", username }
						};
						socket.sendMessage("userregister", attributes);
					}
					else {
						String[][] attributes = {
							{ "username", username },
							{ "error", error }
						};
						socket.sendMessage("userregister", attributes);
					}
				}
			}
			else if(id.compareTo("confdatasave") == 0) {
				if(root.getAttribute("name") != null) {
					String name = root.getAttribute("name");
					int value = root.getIntAttribute("value");
					boolean female = root.getBooleanAttribute("female");
					// The placeholder name combined with Database.KING_SCORE is replaced by the
					// user node's queen attribute when female is set and it exists, otherwise by
					// its king attribute when present; if neither applies the name is kept.
					if(name.compareTo("Invisible creature") == 0 && value == Database.KING_SCORE) {
						if(female && userNode != null && userNode.getAttribute("queen") != null)
							name = userNode.getAttribute("queen");
						else if(userNode != null && userNode.getAttribute("king") != null)
							name = userNode.getAttribute("king");
					}
					// The highscore is added before the child element is checked, so it is
					// recorded even when the message is then rejected for lacking one.
					if(server.HighscoreAdd(userNode, name, value, female, root.getBooleanAttribute("level20")) != null) {
					}
				}
				if(root.getChild() != null) {
					XMLTree childTree = new XMLTree(root.getChild());
					String error = server.ConfDataSave(userNode, childTree);
					if(error == null) {
						socket.sendMessage("confdatasave");
					}
					else {
						String[][] attributes = {
							{ "error", error }
						};
						socket.sendMessage("confdatasave", attributes);
					}
				}
				else {
					terminating = true;
					socket.disconnect();
					return;
				}
			}
			else if(id.compareTo("confdataload") == 0) {
				String data = server.ConfDataLoad(userNode);
				if(data != null) {
					// The loaded data goes as the message body with no attributes.
					socket.sendMessage("confdataload", (String[][])null, data);
				}
				else {
					String[][] attributes = {
						{ "error", "Requested data file was not found." }
					};
					socket.sendMessage("confdataload", attributes);
				}
			}
			else if(id.compareTo("herocreate") == 0) {
				if(root.getChild() != null) {
					XMLTree childTree = new XMLTree(root.getChild());
					XMLNode node = server.HeroCreate(userNode, childTree);
					if(node.getName().compareTo("error") == 0) {
						String[][] attributes = {
							{ "error", node.getAttribute("desc") }
						};
						socket.sendMessage("herocreate", attributes);
					}
					else {
						heroNode = node;
						socket.sendMessage("herocreate");
					}
				}
				else {
					terminating = true;
					socket.disconnect();
					return;
				}
			}
			else if(id.compareTo("herodelete") == 0) {
				// A cheater hero deletion always ends the session; the hero is removed on the
				// server only when killem is enabled.
				if(root.getBooleanAttribute("cheater")) {
					if(server.isKillemEnabled())
						server.HeroDelete(userNode, heroNode, true);
					userNode = null;
					heroNode = null;
					terminating = true;
					socket.disconnect();
					return;
				}
				else {
					String error = server.HeroDelete(userNode, heroNode, false);
					// heroNode is cleared whether or not the deletion succeeded.
					heroNode = null;
					if(error == null) {
						socket.sendMessage("herodelete");
					}
					else {
						String[][] attributes = {
							{ "error", error }
						};
						socket.sendMessage("herodelete", attributes);
					}
				}
			}
			else if(id.compareTo("herosave") == 0) {
				if(root.getChild() != null) {
					XMLTree childTree = new XMLTree(root.getChild());
					String error = server.HeroSave(userNode, heroNode, childTree);
					if(error == null) {
						// ignoreack suppresses only the success reply; errors are always reported.
						if(!root.getBooleanAttribute("ignoreack"))
							socket.sendMessage("herosave");
					}
					else {
						String[][] attributes = {
							{ "error", error }
						};
						socket.sendMessage("herosave", attributes);
					}
				}
				else {
					terminating = true;
					socket.disconnect();
					return;
				}
			}
			else if(id.compareTo("heroload") == 0) {
				// With no cached hero, the single-argument HeroLoad supplies it before the
				// two-argument form loads its data.
				if(heroNode == null)
					heroNode = server.HeroLoad(userNode);
				String data = server.HeroLoad(userNode, heroNode);
				if(data != null) {
					socket.sendMessage("heroload", (String[][])null, data);
				}
				else {
					// A load failure replies with the error and sets terminating, so the client's
					// next message closes the connection.
					terminating = true;
					String[][] attributes = {
						{ "error", "Hero loading failed due to a fatal server error." }
					};
					socket.sendMessage("heroload", attributes);
				}
			}
			else if(id.compareTo("herocrown") == 0) {
				// Only failures get a reply; success sends nothing.
				String error = server.HeroCrown(userNode, heroNode, root.getBooleanAttribute("female"));
				if(error != null) {
					String[][] attributes = {
						{ "error", error }
					};
					socket.sendMessage("herocrown", attributes);
				}
			}
			else if(id.compareTo("tempdatasave") == 0) {
				if(root.getChild() != null) {
					XMLTree childTree = new XMLTree(root.getChild());
					String error = server.TempDataSave(userNode, childTree);
					if(error == null) {
						socket.sendMessage("tempdatasave");
					}
					else {
						String[][] attributes = {
							{ "error", error }
						};
						socket.sendMessage("tempdatasave", attributes);
					}
				}
				else {
					terminating = true;
					socket.disconnect();
					return;
				}
			}
			else if(id.compareTo("mapdatasave") == 0) {
				if(root.getChild() != null) {
					XMLTree childTree = new XMLTree(root.getChild());
					String error = server.MapDataSave(userNode, childTree);
					if(error == null) {
						socket.sendMessage("mapdatasave");
					}
					else {
						String[][] attributes = {
							{ "error", error }
						};
						socket.sendMessage("mapdatasave", attributes);
					}
				}
				else {
					terminating = true;
					socket.disconnect();
					return;
				}
			}
			else if(id.compareTo("mapdataload") == 0) {
				// Loading uses only the mapid attribute, not the user or hero node.
				String data = server.MapDataLoad(root.getAttribute("mapid"));
				if(data != null) {
					socket.sendMessage("mapdataload", (String[][])null, data);
				}
				else {
					String[][] attributes = {
						{ "error", "Requested data file was not found." }
					};
					socket.sendMessage("mapdataload", attributes);
				}
			}
			else if(id.compareTo("highscorelist") == 0) {
				String list = server.HighscoreList();
				if(list != null) {
					socket.sendMessage("highscorelist", (String[][])null, list);
				}
				else {
					String[][] attributes = {
						{ "error", "Highscore list is not available at this time." }
					};
					socket.sendMessage("highscorelist", attributes);
				}
			}
			else if(id.compareTo("broadcast") == 0) {
				String message = root.getAttribute("message");
				// Both message and level are required, or the session disconnects; a successful
				// broadcast sends no reply.
				if(message != null && root.getAttribute("level") != null) {
					String error = server.Broadcast(userNode, heroNode, message, root.getAttribute("language"), root.getAttribute("title"), root.getIntAttribute("level"));
					if(error != null) {
						String[][] attributes = {
							{ "error", error }
						};
						socket.sendMessage("broadcast", attributes);
					}
				}
				else {
					terminating = true;
					socket.disconnect();
					return;
				}
			}
		}
	}

}
