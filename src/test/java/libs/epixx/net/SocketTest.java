/*
 * Drives a server socket from this library end to end over loopback, using a plain java.net.Socket
 * as the client. The test listens, accepts one connection and exchanges NUL-terminated messages in
 * both directions, including one split across writes and larger than the block size. It then
 * disconnects, and finally shows that a second server cannot listen on a port that is still held.
 * The listener queues every event, and next() takes them in order, failing if none arrives within
 * 10 s. Events are told apart only by their numeric ids.
 */
package libs.epixx.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import libs.epixx.util.EventDispatcher;

class SocketTest {
    /**
     * A blocking queue passes events from the dispatching thread to the test thread, which waits
     * in next().
     */
    final LinkedBlockingQueue<SocketEvent> events = new LinkedBlockingQueue<>();
    /**
     * Holds every thread the listener ran on; one entry at the end shows all events were delivered
     * on a single thread.
     */
    final Set<Thread> threads = new HashSet<>();
    /**
     * Read inside the listener at the moment of the connect event, because by the time the test
     * thread sees that event the state may have changed.
     */
    boolean acceptingAtConnect;
    ServerSocket server;

    SocketEvent next() throws Exception {
        SocketEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    @Test
    void eachMessageArrivesWholeInOneEventAndEventsComeInOrderOnOneThread() throws Exception {
        // 1024 is far smaller than the 5000-character message below, so that message has to be put
        // together from several reads.
        Socket.setBlockSize(1024);
        server = new ServerSocket(new EventDispatcher(), e -> {
            threads.add(Thread.currentThread());
            // Id 8 from a source other than the server is the connection of the accepted socket.
            if (e.getID() == 8 && e.getSource() != server)
                acceptingAtConnect = server.isAccepting();
            events.add(e);
        });
        // Binding to port 0 makes the system pick a free port, which is released again so that the
        // server can listen on it.
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        assertTrue(server.listen(port));
        // The first event comes from the server itself, as the result of listen.
        assertSame(server, next().getSource());
        server.accept();
        assertTrue(server.isAccepting());
        try (java.net.Socket client = new java.net.Socket("127.0.0.1", port)) {
            SocketEvent connect = next();
            assertEquals(8, connect.getID());
            // The server has stopped accepting by the time the first connection arrives, so one
            // accept admits one client.
            assertFalse(acceptingAtConnect);
            Socket socket = (Socket) connect.getSource();
            assertEquals("127.0.0.1", connect.getHost());
            assertEquals(client.getLocalPort(), connect.getPort());

            // The é takes two bytes in UTF-8, so byte counts and character counts of this message
            // differ.
            String big = "<msg id=\"big\">" + "x".repeat(5000) + "é</msg>";
            OutputStream out = client.getOutputStream();
            // Two messages, each ended by NUL, in one write must still arrive as two separate
            // receive events.
            out.write("<msg id=\"a\"/>\0<msg id=\"b\"/>\0".getBytes(StandardCharsets.UTF_8));
            byte[] bytes = (big + "\0").getBytes(StandardCharsets.UTF_8);
            // Sends the first 3000 bytes, pauses, then sends the rest, so the large message
            // reaches the server in at least two parts.
            out.write(bytes, 0, 3000);
            out.flush();
            Thread.sleep(100);
            out.write(bytes, 3000, bytes.length - 3000);
            out.flush();
            for (String expected : new String[] { "<msg id=\"a\"/>", "<msg id=\"b\"/>", big }) {
                SocketEvent receive = next();
                assertEquals(11, receive.getID());
                assertEquals(expected, receive.getData());
            }

            // Attribute values are passed as name and value pairs; the already escaped "&amp;"
            // appears unchanged in the sent text.
            socket.sendMessage("x", new String[][] { { "a", "&amp;" } }, "<d/>");
            SocketEvent send = next();
            assertEquals(10, send.getID());
            assertEquals("<msg id=\"x\" a=\"&amp;\"><d/></msg>", send.getData());
            InputStream in = client.getInputStream();
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            int b;
            // Reads until the NUL that ends the message: read returns 0 for it, or -1 at end of
            // stream, and both stop the loop.
            while ((b = in.read()) > 0)
                read.write(b);
            assertEquals(send.getData(), read.toString(StandardCharsets.UTF_8));

            socket.disconnect();
            // A second disconnect on a closed socket must not produce a second disconnect event.
            socket.disconnect();
            assertEquals(9, next().getID());
            // The client sees end of stream once the server side has closed.
            assertEquals(-1, in.read());
            socket.sendMessage("late");
            // No event arrives within 300 ms, which covers both the repeated disconnect and the
            // send after closing.
            assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        }
        assertEquals(1, threads.size());

        ServerSocket second = new ServerSocket(new EventDispatcher(), events::add);
        // The first server still holds the port, so listen returns false and reports event 3.
        assertFalse(second.listen(port));
        assertEquals(3, next().getID());
        assertFalse(second.isListening());

        server.disconnect();
        assertEquals(9, next().getID());
        assertFalse(server.isListening());
    }
}
