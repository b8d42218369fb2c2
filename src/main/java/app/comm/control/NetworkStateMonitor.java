package app.comm.control;

import android.content.Context;

import solredor.MobileVoip.NonWidgets.NetworkInfoUtils;

/**
 * Asks the platform for the network state each time, so the answer is never stale.
 */
public class NetworkStateMonitor implements NetworkState {

    private final Context m_context;

    public NetworkStateMonitor(Context context) {
        m_context = context;
    }

    @Override
    public boolean isAvailable() {
        // A new platform query on every call, so callers should not call this in tight loops.
        return NetworkInfoUtils.isNetworkAvailable(m_context);
    }
}
