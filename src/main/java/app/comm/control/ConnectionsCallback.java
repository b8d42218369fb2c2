package app.comm.control;

import GarleLin.Connections.IConnections;

import shared.MobileVoip.ConnectionType;

import transport.sockets.DnsResolver;
import transport.sockets.SslSocketManager;
import transport.sockets.TcpSocketManager;
import transport.sockets.UdpSocketManager;

/**
 * The connectivity handler: it answers the engine's connection requests, takes the socket and DNS
 * results, and gives the call controller and the media handler the link state and the per-call Wi-Fi
 * lock. AppConnectivityControl implements it.
 */
public interface ConnectionsCallback extends IConnections, TcpSocketManager.Listener, SslSocketManager.Listener,
        UdpSocketManager.Listener, DnsResolver.Listener {

    String getNativeCellularNetworkType();

    void fastReconnect();

    void setUdpDataSuppressed(boolean bSuppressed);

    ConnectionType getInternetConnectionType();

    /**
     * The lock is per call, so each enable is matched by releaseWifiLock when that call ends.
     */
    void enableWifiLock();

    void releaseWifiLock();
}
