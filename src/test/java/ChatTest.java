/*
 * Exercises chat and admin commands over real client connections, each test on its own server
 * process in a fresh temporary directory. player and admin open sessions that own heroes; say
 * sends one broadcast, checks that each listed client receives the identical text, and returns the
 * error or the message. A client keeps any copy it has not read queued, so every broadcast is read
 * or drained before the next expectation.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import libs.epixx.xml.XMLNode;

class ChatTest {
    @TempDir
    Path dir;

    /**
     * The hero name goes raw into an XML attribute, so a name with an ampersand must arrive
     * escaped, as Tom&amp;Jerry, and the server echoes it unescaped.
     */
    static Client player(GameServer server, String name, String hero) throws Exception {
        Client client = HeroTest.user(server, name);
        client.ask("<msg id=\"herocreate\"><hero name=\"" + hero + "\"/></msg>");
        return client;
    }

    /**
     * Logs in to the admin account that the server creates in a new data directory.
     */
    static Client admin(GameServer server) throws Exception {
        Client admin = server.connect();
        admin.login("admin", "CHANGE_ME");
        admin.ask("<msg id=\"herocreate\"><hero name=\"Boss\"/></msg>");
        return admin;
    }

    /** Sends a chat line; returns the reply to the sender alone (error) or the broadcast that also reached the others. */
    static String say(Client client, String message, int level, Client... others) throws Exception {
        // The sender's reply is read first; clients not listed keep any copy of it queued.
        XMLNode reply = client.ask("<msg id=\"broadcast\" message=\"" + message + "\" level=\"" + level + "\" language=\"en\"/>");
        for (Client other : others)
            assertEquals(reply.toString(), other.receive().toString());
        return reply.getAttribute(reply.getAttribute("error") != null ? "error" : "message");
    }

    @Test
    void chatReachesEveryClientUnlessBelowTheLevelOrMuted() throws Exception {
        // With -level 2, a line whose level attribute is below 2 is answered to its sender alone.
        try (GameServer server = new GameServer(dir, "-level", "2"); Client admin = admin(server);
                Client al = player(server, "al", "Tom&amp;Jerry"); Client bo = player(server, "bo", "Bob")) {
            assertEquals("Your messages are blocked until you have reached level 2.", say(al, "hi", 1));
            // A permitted line reaches the sender too; the relay adds admin and the hero name as
            // source, drops level and keeps title.
            al.send("<msg id=\"broadcast\" message=\"hi &amp; bye\" level=\"2\" language=\"en\" title=\"Sir\"/>");
            String text = bo.receiveText();
            assertEquals("<msg id=\"broadcast\" admin=\"false\" source=\"Tom&amp;Jerry\" message=\"hi &amp; bye\" language=\"en\" title=\"Sir\"/>", text);
            assertEquals(text, al.receiveText());
            assertEquals(text, admin.receiveText());
            // al and bo discard their copies of the admin's line.
            assertEquals("true", admin.ask("<msg id=\"broadcast\" message=\"hello\" level=\"1\" language=\"en\"/>").getAttribute("admin"));
            al.receive();
            bo.receive();

            // /filter raises the required level for everyone, while an invalid level such as 30 is
            // answered to the admin alone.
            assertEquals("Chat filter has been set to level 3.", say(admin, "/filter 3", 1, al, bo));
            assertEquals("Your messages are blocked until you have reached level 3.", say(al, "hi", 2));
            assertEquals("/filter fails due to an invalid level.", say(admin, "/filter 30", 1));

            // Muting takes the escaped hero name, and the admin's own hero Boss is refused.
            assertEquals("Tom&Jerry is hit by a kiss of muting.", say(admin, "/mute Tom&amp;Jerry", 1, al, bo));
            assertEquals("Your messages are blocked until you are unmuted by the admin.", say(al, "hi", 5));
            assertEquals("/mutes: Tom&Jerry", say(admin, "/mutes", 1));
            assertEquals("/mute Boss fails due to missing user data.", say(admin, "/mute Boss", 1));
            assertEquals("Tom&Jerry is no longer muted.", say(admin, "/unmute Tom&amp;Jerry", 1, al, bo));
            assertEquals("/mutes:", say(admin, "/mutes", 1));

            // A broadcast without level and language makes the server close that client's
            // connection.
            bo.send("<msg id=\"broadcast\" message=\"hi\"/>");
            assertTrue(bo.closed());
        }
    }

    @Test
    void adminLooksUpAndResetsUsersAndTogglesFlags() throws Exception {
        try (GameServer server = new GameServer(dir); Client admin = admin(server); Client al = player(server, "al", "Tom&amp;Jerry")) {
            String userid = al.userid;
            // /whois takes a hero name or a user id and answers with the other two identifiers;
            // /email, /serial and /reset take the username, and an unknown one is reported as
            // missing user data.
            assertEquals("Tom&Jerry = al [" + userid + "]", say(admin, "/whois Tom&amp;Jerry", 1));
            assertEquals(userid + " = al [Tom&Jerry]", say(admin, "/whois " + userid, 1));
            assertEquals("/whois Nobody fails due to missing user data.", say(admin, "/whois Nobody", 1));
            assertEquals("al = Unregistered [" + userid + "]", say(admin, "/email al", 1));
            assertEquals("/email x fails due to missing user data.", say(admin, "/email x", 1));
            assertTrue(say(admin, "/serial al", 1).matches("al = [0-9A-Z]{8} \\[" + userid + "\\]"));
            assertEquals("/serial x fails due to missing user data.", say(admin, "/serial x", 1));
            // The new password is the reply's last word, and a fresh login with it is answered
            // with id sesexit.
            String reset = say(admin, "/reset al", 1);
            assertTrue(reset.startsWith("/reset al completed succesfully. New password: "), reset);
            try (Client again = server.connect()) {
                assertEquals("sesexit", again.login("al", reset.substring(reset.lastIndexOf(' ') + 1)).getAttribute("id"));
            }
            assertEquals("/reset x fails due to missing user data.", say(admin, "/reset x", 1));
            // While /sucker is enabled, a newly created account logs in with sucker=true.
            assertEquals("SUCKER tax is now enabled.", say(admin, "/sucker", 1));
            try (Client again = server.connect()) {
                again.create("sue", "pw");
                assertEquals("true", again.login("sue", "pw").getAttribute("sucker"));
            }
            assertEquals("SUCKER tax is now disabled.", say(admin, "/sucker", 1));
            assertEquals("Kill 'em all is now enabled.", say(admin, "/killem", 1));
            assertEquals("/shout is not recognized by the server.", say(admin, "/shout", 1));
        }
    }

    @Test
    void adminRemovesHeroesAndUsers() throws Exception {
        // Login times ten and six weeks ago, in milliseconds.
        String old = "" + (System.currentTimeMillis() - 10 * 7 * 86400000L), recent = "" + (System.currentTimeMillis() - 6 * 7 * 86400000L);
        try (GameServer server = new GameServer(dir); Client a = player(server, "old", "Old"); Client b = player(server, "recent", "Recent")) {
        }
        // Between the two server runs every userdata.xml, the admin's too, gets a new lastlogin;
        // only the file of the account named old gets the ten-week time.
        for (Path p : (Iterable<Path>) Files.walk(dir).filter(p -> p.endsWith("userdata.xml"))::iterator) {
            String data = Files.readString(p);
            Files.writeString(p, data.replaceAll("lastlogin=\"[0-9]+\"", "lastlogin=\"" + (data.contains("\"old\"") ? old : recent) + "\""));
        }
        try (GameServer server = new GameServer(dir); Client admin = admin(server); Client al = player(server, "al", "Al");
                Client bo = player(server, "bo", "Bo"); Client cy = player(server, "cy", "Cy")) {
            assertEquals("/decay x fails due to invalid parameter.", say(admin, "/decay x", 1));
            // Only the account seen ten weeks ago goes, so Recent is still there for /kill.
            assertEquals("/decay 8 removed 1 accounts.", say(admin, "/decay 8", 1));
            assertEquals("/whois Old fails due to missing user data.", say(admin, "/whois Old", 1));

            // Afterwards /whois misses the offline Recent but still finds the connected Al.
            assertEquals("Recent is struck by a bolt of lightning.", say(admin, "/kill Recent", 1, al, bo, cy));
            assertEquals("/whois Recent fails due to missing user data.", say(admin, "/whois Recent", 1));
            assertEquals("Al is struck by a bolt of lightning.", say(admin, "/kill Al", 1, al, bo, cy));
            assertTrue(say(admin, "/whois Al", 1).startsWith("Al = al"));
            assertEquals("/kill Boss fails due to missing user data.", say(admin, "/kill Boss", 1));

            // /kick needs a live session, so the repeat fails; /ban also closes the connection,
            // and given a user id it names an unknown rogue.
            assertEquals("Al is hit by a boot of kicking.", say(admin, "/kick Al", 1, bo, cy));
            assertTrue(al.closed());
            assertEquals("/kick Al fails due to a missing session.", say(admin, "/kick Al", 1));

            assertEquals("Bo is hit by a club of banning.", say(admin, "/ban Bo", 1, cy));
            assertTrue(bo.closed());
            assertEquals("An unknown rogue is hit by a club of banning.", say(admin, "/ban " + cy.userid, 1));
            assertTrue(cy.closed());
            assertEquals("/ban Bo fails due to missing user data.", say(admin, "/ban Bo", 1));
            try (Client again = server.connect()) {
                assertTrue(again.login("cy", "pw").getAttribute("error").contains("invalid user id"));
            }
        }
    }
}
