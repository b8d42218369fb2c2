package transport.sockets;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TCP connections of TcpSocketManager with TLS on top. The server certificate must be valid for
 * the SSL service name the engine gives (or for the host when it gives none). A failure before the
 * connection is up is an error; a loss afterwards is a close with an exception.
 */
public class SslSocketManager extends TcpSocketManager {

    public interface Listener {
        void onSslConnected(int iSystemReference);

        void onSslData(int iSystemReference, byte[] data, int iLength);

        void onSslClosed(int iSystemReference, boolean bExceptionOccured);

        void onSslError(int iSystemReference, String sError, boolean bIsFatalError);
    }

    private static final SslSocketManager instance = new SslSocketManager();

    public static SslSocketManager getInstance() {
        return instance;
    }

    public void connect(int iSystemReference, String sHost, int iPort, String sSslServiceName, final Listener pListener) {
        start(new Connection(iSystemReference, sHost, iPort, sSslServiceName, new TcpSocketManager.Listener() {
            // This is kept per connection and tells whether a later error is a lost connection or
            // a failed setup.
            private boolean m_bConnected = false;

            @Override
            public void onTcpConnected(int iSystemReference) {
                m_bConnected = true;
                pListener.onSslConnected(iSystemReference);
            }

            @Override
            public void onTcpData(int iSystemReference, byte[] data, int iLength) {
                pListener.onSslData(iSystemReference, data, iLength);
            }

            @Override
            public void onTcpClosed(int iSystemReference) {
                pListener.onSslClosed(iSystemReference, false);
            }

            @Override
            public void onTcpError(int iSystemReference, String sError) {
                // After the handshake, an error is reported as a close with an exception. Before
                // it, the error is reported as a fatal error.
                if (m_bConnected)
                    pListener.onSslClosed(iSystemReference, true);
                else
                    pListener.onSslError(iSystemReference, sError, true);
            }
        }));
    }

    @Override
    protected Socket openSocket(String sHost, int iPort, String sServiceName) throws IOException {
        // A null or empty service name falls back to the host.
        String sName = (sServiceName != null && sServiceName.length() > 0) ? sServiceName : sHost;
        // The TCP connect, with its timeout, always goes to sHost; the service name only matters
        // for TLS.
        Socket pPlain = super.openSocket(sHost, iPort, sServiceName);

        try {
            // The service name goes out as SNI and is what the certificate is checked against.
            SSLSocket pSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(pPlain, sName, iPort, true);
            // The handshake runs here, so TLS failures show up as connect errors instead of on the
            // first read or write.
            pSocket.startHandshake();

            // An SSLSocket does not check the host name itself, so without this any trusted
            // certificate would be accepted.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(sName, pSocket.getSession()))
                throw new SSLPeerUnverifiedException("Certificate is not valid for " + sName);

            return pSocket;
        } catch (IOException ex) {
            // On failure the plain socket is closed, so the TCP connection is not left open.
            pPlain.close();
            throw ex;
        }
    }
}
