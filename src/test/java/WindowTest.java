/*
 * Checks command-line options and the server window against server processes: -max, -bsize and log
 * levels through Server, and the monitor, the exit paths, a port conflict and the shutdown
 * countdown through ServerDriver. Window content is checked by capturing the monitor to PNG and
 * counting pixels near a colour in a rectangle; exits waits up to 20 seconds for the process to
 * end with status 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowTest {
    @TempDir
    Path dir;

    static boolean exits(GameServer server) throws Exception {
        return server.process.waitFor(20, TimeUnit.SECONDS) && server.process.exitValue() == 0;
    }

    /** The number of pixels of the monitor's picture in the rectangle that have about the colour. */
    static int pixels(BufferedImage image, int x0, int y0, int x1, int y1, int rgb) {
        int count = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                int p = image.getRGB(x, y);
                // Colours match when the red, green and blue differences sum below 60: a pixel
                // 0x10f010 against 0x00ff00 differs by 16 + 15 + 16 = 47 and counts.
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) + Math.abs((p & 255) - (rgb & 255)) < 60)
                    count++;
            }
        return count;
    }

    @Test
    void maxLetsTheNextClientWaitUntilOneLeaves() throws Exception {
        try (GameServer server = new GameServer(dir, "-max", "1"); Client first = server.connect(); Client second = server.connect()) {
            assertNotNull(first.sesinit());
            // With -max 1, the second client's sesinit gets no answer while the first is
            // connected, and is answered once the first closes.
            second.send("<msg id=\"sesinit\"/>");
            assertTrue(second.silent(1000));
            first.close();
            assertEquals(19, second.receive().getAttribute("sesid").length());
        }
    }

    @Test
    void blockSizeKeepsLargeMessagesWholeAndLogLevelsChooseTheLog() throws Exception {
        String big = "x".repeat(5000);
        // With a 1K block size, a 5000-character attribute still round-trips whole, and the
        // default log records messages but not connections.
        try (GameServer server = new GameServer(dir, "-bsize", "1K"); Client al = HeroTest.user(server, "al")) {
            al.ask("<msg id=\"herocreate\"><hero name=\"Al\" data=\"" + big + "\"/></msg>");
            assertEquals(big, al.ask("<msg id=\"heroload\"/>").getChild().getAttribute("data"));
            String log = server.files(".xml");
            assertTrue(log.contains("Message received [") && !log.contains("Client connected"), log);
        }
        for (String level : new String[] { "-debug", "-flood" }) {
            Path sub = dir.resolve(level);
            sub.toFile().mkdir();
            // A block size of 1 is rejected on the console while the server still starts; -debug
            // and -flood both log connections and each message with the client's address and port.
            try (GameServer server = new GameServer(sub, level, "-bsize", "1"); Client client = server.connect()) {
                client.sesinit();
                assertTrue(server.console().contains("Argument following -bsize is not valid."));
                assertTrue(server.files(".xml").contains("Client connected"));
                assertTrue(server.files(".xml").contains("Message received [127.0.0.1:" + client.socket.getLocalPort() + "]\n<msg id=\"sesinit\"/>"));
            }
        }
    }

    @Test
    void monitorShowsTheClientsAndExitClosesEverything() throws Exception {
        try (GameServer server = new GameServer(dir, "ServerDriver", GameServer.freePort(), "-max", "4", "-debug"); Client a = server.connect(); Client b = server.connect()) {
            a.sesinit();
            b.sesinit();
            Thread.sleep(1500);
            assertEquals("done", server.call("shot " + dir.resolve("two.png")));
            BufferedImage image = ImageIO.read(new File(dir.resolve("two.png").toString()));
            assertEquals(480, image.getWidth());
            // Coordinates are in the 480-pixel-wide capture of the monitor component.
            assertTrue(pixels(image, 440, 190, 460, 197, 0x00ff00) > 0, "the graph's line at 2 of 4 clients");
            assertTrue(pixels(image, 20, 85, 70, 100, 0xbfbfbf) > 0, "Clients:");
            assertTrue(pixels(image, 400, 85, 460, 100, 0xbfbfbf) > 0, "2 / 4");
            // File > Exit ends the process with status 0, disconnects both clients and logs the
            // database as closed.
            server.call("exit");
            assertTrue(exits(server));
            assertTrue(a.closed() && b.closed());
            assertTrue(server.files(".xml").contains("Database closed"));
        }
        try (GameServer server = new GameServer(dir, "ServerDriver", GameServer.freePort()); Client a = server.connect()) {
            a.sesinit();
            server.call("close");
            assertTrue(exits(server));
            assertTrue(a.closed());
        }
    }

    @Test
    void aPortInUseShowsTheWarningWhoseOkayEnds() throws Exception {
        // The second server, in the maps subdirectory, uses the first one's port, so its startup
        // wait returns at once on the first server's listener; the button on its warning then ends
        // it.
        try (GameServer server = new GameServer(dir); GameServer second = new GameServer(dir.resolve("maps"), "ServerDriver", server.port)) {
            second.call("okay");
            assertTrue(exits(second));
            assertTrue(second.files(".xml").contains("Listen failed"));
        }
    }

    @Test
    void shutdownCountsDownThenDisconnectsEveryClientAndExits() throws Exception {
        try (GameServer server = new GameServer(dir, "ServerDriver", GameServer.freePort()); Client admin = ChatTest.admin(server); Client al = HeroTest.user(server, "al")) {
            assertEquals("Server is shutting down in 60 seconds.", ChatTest.say(admin, "/shutdown", 1, al));
            assertEquals("Server is already shutting down.", ChatTest.say(admin, "/shutdown", 1));
            Thread.sleep(1000);
            assertEquals("done", server.call("shot " + dir.resolve("down.png")));
            assertTrue(pixels(ImageIO.read(new File(dir.resolve("down.png").toString())), 100, 85, 380, 100, 0xff0000) > 0, "the countdown");
            // After the one-second pause and the capture, the process must outlast 50 more seconds
            // of the 60-second countdown and then exit within 20.
            assertFalse(server.process.waitFor(50, TimeUnit.SECONDS));
            assertTrue(exits(server));
            assertTrue(admin.closed() && al.closed());
        }
    }
}
