/*
 * Passes proxy lists, well-known hosts and client settings between Java and native code, with
 * every public operation holding the shared CLock for its whole body. The native methods are
 * called directly, while the other methods forward to MobileApplication.instance instead.
 * LoadProxies is the only path that carries data from the Java side back to native code: it reads
 * the stored proxies into a list and hands them over as three parallel arrays through
 * setLoadProxiesArrayResult. A single instance is created lazily by getInstance.
 */
package GarleLin.Vtp;

import GarleLin.CLock;

import app.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class VtpProxies {
    /**
     * Set on the first getInstance call and reused afterwards; the private constructor leaves
     * getInstance as the only way to obtain an object.
     */
    private static VtpProxies instance = null;
    public native void addProxies(Proxy[] proxies);
    public native void addWellKnownHosts(Dns[] wellKnownHosts);
    /**
     * Index i of serviceNames, ipAddreses and ports describes the same proxy, and count equals the
     * length of each array.
     */
    private native void setLoadProxiesArrayResult(String[] serviceNames, String[] ipAddreses, int[] ports, int count);

    public static VtpProxies getInstance() {
        if (instance==null)  {
            instance = new VtpProxies();
        }
        return instance;
    }

    private VtpProxies() {
    }

    /**
     * Holds CLock across the native addProxies call so it runs one at a time with the other CLock
     * users in this class.
     */
    public void AddProxies(Proxy[] proxies) {
        CLock.getInstance().myLock();
        addProxies(proxies);
        CLock.getInstance().myUnlock();
    }

    public void AddWellKnownHosts(Dns[] wellKnownHosts) {
        CLock.getInstance().myLock();
        addWellKnownHosts(wellKnownHosts);
        CLock.getInstance().myUnlock();
    }

    // Loads the stored proxies and hands them to the native side as parallel arrays.
    public boolean LoadProxies() {
        // The lock is taken before the try, and the finally releases it on both the true and false
        // return paths.
        CLock.getInstance().myLock();
        DebugLog.begin();
        try {
            List<Proxy> tmpProxies = new ArrayList<>();
            // The arrays are built and sent to native code only when the load reports success; on
            // failure the native side is not called and false is returned.
            if (MobileApplication.instance.LoadProxies(tmpProxies)) {
                String[] serviceNames = new String[tmpProxies.size()];
                String[] ipAddreses = new String[tmpProxies.size()];
                int[] ports = new int[tmpProxies.size()];
                // One counter indexes all three arrays together so their entries stay aligned; an
                // empty list yields zero-length arrays and a count of 0.
                int i = 0;

                for (Proxy proxy : tmpProxies) {
                    serviceNames[i] = proxy.getServiceName();
                    ipAddreses[i] = proxy.getIPAddress();
                    ports[i] = proxy.getPort();
                    i++;
                    DebugLog.log(this, "LoadProxies: serviceName=%s, ipAddress=%s, port=%d\n", proxy.getServiceName(), proxy.getIPAddress(), proxy.getPort());
                }

                // For example, two loaded proxies produce three arrays of length 2 and a count of
                // 2.
                setLoadProxiesArrayResult(serviceNames, ipAddreses, ports, tmpProxies.size());
                return true;
            } else {
                DebugLog.log(this, "LoadProxies: failed!");
                return false;
            }
        } finally {
            DebugLog.end();
            CLock.getInstance().myUnlock();
        }
    }

    public void SetClientSetting(Setting clientSetting) {
        CLock.getInstance().myLock();
        DebugLog.begin();
        try {
            MobileApplication.instance.SetClientSetting(clientSetting);
        } finally {
            DebugLog.end();
            CLock.getInstance().myUnlock();
        }
    }

    public native void setClientSettings(Setting[] clientSettings);
    /**
     * Same lock pattern as AddProxies, wrapping the native setClientSettings declared just above.
     */
    public void SetClientSettings(Setting[] clientSettings) {
        CLock.getInstance().myLock();
        setClientSettings(clientSettings);
        CLock.getInstance().myUnlock();
    }

    public void SetWellKnownServerAddressList(String callTabServerType, Destination[] wellKnownServerDestination) {
        CLock.getInstance().myLock();
        DebugLog.begin();
        try {
            MobileApplication.instance.SetWellKnownServerAddressList(callTabServerType, wellKnownServerDestination);
        } finally {
            DebugLog.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Saves through MobileApplication.SaveProxies without calling any native method.
     */
    public void StoreProxies(Proxy[] proxies) {
        CLock.getInstance().myLock();
        DebugLog.begin();
        try {
            MobileApplication.instance.SaveProxies(proxies);
        } finally {
            DebugLog.end();
            CLock.getInstance().myUnlock();
        }
    }
}
