import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * Test helper: starts the server as Server.main does, then makes the server's public calls read
 * from standard input ("reset NAME", "top500") and prints their results on standard error.
 */
public class ServerDriver {
    public static void main(String[] args) throws Exception {
        Server.main(args);
        Field field = Server.class.getDeclaredField("database");
        field.setAccessible(true);
        Database database = (Database) field.get(Server.server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.split(" ");
            if (words[0].equals("reset"))
                System.err.println(Server.server.UserResetPass(database.findUserNodeByUsername(words[1])));
            else {
                database.createTop500();
                System.err.println("done");
            }
        }
    }
}
