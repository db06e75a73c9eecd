/*
 * Runs the real server in this process and adds a daemon thread that turns each standard-input
 * line into a call on the running server, printing the outcome to standard error for
 * GameServer.call. Private state is reached through reflection, and screen capture and clicks go
 * through java.awt.Robot, so the window commands need a display.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Test helper: starts the server as Server.main does, then reads commands from standard input
 * and prints their results on standard error after "= ": the server's public calls ("reset NAME",
 * "top500") and the window's ("shot FILE" saves the monitor as shown on screen, "exit" picks
 * File > Exit, "close" closes the frame, "okay" clicks the warning dialog's button).
 */
public class ServerDriver {
    public static void main(String[] args) throws Exception {
        Server.main(args);
        Thread commands = new Thread(ServerDriver::run);
        // As a daemon, the command thread never keeps the JVM alive; the server alone decides when
        // the process ends.
        commands.setDaemon(true);
        commands.start();
    }

    static void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null;)
                System.err.println("= " + call(Server.server, line.split(" ")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String call(Server server, String[] words) {
        try {
            // The server's private database field is read by reflection for the reset and top500
            // calls.
            Field field = Server.class.getDeclaredField("database");
            field.setAccessible(true);
            Database database = (Database) field.get(server);
            // The Robot is built before any branch, so every command, reset and top500 included,
            // needs an environment where it can be created; otherwise the exception's text is
            // returned instead of done.
            Robot robot = new Robot();
            if (words[0].equals("reset"))
                return server.UserResetPass(database.findUserNodeByUsername(words[1]));
            else if (words[0].equals("top500"))
                database.createTop500();
            else if (words[0].equals("shot")) {
                Component monitor = server.getComponent(0);
                ImageIO.write(robot.createScreenCapture(new Rectangle(monitor.getLocationOnScreen(), monitor.getSize())), "png", new File(words[1]));
            } else if (words[0].equals("exit"))
                server.getMenuBar().getMenu(0).getItem(0).dispatchEvent(new ActionEvent(server.getMenuBar().getMenu(0).getItem(0), ActionEvent.ACTION_PERFORMED, "FileMenuExit"));
            else if (words[0].equals("close"))
                server.dispatchEvent(new WindowEvent(server, WindowEvent.WINDOW_CLOSING));
            else {
                // Any word not matched above lands here. It polls every 50 ms with no limit until
                // the frame's first owned window is showing, then clicks the centre of that
                // window's second component.
                while (server.getOwnedWindows().length == 0 || !server.getOwnedWindows()[0].isShowing())
                    Thread.sleep(50);
                Button okay = (Button) server.getOwnedWindows()[0].getComponent(1);
                robot.mouseMove(okay.getLocationOnScreen().x + okay.getWidth() / 2, okay.getLocationOnScreen().y + okay.getHeight() / 2);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            }
            return "done";
        } catch (Exception e) {
            return e.toString();
        }
    }
}
