/*
 * Exercises the engine's connection requests against servers the test runs on the loopback
 * address: TCP, UDP, HTTP POST, DNS lookup and mail. A Robolectric shadow replaces the Connections
 * callbacks and records each result as a line of text on a shared queue. Each test makes a request
 * through CGarleLin, then waits for the expected lines in order. The queue is cleared before every
 * test, and each test uses its own connection reference.
 */
package app.comm.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.Connections.Connections;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's connection requests, made on CGarleLin as the engine makes them, against servers of the
 * test's own on the loopback address; the results are read where they reach GarleLin.Connections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppConnectivityControlTest.ShadowConnections.class)
public class AppConnectivityControlTest {

    /**
     * Static because the shadow instance is made by Robolectric, not by the test; results are
     * awaited with a timeout, hence a blocking queue.
     */
    static final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

    /** Records the results handed to the engine. */
    @Implements(Connections.class)
    public static class ShadowConnections {
        @Implementation
        protected void ConnectionResultTcpSslConnectionConnected(int ref) {
            results.add("tcp connected " + ref);
        }

        @Implementation
        protected void ConnectionResultTcpSslConnectionData(int ref, byte[] data, int length) {
            // Only the first length bytes are decoded, so anything in the buffer past the reported
            // length never shows in the record.
            results.add("tcp data " + ref + " " + new String(data, 0, length, StandardCharsets.UTF_8));
        }

        @Implementation
        protected void ConnectionResultTcpSslConnectionClosed(int ref, int errorCode, String text) {
            // The text argument is left out, so the tests compare only the reference and the error
            // code.
            results.add("tcp closed " + ref + " " + errorCode);
        }

        @Implementation
        protected void ConnectionResultTcpSslConnectionError(int ref, int socketError, int errorCode, String text) {
            results.add("tcp error " + ref + " " + errorCode);
        }

        @Implementation
        protected void ConnectionResultUdpConnectionConnected(int ref) {
            results.add("udp connected " + ref);
        }

        @Implementation
        protected void ConnectionResultUdpConnectionData(int ref, byte[] data, int length) {
            results.add("udp data " + ref + " " + new String(data, 0, length, StandardCharsets.UTF_8));
        }

        @Implementation
        protected void ConnectionResultWebResponseData(int ref, int httpError, byte[] data, int length, String baseUrl) {
            // The base URL is not recorded; only the reference, the HTTP status and the body
            // count.
            results.add("web " + ref + " " + httpError + " " + new String(data, 0, length, StandardCharsets.UTF_8));
        }

        @Implementation
        protected void DnsQueryResultOk(int ref, String host, String ipAddress) {
            results.add("dns " + ref + " " + host + " " + ipAddress);
        }

        @Implementation
        protected void ConnectionMailResultOk(int ref) {
            results.add("mail ok " + ref);
        }
    }

    private final CGarleLin engine = CGarleLin.getInstance();

    @Before
    public void clear() {
        results.clear();
    }

    private static String next() throws InterruptedException {
        // Waits up to ten seconds for the next result; null means the time ran out, and the
        // assertion fails with a message instead of hanging.
        String result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result reached the engine", result);
        return result;
    }

    @Test
    public void tcpSendsTheEngineDataAndHandsBackTheReplyAndTheClose() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // expected connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(engine.ConnectionsStartTcpConnection(11, "127.0.0.1", server.getLocalPort()));
            // accept blocks until the engine's socket connects, so the connected result is awaited
            // only once the peer exists.
            Socket peer = server.accept();
            assertEquals("tcp connected 11", next());

            // Only the length the engine gives is sent, not the whole buffer.
            engine.ConnectionsSendData(11, "hello-unused".getBytes(StandardCharsets.UTF_8), 5);
            engine.ConnectionsSendData(11, "!-unused".getBytes(StandardCharsets.UTF_8), 1);
            byte[] received = new byte[6];
            InputStream input = peer.getInputStream();
            // TCP may split or join the two sends, so reading loops until all six bytes are in.
            for (int n = 0; n < 6; ) n += input.read(received, n, 6 - n);
            assertEquals("hello!", new String(received, StandardCharsets.UTF_8));

            peer.getOutputStream().write("world".getBytes(StandardCharsets.UTF_8));
            assertEquals("tcp data 11 world", next());

            peer.close();
            // Closing the peer must be reported as a close with error code 0.
            assertEquals("tcp closed 11 0", next());
        }
    }

    @Test
    public void refusedTcpConnectionReportsItsError() throws Exception {
        int port;
        // Opens and at once closes a server only to learn a free port, so that nothing listens
        // there when the engine connects.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        engine.ConnectionsStartTcpConnection(12, "127.0.0.1", port);
        assertEquals("tcp error 12 3029", next());
    }

    @Test
    public void udpSendsTheEngineDatagramAndHandsBackTheReply() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            engine.ConnectionsStartUdpConnection(13, "127.0.0.1", server.getLocalPort());
            assertEquals("udp connected 13", next());

            engine.ConnectionsSendData(13, "ping".getBytes(StandardCharsets.UTF_8), 4);
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            // The timeout makes receive throw instead of blocking forever if the datagram never
            // arrives.
            server.setSoTimeout(10000);
            server.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

            byte[] reply = "pong".getBytes(StandardCharsets.UTF_8);
            // Replies to the sender address taken from the received packet, which is the engine's
            // own UDP socket.
            server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            assertEquals("udp data 13 pong", next());
            // Cancels reference 13 before try-with-resources closes the server socket.
            engine.ConnectionsCancelConnection(13);
        }
    }

    @Test
    public void webPostReturnsTheServersBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler answers with the request body prefixed by echo:, so the result proves the
        // engine posted exactly the bytes it was given.
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            byte[] answer = ("echo:" + body).getBytes(StandardCharsets.UTF_8);
            // Giving the exact length lets the client know where the body ends.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            assertTrue(engine.ConnectionsStartWebRequestPost(14, url, "abc".getBytes(StandardCharsets.UTF_8)));
            assertEquals("web 14 200 echo:abc", next());
        } finally {
            // stop(0) shuts the server down without waiting, and the finally block runs it even
            // when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void dnsQueryHandsBackTheAddress() throws Exception {
        assertTrue(engine.ConnectionsDnsQuery(15, "localhost"));
        String result = next();
        // localhost may resolve to IPv4 or IPv6 depending on the machine, so all three loopback
        // forms are accepted.
        assertTrue(result, result.matches("dns 15 localhost (127\\.0\\.0\\.1|::1|0:0:0:0:0:0:0:1)"));
    }

    @Test
    public void mailOpensTheMailChooserAndReportsOk() throws Exception {
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        chooser.isDefault = true;
        // Registers an activity for ACTION_CHOOSER in the test's package manager, so a chooser
        // intent can resolve to something.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);

        assertTrue(engine.ConnectionsStartMail(16, "support@example.org", "Subject", "Text"));
        assertEquals("mail ok 16", next());

        Intent started;
        // Skips any other started activities until the chooser intent is reached; null means none
        // was started, and the assertion below then fails.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !Intent.ACTION_CHOOSER.equals(started.getAction()));
        assertNotNull(started);
        // The chooser wraps the mail intent in EXTRA_INTENT, and the recipient must appear there
        // as a one-element EXTRA_EMAIL array.
        Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
