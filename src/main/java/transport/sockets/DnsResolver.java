/*
 * Each query runs getByName on its own daemon thread and calls the listener from that thread. A
 * fresh token object per query, stored under the system reference, decides whether the result is
 * delivered. Calling cancel, or making a newer query for the same reference, removes or replaces
 * that token, and the thread's conditional remove then fails.
 */
package transport.sockets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import shared.MobileVoip.MobileApplication;

/**
 * Resolves the names the engine asks for through the system resolver, one query a thread, and hands
 * the first address back under the engine's system reference. A cancelled query reports nothing.
 */
public class DnsResolver {

    public interface Listener {
        void onDnsSuccess(int iSystemReference, String sHostName, String sIpAddress);

        void onDnsError(int iSystemReference, String sHostName, String sError);
    }

    private static final DnsResolver instance = new DnsResolver();

    /**
     * Maps each system reference to the token of its current query.
     */
    private final Map<Integer, Object> m_figaQueries = new ConcurrentHashMap<Integer, Object>();

    public static DnsResolver getInstance() {
        return instance;
    }

    public void query(final int iSystemReference, final String sHostName, final Listener pListener) {
        final Object pQuery = new Object();
        m_figaQueries.put(iSystemReference, pQuery);

        Thread pThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getByName gives one address; for a literal IP it returns the literal itself
                    // after only a validity check.
                    String sIpAddress = InetAddress.getByName(sHostName).getHostAddress();

                    // Removing with the token succeeds only while this query is still the current
                    // one. A superseded or cancelled query therefore drops its result, and a
                    // second attempt can never report it twice.
                    if (m_figaQueries.remove(iSystemReference, pQuery))
                        pListener.onDnsSuccess(iSystemReference, sHostName, sIpAddress);
                } catch (UnknownHostException ex) {
                    if (m_figaQueries.remove(iSystemReference, pQuery))
                        pListener.onDnsError(iSystemReference, sHostName, ex.toString());
                }
            }
        }, "DnsResolver-" + iSystemReference);

        pThread.setDaemon(true);
        pThread.start();
    }

    public void cancel(int iSystemReference) {
        m_figaQueries.remove(iSystemReference);
    }

    /**
     * The DNS servers of the device's networks, comma separated, each once.
     */
    public String getDnsServerIpAddresses() {
        // Keeps the order in which servers are first seen and drops duplicates, e.g. two networks
        // that list the same server give it once.
        Set<String> pServers = new LinkedHashSet<String>();
        ConnectivityManager conMgr = (ConnectivityManager) MobileApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr != null) {
            for (Network pNetwork : conMgr.getAllNetworks()) {
                LinkProperties pProperties = conMgr.getLinkProperties(pNetwork);

                if (pProperties != null) {
                    for (InetAddress pServer : pProperties.getDnsServers())
                        pServers.add(pServer.getHostAddress());
                }
            }
        }

        // With no connectivity manager or no servers, this is an empty string.
        return TextUtils.join(",", pServers);
    }
}
