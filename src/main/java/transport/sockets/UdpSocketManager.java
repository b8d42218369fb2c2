package transport.sockets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens the UDP connections the engine asks for: a datagram socket bound to one peer, kept under the
 * engine's system reference. Receiving runs on the connection's own thread. An error on one datagram
 * is reported and the socket stays; a socket that cannot open or stops working is reported closed.
 * After close no result follows.
 */
public class UdpSocketManager {

    public interface Listener {
        void onUdpConnected(int iSystemReference);

        void onUdpData(int iSystemReference, byte[] data, int iLength);

        void onUdpClosed(int iSystemReference);

        void onUdpError(int iSystemReference, String sError);
    }

    private static final UdpSocketManager instance = new UdpSocketManager();

    private final Map<Integer, Connection> m_figaConnections = new ConcurrentHashMap<Integer, Connection>();

    public static UdpSocketManager getInstance() {
        return instance;
    }

    public void connect(int iSystemReference, String sHost, int iPort, Listener pListener) {
        Connection pConnection = new Connection(iSystemReference, sHost, iPort, pListener);
        Connection pOld = m_figaConnections.put(iSystemReference, pConnection);

        if (pOld != null)
            pOld.shutdown();

        Thread pThread = new Thread(pConnection, "UdpSocketManager-" + iSystemReference);
        pThread.setDaemon(true);
        pThread.start();
    }

    /**
     * Sends the first iLength bytes of data as one datagram. Before the socket is open there is no
     * peer yet and the datagram is lost, as datagrams may be.
     */
    public void send(int iSystemReference, byte[] data, int iLength) {
        Connection pConnection = m_figaConnections.get(iSystemReference);
        // m_pSocket stays null until the connection's thread has opened it.
        DatagramSocket pSocket = pConnection != null ? pConnection.m_pSocket : null;

        if (pSocket == null)
            return;

        try {
            // The socket is connected, so the packet needs no address and goes to the fixed peer.
            pSocket.send(new DatagramPacket(data, iLength));
        } catch (IOException ex) {
            // A send error is reported but the socket is kept, and nothing is reported after
            // close.
            if (!pConnection.m_bClosed)
                pConnection.m_pListener.onUdpError(iSystemReference, ex.toString());
        }
    }

    public void close(int iSystemReference) {
        Connection pConnection = m_figaConnections.remove(iSystemReference);

        if (pConnection != null)
            pConnection.shutdown();
    }

    class Connection implements Runnable {
        final int m_iSystemReference;
        final String m_sHost;
        final int m_iPort;
        final Listener m_pListener;
        volatile DatagramSocket m_pSocket;
        volatile boolean m_bClosed = false;

        Connection(int iSystemReference, String sHost, int iPort, Listener pListener) {
            m_iSystemReference = iSystemReference;
            m_sHost = sHost;
            m_iPort = iPort;
            m_pListener = pListener;
        }

        @Override
        public void run() {
            DatagramSocket pSocket;

            try {
                pSocket = new DatagramSocket();
                // connect on a datagram socket sends nothing; it resolves the host and fixes the
                // peer. On failure, an error and then a close are reported, but only while this
                // connection is still the current one.
                pSocket.connect(new InetSocketAddress(m_sHost, m_iPort));
            } catch (IOException ex) {
                if (m_figaConnections.remove(m_iSystemReference, this)) {
                    m_pListener.onUdpError(m_iSystemReference, ex.toString());
                    m_pListener.onUdpClosed(m_iSystemReference);
                }
                return;
            }

            // The socket is published before the flag is checked. If shutdown() ran earlier it saw
            // null, so the socket is closed here; if it runs later it closes the socket itself.
            m_pSocket = pSocket;

            if (m_bClosed) {
                pSocket.close();
                return;
            }

            m_pListener.onUdpConnected(m_iSystemReference);

            // 64 KiB holds any UDP datagram, since the length field caps datagrams below that
            // size.
            byte[] buffer = new byte[65536];

            while (true) {
                // receive() shrinks the packet length to the datagram it got, so a fresh packet
                // keeps the full buffer for the next datagram.
                DatagramPacket pPacket = new DatagramPacket(buffer, buffer.length);

                try {
                    pSocket.receive(pPacket);

                    if (!m_bClosed)
                        m_pListener.onUdpData(m_iSystemReference, Arrays.copyOf(buffer, pPacket.getLength()), pPacket.getLength());
                } catch (PortUnreachableException ex) {
                    // The peer refused one datagram; the socket still works.
                    if (!m_bClosed)
                        m_pListener.onUdpError(m_iSystemReference, ex.toString());
                } catch (IOException ex) {
                    // Any other failure, including the one caused by close() in shutdown(), ends
                    // the receive loop.
                    break;
                }
            }

            pSocket.close();

            // After close() the entry is already gone, so no close is reported.
            if (m_figaConnections.remove(m_iSystemReference, this))
                m_pListener.onUdpClosed(m_iSystemReference);
        }

        void shutdown() {
            m_bClosed = true;

            DatagramSocket pSocket = m_pSocket;

            // Closing the socket unblocks receive() in run().
            if (pSocket != null)
                pSocket.close();
        }
    }
}
