/*
 * Carries the outcomes of network work back into the engine: the app runs the connections, DNS
 * queries, mails and web requests that IConnections asks for, then reports each result here under
 * the reference that request carried. Every upper-case method takes CLock, calls its private
 * native twin and releases the lock, so calls through it from different threads run one at a time.
 * The same class also forwards reconnect requests and reads or writes three debug server
 * overrides; the getters turn a missing override into a holder of defaults. A single instance is
 * made on the first getInstance call and shared afterwards.
 */
package GarleLin.Connections;

import GarleLin.CLock;

/**
 * Java-side entry for the engine's connections: the results of the network work requested through
 * IConnections go back here, along with reconnect requests and the debug server overrides. Each
 * wrapper holds CLock around its native call.
 */
public class Connections {
    /**
     * Created lazily by getInstance; the private constructor keeps this the only instance.
     */
    private static Connections instance = null;
    /**
     * The natives are reached only through the upper-case wrappers below, which hold CLock around
     * them.
     */
    private native void connectionResultWebResponseData(int reference, int httpError, byte[] data, int length, String baseUrl);
    private native void connectionResultTcpSslConnectionConnected(int reference);
    private native void connectionResultTcpSslConnectionError(int reference, int socketError, int errorCode, String text);
    private native void connectionResultTcpSslConnectionData(int reference, byte[] data, int length);
    private native void connectionResultTcpSslConnectionClosed(int reference, int errorCode, String text);
    private native void connectionResultUdpConnectionConnected(int reference);
    private native void connectionResultUdpConnectionError(int reference, int socketError, int errorCode, String text);
    private native void connectionResultUdpConnectionData(int reference, byte[] data, int length);
    private native void connectionResultUdpConnectionClosed(int reference, int errorCode, String text);
    private native void dnsQueryResultOk(int reference, String host, String ipAddress);
    private native void dnsQueryResultError(int reference, String host, String error);
    private native void connectionMailResultOk(int reference);
    private native void connectionMailResultError(int reference, String info);
    private native void reconnectRequest();
    private native void setFastReconnect();
    /**
     * These three may return null; the public getters replace null with a fresh holder.
     */
    private native TestConnectionServer getTestConnectionServer();
    private native TestServiceProcessor getTestServiceProcessor();
    private native TestVoipGateway getTestVoipGateway();
    /**
     * Takes the TestConnectionServer fields as separate arguments in their declared order, each
     * value followed by its overrule flag.
     */
    private native void setTestConnectionServer(boolean useCustomSettings, String address, boolean overruleAddress, int port, boolean overrulePort,
                                                String vtpProxy, boolean overruleVtpProxy, boolean ssl, boolean vtp, boolean overruleSslVtp);
    private native void setTestServiceProcessor(boolean useCustomSettings, String address, boolean overruleAddress);
    private native void setTestVoipGateway(boolean useCustomSettings, String address, boolean overruleAddress);

    public static Connections getInstance() {
        if (instance==null)  {
            instance = new Connections();
        }
        return instance;
    }

    private Connections() {
    }

    /**
     * The reference is the one the engine passed to the matching IConnections request, so the
     * engine can tie this response to it; data and length are passed through unchanged.
     */
    public void ConnectionResultWebResponseData(int reference, int httpError, byte[] data, int length, String baseUrl) {
        CLock.getInstance().myLock();
        connectionResultWebResponseData(reference, httpError, data, length, baseUrl);
        CLock.getInstance().myUnlock();
    }

    public void ConnectionResultTcpSslConnectionConnected(int reference) {
        CLock.getInstance().myLock();
        connectionResultTcpSslConnectionConnected(reference);
        CLock.getInstance().myUnlock();
    }

    public void ConnectionResultTcpSslConnectionError(int reference, int socketError, int errorCode, String text) {
        CLock.getInstance().myLock();
        connectionResultTcpSslConnectionError(reference, socketError, errorCode, text);
        CLock.getInstance().myUnlock();
    }

    /**
     * Reports bytes received on an open TCP or SSL connection; data and length reach the native
     * side as given, with no copy or bounds check here.
     */
    public void ConnectionResultTcpSslConnectionData(int reference, byte[] data, int length) {
        CLock.getInstance().myLock();
        connectionResultTcpSslConnectionData(reference, data, length);
        CLock.getInstance().myUnlock();
    }

    /**
     * Closed, like Error, carries an error code and text; Error also carries the socket error.
     */
    public void ConnectionResultTcpSslConnectionClosed(int reference, int errorCode, String text) {
        CLock.getInstance().myLock();
        connectionResultTcpSslConnectionClosed(reference, errorCode, text);
        CLock.getInstance().myUnlock();
    }

    public void ConnectionResultUdpConnectionConnected(int reference) {
        CLock.getInstance().myLock();
        connectionResultUdpConnectionConnected(reference);
        CLock.getInstance().myUnlock();
    }

