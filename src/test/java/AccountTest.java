/*
 * Tests the game server's account messages end to end: each test starts a GameServer in a fresh
 * temporary directory, opens Client connections to it and sends XML "msg" elements. The checks
 * read attributes of the reply node, whether the server closed the connection, and the
 * userdata.xml files it writes. Later steps in a test often depend on accounts or state created by
 * earlier steps in the same test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import libs.epixx.util.SecureHash;
import libs.epixx.xml.XMLNode;

class AccountTest {
    @TempDir
    Path dir;

    /**
     * SecureHash output is 64 lower-case hex digits, so it passes as a well-formed password; rows
     * that use it fail for another reason.
     */
    static final String HASH = SecureHash.createHash("x");

    @Test
    void usercreateMakesTheAccountAndRefusesBadInput() throws Exception {
        try (GameServer server = new GameServer(dir)) {
            try (Client client = server.connect()) {
                XMLNode reply = client.create("alice", "pw");
                // 19 is the length of an Identifier.createUniqueID value: 17 time digits plus a
                // two-digit counter.
                assertEquals(19, reply.getAttribute("sesid").length());
                assertTrue(server.files("userdata.xml").contains("username=\"alice\""));
            }
            // Each row holds a label, username, password, version and the error text expected.
            // "taken" relies on alice having been created above, and "no hash" fails because
            // "secret" is not 64 hex digits.
            String[][] refusals = {
                    { "bad name", "al ice", HASH, Client.VERSION, "invalid username" },
                    { "no hash", "bob", "secret", Client.VERSION, "invalid password" },
                    { "taken", "alice", HASH, Client.VERSION, "existing user" },
                    { "old version", "bob", HASH, "Version 1.05", "Your client software needs to be updated" } };
            for (String[] r : refusals)
                try (Client client = server.connect()) {
                    XMLNode reply = client.ask("<msg id=\"usercreate\" username=\"" + r[1] + "\" password=\"" + r[2] + "\" version=\"" + r[3] + "\"/>");
                    // The label and the whole reply are included so that a failing row can be
                    // identified.
                    assertTrue(reply.getAttribute("error").contains(r[4]), r[0] + ": " + reply);
                    assertTrue(client.closed(), r[0]);
                }
            // No refused request may have stored bob, the name used by three of the rows.
            assertFalse(server.files("userdata.xml").contains("bob"));
        }
    }

    @Test
    void sesloginChecksThePasswordAndReplacesAnOlderConnection() throws Exception {
        try (GameServer server = new GameServer(dir, "-sucker"); Client first = server.connect(); Client second = server.connect()) {
            first.create("alice", "pw");
            XMLNode reply = first.login("alice", "pw");
            assertEquals("true", reply.getAttribute("sucker"));
            String userid = reply.getAttribute("userid");
            // A successful login records lastlogin in the user's own data file, found through the
            // userid returned in the reply.
            assertTrue(Files.readString(new File(server.userDir(userid), "userdata.xml").toPath()).contains("lastlogin=\""));
            assertEquals("ping", first.ask("<msg id=\"ping\"/>").getAttribute("id"));

            // Logging into the same account again answers the new client with sesexit and closes
            // the first connection, while the second connection stays usable.
            assertEquals("sesexit", second.login("alice", "pw").getAttribute("id"));
            assertTrue(first.closed());
            assertEquals("ping", second.ask("<msg id=\"ping\"/>").getAttribute("id"));

            try (Client wrong = server.connect()) {
                assertTrue(wrong.login("alice", "nope").getAttribute("error").endsWith("wrong password."));
                assertTrue(wrong.closed());
            }
            // send does not wait for a reply, because logout only ends the connection.
            second.send("<msg id=\"seslogout\"/>");
            assertTrue(second.closed());
        }
    }

    @Test
    void loggedInUserChangesPasswordRegistersAndDeletes() throws Exception {
        try (GameServer server = new GameServer(dir); Client admin = server.connect(); Client user = server.connect()) {
            user.create("alice", "pw");
            String userid = user.login("alice", "pw").getAttribute("userid");
            // A valid hash changes the password to pw2 and the reply names the user; the
            // plain-text pw3 that follows is refused, so pw2 stays in force.
            assertEquals("alice", user.ask("<msg id=\"userchangepass\" password=\"" + SecureHash.createHash("pw2") + "\"/>").getAttribute("username"));
            assertTrue(user.ask("<msg id=\"userchangepass\" password=\"pw3\"/>").getAttribute("error").contains("invalid password"));

            assertNull(admin.login("admin", "CHANGE_ME").getAttribute("error"));
            admin.send("<msg id=\"herocreate\"><hero name=\"Boss\"/></msg>");
            admin.receive();
            // The serial is read as the third space-separated word of the broadcast reply's error
            // text.
            String serial = admin.ask("<msg id=\"broadcast\" message=\"/serial alice\" level=\"1\" language=\"en\"/>").getAttribute("error").split(" ")[2];
            assertTrue(user.ask("<msg id=\"userregister\" email=\"a@b.c\" serial=\"WRONG\"/>").getAttribute("error").contains("invalid serial"));
            assertTrue(user.ask("<msg id=\"userregister\" email=\"a@@b\" serial=\"" + serial + "\"/>").getAttribute("error").contains("invalid email"));
            XMLNode registered = user.ask("<msg id=\"userregister\" email=\"a@b.c\" serial=\"" + serial + "\"/>");
            assertNull(registered.getAttribute("error"));
            String data = Files.readString(new File(server.userDir(userid), "userdata.xml").toPath());
            // Registration stores the email but never the serial.
            assertTrue(data.contains("email=\"a@b.c\"") && !data.contains(serial), data);

            user.ask("<msg id=\"herocreate\"><hero name=\"Al\"/></msg>");
            HeroTest.score(user, "Al", 5, "");
            user.send("<msg id=\"userdelete\"/>");
            assertTrue(user.closed());
            assertFalse(server.userDir(userid).exists());
            // Deleting the user must also drop Al's score: the high score list in the reply has no
            // entries.
            assertNull(admin.ask("<msg id=\"highscorelist\"/>").getChild().getChild());
            assertTrue(admin.ask("<msg id=\"broadcast\" message=\"/whois Al\" level=\"1\" language=\"en\"/>").getAttribute("error").contains("fails"));
            try (Client again = server.connect()) {
                // The refusal is for an unknown user rather than a wrong password, since pw2 was
                // valid before the deletion.
                assertTrue(again.login("alice", "pw2").getAttribute("error").contains("invalid user id"));
            }
        }
    }

    @Test
    void invalidAndUnknownMessagesCloseTheConnection() throws Exception {
        try (GameServer server = new GameServer(dir)) {
            // The messages are an invalid id, a ping sent before login, and an unterminated tag;
            // each one closes the connection.
            for (String message : new String[] { "<msg id=\"invalid\"/>", "<msg id=\"ping\"/>", "<msg id=\"x\"" })
                try (Client client = server.connect()) {
                    client.send(message);
                    assertTrue(client.closed(), message);
                }
            try (Client client = server.connect()) {
                // Text that is not XML gets no reply and leaves the connection open, so sesinit
                // still succeeds.
                client.send("hello");
                assertTrue(client.silent(500));
                assertNotNull(client.sesinit());
            }
        }
    }

    @Test
    void accountsSurviveARestart() throws Exception {
        try (GameServer server = new GameServer(dir, "-admin", "boss", "-adminpass", "secret"); Client client = server.connect()) {
            client.create("alice", "pw");
            assertNull(client.login("boss", "secret").getAttribute("error"));
        }
        // The restart omits the admin arguments, yet alice and the default admin both still log in
        // from the same directory.
        try (GameServer server = new GameServer(dir); Client client = server.connect(); Client admin = server.connect()) {
            assertNull(client.login("alice", "pw").getAttribute("error"));
            assertNull(admin.login("admin", "CHANGE_ME").getAttribute("error"));
        }
    }

    @Test
    void userResetPassGivesARegisteredUserANewPassword() throws Exception {
        try (GameServer server = new GameServer(dir, "ServerDriver", GameServer.freePort()); Client client = server.connect()) {
            client.create("alice", "pw");
            assertEquals("Password reset failed due to a missing email address.", server.call("reset alice"));
            // Resetting the admin password returns "null", and afterwards the default password no
            // longer works.
            assertEquals("null", server.call("reset admin"));
            assertTrue(client.login("admin", "CHANGE_ME").getAttribute("error").endsWith("wrong password."));
        }
    }
}
