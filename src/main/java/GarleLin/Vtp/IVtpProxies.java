package GarleLin.Vtp;

import java.util.List;

/**
 * Storage of proxies, client settings and well-known server addresses, reached through VtpProxies.
 */
public interface IVtpProxies {
    /**
     * Fills the list it is given instead of returning a new one.
     */
    boolean LoadProxies(List<Proxy> proxies);
    void SaveProxies(Proxy[] proxies);
    void SetClientSetting(Setting clientSetting);
    void SetWellKnownServerAddressList(String callTabServerType, Destination[] wellKnownServerDestination);
}
