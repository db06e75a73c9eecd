/*
 * Launches the server as a separate JVM with this test's java binary and classpath, in the given
 * data directory and on the given port, and blocks until that port accepts a connection. Standard
 * output goes to console.txt; standard error joins it for Server but stays a pipe for
 * ServerDriver, which is what call reads.
 */
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the server started as the README starts it, as its own process in a data
 * directory, on a free port.
 */
class GameServer implements AutoCloseable {
    final Path dir;
    final int port;
    final Process process;
    java.io.BufferedReader errors;

    GameServer(Path dir, String... args) throws Exception {
        this(dir, freePort(), args);
    }

    GameServer(Path dir, int port, String... args) throws Exception {
        this(dir, "Server", port, args);
    }

    /** The server started by the main class, "Server" or "ServerDriver" for the public calls. */
    GameServer(Path dir, String main, int port, String... args) throws Exception {
        this.dir = dir;
        this.port = port;
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                main, "-port", "" + port));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(dir.resolve("console.txt").toFile());
        process = (main.equals("Server") ? builder.redirectErrorStream(true) : builder).start();
        // Polls every 100 ms for up to 20 seconds; a process that dies or never listens ends in an
        // exception carrying the console text. Any listener on the port counts, even one in
        // another process.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new java.net.Socket("127.0.0.1", port).close();
                return;
            } catch (Exception e) {
                if (!process.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("server did not start: " + console());
                Thread.sleep(100);
            }
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then releases it for the server to take.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Makes a public call of ServerDriver and returns what it printed. */
    String call(String line) throws Exception {
        process.getOutputStream().write((line + "\n").getBytes());
        process.getOutputStream().flush();
        if (errors == null)
            errors = new java.io.BufferedReader(new java.io.InputStreamReader(process.getErrorStream()));
        // Lines without the "= " prefix, such as stack traces, are skipped; null means standard
        // error ended first.
        for (String result; (result = errors.readLine()) != null;)
            if (result.startsWith("= "))
                return result.substring(2);
        return null;
    }

    Client connect() throws Exception {
        return new Client(port);
    }

    String console() throws Exception {
        return Files.readString(dir.resolve("console.txt"));
    }

    /** The text of every file under the directory whose name ends with the suffix. */
    String files(String suffix) throws Exception {
        // Texts are joined in walk order with no separator between files.
        StringBuilder text = new StringBuilder();
        try (var paths = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) paths::iterator)
                if (p.toString().endsWith(suffix))
                    text.append(Files.readString(p));
        }
        return text.toString();
    }

    File userDir(String userid) {
        // Splits the user id into nested directories of 4, 2, 2 and the remaining characters, e.g.
        // 1234567890123456789 becomes 1234/56/78/90123456789; an id shorter than 8 characters
        // throws.
        return dir.resolve(userid.substring(0, 4) + "/" + userid.substring(4, 6) + "/" + userid.substring(6, 8) + "/" + userid.substring(8)).toFile();
    }

    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
