/*
 * Opens a plain TCP connection to the server and exchanges UTF-8 XML messages that each end in a
 * zero byte, parsing replies into XML trees. Reads block for at most ten seconds; closed and
 * silent turn the resulting timeout into an answer. login runs sesinit first so that the session
 * id it stores can salt the password hash.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import libs.epixx.util.SecureHash;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/**
 * Test helper: a game client speaking the wire format, zero-terminated UTF-8 XML messages.
 */
class Client implements AutoCloseable {
    /**
     * Sent with every usercreate and seslogin.
     */
    static final String VERSION = "Version 1.06 (140112)";
    final Socket socket;
    String sesid, userid;

    Client(int port) throws Exception {
        socket = new Socket("127.0.0.1", port);
        // Every read waits at most ten seconds, then throws SocketTimeoutException instead of
        // hanging a test.
        socket.setSoTimeout(10000);
    }

    void send(String xml) throws Exception {
        socket.getOutputStream().write((xml + "\0").getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** The next message, or null once the server has closed the connection. */
    String receiveText() throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // read returns 0 at the terminator and -1 at end of stream, and both stop the loop; only
        // an end of stream with no bytes gathered yields null, so a partial last message is still
        // returned.
        while ((b = in.read()) > 0)
            bytes.write(b);
        if (b < 0 && bytes.size() == 0)
            return null;
        return bytes.toString(StandardCharsets.UTF_8);
    }

    XMLNode receive() throws Exception {
        String text = receiveText();
        return text == null ? null : new XMLTree(text).getRoot();
    }

    /** Sends the message and returns the reply. */
    XMLNode ask(String xml) throws Exception {
        send(xml);
        return receive();
    }

    /** Whether the server closes the connection within the timeout, skipping messages. */
    boolean closed() throws Exception {
        try {
            while (receiveText() != null) { }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /** Whether no message arrives within the time. */
    boolean silent(int millis) throws Exception {
        // A message that does arrive is consumed and lost; the finally restores the usual
        // ten-second timeout.
        socket.setSoTimeout(millis);
        try {
            receiveText();
            return false;
        } catch (SocketTimeoutException e) {
            return true;
        } finally {
            socket.setSoTimeout(10000);
        }
    }

    String sesinit() throws Exception {
        return sesid = ask("<msg id=\"sesinit\"/>").getAttribute("sesid");
    }

    XMLNode create(String name, String plain) throws Exception {
        return ask("<msg id=\"usercreate\" username=\"" + name + "\" password=\"" + SecureHash.createHash(plain) + "\" version=\"" + VERSION + "\"/>");
    }

    XMLNode login(String name, String plain) throws Exception {
        sesinit();
        // The password is hashed once, as at usercreate, then hashed again with the session id
        // just obtained, so each login needs its own sesinit.
        XMLNode reply = ask("<msg id=\"seslogin\" username=\"" + name + "\" password=\"" + SecureHash.createHash(SecureHash.createHash(plain), sesid) + "\" version=\"" + VERSION + "\"/>");
        userid = reply.getAttribute("userid");
        return reply;
    }

    public void close() throws Exception {
        socket.close();
    }
}