    public void ConnectionResultUdpConnectionError(int reference, int socketError, int errorCode, String text) {
        CLock.getInstance().myLock();
        connectionResultUdpConnectionError(reference, socketError, errorCode, text);
        CLock.getInstance().myUnlock();
    }

    public void ConnectionResultUdpConnectionData(int reference, byte[] data, int length) {
        CLock.getInstance().myLock();
        connectionResultUdpConnectionData(reference, data, length);
        CLock.getInstance().myUnlock();
    }

    public void ConnectionResultUdpConnectionClosed(int reference, int errorCode, String text) {
        CLock.getInstance().myLock();
        connectionResultUdpConnectionClosed(reference, errorCode, text);
        CLock.getInstance().myUnlock();
    }

    /**
     * A DNS query ends in either DnsQueryResultOk with the resolved address or DnsQueryResultError
     * with a text, both naming the queried host.
     */
    public void DnsQueryResultOk(int reference, String host, String ipAddress) {
        CLock.getInstance().myLock();
        dnsQueryResultOk(reference, host, ipAddress);
        CLock.getInstance().myUnlock();
    }

    public void DnsQueryResultError(int reference, String host, String error) {
        CLock.getInstance().myLock();
        dnsQueryResultError(reference, host, error);
        CLock.getInstance().myUnlock();
    }

    public void ConnectionMailResultOk(int reference) {
        CLock.getInstance().myLock();
        connectionMailResultOk(reference);
        CLock.getInstance().myUnlock();
    }

    public void ConnectionMailResultError(int reference, String info) {
        CLock.getInstance().myLock();
        connectionMailResultError(reference, info);
        CLock.getInstance().myUnlock();
    }

    /**
     * Takes no reference: it answers no request but asks the engine to reconnect.
     */
    public void ReconnectRequest() {
        CLock.getInstance().myLock();
        reconnectRequest();
        CLock.getInstance().myUnlock();
    }

    public void SetFastReconnect() {
        CLock.getInstance().myLock();
        setFastReconnect();
        CLock.getInstance().myUnlock();
    }

    /**
     * The engine's current override; an engine without one gives the defaults.
     */
    public TestConnectionServer GetTestConnectionServer() {
        // The lock covers the native read, and the null check and default holder below run before
        // finally releases it.
        CLock.getInstance().myLock();
        try {
            TestConnectionServer server = getTestConnectionServer();
            // A null from the engine becomes a new holder, so callers never see null: flags false,
            // port 0, address and vtpProxy empty.
            return server == null ? new TestConnectionServer() : server;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public TestServiceProcessor GetTestServiceProcessor() {
        CLock.getInstance().myLock();
        try {
            TestServiceProcessor processor = getTestServiceProcessor();
            return processor == null ? new TestServiceProcessor() : processor;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public TestVoipGateway GetTestVoipGateway() {
        CLock.getInstance().myLock();
        try {
            TestVoipGateway gateway = getTestVoipGateway();
            return gateway == null ? new TestVoipGateway() : gateway;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The arguments go to the engine one by one; nothing here checks them, and an empty address is
     * passed through as is.
     */
    public void SetTestConnectionServer(boolean useCustomSettings, String address, boolean overruleAddress, int port, boolean overrulePort,
                                        String vtpProxy, boolean overruleVtpProxy, boolean ssl, boolean vtp, boolean overruleSslVtp) {
        CLock.getInstance().myLock();
        setTestConnectionServer(useCustomSettings, address, overruleAddress, port, overrulePort, vtpProxy, overruleVtpProxy, ssl, vtp, overruleSslVtp);
        CLock.getInstance().myUnlock();
    }

    public void SetTestServiceProcessor(boolean useCustomSettings, String address, boolean overruleAddress) {
        CLock.getInstance().myLock();
        setTestServiceProcessor(useCustomSettings, address, overruleAddress);
        CLock.getInstance().myUnlock();
    }

    public void SetTestVoipGateway(boolean useCustomSettings, String address, boolean overruleAddress) {
        CLock.getInstance().myLock();
        setTestVoipGateway(useCustomSettings, address, overruleAddress);
        CLock.getInstance().myUnlock();
    }

    /**
     * Filled by the engine for GetTestConnectionServer; the field defaults here are what a caller
     * sees when the engine has none.
     */
    public static class TestConnectionServer {
        public boolean use_custom_settings;
        /**
         * Strings start as empty rather than null, so a default holder can be shown or compared
         * without null checks.
         */
        public String address = "";
        public boolean overrule_address;
        public int port;
        public boolean overrule_port;
        public String vtpProxy = "";
        public boolean overrule_vtpProxy;
        public boolean ssl;
        public boolean vtp;
        public boolean overrule_ssl_vtp;
    }

    /**
     * Only an address and its flag; SetTestServiceProcessor also takes useCustomSettings, which
     * this holder does not carry back.
     */
    public static class TestServiceProcessor {
        public String address = "";
        public boolean overrule_address;
    }

    public static class TestVoipGateway {
        public String address = "";
        public boolean overrule_address;
    }
}
