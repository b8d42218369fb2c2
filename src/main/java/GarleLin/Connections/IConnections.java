/*
 * Network and device work the engine hands to the app: opening TCP, SSL and UDP connections, DNS
 * queries, mails and web requests, plus read-only facts about the current network, SIM and app
 * state. Each request that starts work takes the engine's system reference and returns a boolean;
 * the outcome arrives later through the Connections wrapper carrying the same reference.
 */
package GarleLin.Connections;

import java.util.List;

/**
 * Network work the engine asks the app to do. Each request carries the engine's reference, and
 * its result goes back through Connections.
 */
public interface IConnections {
    /**
     * Only connection cancellation reports back a boolean; the DNS, mail and web cancels return
     * nothing.
     */
    boolean IConnectionsCancelConnection(int iSystemReference);
    void IConnectionsCancelDnsQuery(int iSystemReference);
    void IConnectionsCancelMail(int iSystemReference);
    void IConnectionsCancelWebRequest(int iSystemReference);
    boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName);
    String IConnectionsDnsSystemGetDnsServerIpAddresses();
    int IConnectionsGetCurrentInternetConnectionType();
    String IConnectionsGetCurrentNativeCellularNetworkType();
    String IConnectionsGetCurrentNetworkCountryIso();
    String IConnectionsGetCurrentNetworkCountryOperator();
    String IConnectionsGetCurrentSimCountryIso();
    String IConnectionsGetCurrentSimCountryOperator();
    String IConnectionsGetCurrentWifiBssid();
    String IConnectionsGetCurrentWifiSsid();
    int IConnectionsGetSignalStrength();
    boolean IConnectionsIsAppInBackground();
    boolean IConnectionsIsDataConnectionAvailable();
    boolean IConnectionsIsRoaming();
    /**
     * Sends on the connection opened under this reference; size is passed beside the array.
     */
    void IConnectionsSendData(int iSystemReference, byte[] data, int size);
    boolean IConnectionsStartMail(int iSystemReference, String sToAddress, String sTitle, String sBody);
    boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName);
    boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr);
    boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr);
    boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl);
    boolean IConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean bUseServer, List<String> hostUrls, String hostUrl, byte[] bybarrInputData);
    boolean IConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] bybarrInputData);
}
