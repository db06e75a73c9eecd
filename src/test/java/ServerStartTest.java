/*
 * Starts the server in an empty temporary directory and checks what a first start sets up: a
 * 19-digit session id, the logs and maps directories, and an admin account stored under its user
 * directory.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import libs.epixx.xml.XMLTree;

class ServerStartTest {
    @TempDir
    Path dir;

    @Test
    void startsInAnEmptyDirectoryAndAnswersSesinit() throws Exception {
        try (GameServer server = new GameServer(dir); Client client = server.connect()) {
            String sesid = client.sesinit();
            assertTrue(sesid.matches("[0-9]{19}"), sesid);
            assertTrue(Files.isDirectory(dir.resolve("logs")));
            assertTrue(Files.isDirectory(dir.resolve("maps")));
            String admin = server.files("userdata.xml");
            // Parsing the joined userdata.xml text as one document relies on the admin's file
            // being the only one.
            String userid = new XMLTree(admin).getRoot().getAttribute("userid");
            assertTrue(userid.matches("[0-9]{19}"), userid);
            assertTrue(new File(server.userDir(userid), "userdata.xml").isFile());
            assertTrue(admin.contains("username=\"admin\""), admin);
        }
    }
}
