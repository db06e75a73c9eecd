/*
 * Checks hero, high-score, map and top-500 handling through client messages. Several tests restart
 * the server on the same directory to prove what was persisted. user makes a logged-in account
 * with the password pw, score saves a conf holding one score entry, and file reads a file from a
 * user's directory or returns null. Saved XML is also read straight from disk through
 * GameServer.files.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

class HeroTest {
    @TempDir
    Path dir;

    static Client user(GameServer server, String name) throws Exception {
        Client client = server.connect();
        client.create(name, "pw");
        client.login(name, "pw");
        return client;
    }

    /**
     * The same name and value go both into the message attributes and into the single score child;
     * more is inserted raw as further attributes, such as female or level20.
     */
    static XMLNode score(Client client, String name, int value, String more) throws Exception {
        return client.ask("<msg id=\"confdatasave\" name=\"" + name + "\" value=\"" + value + "\" " + more + "><conf><score name=\"" + name + "\" value=\"" + value + "\"/></conf></msg>");
    }

    static String file(GameServer server, String userid, String name) throws Exception {
        File file = new File(server.userDir(userid), name);
        return file.exists() ? Files.readString(file.toPath()) : null;
    }

    @Test
    void heroesAreCreatedLoadedSavedAndDeleted() throws Exception {
        try (GameServer server = new GameServer(dir, "-killem"); Client al = user(server, "al"); Client bo = user(server, "bo")) {
            // Before any hero is created, heroload still answers with a child element named hero.
            assertEquals("hero", al.ask("<msg id=\"heroload\"/>").getChild().getName());
            assertEquals("herocreate", al.ask("<msg id=\"herocreate\"><hero name=\"Alf\" level=\"1\"/></msg>").getAttribute("id"));
            assertTrue(al.ask("<msg id=\"herocreate\"><hero name=\"Alf2\"/></msg>").getAttribute("error").contains("existing hero"));
            assertTrue(bo.ask("<msg id=\"herocreate\"><hero name=\"Alf\"/></msg>").getAttribute("error").contains("existing hero"));
            assertNull(bo.ask("<msg id=\"herocreate\"><hero name=\"Bob\"/></msg>").getAttribute("error"));

            assertEquals("tempdatasave", al.ask("<msg id=\"tempdatasave\"><temp checksum=\"42\"/></msg>").getAttribute("id"));
            String userid = new XMLTree(server.files("userdata.xml").split("\n")[1]).getRoot().getAttribute("userid");
            // A fresh hero reports Mercen as king, and the pending tempdata checksum 42 is merged
            // into the loaded hero.
            XMLNode hero = al.ask("<msg id=\"heroload\"/>").getChild();
            assertEquals("Alf", hero.getAttribute("name"));
            assertEquals("Mercen", hero.getAttribute("king"));
            assertEquals("42", hero.getAttribute("tempdata"));

            // With ignoreack the save gets no reply, checked by half a second of silence; it also
            // clears the tempdata, both in the loaded hero and in the tempdata files.
            al.send("<msg id=\"herosave\" ignoreack=\"true\"><hero name=\"Alf\" level=\"2\"/></msg>");
            assertTrue(al.silent(500));
            assertEquals("2", al.ask("<msg id=\"heroload\"/>").getChild().getAttribute("level"));
            assertNull(al.ask("<msg id=\"heroload\"/>").getChild().getAttribute("tempdata"));
            assertFalse(server.files("tempdata.xml").contains("42"));

            assertEquals("herodelete", al.ask("<msg id=\"herodelete\"/>").getAttribute("id"));
            assertEquals("hero", al.ask("<msg id=\"heroload\"/>").getChild().getName());
            assertNull(al.ask("<msg id=\"herodelete\"/>").getChild(), "a second delete has no hero");
            bo.ask("<msg id=\"heroload\"/>");
            // This server runs with -killem; a delete flagged cheater closes the connection, and
            // Bob vanishes from every herodata.xml.
            bo.send("<msg id=\"herodelete\" cheater=\"true\"/>");
            assertTrue(bo.closed());
            assertFalse(server.files("herodata.xml").contains("Bob"));
        }
    }

    @Test
    void crowningBroadcastsTheNewHolderAndNamesTheInvisibleCreature() throws Exception {
        try (GameServer server = new GameServer(dir); Client al = user(server, "al"); Client bo = user(server, "bo")) {
            al.ask("<msg id=\"herocreate\"><hero name=\"Alf\"/></msg>");
            bo.ask("<msg id=\"herocreate\"><hero name=\"Bea\"/></msg>");
            // Crowning is broadcast to the others with the old and new titles, and the crowning
            // client's own copy carries crier=true.
            al.send("<msg id=\"herocrown\" female=\"false\"/>");
            assertEquals("King Mercen is dead. Long live King Alf!", bo.receive().getAttribute("message"));
            assertEquals("true", al.receive().getAttribute("crier"));
            bo.send("<msg id=\"herocrown\" female=\"true\"/>");
            assertEquals("King Alf is dead. Long live Queen Bea!", al.receive().getAttribute("message"));
            bo.receive();
            assertEquals("Bea", al.ask("<msg id=\"heroload\"/>").getChild().getAttribute("queen"));
            assertFalse(server.files("userdata.xml").contains("king="));

            // A score named Invisible creature is listed first under the current queen's name.
            score(bo, "Invisible creature", 1000000000, "female=\"true\"");
            assertTrue(bo.ask("<msg id=\"highscorelist\"/>").getChild().getChild().getAttribute("name").equals("Bea"));
            // The cheater delete still closes the connection, yet after a restart al's hero Alf
            // and the queen Bea are loaded from disk.
            al.send("<msg id=\"herodelete\" cheater=\"true\"/>");
            assertTrue(al.closed());
        }
        try (GameServer server = new GameServer(dir); Client al = server.connect()) {
            al.login("al", "pw");
            XMLNode hero = al.ask("<msg id=\"heroload\"/>").getChild();
            assertEquals("Alf", hero.getAttribute("name"), "kept without -killem");
            assertEquals("Bea", hero.getAttribute("queen"));
        }
    }

    @Test
    void highscoresKeepKingsFirstThenScoresAndSurviveARestart() throws Exception {
        String list;
        try (GameServer server = new GameServer(dir); Client al = user(server, "al")) {
            assertTrue(al.ask("<msg id=\"confdataload\"/>").getAttribute("error").contains("not found"));
            score(al, "A", 300, "");
            score(al, "B", 100, "");
            score(al, "C", 300, "");
            // Sends 105 scores in all: A, B and C, eleven entries of value 1000000000 named K0 to
            // K10, D with level20, and ninety F entries of 50; the list keeps 99.
            for (int i = 0; i <= 10; i++)
                score(al, "K" + i, 1000000000, "");
            score(al, "D", 200, "level20=\"true\"");
            for (int i = 0; i < 90; i++)
                score(al, "F", 50, "");
            XMLNode scores = al.ask("<msg id=\"highscorelist\"/>").getChild();
            assertEquals(99, scores.countChildren());
            StringBuilder names = new StringBuilder();
            XMLNode node = scores.getChild();
            for (int i = 0; i < 14; i++, node = node.getNext())
                names.append(node.getAttribute("name")).append(' ');
            // The first 14 names show nine of the 1000000000 entries, later ones first, then A and
            // C tied at 300 in sending order, D at 200, B at 100 and the 50s.
            assertEquals("K10 K9 K8 K7 K6 K5 K4 K3 K2 A C D B F ", names.toString());
            assertEquals("F", al.ask("<msg id=\"confdataload\"/>").getChild().getChild().getAttribute("name"));
            list = al.ask("<msg id=\"highscorelist\"/>").getChild().toString();
            // The list served equals scores.xml parsed from disk, and the same text is served
            // again after a restart.
            assertEquals(list, new XMLTree(Files.readString(dir.resolve("scores.xml"))).toString());
        }
        try (GameServer server = new GameServer(dir); Client al = server.connect()) {
            al.login("al", "pw");
            assertEquals(list, al.ask("<msg id=\"highscorelist\"/>").getChild().toString());
        }
    }

    @Test
    void mapsAreSavedAndLoadedByIdOrByChance() throws Exception {
        try (GameServer server = new GameServer(dir); Client al = user(server, "al")) {
            assertTrue(al.ask("<msg id=\"mapdataload\" mapid=\"1\"/>").getAttribute("error").contains("not found"));
            assertEquals("mapdatasave", al.ask("<msg id=\"mapdatasave\"><map name=\"one\"/></msg>").getAttribute("id"));
            al.ask("<msg id=\"mapdatasave\"><map name=\"two\"/></msg>");
            // Each save adds one file to maps, named by its map id plus .rtm, and the stored map
            // records the saving user's id.
            String[] files = dir.resolve("maps").toFile().list();
            assertEquals(2, files.length);
            assertTrue(Files.readString(dir.resolve("maps/" + files[0])).contains("userid=\""));
        }
        try (GameServer server = new GameServer(dir); Client al = server.connect()) {
            al.login("al", "pw");
            String[] files = dir.resolve("maps").toFile().list();
            for (String file : files) {
                XMLNode map = al.ask("<msg id=\"mapdataload\" mapid=\"" + file.replace(".rtm", "") + "\"/>").getChild();
                assertEquals(file, map.getAttribute("file"));
                assertNull(map.getAttribute("userid"));
            }
            int random = 0, errors = 0;
            // An unknown id such as none returns a random map only by chance: at least one of 400
            // tries must succeed, and errors must outnumber successes more than tenfold.
            for (int i = 0; i < 400; i++) {
                if (al.ask("<msg id=\"mapdataload\" mapid=\"none\"/>").getChild() != null)
                    random++;
                else
                    errors++;
            }
            assertTrue(random > 0 && errors > random * 10, random + " random maps");
        }
    }

    @Test
    void top500RanksEveryUsersConfdataScores() throws Exception {
        try (GameServer server = new GameServer(dir, "ServerDriver", GameServer.freePort()); Client al = user(server, "al"); Client bo = user(server, "bo")) {
            score(al, "A", 10, "");
            bo.ask("<msg id=\"confdatasave\"><conf><score name=\"B1\" value=\"30\"/><other/><score name=\"B2\" value=\"20\" female=\"true\"/>"
                    + "<score name=\"K\" value=\"1000000000\"/></conf></msg>");
            assertEquals("done", server.call("top500"));
            String top = Files.readString(dir.resolve("top500.xml"));
            // The whole file must be exactly three highscore lines, B1, B2 with female kept, then
            // A, so all users' scores are ranked together and K's 1000000000 is left out.
            assertTrue(top.matches("(?s)\\s*<highscore[^>]*name=\"B1\" value=\"30\"[^\\n]*\\n\\s*<highscore[^>]*name=\"B2\" value=\"20\" female=\"true\"[^\\n]*\\n\\s*<highscore[^>]*name=\"A\"[^\\n]*\\n"), top);
        }
    }
}
