/*
 * Each connect registers a Connection under its system reference and starts a daemon thread. That
 * thread opens the socket, flushes any data buffered by earlier sends, reports the connect, then
 * reads until the peer closes or an error occurs. The shared map decides who may report the end:
 * end reports only when its conditional remove succeeds, so at most one of close, a replacing
 * connect, a failed send, forceClose or the reader thread produces a result. openSocket is the
 * hook a subclass overrides to change how the socket is made.
 */
package transport.sockets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens the TCP connections the engine asks for and keeps each one under the engine's system
 * reference. Connecting and reading run on the connection's own thread, sending on the caller's
 * thread; every result goes to the listener given at connect. A connection reports its end once:
 * closed by the peer, or an error. After close no result follows.
 */
public class TcpSocketManager {

    public interface Listener {
        void onTcpConnected(int iSystemReference);

        void onTcpData(int iSystemReference, byte[] data, int iLength);

        void onTcpClosed(int iSystemReference);

        void onTcpError(int iSystemReference, String sError);
    }

    /**
     * Timeout in milliseconds for Socket.connect; a host that does not answer within 15 seconds
     * makes the thread report an error.
     */
    static final int CONNECT_TIMEOUT_MS = 15000;

    private static final TcpSocketManager instance = new TcpSocketManager();

    private final Map<Integer, Connection> m_figaConnections = new ConcurrentHashMap<Integer, Connection>();

    public static TcpSocketManager getInstance() {
        return instance;
    }

    public void connect(int iSystemReference, String sHost, int iPort, Listener pListener) {
        start(new Connection(iSystemReference, sHost, iPort, null, pListener));
    }

    /**
     * Sends the first iLength bytes of data. Data sent before the connection is up goes out as soon
     * as it is.
     */
    public void send(int iSystemReference, byte[] data, int iLength) {
        Connection pConnection = m_figaConnections.get(iSystemReference);

        if (pConnection == null)
            return;

        try {
            pConnection.write(data, iLength);
        } catch (IOException ex) {
            // A failed write ends the connection with an error, and the report comes on the
            // caller's thread.
            end(pConnection, ex.toString());
        }
    }

    public void close(int iSystemReference) {
        // The connection is removed before it is shut down, so the reader's later end finds
        // nothing tracked and an explicit close reports nothing.
        Connection pConnection = m_figaConnections.remove(iSystemReference);

        if (pConnection != null)
            pConnection.shutdown();
    }

    /**
     * Drops the connection at once and reports it as lost.
     */
    public void forceClose(int iSystemReference) {
        Connection pConnection = m_figaConnections.get(iSystemReference);

        if (pConnection != null)
            end(pConnection, "Connection closed by force");
    }

    /**
     * Opens the socket; SslSocketManager adds TLS on top.
     */
    protected Socket openSocket(String sHost, int iPort, String sServiceName) throws IOException {
        Socket pSocket = new Socket();

        try {
            pSocket.connect(new InetSocketAddress(sHost, iPort), CONNECT_TIMEOUT_MS);
            pSocket.setTcpNoDelay(true);
        } catch (IOException ex) {
            pSocket.close();
            throw ex;
        }

        return pSocket;
    }

    void start(Connection pConnection) {
        // Any connection already under this reference is replaced and shut down. The map now holds
        // the new one, so the old one's end fails and reports nothing.
        Connection pOld = m_figaConnections.put(pConnection.m_iSystemReference, pConnection);

        if (pOld != null)
            pOld.shutdown();

        // The thread name uses the runtime class, so connections made through SslSocketManager are
        // named after that class.
        Thread pThread = new Thread(pConnection, getClass().getSimpleName() + "-" + pConnection.m_iSystemReference);
        pThread.setDaemon(true);
        pThread.start();
    }

    private void end(Connection pConnection, String sError) {
        // Only the first end of a connection that is still tracked is reported.
        if (!m_figaConnections.remove(pConnection.m_iSystemReference, pConnection))
            return;

        // Closing the socket also wakes the reader thread, whose own end then finds nothing
        // tracked.
        pConnection.shutdown();

        if (sError == null)
            pConnection.m_pListener.onTcpClosed(pConnection.m_iSystemReference);
        else
            pConnection.m_pListener.onTcpError(pConnection.m_iSystemReference, sError);
    }

    class Connection implements Runnable {
        final int m_iSystemReference;
        final String m_sHost;
        final int m_iPort;
        final String m_sServiceName;
        final Listener m_pListener;
        private volatile Socket m_pSocket;
        private volatile boolean m_bClosed = false;
        private OutputStream m_pOutput;
        /**
         * Holds bytes sent before the socket exists. It is set to null once flushed, and after
         * that writes go straight to the stream.
         */
        private ByteArrayOutputStream m_pPending = new ByteArrayOutputStream();

        Connection(int iSystemReference, String sHost, int iPort, String sServiceName, Listener pListener) {
            m_iSystemReference = iSystemReference;
            m_sHost = sHost;
            m_iPort = iPort;
            m_sServiceName = sServiceName;
            m_pListener = pListener;
        }

        @Override
        public void run() {
            try {
                Socket pSocket = openSocket(m_sHost, m_iPort, m_sServiceName);

                // Uses the same lock as write, so no send can slip in between flushing the pending
                // bytes and switching to the stream.
                synchronized (this) {
                    m_pSocket = pSocket;

                    // shutdown sets m_bClosed before it reads m_pSocket, and this block sets
                    // m_pSocket before it reads m_bClosed. Both fields are volatile, so at least
                    // one side sees the other's write and the socket gets closed either way.
                    if (m_bClosed) {
                        pSocket.close();
                        return;
                    }

                    m_pOutput = pSocket.getOutputStream();
                    m_pPending.writeTo(m_pOutput);
                    m_pPending = null;
                }

                m_pListener.onTcpConnected(m_iSystemReference);

                InputStream pInput = pSocket.getInputStream();
                byte[] buffer = new byte[8192];
                int iRead;

                while ((iRead = pInput.read(buffer)) >= 0) {
                    // The buffer is reused, so each delivery gets its own copy of exactly the
                    // bytes read. After shutdown, reading may go on but nothing is delivered.
                    if (iRead > 0 && !m_bClosed)
                        m_pListener.onTcpData(m_iSystemReference, Arrays.copyOf(buffer, iRead), iRead);
                }

                // read returned -1, meaning the peer closed; this is reported through onTcpClosed
                // unless the connection was already ended.
                end(this, null);
            } catch (IOException ex) {
                end(this, ex.toString());
            }
        }

        synchronized void write(byte[] data, int iLength) throws IOException {
            if (m_pOutput != null) {
                m_pOutput.write(data, 0, iLength);
                m_pOutput.flush();
            } else if (m_pPending != null) {
                m_pPending.write(data, 0, iLength);
            }
        }

        void shutdown() {
            // Set before the socket is closed, so the reader thread stops delivering data.
            m_bClosed = true;

            Socket pSocket = m_pSocket;

            if (pSocket != null) {
                try {
                    pSocket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
