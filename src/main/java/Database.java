/*
 * Stores and indexes the server's accounts, heroes, maps and highscores on the file system, and
 * keeps in-memory XML indexes in step with the files. The constructor builds the user list from
 * userdata.xml files in a four-level directory tree keyed by user id. It derives the hero list
 * from each user's herodata.xml, loads the map names and scores.xml, and makes sure an admin
 * account exists. Account, hero, config and temp operations go through saveData, loadData and
 * deleteData, which turn a user id into a path with getFilePath, and then update the shared trees.
 * Most String-returning operations give null on success or an error message, while creators return
 * an "error" node; appendLog writes timestamped lines to a log file that is replaced every hour.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Vector;

import libs.epixx.util.Debugger;
import libs.epixx.util.EventDispatcher;
import libs.epixx.util.FileManager;
import libs.epixx.util.Identifier;
import libs.epixx.util.SecureHash;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

public class Database
{
  //constants
  private static final String VERSION = "Version 1.06 (140112)";
  /**
   * Length of each serial key from createSerial; with a 36-symbol alphabet that gives 36^8, about
   * 2.8 trillion, possible keys.
   */
  public static final int SERIAL_LENGTH = 8;
  /**
   * Upper bound on entries kept in scores; HighscoreAdd drops the last entry when an insert pushes
   * the size to 100.
   */
  public static final int HIGHSCORES = 99;
  /**
   * At most this many entries with exactly KING_SCORE stay in scores; HighscoreAdd removes the
   * entry at this index when a tenth such entry appears.
   */
  public static final int MAX_KINGS = 9;
  /**
   * Score treated as a crowning: HighscoreAdd puts any value of at least this at index 0 instead
   * of sorting it, and createTop500 skips such values.
   */
  public static final int KING_SCORE = 1000000000;
  //administration
  private String ADMIN_NAME = "admin";
  /**
   * Plain default password, replaced by a "-adminpass" argument; it is hashed and stored only when
   * no account named ADMIN_NAME exists at startup.
   */
  private String ADMIN_PASS = "CHANGE_ME";
  private String ADMIN_MAIL = "alpha@beta.gamma";
  //instances
  private XMLTree userList;
  /**
   * Index of heroes: each child "hero" node carries only name and username, while the full hero
   * data stays in that user's herodata.xml.
   */
  private XMLTree heroList;
  /**
   * User node holding the "king" attribute; initKingOrQueen and HeroCrown keep at most one of
   * kingNode and queenNode non-null.
   */
  private XMLNode kingNode;
  private XMLNode queenNode;
  /**
   * File names, including the ".rtm" suffix, of the maps stored in the maps directory.
   */
  private Vector mapList;
  /**
   * Highscore objects ordered by value from highest to lowest, mirrored to scores.xml whenever
   * HighscoreAdd changes them.
   */
  private Vector scores;
  private BufferedWriter log;
  /**
   * Time in ms at which the current log file was opened; appendLog starts a new file once an hour
   * has passed since this.
   */
  private long logInitTime;
  private EventDispatcher dispatcher;

  public Database(EventDispatcher dispatchObj, String[] args)
  {
    //init objects
    dispatcher = dispatchObj;
    //administartion
    for (int i=0; i<args.length; i++)
    {
      // Only the value after "-admin" or "-adminpass" is used. A trailing "-admin" or
      // "-adminpass" with nothing after it is ignored.
      if (args[i].compareTo("-admin") == 0 && i+1 < args.length)
        ADMIN_NAME = args[i+1];
      if (args[i].compareTo("-adminpass") == 0 && i+1 < args.length)
        ADMIN_PASS = args[i+1];
    }
    //create directories
    if (!FileManager.fileExists("logs"))
      FileManager.createDirectory("logs");
    // The maps directory is where MapDataSave writes and createMapList reads.
    if (!FileManager.fileExists("maps"))
      FileManager.createDirectory("maps");
    //create logfile
    try
    {
      // The log file is named by a fresh unique id and opened for append; if it cannot be opened
      // the process exits with status 1.
      File file = new File(Debugger.getFullPath("logs/" + Identifier.createUniqueID() + ".xml"));
      log = new BufferedWriter(new FileWriter(file, true));
      logInitTime = System.currentTimeMillis();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.exit(1);
    }
    //create objects
    userList = createUserList();
    // Skipped when no userdata.xml was found, since an empty list has nothing to reorder.
    if (userList.getRoot().getChild() != null)
    {
      //move admin to front
      userList.getRoot().setChild(findUserNodeByUsername(ADMIN_NAME));
    }
    // heroList must be built after userList, because createHeroList walks userList and returns
    // null without it.
    heroList = createHeroList();
    mapList = createMapList();
    scores = createScoreList();
    //create default administrator
    if (findUserNodeByUsername(ADMIN_NAME) == null)
    {
      // The admin password is stored as a hash of ADMIN_PASS ("-adminpass", else the default).
      // UserCreate accepts it because it passes isSecureHash.
      String passwordHash = SecureHash.createHash(ADMIN_PASS);
      // Passing VERSION itself satisfies UserCreate's version check, which needs a string that
      // does not sort below VERSION.
      XMLNode user = UserCreate(ADMIN_NAME, passwordHash, VERSION);
      if (user.getName().compareTo("error") == 0)
      {
        System.err.println(user.getAttribute("desc"));
        System.exit(1);
      }
      // The new account's own serial is passed back so UserRegister's serial match succeeds and
      // the admin email is attached; a failure here also exits with status 1.
      String serial = user.getAttribute("serial");
      String emailFail = UserRegister(user, ADMIN_MAIL, serial);
      if (emailFail != null)
      {
        System.err.println(emailFail);
        System.exit(1);
      }
    }
    // These dumps use severity 2, so they reach the file only at debug level 1 or 2.
    appendLog("Database opened", 2);
    appendLog(userList.toString(), 2);
    appendLog(heroList.toString(), 2);
    //init king and queen
    initKingOrQueen();
  }
  /**
   * Clears both crown references, then walks users in list order and stops at the first user with
   * a king or queen attribute, so at most one reference is set even if several files carry the
   * attributes. It runs at startup and after a crowned user is deleted.
   */
  private void initKingOrQueen()
  {
    kingNode = null;
    queenNode = null;
    XMLNode user = userList.getRoot().getChild();
    int count = userList.getRoot().countChildren();
    for (int i=0; i<count; i++)
    {
      if (user.getAttribute("king") != null)
      {
        kingNode = user;
        break;
      }
      if (user.getAttribute("queen") != null)
      {
        queenNode = user;
        break;
      }
      user = user.getNext();
    }
  }
  public void close()
  {
    if (log != null)
    {
      try
      {
        // The closing line is written before the writer is closed, because appendLog writes
        // through log.
        appendLog("Database closed", 2);
        log.close();
      }
      catch(Exception e) {e.printStackTrace();}
    }
  }
  //data access utilities
  public XMLNode findUserNodeByUsername(String username)
  {
    // Lookups return null for null input or a missing tree, otherwise the first child of userList
    // whose attribute matches exactly; the returned node is the live list entry, so changes to it
    // persist only once saved.
    if (username == null || userList == null || userList.getRoot() == null)
      return null;
    return userList.getRoot().findChildByAttribute("username", username);
  }
  public XMLNode findUserNodeByUserID(String userid)
  {
    if (userid == null || userList == null || userList.getRoot() == null)
      return null;
    return userList.getRoot().findChildByAttribute("userid", userid);
  }
  /**
   * Resolves through heroList: the hero name gives the owning username, which then gives the user
   * node.
   */
  public XMLNode findUserNodeByHeroname(String heroname)
  {
    XMLNode hero = findHeroNodeByHeroname(heroname);
    if (hero != null)
      return findUserNodeByUsername(hero.getAttribute("username"));
    return null;
  }
  public String findUserIDByHeroname(String heroname)
  {
    XMLNode hero = findHeroNodeByHeroname(heroname);
    if (hero != null)
    {
      XMLNode user = findUserNodeByUsername(hero.getAttribute("username"));
      if (user != null)
        return new String(user.getAttribute("userid"));
    }
    return null;
  }
  public String findUsernameByHeroname(String heroname)
  {
    XMLNode hero = findHeroNodeByHeroname(heroname);
    if (hero != null)
    {
      XMLNode user = findUserNodeByUsername(hero.getAttribute("username"));
      if (user != null)
        return new String(user.getAttribute("username"));
    }
    return null;
  }
  public String findUsernameByUserID(String userid)
  {
    XMLNode user = findUserNodeByUserID(userid);
    if (user != null)
      return new String(user.getAttribute("username"));
    return null;
  }
  public XMLNode findHeroNodeByHeroname(String heroname)
  {
    if (heroname == null || heroList == null || heroList.getRoot() == null)
      return null;
    return heroList.getRoot().findChildByAttribute("name", heroname);
  }
  public XMLNode findHeroNodeByUsername(String username)
  {
    if (username == null || heroList == null || heroList.getRoot() == null)
      return null;
    return heroList.getRoot().findChildByAttribute("username", username);
  }
  public String findHeronameByUserID(String userid)
  {
    XMLNode user = findUserNodeByUserID(userid);
    if (user != null)
    {
      XMLNode hero = findHeroNodeByUsername(user.getAttribute("username"));
      if (hero != null)
      {
        String name = hero.getAttribute("name");
        if (name != null)
          return new String(name);
      }
    }
    return null;
  }
  /**
   * Returns "email [userid]", or "Unregistered [userid]" while no email attribute is set; null
   * when the user does not exist.
   */
  public String findEmailByUsername(String username)
  {
    XMLNode user = findUserNodeByUsername(username);
    if (user != null)
    {
      if (user.getAttribute("email") != null)
        return new String(user.getAttribute("email") + " [" + user.getAttribute("userid") + "]");
      return new String("Unregistered" + " [" + user.getAttribute("userid") + "]");
    }
    return null;
  }
  /**
   * Uses the same bracketed userid suffix as findEmailByUsername.
   */
  public String findSerialByUsername(String username)
  {
    XMLNode user = findUserNodeByUsername(username);
    if (user != null)
      return new String(user.getAttribute("serial") + " [" + user.getAttribute("userid") + "]");
    return null;
  }
  //data access
  public String getVersion()
  {
    return VERSION;
  }
  public boolean isAdmin(String username)
  {
    // Exact, case-sensitive match against ADMIN_NAME.
    return username != null && username.compareTo(ADMIN_NAME) == 0;
  }
  /**
   * Returns the king's hero name. With neither king nor queen it returns the literal "Mercen", and
   * while a queen reigns it returns null. HeroLoad depends on this to add exactly one ruler
   * attribute.
   */
  public String getKing()
  {
    if (kingNode != null && kingNode.getAttribute("king") != null)
      return new String(kingNode.getAttribute("king"));
    if (queenNode == null)
      return new String("Mercen");
    return null;
  }
  public String getQueen()
  {
    if (queenNode != null && queenNode.getAttribute("queen") != null)
      return new String(queenNode.getAttribute("queen"));
    return null;
  }
  /**
   * Collects hero names, not usernames, of muted users; muted users without a hero are left out.
   */
  public Vector getMuteList()
  {
    Vector list = new Vector();
    XMLNode user = userList.getRoot().getChild();
    int count = userList.getRoot().countChildren();
    for (int i=0; i<count; i++)
    {
      if (user.getBooleanAttribute("muted"))
      {
        XMLNode hero = findHeroNodeByUsername(user.getAttribute("username"));
        if (hero != null)
        {
          String name = hero.getAttribute("name");
          if (name != null)
            list.add(new String(name));
        }
      }
      user = user.getNext();
    }
    return list;
  }
  public boolean isMuted(XMLNode user)
  {
    if (user != null)
      return user.getBooleanAttribute("muted");
    return false;
  }
  //logging
  public void appendLog(String line)
  {
    appendLog(line, 2);
  }
  /**
   * Every line goes to Debugger.println, but a line reaches the file only when the debug level is
   * between 1 and severity. At level 2, severity 2 and 3 lines are written; at level 3 only
   * severity 3; at level 0 nothing.
   */
  public void appendLog(String line, int severity)
  {
    Debugger.println(line, 1);
    if (log != null && line != null && Debugger.getDebugLevel() > 0 && Debugger.getDebugLevel() <= severity)
    {
      //check if we should create a new logfile
      long currentTime = System.currentTimeMillis();
      // After 3,600,000 ms since logInitTime the current file is closed and a new uniquely named
      // one is started, so each file covers roughly one hour.
      if (currentTime > logInitTime + (3600*1000))
      {
        try
        {
          log.close();
          File file = new File(Debugger.getFullPath("logs/" + Identifier.createUniqueID() + ".xml"));
          log = new BufferedWriter(new FileWriter(file, true));
          logInitTime = currentTime;
        }
        catch(Exception e) {log = null;}
      }
      //append text
      Calendar moment = Calendar.getInstance();
      // Calendar.MONTH is zero-based, so 1 is added to print January as month 1.
      String date = ""+
                    Identifier.formatValue(moment.get(Calendar.YEAR), 4) + "." +
                    Identifier.formatValue(moment.get(Calendar.MONTH)+1, 2) + "." +
                    Identifier.formatValue(moment.get(Calendar.DAY_OF_MONTH), 2) + " " +
                    Identifier.formatValue(moment.get(Calendar.HOUR_OF_DAY), 2) + ":" +
                    Identifier.formatValue(moment.get(Calendar.MINUTE), 2) + ":" +
                    Identifier.formatValue(moment.get(Calendar.SECOND), 2);
      try
      {
        log.write(date + ": " + line);
        if (!line.endsWith("\n"))
          log.write("\n");
        // Flushed after every line so entries reach the file without waiting for close.
        log.flush();
      }
      catch(Exception e) {e.printStackTrace();}
    }
  }
  /**
   * Renders the stack trace into a string and logs it at severity 3, the highest level used in
   * this class.
   */
  public void appendLog(Exception e)
  {
    try
    {
      StringWriter str = new StringWriter();
      e.printStackTrace(new PrintWriter(str));
      appendLog(str.toString(), 3);
    }
    catch(Exception g) {e.printStackTrace();}
  }
  //user creation and deletion
  public String createSerial()
  {
    // Each of the SERIAL_LENGTH positions is drawn independently from the 36 digits and upper-case
    // letters with SecureRandom.
    String serial = new String();
    String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    SecureRandom random = new SecureRandom();
    for (int i=0; i<SERIAL_LENGTH; i++)
      serial += characters.charAt(random.nextInt(characters.length()));
    return serial;
  }
  /**
   * Splits the user id into its first 4 characters, the next 2, the next 2 and the rest, spreading
   * accounts over nested directories. For example, "ABCDEFGHIJ" with "userdata.xml" gives
   * "ABCD/EF/GH/IJ/userdata.xml". Ids shorter than 8 characters make substring throw
   * StringIndexOutOfBoundsException.
   */
  private String getFilePath(String userid, String filename)
  {
    if (userid != null && filename != null)
    {
      return new String(
      userid.substring(0, 4) + "/" +
      userid.substring(4, 6) + "/" +
      userid.substring(6, 8) + "/" +
      userid.substring(8) + "/" +
      filename);
    }
    return null;
  }
  /**
   * Returns false for any null argument or a failed write; at debug level 3 the saved XML is also
   * copied into the log.
   */
  private boolean saveData(String userid, String filename, XMLTree tree)
  {
    if (userid != null && filename != null && tree != null)
    {
      String data = tree.toString();
      if (FileManager.writeFile(getFilePath(userid, filename), tree.toString()))
      {
        if (Debugger.getDebugLevel() == 3)
          appendLog(data, 3);
        return true;
      }
    }
    return false;
  }
  private String loadData(String userid, String filename)
  {
    if (userid != null && filename != null)
      return FileManager.readFile(getFilePath(userid, filename));
    return null;
  }
  private boolean deleteData(String userid, String filename)
  {
    if (userid != null && filename != null)
      return FileManager.deleteFile(getFilePath(userid, filename));
    return false;
  }
  /**
   * Builds the same four-level path as getFilePath one level at a time, since each directory needs
   * its parent, and skips levels that already exist. result is true unless the most recent
   * createDirectory call returned false.
   */
  private boolean createUserDirectory(String userid)
  {
    if (userid != null)
    {
      boolean result = true;
      //level 1
      String path = userid.substring(0, 4);
      if (!FileManager.fileExists(path))
        result = FileManager.createDirectory(path);
      //level 2
      path = path + "/" + userid.substring(4, 6);
      if (!FileManager.fileExists(path))
        result = FileManager.createDirectory(path);
      //level 3
      path = path + "/" + userid.substring(6, 8);
      if (!FileManager.fileExists(path))
        result = FileManager.createDirectory(path);
      //level 4
      path = path + "/" + userid.substring(8);
      if (!FileManager.fileExists(path))
        result = FileManager.createDirectory(path);
      return result;
    }
    return false;
  }
  /**
   * Removes only the deepest directory, leaving the upper levels that other ids may share; returns
   * true when the directory is already absent.
   */
  private boolean deleteUserDirectory(String userid)
  {
    if (userid != null)
    {
      boolean result = true;
      String path = userid.substring(0, 4) + "/" + userid.substring(4, 6) + "/" + userid.substring(6, 8) + "/" + userid.substring(8);
      if (FileManager.fileExists(path))
        result = FileManager.deleteDirectory(path);
      return result;
    }
    return false;
  }
  /**
   * Accepts one or more ASCII letters and digits and nothing else, which also keeps quotes out of
   * the attribute text UserCreate assembles.
   */
  private boolean isAllowedUsername(String username)
  {
    if (username != null)
    {
      int length = username.length();
      if (length == 0)
        return false;
      for (int i=0; i<length; i++)
      {
        char ch = username.charAt(i);
        if (!(ch >= 'a' && ch <= 'z') && !(ch >= 'A' && ch <= 'Z') && !(ch >= '0' && ch <= '9'))
          return false;
      }
      return true;
    }
    return false;
  }
  /**
   * The first pass rejects a second '@', and the second limits characters to ASCII letters,
   * digits, '_', '-', '.' and '@'; an address without any '@' passes both.
   */
  private boolean isAllowedEmail(String email)
  {
    if (email != null)
    {
      int length = email.length();
      if (length == 0)
        return false;
      int atSign = -1;
      for (int i=0; i<length; i++)
      {
        char ch = email.charAt(i);
        if (ch == '@')
        {
          if (atSign != -1)
            return false;
          atSign = i;
        }
      }
      for (int i=0; i<length; i++)
      {
        char ch = email.charAt(i);
        if (!(ch >= 'a' && ch <= 'z') &&
            !(ch >= 'A' && ch <= 'Z') &&
            !(ch >= '0' && ch <= '9') &&
            !(ch == '_') && !(ch == '-') && !(ch == '.') && !(ch == '@'))
          return false;
      }
      return true;
    }
    return false;
  }
  /**
   * Same rule as isAllowedUsername, with '_' and '-' also permitted.
   */
  private boolean isAllowedDataType(String datatype)
  {
    if (datatype != null)
    {
      int length = datatype.length();
      if (length == 0)
        return false;
      for (int i=0; i<length; i++)
      {
        char ch = datatype.charAt(i);
        if (!(ch >= 'a' && ch <= 'z') &&
            !(ch >= 'A' && ch <= 'Z') &&
            !(ch >= '0' && ch <= '9') &&
            !(ch == '_') &&
            !(ch == '-'))
          return false;
      }
      return true;
    }
    return false;
  }
  /**
   * All error results share one shape, an "error" node whose "desc" attribute holds the message;
   * the constructor reads that attribute.
   */
  private XMLNode getErrorNode(String message)
  {
    XMLNode node = new XMLNode("error");
    node.addAttribute("desc", message);
    return node;
  }
  /**
   * Checks in order: client version, username characters, password hash format, then that the name
   * is free, and returns a distinct error node for each failure. The version check is a
   * lexicographic String comparison.
   */
  public XMLNode UserCreate(String username, String password, String version)
  {
    if (version != null && version.compareTo(VERSION) >= 0)
    {
      if (isAllowedUsername(username))
      {
        if (SecureHash.isSecureHash(password))
        {
          if (findUserNodeByUsername(username) == null)
          {
            // A null id is rejected before any path is built from it.
            String userid = Identifier.createUniqueID();
            String serial = createSerial();
            // The XML text is built by concatenation; username has already passed
            // isAllowedUsername and password isSecureHash at this point.
            if (userid != null)
            {
              //prepare data
              XMLTree userData = new XMLTree(
                  "<user" +
                  " userid=\"" + userid + "\"" +
                  " username=\"" + username + "\"" +
                  " password=\"" + password + "\"" +
                  " serial=\"" + serial + "\"" +
                  "/>\n");
              //reserve directory and save data
              if (createUserDirectory(userid) && saveData(userid, "userdata.xml", userData))
              {
                // The node enters userList only after the directory and the file were both
                // written, so memory and disk agree.
                XMLNode user = new XMLNode(userData.getRoot());
                userList.getRoot().addChild(user);
                return user;
              }
              else
                return getErrorNode("User creation failed due to invalid user data.");
            }
            else
              return getErrorNode("User creation failed due to an invalid user id.");
          }
          else
            return getErrorNode("User creation failed due to an existing user.");
        }
        else
          return getErrorNode("User creation failed due to an invalid password.");
      }
      else
        return getErrorNode("User creation failed due to an invalid username.");
    }
    return getErrorNode("Your client software needs to be updated.\nThis server requires " + VERSION + " or newer.");
  }
  /**
   * The client proves the password with a session-bound hash. The stored password hash is hashed
   * again together with session, and hash must match the result exactly.
   */
  public XMLNode UserVerify(String username, String hash, String session, String version)
  {
    if (version != null && version.compareTo(VERSION) >= 0)
    {
      XMLNode user = null;
      if ((user = findUserNodeByUsername(username)) != null)
      {
        if (SecureHash.isSecureHash(hash))
        {
          String calcHash = SecureHash.createHash(user.getAttribute("password"), session);
          if (calcHash != null)
          {
            if (calcHash.compareTo(hash) == 0)
            {
              // On success lastlogin becomes the current time in ms, 13 digits, and the user file
              // is rewritten; UserDecay reads this value.
              String lastLogin = ""+System.currentTimeMillis();
              if (user.getAttribute("lastlogin") != null)
                user.setAttribute("lastlogin", lastLogin);
              else
                user.addAttribute("lastlogin", lastLogin);
              XMLTree data = new XMLTree(user);
              if (saveData(user.getAttribute("userid"), "userdata.xml", data))
                return user;
              else
                return getErrorNode("User verification failed due to invalid user data.");
            }
            else
              return getErrorNode("User verification failed due to a wrong password.");
          }
          else
            return getErrorNode("User verification failed due to an invalid session id.");
        }
        else
          return getErrorNode("User verification failed due to an invalid password.");
      }
      else
        return getErrorNode("User verification failed due to an invalid user id.");
    }
    return getErrorNode("Your client software needs to be updated.\nThis server requires " + VERSION + " or newer.");
  }
  /**
   * The admin can never be deleted. Deleting userdata.xml is the gate: if it fails nothing else is
   * touched, while the later steps ignore their own failures. Returns null on success.
   */
  public String UserDelete(XMLNode user, boolean flagCheater)
  {
    if (user != null)
    {
      String username = user.getAttribute("username");
      if (username != null && username.compareTo(ADMIN_NAME) != 0)
      {
        if (flagCheater && Debugger.getDebugLevel() == 3)
          appendLog("UserDelete (cheater): " + username, 3);
        String userid = user.getAttribute("userid");
        if (deleteData(userid, "userdata.xml"))
        {
          TempDataDelete(user);
          ConfDataDelete(user);
          // HeroDelete finds the user by name, so it must run before the node leaves userList;
          // otherwise the lookup returns null and the hero file and index entry remain.
          HeroDelete(username, flagCheater);
          deleteUserDirectory(userid);
          userList.getRoot().removeChild(user);
          removeHighscores(user.getAttribute("userid"));
          // Crown references are recomputed only when the deleted node held one of them.
          if (user == kingNode || user == queenNode)
            initKingOrQueen();
          return null;
        }
        else
          return new String("User deletion failed due to missing user data.");
      }
      else
        return new String("User deletion failed due to an invalid user name.");
    }
    return new String("User deletion failed due to an invalid user id.");
  }
  /**
   * Requires a registered email. Each of the 8 characters first picks digit, upper-case or
   * lower-case with equal odds, then a symbol in that class; only its hash is stored.
   */
  public String UserResetPass(XMLNode user)
  {
    if (user != null)
    {
      String email = null;
      if ((email = user.getAttribute("email")) != null)
      {
        //generate password
        StringBuffer pass = new StringBuffer();
        SecureRandom random = new SecureRandom();
        for (int i=0; i<8; i++)
        {
          switch(random.nextInt(3))
          {
            case 0: pass.append((char)('0' + random.nextInt(10))); break;
            case 1: pass.append((char)('A' + random.nextInt(26))); break;
            case 2: pass.append((char)('a' + random.nextInt(26))); break;
          }
        }
        user.setAttribute("password", SecureHash.createHash(pass.toString()));
        //save data
        XMLTree data = new XMLTree(user);
        if (saveData(user.getAttribute("userid"), "userdata.xml", data))
        {
          return null;
        }
        else
          return new String("Password reset failed due to invalid user data.");
      }
      else
        return new String("Password reset failed due to a missing email address.");
    }
    return new String("Password reset failed due to an invalid user id.");
  }
  /**
   * Expects an already hashed password, the same format UserCreate requires.
   */
  public String UserChangePass(XMLNode user, String passwordHash)
  {
    if (user != null)
    {
      if (SecureHash.isSecureHash(passwordHash))
      {
        user.setAttribute("password", new String(passwordHash));
        XMLTree data = new XMLTree(user);
        if (saveData(user.getAttribute("userid"), "userdata.xml", data))
          return null;
        else
          return new String("Password change failed due to invalid user data.");
      }
      else
        return new String("Password change failed due to an invalid password.");
    }
    return new String("Password change failed due to an invalid user id.");
  }
  public String UserRegister(XMLNode user, String email, String serial)
  {
    if (user != null)
    {
      // The given serial must equal the stored one. On success a fresh serial replaces it so the
      // old key cannot be reused.
      if (serial != null && serial.compareTo(user.getAttribute("serial")) == 0)
      {
        if (isAllowedEmail(email))
        {
          user.setAttribute("serial", createSerial());
          if (user.getAttribute("email") != null)
            user.setAttribute("email", new String(email));
          else
            user.addAttribute("email", new String(email));
          XMLTree data = new XMLTree(user);
          if (saveData(user.getAttribute("userid"), "userdata.xml", data))
          {
            return null;
          }
          else
          {
            // The old serial is put back when the save fails, so the user can retry with the key
            // they hold.
            user.setAttribute("serial", serial);
            return new String("Account registration failed due to invalid user data.");
          }
        }
        else
          return new String("Account registration failed due to an invalid email address.");
      }
      else
        return new String("Account registration failed due to an invalid serial key.");
    }
    return new String("Account registration failed due to an invalid user id.");
  }
  //general data manipulations
  public String ConfDataSave(XMLNode user, XMLTree data)
  {
    if (user != null)
    {
      if (data != null && data.getRoot() != null)
      {
        if (saveData(user.getAttribute("userid"), "confdata.xml", data))
          return null;
        else
          return new String("User data save failed due to an invalid file handle.");
      }
      else
        return new String("User data save failed due to invalid user data.");
    }
    return new String("User data save failed due to an invalid user id.");
  }
  public String ConfDataLoad(XMLNode user)
  {
    if (user != null)
    {
      String data = loadData(user.getAttribute("userid"), "confdata.xml");
      if (data != null)
      {
        XMLTree confdata = new XMLTree(data);
        if (confdata.getRoot() != null)
          return confdata.toString();
      }
    }
    return null;
  }
  public String ConfDataDelete(XMLNode user)
  {
    if (user != null)
    {
      if (deleteData(user.getAttribute("userid"), "confdata.xml"))
        return null;
      else
        return new String("User data deletion failed due to missing user data.");
    }
    return new String("User data deletion failed due to an invalid user id.");
  }
  public String UserMute(String username)
  {
    XMLNode user = findUserNodeByUsername(username);
    if (user != null)
    {
      // The mute flag is persisted in userdata.xml, and getMuteList and isMuted read it.
      user.setOrAddAttribute("muted", "true");
      XMLTree data = new XMLTree(user);
      if (saveData(user.getAttribute("userid"), "userdata.xml", data))
        return null;
      else
        return new String("User muting failed due to invalid user data.");
    }
    return new String("User muting failed due to an invalid user id.");
  }
  public String UserUnmute(String username)
  {
    XMLNode user = findUserNodeByUsername(username);
    if (user != null)
    {
      user.removeAttribute("muted");
      XMLTree data = new XMLTree(user);
      if (saveData(user.getAttribute("userid"), "userdata.xml", data))
        return null;
      else
        return new String("User unmuting failed due to invalid user data.");
    }
    return new String("User unmuting failed due to an invalid user id.");
  }
  /**
   * Removes non-admin accounts without an email whose last login is older than days; values below
   * 30 remove nothing, and users without lastlogin are never removed by this method. Returns a
   * count message rather than null.
   */
  public String UserDecay(int days)
  {
    if (days >= 30)
    {
      //create user list
      Vector userList = new Vector();
      // The L suffix keeps the product in long: 30 days is 2,592,000,000 ms, above int's maximum
      // of 2,147,483,647.
      long offsetTime = System.currentTimeMillis() - (days * 86400000L);
      XMLNode user = this.userList.getRoot().getChild();
      int count = this.userList.getRoot().countChildren();
      for (int i=0; i<count; i++)
      {
        if (user.getAttribute("username").compareTo(ADMIN_NAME) != 0)
          if (user.getAttribute("email") == null)
            if (user.getAttribute("lastlogin") != null)
            {
              // A 10-digit value is scaled by 1000 below so it compares with the 13-digit ms
              // values written by UserVerify.
              long lastLogin = user.getLongAttribute("lastlogin");
              //short values are stored in seconds
              if (user.getAttribute("lastlogin").length() < 13)
                lastLogin *= 1000;
              if (lastLogin < offsetTime)
                userList.add(user);
            }
        user = user.getNext();
      }
      //remove vector elements
      int deleted = 0;
      // Candidates are collected first and deleted afterwards, because UserDelete removes nodes
      // from userList and would break the getNext walk.
      for (int i=userList.size()-1; i>=0; i--)
      {
        String error = UserDelete((XMLNode)(userList.remove(i)), false);
        if (error != null)
          appendLog(error, 3);
        else
          deleted++;
      }
      return "removed " + deleted + " accounts.";
    }
    return "removed 0 accounts.";
  }
  //user data manipulations
  private XMLTree createUserList()
  {
    // Walks four directory levels below the working directory and joins every fourth-level
    // userdata.xml inside one "list" element, then parses it once. Only the first top-level
    // directory whose name ends in "logs" is excluded; the list order follows the directory
    // listings.
    StringBuffer buffer = new StringBuffer("<list name=\"User list\">\n");
    Vector dirs = FileManager.listDirectories(".");
    if (dirs != null)
    {
      for (int i=0; i<dirs.size(); i++)
      {
        if (((String)(dirs.elementAt(i))).endsWith("logs"))
        {
          dirs.remove(i);
          break;
        }
      }
      for (int i=0; i<dirs.size(); i++)
      {
        String name1 = (String)(dirs.elementAt(i));
        String path = "./" + name1;
        Vector subdirs = FileManager.listDirectories(path);
        if (subdirs != null)
        {
          for (int j=0; j<subdirs.size(); j++)
          {
            String name2 = (String)(subdirs.elementAt(j));
            String path1 = path + "/" + name2;
            Vector xdirs = FileManager.listDirectories(path1);
            if (xdirs != null)
            {
              for (int k=0; k<xdirs.size(); k++)
              {
                String name3 = (String)(xdirs.elementAt(k));
                String path2 = path1 + "/" + name3;
                Vector ydirs = FileManager.listDirectories(path2);
                if (ydirs != null)
                {
                  for (int l=0; l<ydirs.size(); l++)
                  {
                    String name4 = (String)(ydirs.elementAt(l));
                    String data = FileManager.readFile(path2 + "/" + name4 + "/userdata.xml");
                    if (data != null)
                      buffer.append(data);
                  }
                }
              }
            }
          }
        }
      }
    }
    buffer.append("</list>\n");
    return new XMLTree(buffer.toString());
  }
  //hero data manipulations
  public XMLNode HeroCreate(XMLNode user, XMLTree data)
  {
    // Allows one hero per user, and hero names must be unique across users. The full data goes to
    // herodata.xml, and only name and username enter heroList after the write succeeds.
    if (user != null)
    {
      String username = user.getAttribute("username");
      if (findHeroNodeByUsername(username) == null)
      {
        if (data != null && data.getRoot() != null && data.getRoot().getAttribute("name") != null)
        {
          String heroname = data.getRoot().getAttribute("name");
          if (findHeroNodeByHeroname(heroname) == null)
          {
            //save hero data
            if (saveData(user.getAttribute("userid"), "herodata.xml", data))
            {
              XMLNode node = new XMLNode("hero");
              node.addAttribute("name", heroname);
              node.addAttribute("username", username);
              heroList.getRoot().addChild(node);
              return node;
            }
            else
              return getErrorNode("Hero creation failed due to an invalid file handle.");
          }
          else
            return getErrorNode("Hero creation failed due to an an existing hero.");
        }
        else
          return getErrorNode("Hero creation failed due to invalid hero data.");
      }
      else
        return getErrorNode("Hero creation failed due to an existing hero.");
    }
    else
      return getErrorNode("Hero creation failed due to an invalid user name.");
  }
  /**
   * Resolves both nodes by username; either one missing yields the matching error message.
   */
  public String HeroDelete(String username, boolean flagCheater)
  {
    return HeroDelete(findUserNodeByUsername(username), findHeroNodeByUsername(username), flagCheater);
  }
  public String HeroDelete(XMLNode user, XMLNode hero, boolean flagCheater)
  {
    if (user != null)
    {
      if (hero != null)
      {
        String heroname = hero.getAttribute("name");
        if (flagCheater && Debugger.getDebugLevel() == 3)
          appendLog("HeroDelete (cheater): " + heroname, 3);
        // The index entry is removed only after the file is gone, so heroList never loses a hero
        // whose data still exists.
        if (deleteData(user.getAttribute("userid"), "herodata.xml"))
        {
          heroList.getRoot().removeChild(hero);
          return null;
        }
        else 
          return new String("Hero deletion failed due to an invalid file handle.");
      }
      else
        return new String("Hero deletion failed due to missing hero data.");
    }
    else
      return new String("Hero deletion failed due to an invalid user name.");
  }
  /**
   * A successful save also deletes tempdata.xml, so HeroLoad reports no tempdata checksum until
   * TempDataSave runs again.
   */
  public String HeroSave(XMLNode user, XMLNode hero, XMLTree data)
  {
    if (user != null)
    {
      if (hero != null)
      {
        if (data != null && data.getRoot() != null)
        {
          if (saveData(user.getAttribute("userid"), "herodata.xml", data))
          {
            TempDataDelete(user);
            return null;
          }
          else
            return new String("Hero saving failed due to an invalid file handle.");
        }
        else
          return new String("Hero saving failed due to invalid hero data.");
      }
      else
        return new String("Hero saving failed due to missing hero data.");
    }
    else
      return new String("Hero saving failed due to an invalid user name.");
  }
  public XMLNode HeroLoad(XMLNode user)
  {
    if (user != null)
      return findHeroNodeByUsername(user.getAttribute("username"));
    return null;
  }
  /**
   * Returns the stored hero XML with the current ruler added: "queen" when a queen is set,
   * otherwise "king" from getKing. When tempdata.xml parses and has a checksum, it is added as
   * "tempdata". Returns "<hero/>" when the hero or its data is missing, and null when user is
   * null.
   */
  public String HeroLoad(XMLNode user, XMLNode hero)
  {
    if (user != null)
    {
      if (hero != null)
      {
        String data = loadData(user.getAttribute("userid"), "herodata.xml");
        if (data != null)
        {
          XMLTree herodata = new XMLTree(data);
          if (herodata.getRoot() != null)
          {
            if (queenNode != null)
              herodata.getRoot().addAttribute("queen", getQueen());
            else
              herodata.getRoot().addAttribute("king", getKing());
            String temp = loadData(user.getAttribute("userid"), "tempdata.xml");
            if (temp != null)
            {
              XMLTree tempdata = new XMLTree(temp);
              if (tempdata.getRoot() != null)
              {
                String chksum = tempdata.getRoot().getAttribute("checksum");
                if (chksum != null)
                  herodata.getRoot().addAttribute("tempdata", chksum);
              }
            }
            return herodata.toString();
          }
        }
      }
      return new String("<hero/>\n");
    }
    return null;
  }
  /**
   * Strips the crown from the current king and queen and saves their files without checking the
   * result, so only one ruler exists afterwards; the hero name is then stored as "king" or "queen"
   * on user.
   */
  public String HeroCrown(XMLNode user, XMLNode hero, boolean female)
  {
    if (user != null)
    {
      if (hero != null)
      {
        if (kingNode != null)
        {
          kingNode.removeAttribute("king");
          XMLTree data = new XMLTree(kingNode);
          saveData(kingNode.getAttribute("userid"), "userdata.xml", data);
          kingNode = null;
        }
        if (queenNode != null)
        {
          queenNode.removeAttribute("queen");
          XMLTree data = new XMLTree(queenNode);
          saveData(queenNode.getAttribute("userid"), "userdata.xml", data);
          queenNode = null;
        }
        if (female)
        {
          user.addAttribute("queen", new String(hero.getAttribute("name")));
          queenNode = user;
        }
        else
        {
          user.addAttribute("king", new String(hero.getAttribute("name")));
          kingNode = user;
        }
        XMLTree data = new XMLTree(user);
        if (saveData(user.getAttribute("userid"), "userdata.xml", data))
        {
          return null;
        }
        else
          return new String("Hero saving crowning due to an invalid file handle.");
      }
      else
        return new String("Hero crowning failed due to missing hero data.");
    }
    else
      return new String("Hero crowning failed due to an invalid user name.");
  }
  /**
   * Reads each user's herodata.xml and indexes its root name with the owner's username; users
   * without a file, or without a name, are skipped.
   */
  private XMLTree createHeroList()
  {
    if (userList != null)
    {
      XMLTree list = new XMLTree("<list name=\"Hero list\">\n</list>\n");
      XMLNode user = userList.getRoot().getChild();
      int count = userList.getRoot().countChildren();
      for (int i=0; i<count; i++)
      {
        String userid = user.getAttribute("userid");
        String username = user.getAttribute("username");
        String herodata = loadData(userid, "herodata.xml");
        if (herodata != null)
        {
          String heroname = new XMLTree(herodata).getRoot().getAttribute("name");
          if (heroname != null && username != null)
          {
            XMLNode hero = new XMLNode("hero");
            hero.addAttribute("name", heroname);
            hero.addAttribute("username", username);
            list.getRoot().addChild(hero);
          }
        }
        user = user.getNext();
      }
      return list;
    }
    return null;
  }
  //temp data manipulations
  public String TempDataSave(XMLNode user, XMLTree data)
  {
    // Temp data is one file per user; HeroLoad reports its checksum and HeroSave and UserDelete
    // remove it.
    if (user != null)
    {
      if (data != null && data.getRoot() != null)
      {
        if (saveData(user.getAttribute("userid"), "tempdata.xml", data))
          return null;
        else
          return new String("Temp data save failed due to an invalid file handle.");
      }
      else
        return new String("Temp data save failed due to invalid user data.");
    }
    return new String("Temp data save failed due to an invalid user id.");
  }
  public String TempDataDelete(XMLNode user)
  {
    if (user != null)
    {
      if (deleteData(user.getAttribute("userid"), "tempdata.xml"))
        return null;
      else
        return new String("Temp data deletion failed due to missing user data.");
    }
    return new String("Temp data deletion failed due to an invalid user id.");
  }
  //map data manipulations
  public String MapDataSave(XMLNode user, XMLTree map)
  {
    // Each map is tagged with the uploader's userid and written under a fresh unique file name in
    // maps; MapDataLoad strips the tag before returning a map.
    if (user != null)
    {
      String userid = user.getAttribute("userid");
      if (userid != null && map != null && map.getRoot() != null)
      {
        map.getRoot().addAttribute("userid", userid);
        String maptag = Identifier.createUniqueID();
        if (maptag != null)
        {
          if (FileManager.writeFile("maps/" + maptag + ".rtm", map.toString()))
          {
            mapList.add(new String(maptag + ".rtm"));
            return null;
          }
          else
            return new String("Map data saving failed due to an invalid file handle.");
        }
        else
          return new String("Map data saving failed due to an invalid map id.");
      }
      else
        return new String("Map data saving failed due to missing map data.");
    }
    return new String("Map data saving failed due to an invalid user id.");
  }
  /**
   * A known tag returns that map. An unknown or null tag, or an unreadable file, falls through to
   * the random choice below, which may return null.
   */
  public String MapDataLoad(String maptag)
  {
    if (maptag != null)
    {
      String filename = maptag + ".rtm";
      if (mapList.contains(filename))
      {
        //specific map has been requested
        String data = FileManager.readFile("maps/" + filename);
        if (data != null)
        {
          XMLTree map = new XMLTree(data);
          if (map.getRoot() != null)
          {
            map.getRoot().removeAttribute("userid");
            map.getRoot().addAttribute("file", filename);
            return map.toString();
          }
        }
      }
    }
    // Two dice give 2 to 12, so reaching min has odds 1/36 for 12, 3/36 for 11, 6/36 for 10 and
    // 10/36 for 9. With 30 maps, min is 9 and about 28% of calls return a map.
    if (mapList.size() > 0)
    {
      //random map is returned based on two dice thrown
      int roll = (int)(Math.random()*6.0 + 1) + (int)(Math.random()*6.0 + 1);
      //the more maps exist, the lower the roll needed
      int min = 12;
      if (mapList.size() > 24) min = 9;
      else if (mapList.size() > 12) min = 10;
      else if (mapList.size() > 6) min = 11;
      if (roll >= min)
      {
        // Each stored map is equally likely once the roll succeeds.
        int num = (int)(Math.random() * mapList.size());
        String filename = (String)(mapList.elementAt(num));
        String data = FileManager.readFile("maps/" + filename);
        if (data != null)
        {
          XMLTree map = new XMLTree(data);
          if (map.getRoot() != null)
          {
            map.getRoot().removeAttribute("userid");
            map.getRoot().addAttribute("file", filename);
            return map.toString();
          }
        }
      }
    }
    return null;
  }
  private Vector createMapList()
  {
    Vector files = FileManager.listFiles("maps");
    if (files != null)
    {
      // Iterates backwards so removing non-".rtm" names does not shift entries not yet checked.
      for (int i=files.size()-1; i>=0; i--)
      {
        if (!((String)(files.elementAt(i))).endsWith(".rtm"))
          files.remove(i);
      }
      return files;
    }
    return new Vector();
  }
  //highscore manipulations
  public String HighscoreAdd(XMLNode user, String heroname, int value, boolean female, boolean level20)
  {
    if (user != null)
    {
      if (heroname != null)
      {
        // The scan from the bottom stops at the first score at least as high, so ties go after
        // existing equal entries. With scores 500, 300, 300, 100 and value 300, index 3 sets
        // insertIndex to 3 and index 2 breaks, so the entry lands at index 3. Values of KING_SCORE
        // or more skip the scan and go to index 0.
        int insertIndex = 0; //0 means first place
        if (value < KING_SCORE)
        {
          insertIndex = scores.size();
          for (int i=insertIndex-1; i>=0; i--)
          {
            if (((Highscore)(scores.elementAt(i))).getValue() >= value)
              break;
            insertIndex = i;
          }
        }
        boolean changed = false;
        //highscore case
        if (insertIndex < scores.size())
        {
          //insert highscore
          scores.add(insertIndex, new Highscore(user.getAttribute("userid"), heroname, value, female, level20));
          // regulate king list
          if (value == KING_SCORE)
          {
            // Counts entries equal to KING_SCORE; when a tenth exists, whatever sits at index
            // MAX_KINGS is dropped.
            int kingCount = 0;
            for (int i=0; i<scores.size(); i++)
            {
              if (((Highscore)(scores.elementAt(i))).getValue() == KING_SCORE)
                kingCount++;
            }
            if (kingCount > MAX_KINGS)
              scores.remove(MAX_KINGS);
          }
          //regulate highscore list
          if (scores.size() > HIGHSCORES)
            scores.remove(scores.size()-1);
          changed = true;
        }
        //no highscore case
        else if (scores.size() < HIGHSCORES)
        {
          // A value below every entry is appended only while fewer than HIGHSCORES entries exist.
          scores.add(new Highscore(user.getAttribute("userid"), heroname, value, female, level20));
          changed = true;
        }
        //write highscore list
        if (changed)
        {
          // scores.xml is rewritten from HighscoreList only when the list changed; otherwise the
          // method returns null without writing.
          if (!FileManager.writeFile("scores.xml", HighscoreList()))
            return new String("Highscore adding failed due to an invalid file handle.");
        }
      }
      else
        return new String("Highscore adding failed due to invalid hero name.");
    }
    else
      return new String("Highscore adding failed due to invalid user id.");
    return null;
  }
  /**
   * Writes each entry's string form on its own line inside a "list" element; createScoreList reads
   * the userid, name, value, female and level20 attributes back from its children.
   */
  public String HighscoreList()
  {
    //create highscore string
    StringBuffer buffer = new StringBuffer();
    buffer.append("<list name=\"Highscore list\">\n");
    for (int i=0; i<scores.size(); i++)
      buffer.append("  " + scores.elementAt(i) + "\n");
    buffer.append("</list>\n");
    return buffer.toString();
  }
  /**
   * Changes only the in-memory list; scores.xml is rewritten on the next change made by
   * HighscoreAdd.
   */
  private void removeHighscores(String userid)
  {
    if (userid != null)
    {
      for (int i=scores.size()-1; i>=0; i--)
      {
        if (userid.compareTo(((Highscore)(scores.elementAt(i))).getUserID()) == 0)
          scores.remove(i);
      }
    }
  }
  /**
   * Keeps the entry order from scores.xml as it is, relying on the file having been written in
   * sorted order.
   */
  private Vector createScoreList()
  {
    Vector list = new Vector();
    //create highscore list
    String data = FileManager.readFile("scores.xml");
    if (data != null)
    {
      XMLTree highscore = new XMLTree(data);
      if (highscore.getRoot() != null)
      {
        XMLNode current = highscore.getRoot().getChild();
        int count = highscore.getRoot().countChildren();
        for (int i=0; i<count; i++)
        {
          list.add(new Highscore(current.getAttribute("userid"), current.getAttribute("name"), current.getIntAttribute("value"), current.getBooleanAttribute("female"), current.getBooleanAttribute("level20")));
          current = current.getNext();
        }
      }
    }
    return list;
  }
  /**
   * Gathers "score" elements from every user's confdata.xml, keeps values below KING_SCORE, and
   * maintains a list from highest to lowest capped at 500 with the same tie rule as HighscoreAdd.
   * The entries are written one per line to top500.xml.
   */
  public void createTop500()
  {
    Vector vector = new Vector();
    XMLNode user = userList.getRoot().getChild();
    int count = userList.getRoot().countChildren();
    for (int i=0; i<count; i++)
    {
      //get user config data
      String data = loadData(user.getAttribute("userid"), "confdata.xml");
      if (data != null)
      {
        XMLTree conf = new XMLTree(data);
        if (conf.getRoot() != null)
        {
          //get highscores from config data
          XMLNode score = conf.getRoot().getChild();
          int countScores = conf.getRoot().countChildren();
          for (int j=0; j<countScores; j++)
          {
            if (score.getName() != null && score.getName().compareTo("score") == 0)
            {
              String name = score.getAttribute("name");
              if (name != null && score.getAttribute("value") != null)
              {
                int value = score.getIntAttribute("value");
                boolean female = score.getBooleanAttribute("female");
                if (value < KING_SCORE)
                {
                  //add data to vector
                  int insertIndex = vector.size();
                  for (int k=insertIndex-1; k>=0; k--)
                  {
                    if (((Highscore)(vector.elementAt(k))).getValue() >= value)
                      break;
                    insertIndex = k;
                  }
                  if (insertIndex < vector.size())
                  {
                    // level20 is always false here, since it is not read from the config data.
                    vector.add(insertIndex, new Highscore(user.getAttribute("userid"), name, value, female, false));
                    if (vector.size() > 500)
                      vector.remove(vector.size()-1);
                  }
                  else if (vector.size() < 500)
                    vector.add(new Highscore(user.getAttribute("userid"), name, value, female, false));
                }
              }
            }
            score = score.getNext();
          }
        }
      }
      user = user.getNext();
    }
    //create string buffer
    StringBuffer buffer = new StringBuffer();
    for (int i=0; i<vector.size(); i++)
      buffer.append("  " + vector.elementAt(i) + "\n");
    //write file
    FileManager.writeFile("top500.xml", buffer.toString());
  }
}
