/*
 * Connects the Connections engine to Android networking in both directions. Wi-Fi, connectivity
 * and telephony events update the Wi-Fi and mobile connected flags and can ask Connections for a
 * reconnect. The engine's requests for TCP, UDP and SSL sockets, DNS lookups, web requests and
 * mail are passed to the socket managers, DnsResolver, WebRequestManager or a mail thread, and
 * their results come back through the on... callbacks, which report to Connections. Each request
 * is keyed by an integer system reference, and the socket type of each open reference is kept in
 * m_figaSocketTypes so that sends, cancels and shutdown reach the right manager. startMonitoring
 * must run before any event is tracked, and stopMonitoring closes every tracked socket; many steps
 * run under the shared CLock.
 */
package app.comm.control;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.Overview.StateRegister;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.NonWidgets.NetworkInfoUtils;
import solredor.MobileVoip.NonWidgets.domainfronting.WebRequestCallback;
import solredor.MobileVoip.NonWidgets.domainfronting.WebRequestManager;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipGain.R;

import transport.sockets.DnsResolver;
import transport.sockets.SslSocketManager;
import transport.sockets.TcpSocketManager;
import transport.sockets.UdpSocketManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shared.MobileVoip.AppLog;
import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;

/**
 * This object is passed as the callback to every socket manager and DnsResolver call, so their
 * connect, data, close, error and DNS results all arrive at its on... methods.
 */
public class AppConnectivityControl implements ConnectionsCallback {

    /* ========= PROPERTIES ========= */

    private boolean m_bCallRescueEnabled = false;
    /**
     * Used for system services, receiver registration, permission checks, resource strings and
     * starting the mail chooser, so it must stay valid for as long as monitoring runs.
     */
    private Context m_context;
    /**
     * True once a Wi-Fi network has been seen fully connected. It is cleared by disconnect
     * broadcasts, by exceptions in the receiver and by IConnectionsIsDataConnectionAvailable.
     */
    private boolean m_bWifiConnected = false;
    /**
     * The mobile counterpart of m_bWifiConnected. manageConnection reads both flags to decide
     * whether losing one link can be ignored because the other is still up.
     */
    private boolean m_bMobileConnected = false;
    /**
     * Set by startMonitoring and cleared after the first Wi-Fi-enabled or typed connectivity
     * broadcast is handled. While it is true, a newly connected network only updates the flags and
     * does not ask Connections to reconnect.
     */
    private boolean m_bStartupPhase = false;
    private boolean bOnline = false;
    /**
     * Last connection type that was computed; both setConnectionType and getInternetConnectionType
     * overwrite it.
     */
    private ConnectionType m_eInternetConnectionType = ConnectionType.connectionTypeUnknown;
    /**
     * Created and registered in startMonitoring, unregistered in stopMonitoring.
     */
    private ConnectivityReceiver m_rConnectivityReceiver;
    private EmptyReceiver m_pEmptyReceiver = null;
    private SignalStrengthListener m_pSignalListener = null;
    private MobileDataStateListener m_pDataStateListener = null;
    /**
     * Decimal string of a TelephonyManager network type constant, for example "0" for
     * NETWORK_TYPE_UNKNOWN. It is null until startMonitoring, the data state listener or
     * getNativeCellularNetworkType fills it.
     */
    private String m_sNativeCellularNetworkType;
    /**
     * Raw reading from getGsmSignalStrength, not the dBm value that SignalStrengthListener
     * computes.
     */
    private int m_iNativeSignalStrength;
    /**
     * Maps each open system reference to the manager that owns its socket. Entries are added
     * before the connect call and removed on close, cancel and TCP or SSL errors; stopMonitoring
     * clears the whole map.
     */
    private HashMap<Integer, SocketType> m_figaSocketTypes = new HashMap<Integer, SocketType>();
    /**
     * When true, onUdpData drops incoming UDP data instead of passing it to Connections.
     */
    private boolean m_bUdpDataSuppressed = false;
    /**
     * Held only while enableWifiLock found a Wi-Fi connection; releaseWifiLock releases it and
     * sets it back to null.
     */
    private WifiManager.WifiLock m_pWifiLock = null;
    /**
     * Reference of the most recent TCP or SSL connection start; UDP starts do not change it.
     * setTestMode closes the socket under this reference.
     */
    private int m_iSystemReference;
    /**
     * While true, new TCP and SSL connections go to a fixed test host and port instead of the
     * requested ones.
     */
    private boolean m_bTestMode;
    /**
     * Set through setUiNotifier; MailSender uses it to show the no-mail-client toast.
     */
    private ConfigEvent m_rUiNotifier;
    /**
     * Remembers that enableWifiLock switched Wi-Fi off, so that releaseWifiLock switches it back
     * on only in that case.
     */
    private boolean m_bWifiDisbledByApp = false;
    /**
     * Mail senders still running, keyed by system reference; an entry is added after a successful
     * start and removed once a result has been reported.
     */
    Map<Integer, MailSender> m_figaMailSender = new HashMap<Integer, MailSender>();


    /* ====== CONNECTIVITY RECEIVERS ====== */

    private class EmptyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Turns Wi-Fi state and connectivity broadcasts into updates of the connected flags. It can
     * reach a reconnect through handleConnectionChange and manageConnection, and it ends the
     * startup phase.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()]");

            try {
                Bundle extras = intent.getExtras();
                String sAction = intent.getAction();

                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] => ACTION: " + sAction);

                // When BaseActivity.isAppStarted() returns true, every broadcast is ignored and
                // the flags stay unchanged.
                if (BaseActivity.isAppStarted())
                    return;

                // The action is matched with contains, and only the ENABLED state is acted on;
                // DISABLED, ENABLING and other states fall through without any change.
                if ((sAction != null) && (sAction.contains(WifiManager.WIFI_STATE_CHANGED_ACTION))) {
                    if (extras.containsKey(WifiManager.EXTRA_WIFI_STATE)) {
                        int iState = extras.getInt(WifiManager.EXTRA_WIFI_STATE);

                        if (iState == WifiManager.WIFI_STATE_ENABLED) {
                            // A Wi-Fi state broadcast carries no NetworkInfo, so the currently
                            // active network is looked up instead. It may be a mobile network, and
                            // handleConnectionChange dispatches on its type.
                            ConnectivityManager conMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo active = conMgr.getActiveNetworkInfo();

                            if (active != null)
                                handleConnectionChange(active);
                            else {
                                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? -- state: " + iState);
                                m_bWifiConnected = false;
                            }

                            // Any Wi-Fi-enabled broadcast ends the startup phase, whether or not
                            // network info was found.
                            m_bStartupPhase = false;
                        }
                    } else
                        Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? --");
                } else if ((sAction != null) && (sAction.contains(ConnectivityManager.CONNECTIVITY_ACTION))) {
                    // A true EXTRA_NO_CONNECTIVITY clears both flags and returns early, which
                    // leaves m_bStartupPhase as it was.
                    if (extras.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                        boolean bDisconnected = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);

                        if (bDisconnected) {
                            Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (noConnectivity) => NETWORK IS DISCONNECTED!");
                            m_bWifiConnected = false;
                            m_bMobileConnected = false;

                            return;
                        }
                    }

                    // Only Wi-Fi and mobile broadcasts are handled; for other types, such as
                    // Ethernet, the flags and the startup phase stay unchanged.
                    if (extras.containsKey(ConnectivityManager.EXTRA_NETWORK_TYPE)) {
                        if (extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) == ConnectivityManager.TYPE_WIFI) {
                            Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Wifi)");
                            // The NetworkInfo taken from the extras describes the network this
                            // broadcast is about, which is not always the active network.
                            NetworkInfo active = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);

                            if (active != null) {
                                handleConnectionChange(active);
                            } else {
                                // Without network info both flags are cleared, even though the
                                // broadcast named only one network type.
                                m_bWifiConnected = false;
                                m_bMobileConnected = false;
                            }

                            m_bStartupPhase = false;

                        } else if (extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) == ConnectivityManager.TYPE_MOBILE) {
                            Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Mobile)");
                            NetworkInfo active = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);

                            if (active != null) {
                                handleConnectionChange(active);
                            } else {
                                m_bWifiConnected = false;
                                m_bMobileConnected = false;
                            }

                            m_bStartupPhase = false;
                        }
                    }
                } else {
                    // Actions that contain neither registered string, such as Wi-Fi
                    // NETWORK_STATE_CHANGED_ACTION, end up here and only log.
                    Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] DO NOTHING -> Socket will take care?");
                }

            } catch (Exception pEx) {
                // Any exception, including a broadcast without extras, leaves both links marked as
                // down.
                m_bWifiConnected = false;
                m_bMobileConnected = false;
                Logger.warn("CONNECTION", "[AppConnectivityControl::ConnectionMonitor::onReceive] Exception: " + pEx.getMessage());
            }
        }
    }

    /**
     * Publishes GSM signal readings to StateRegister and stores the raw value for
     * currentSignalStrength.
     */
    private class SignalStrengthListener extends PhoneStateListener {

        @Override
        @SuppressLint("NewApi")
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {

            // The handler runs under the shared CLock, and the finally block releases it even when
            // reading the signal throws.
            CLock.getInstance().myLock();

            try {
                super.onSignalStrengthsChanged(signalStrength);

                int iAsu = signalStrength.getGsmSignalStrength();

                int iDBm = 0;

                // ASU 0 to 31 maps linearly to dBm, for example 15 gives -113 + 30 = -83. Any
                // other reading, such as 99, leaves iDBm at 0.
                if ((iAsu >= 0) && (iAsu <= 31))   // 0-31 regular range
                    iDBm = -113 + (2 * iAsu);

                ConnectivityManager conMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = conMgr.getActiveNetworkInfo();


                // StateRegister is only written while MobileApplication reports that it is
                // running, but the stored strength below is updated in every case.
                if (MobileApplication.instance.isRunning()) {
                    StateRegister.instance.Set("GSM", "Strength", signalStrength.getGsmSignalStrength());
                    StateRegister.instance.Set("GSM", "dBm", iDBm);
                    StateRegister.instance.Set("GSM", "BitErrorRate", signalStrength.getGsmBitErrorRate());
                    StateRegister.instance.Set("GSM", "NetworkType", (active != null) && (active.getTypeName() != null) ? active.getTypeName() : "");
                    StateRegister.instance.Set("GSM", "SubType", (active != null) && (active.getSubtypeName() != null) ? active.getSubtypeName() : "");
                }

                // The raw ASU reading is stored here (15 in the example above), not iDBm.
                setSignalStrength(signalStrength.getGsmSignalStrength());

            } catch (Exception ex) {
                Logger.warn("CONNECTION", "Exception occured, error: " + ex.getMessage());
            } finally {
                CLock.getInstance().myUnlock();
            }
        }

    }

    /**
     * Records the cellular network type whenever the mobile data connection state changes, and
     * logs a readable form of the change.
     */
    private class MobileDataStateListener extends PhoneStateListener {

        /**
         * Maps platform network type constants to a generation label used only in the diagnostics
         * log; constants not listed here, including newer ones, give "Unknown".
         */
        private String describeNetworkType(int networkType){
            switch(networkType){
                case TelephonyManager.NETWORK_TYPE_1xRTT: {
                    return "2G";
                }
                case TelephonyManager.NETWORK_TYPE_CDMA: {
                    return "2G";
                }
                case TelephonyManager.NETWORK_TYPE_EDGE: {
                    return "2G";
                }
                case TelephonyManager.NETWORK_TYPE_EHRPD: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_0: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_GPRS: {
                    return "2G";
                }
                case TelephonyManager.NETWORK_TYPE_HSDPA: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_HSPA: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_HSPAP: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_HSUPA: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_IDEN: {
                    return "2G";
                }
                case TelephonyManager.NETWORK_TYPE_LTE: {
                    return "4G";
                }
                case TelephonyManager.NETWORK_TYPE_UMTS: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                    return "Unknown";
                }
            }

            return "Unknown";
        }

        /**
         * Unlike the outer describeDataState, this version returns "DATA_UNKNOWN" rather than an
         * empty string for unrecognised values.
         */
        private String describeDataState(int dataState) {
            String sResult = "";

            switch (dataState) {
                case TelephonyManager.DATA_CONNECTED:
                    sResult = "DATA_CONNECTED";
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    sResult = "DATA_CONNECTING";
                    break;
                case TelephonyManager.DATA_DISCONNECTED:
                    sResult = "DATA_DISCONNECTED";
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    sResult = "DATA_SUSPENDED";
                    break;
                case TelephonyManager.DATA_UNKNOWN:
                    sResult = "DATA_UNKNOWN";
                    break;
                default:
                    sResult = "DATA_UNKNOWN";
            }

            return sResult;
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {

            // Both log calls run before the CLock is taken, so they are written even while another
            // thread holds it.
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "mob conn type: " + describeNetworkType(networkType) + " (" + networkType + ") , state: " + describeDataState(state));
            ServiceLog.log("[MobileDataNetworkTypeListener::sNativeCellularNetworkType()] -= MOBILE STATUS CHANGED =- state: " + describeDataState(state));

            CLock.getInstance().myLock();
            DebugLog.enter();

            try {
                super.onDataConnectionStateChanged(state, networkType);
                // The type is stored as a decimal string, which replaces any value filled in
                // lazily by getNativeCellularNetworkType.
                String neco = Integer.toString(networkType);
                DebugLog.trace(this, "Changed => Native Network Type: %s", neco);
                AppConnectivityControl.this.setCellularNetworkType(neco);
            } finally {
                DebugLog.leave();
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * Tells which socket manager owns a system reference in m_figaSocketTypes.
     */
    enum SocketType {
        eTcp, eUdp, eSsl
    }

    /* ========= CONTRUCTOR ========= */

    public AppConnectivityControl(Context context) {
        // The constructor only stores the context; no receiver or listener is active until
        // startMonitoring runs.
        m_context = context;
    }


    /* ========= PRIVATE MEHTODS ========= */

    private String queryNetworkTypeString() {

        // Reads the current cellular network type as a decimal string under the CLock.
        CLock.getInstance().myLock();
        DebugLog.enter();

        String sReturn = null;

        try {
            TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);

            int iNetworkType = 0;

            // Without READ_PHONE_STATE the phone is not queried and NETWORK_TYPE_UNKNOWN is
            // returned as "0"; unlike getNativeCellularNetworkType, this path does not check tm
            // for null.
            iNetworkType = ContextCompat.checkSelfPermission(m_context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ? TelephonyManager.NETWORK_TYPE_UNKNOWN : tm.getNetworkType();

            sReturn = Integer.toString(iNetworkType);

            DebugLog.trace(this, "Native Network Type: %s", sReturn);
        } finally {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }

        return sReturn;
    }


    /**
     * Sends a NetworkInfo to manageConnection together with the matching connected flag and stores
     * the result back into that flag. Network types other than mobile and Wi-Fi change nothing.
     */
    private void handleConnectionChange(NetworkInfo active) {

        NetworkInfo.State pState = active.getState();
        NetworkInfo.DetailedState pDetailedState = active.getDetailedState();
        String sTypeName = active.getTypeName();
        String sSybtypeName = active.getSubtypeName();
        int iType = active.getType();
        String sExtraInfo = active.getExtraInfo();

        switch (iType) {
            // MOBILE CONNECTION
            case ConnectivityManager.TYPE_MOBILE: {
                ServiceLog.log("[" + AppConnectivityControl.class.getName()
                        + "::handleConnection()] -= STATUS CHANGED =- MOBILE"
                        + " -> type: " + sTypeName + "(" + sSybtypeName + ")"
                        + ", Network state: " + pState + "/" + pDetailedState
                        + ", Extra info: " + active.getExtraInfo()
                        + ", Wifi connected: " + m_bWifiConnected + ", Mobile connected: " + m_bMobileConnected);

                // The flag is replaced by manageConnection's result, which may also start a
                // reconnect.
                m_bMobileConnected = manageConnection(m_bMobileConnected, pState, pDetailedState, iType);
                break;
            }

            // WIFI CONNECTION
            case ConnectivityManager.TYPE_WIFI: {
                ServiceLog.log("[" + AppConnectivityControl.class.getName()
                        + "::handleConnection()] -= STATUS CHANGED =- WIFI"
                        + " -> type: " + sTypeName + "(" + sSybtypeName + ")"
                        + ", Network state: " + pState + "/" + pDetailedState
                        + ", Extra info: " + sExtraInfo
                        + ", Wifi connected: " + m_bWifiConnected + ", Mobile connected: " + m_bMobileConnected);

                // Same pattern as the mobile case: the returned value becomes the new Wi-Fi flag.
                m_bWifiConnected = manageConnection(m_bWifiConnected, pState, pDetailedState, iType);
                break;
            }
        }
    }

    /**
     * Probes the Wi-Fi radio state and the mobile data state directly and sets the connected flags
     * as a side effect. It returns true if Wi-Fi is enabled or mobile data is connected, and
     * IConnectionsIsDataConnectionAvailable calls it only for those side effects.
     */
    private boolean updateConnectionState() {
        boolean bConnected = false;

        int iWifiState = WifiManager.WIFI_STATE_UNKNOWN;
        int iMobileState = TelephonyManager.DATA_UNKNOWN;

        WifiManager wifiManager = (WifiManager) m_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);

        if (wifiManager != null) {
            iWifiState = wifiManager.getWifiState();
            if (iWifiState == WifiManager.WIFI_STATE_ENABLED) {
                m_bWifiConnected = false;
                bConnected = true;
            }
        }

        if (telephonyManager != null) {
            iMobileState = telephonyManager.getDataState();

            // Only DATA_CONNECTED sets the mobile flag here; other data states leave it as it was
            // rather than clearing it.
            if (iMobileState == TelephonyManager.DATA_CONNECTED) {
                m_bMobileConnected = true;
                bConnected = true;
            }
        }

        Logger.debug("CONNECTION", "[isConnectionAvailable()] bConnected: " + bConnected + ", wifiState: " + describeWifiState(iWifiState) + ", mobileState: " + describeDataState(iMobileState));
        return bConnected;
    }

    /**
     * Works out the new value of one connected flag from its old value and the reported state. It
     * acts only on two edges: not connected to fully connected (State and DetailedState both
     * CONNECTED), and connected to DISCONNECTED. Every other combination returns bConnected
     * unchanged.
     */
    private boolean manageConnection(boolean bConnected, NetworkInfo.State pState, NetworkInfo.DetailedState pDetailedState, int iType) {

        Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] bConnected: " + bConnected + ", state: " + pState + ", iType: " + iType + ", m_bWifiConnected: " + m_bWifiConnected + ", m_bMobileConnected: " + m_bMobileConnected);

        // For example, after startup a Wi-Fi report of CONNECTED/CONNECTED while the flag is false
        // returns true, and, if isAppStarted() is false, triggers a reconnect.
        if (!bConnected && pState == NetworkInfo.State.CONNECTED && pDetailedState == NetworkInfo.DetailedState.CONNECTED) {
            bConnected = true;

            if (!BaseActivity.isAppStarted()) {
                if (!m_bStartupPhase) {
                    // The reconnect request runs under the shared CLock.
                    CLock.getInstance().myLock();

                    Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Try to ReConnect");
                    Connections.getInstance().ReconnectRequest();

                    CLock.getInstance().myUnlock();
                } else {
                    // During the startup phase the flag is set here directly and the reconnect is
                    // skipped; the caller then stores the same true value again.
                    if (iType == ConnectivityManager.TYPE_MOBILE) {
                        m_bMobileConnected = bConnected;
                    } else if (iType == ConnectivityManager.TYPE_WIFI) {
                        m_bWifiConnected = bConnected;
                    }

                    Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Skip ReConnect -> Startup phase, m_bWifiConnected: " + m_bWifiConnected + ", m_bMobileConnected: " + m_bMobileConnected);
                }
            }
        } else if (bConnected && pState == NetworkInfo.State.DISCONNECTED) {
            // From here the flag always becomes false; the two branches below differ only in their
            // logging.
            bConnected = false;

            // A mobile link lost while Wi-Fi is still up returns false at once and logs that
            // closing is ignored.
            if ((iType == ConnectivityManager.TYPE_MOBILE) && m_bWifiConnected) {
                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_MOBILE] IGNORE Close Connection");
                return false;
            } else if ((iType == ConnectivityManager.TYPE_WIFI) && m_bMobileConnected) {
                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_WIFI] IGNORE Close Connection");
            }
        }

        return bConnected;
    }

    /**
     * Readable data state for the updateConnectionState log; values outside the five listed cases
     * give an empty string.
     */
    private String describeDataState(int dataState) {
        String sResult = "";

        switch (dataState) {
            case TelephonyManager.DATA_CONNECTED:
                sResult = "DATA_CONNECTED";
                break;
            case TelephonyManager.DATA_CONNECTING:
                sResult = "DATA_CONNECTING";
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                sResult = "DATA_DISCONNECTED";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                sResult = "DATA_SUSPENDED";
                break;
            case TelephonyManager.DATA_UNKNOWN:
                sResult = "DATA_UNKNOWN";
                break;
        }

        return sResult;
    }

    /**
     * Readable Wi-Fi radio state for the same log; unlisted values stay "WIFI_STATE_UNKNOWN".
     */
    private String describeWifiState(int wifiState) {
        String sResult = "WIFI_STATE_UNKNOWN";

        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                sResult = "WIFI_STATE_DISABLED";
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                sResult = "WIFI_STATE_DISABLING";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                sResult = "WIFI_STATE_ENABLED";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                sResult = "WIFI_STATE_ENABLING";
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                sResult = "WIFI_STATE_UNKNOWN";
                break;
        }

        return sResult;
    }

    /**
     * Stores the connection type under the CLock and writes it to the diagnostics log; eType must
     * not be null because toString is called on it.
     */
    private void setConnectionType(ConnectionType eType) {

        CLock.getInstance().myLock();
        DebugLog.enter();

        try {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "conn type: " + eType.toString());

            m_eInternetConnectionType = eType;

            DebugLog.trace(this, "m_eInternetConnectionType: %d", m_eInternetConnectionType.getValue());
        } finally {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Stores the cellular type string under the CLock and logs it. The value is used as given, so
     * null is accepted and later makes getNativeCellularNetworkType query the phone again.
     */
    private void setCellularNetworkType(String sType) {

        CLock.getInstance().myLock();
        DebugLog.enter();

        try {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "cellular type: " + sType);

            m_sNativeCellularNetworkType = sType;

            DebugLog.trace(this, "m_sNativeCellularNetworkType: %s", m_sNativeCellularNetworkType);
        } finally {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Despite the parameter name, callers pass the raw GSM ASU reading here.
     */
    private void setSignalStrength(int iDecibels) {

        CLock.getInstance().myLock();
        DebugLog.enter();

        try {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, String.format(Locale.US, "signal strength: %d", iDecibels));

            m_iNativeSignalStrength = iDecibels;

            DebugLog.trace(this, "m_iNativeSignalStrength: %d", m_iNativeSignalStrength);
        } finally {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Maps a ConnectivityManager type constant to a ConnectionType. All mobile variants become
     * cellular, Bluetooth, WiMAX and dummy become no-internet, and any constant not listed, such
     * as TYPE_VPN, stays connectionTypeUnknown.
     */
    private ConnectionType toConnectionType(int iPlatformConstant) {
        ConnectionType eType = ConnectionType.connectionTypeUnknown;

        CLock.getInstance().myLock();
        DebugLog.enter();

        try {
            switch (iPlatformConstant) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL: {
                    eType = ConnectionType.connectionTypeCellular;
                    break;
                }
                case ConnectivityManager.TYPE_WIFI:
                    eType = ConnectionType.connectionTypeWiFi;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    eType = ConnectionType.connectionTypeEthernet;
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_DUMMY: {
                    eType = ConnectionType.connectionTypeNoInternet;
                    break;
                }
            }
        } finally {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }

        return eType;
    }


    /* ========= PUBLIC MEHTODS ========= */

    public void setTestMode(boolean bTestMode) {
        // Turning test mode on closes the connection under the last TCP or SSL reference at once
        // with forceClose and drops its entry; a UDP entry under that reference is left open.
        // Turning it off only clears the flag.
        if (bTestMode) {
            SocketType eSocketType = m_figaSocketTypes.get(m_iSystemReference);
            if (eSocketType != null) {
                switch (eSocketType) {
                    case eTcp:
                        TcpSocketManager.getInstance().forceClose(m_iSystemReference);
                        m_figaSocketTypes.remove(m_iSystemReference);
                        break;
                    case eSsl:
                        SslSocketManager.getInstance().forceClose(m_iSystemReference);
                        m_figaSocketTypes.remove(m_iSystemReference);
                        break;
                }
            }
        }

        m_bTestMode = bTestMode;
    }

    /**
     * Returns the raw ASU reading last stored by the signal listener, or 0 if no reading has
     * arrived yet.
     */
    public int currentSignalStrength() {
        return m_iNativeSignalStrength;
    }

    /**
     * Only rUiNotifier is kept. If it is still null when MailSender needs a toast, the exception
     * is caught in run and reported as a mail error.
     */
    public void setUiNotifier(ConnectionsHost pHost, ConfigEvent rUiNotifier) {
        m_rUiNotifier = rUiNotifier;
    }

    @Override
    public String getNativeCellularNetworkType() {
        // Fills the value lazily the first time it is asked for. Without READ_PHONE_STATE or a
        // TelephonyManager it stores "0", the string form of NETWORK_TYPE_UNKNOWN, and that value
        // is kept until a listener replaces it.
        if (null == m_sNativeCellularNetworkType) {
            TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);

            int iNetworkType = 0;

            iNetworkType = tm != null && ContextCompat.checkSelfPermission(m_context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ? tm.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;

            m_sNativeCellularNetworkType = Integer.toString(iNetworkType);
        }

        return m_sNativeCellularNetworkType;
    }

    /**
     * Records the starting connection and cellular type, enters the startup phase, registers the
     * broadcast receiver and both telephony listeners, and reads the call rescue setting. All of
     * this runs under the CLock.
     */
    public void startMonitoring() {
        CLock.getInstance().myLock();
        DebugLog.enter();

        try {
            ConnectivityManager conMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = conMgr.getActiveNetworkInfo();

            // Check if Internet connection is online
            if ((active != null) && (active.isConnectedOrConnecting())) {
                setConnectionType(toConnectionType(active.getType()));
                setCellularNetworkType(queryNetworkTypeString());

                if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                }
            } else {
                // With no usable network, the cellular type is also reset to the string form of
                // NETWORK_TYPE_UNKNOWN.
                setConnectionType(ConnectionType.connectionTypeNoInternet);
                setCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
            }

            // The startup phase is set before the receiver is registered, so the first connect
            // events it handles do not trigger a reconnect.
            m_bStartupPhase = true;
            m_rConnectivityReceiver = new ConnectivityReceiver();
            IntentFilter pFilter = new IntentFilter();

            pFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            pFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            pFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            m_context.registerReceiver(m_rConnectivityReceiver, pFilter);

            m_pDataStateListener = new MobileDataStateListener();

            TelephonyManager pTelephonyManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
            // Data connection changes reach MobileDataStateListener, which keeps
            // m_sNativeCellularNetworkType current.
            pTelephonyManager.listen(m_pDataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

            m_pSignalListener = new SignalStrengthListener();
            pTelephonyManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
            pTelephonyManager.listen(m_pSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            // A missing setting counts as 1, which enables call rescue.
            int value = MobileApplication.instance.configStorage.getGeneralInt("CallRescueEnabled", 1);

            m_bCallRescueEnabled = (value == 1);
            Logger.info("Connectivity", "[AppConnectivityControl::Start] m_bCallRescueEnabled: " + m_bCallRescueEnabled);

        } catch (Exception e) {
            // An exception here is only logged, so monitoring can stay partly set up, for example
            // with the receiver registered but no telephony listeners.
            Logger.warn("CONNECTION", "Exception occured: " + e.getMessage());
        } finally {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Asks Connections for a fast reconnect, but only when IConnectionsIsDataConnectionAvailable
     * reports a connected network; that check also refreshes the connected flags.
     */
    @Override
    public void fastReconnect() {
        DebugLog.enter();

        try {
            if (IConnectionsIsDataConnectionAvailable()) {
                AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "FastReconnect issued, type:" + getInternetConnectionType());

                // The CLock is held only around the SetFastReconnect call.
                CLock.getInstance().myLock();

                Connections.getInstance().SetFastReconnect();

                CLock.getInstance().myUnlock();
            }
        } finally {
            DebugLog.leave();
        }
    }

    /**
     * Unregisters the receivers and closes every socket still listed in m_figaSocketTypes through
     * its own manager. Calling it without an earlier startMonitoring skips the unregistering
     * because the receiver fields are null.
     */
    public void stopMonitoring() {
        // The receivers are unregistered before the CLock is taken.
        if (m_rConnectivityReceiver != null)
            m_context.unregisterReceiver(m_rConnectivityReceiver);

        if (m_pEmptyReceiver != null)
            m_context.unregisterReceiver(m_pEmptyReceiver);

        CLock.getInstance().myLock();
        DebugLog.enter();

        try {
            // CLOSE ALL OPENED CONNECTIONS
            SocketType eSocketType;
            Integer pSystemReference;
            // Each tracked reference is closed with close rather than forceClose, using the type
            // stored for it.
            for (Iterator<Integer> pIterator = m_figaSocketTypes.keySet().iterator(); pIterator.hasNext(); ) {
                pSystemReference = pIterator.next();

                eSocketType = m_figaSocketTypes.get(pSystemReference);

                switch (eSocketType) {
                    case eTcp:
                        TcpSocketManager.getInstance().close(pSystemReference);
                        break;
                    case eUdp:
                        UdpSocketManager.getInstance().close(pSystemReference);
                        break;
                    case eSsl:
                        SslSocketManager.getInstance().close(pSystemReference);
                        break;
                }
            }

            // After this, close callbacks for these references find no entry, and later sends to
            // them are dropped.
            m_figaSocketTypes.clear();
        } finally {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Switches the UDP data gate checked in onUdpData; sending is not affected.
     */
    @Override
    public void setUdpDataSuppressed(boolean bSuppressed) {
        m_bUdpDataSuppressed = bSuppressed;
    }


    /* ========= CONNECTIONS INTERFACE METHOD IMPLEMENTATIONS ========= */

    @Override
    public boolean IConnectionsCancelConnection(int iSystemReference) {
        // Closes the socket for a reference through the manager named in m_figaSocketTypes and
        // drops its entry. A reference with no entry does nothing, and the method always returns
        // true.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);

            SocketType eSocketType = m_figaSocketTypes.get(iSystemReference);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, "IConnectionsCancelConnection > " + eSocketType + ", ref: " + iSystemReference);

            if (eSocketType != null) {
                switch (eSocketType) {
                    case eTcp:
                        TcpSocketManager.getInstance().close(iSystemReference);
                        m_figaSocketTypes.remove(iSystemReference);
                        break;
                    case eUdp:
                        // A UDP cancel is logged as a warning before the socket is closed.
                        Logger.warn("Connectivity", "[AppConnectivityControl::IConnectionsCancelConnection] > UDP SOCKET WILL BE CLOSED??? -> m_bCallRescueEnabled: " + m_bCallRescueEnabled + ", Call Active: " + BaseActivity.isAppStarted() + ", iSystemReference: " + iSystemReference);
                        UdpSocketManager.getInstance().close(iSystemReference);
                        m_figaSocketTypes.remove(iSystemReference);
                        break;
                    case eSsl:
                        SslSocketManager.getInstance().close(iSystemReference);
                        m_figaSocketTypes.remove(iSystemReference);
                        break;
                    default:
                        m_figaSocketTypes.remove(iSystemReference);
                        break;
                }
            }
        } finally {
            DebugLog.leave();
        }

        return true;
    }

    @Override
    public void IConnectionsCancelDnsQuery(int iSystemReference) {
        // Passes the cancel to DnsResolver for this reference; no entry in m_figaSocketTypes is
        // involved.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, "IConnectionsCancelDnsQuery > ref: " + iSystemReference);

            DnsResolver.getInstance().cancel(iSystemReference);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void IConnectionsCancelMail(int iSystemReference) {
        DebugLog.enter();

        try {
            // The sender must have been registered by IConnectionsStartMail; once cancelled, the
            // sender does not report a result, and its entry is removed here.
            MailSender pMailSender = m_figaMailSender.get(iSystemReference);

            pMailSender.cancel();
            m_figaMailSender.remove(iSystemReference);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void IConnectionsCancelWebRequest(int iSystemReference) {
        DebugLog.enter();

        try {
            // Web requests are tracked only by WebRequestManager, so the cancel is passed straight
            // to it.
            WebRequestManager.getInstance().cancel(iSystemReference);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName) {
        // Starts an asynchronous lookup whose result comes back to onDnsSuccess or onDnsError with
        // the same reference. The method returns true without waiting for the outcome.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, "IConnectionsDnsQuery > ref: " + iSystemReference);

            DnsResolver.getInstance().query(iSystemReference, sTargetName, this);
        } finally {
            DebugLog.leave();
        }

        return true;
    }

    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
        DebugLog.enter();

        try {
            // The result is returned inside the try, and DebugLog.leave still runs in the finally
            // block.
            return DnsResolver.getInstance().getDnsServerIpAddresses();
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public int IConnectionsGetCurrentInternetConnectionType() {
        DebugLog.enter();

        try {
            // Refreshes the connection type through getInternetConnectionType and returns its
            // numeric value, so m_eInternetConnectionType is updated on every call.
            return getInternetConnectionType().getValue();
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {
        DebugLog.enter();

        try {
            // Returns the stored cellular type string, querying the phone the first time if
            // nothing has been stored yet.
            return getNativeCellularNetworkType();
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {
        DebugLog.enter();

        try {
            // This and the following country, operator, BSSID and SSID getters only wrap
            // NetworkInfoUtils between DebugLog enter and leave.
            return NetworkInfoUtils.getNetworkCountryIso(m_context);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {
        DebugLog.enter();

        try {
            return NetworkInfoUtils.getNetworkOperator(m_context);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public String IConnectionsGetCurrentSimCountryIso() {
        DebugLog.enter();

        try {
            return NetworkInfoUtils.getSimCountryIso(m_context);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {
        DebugLog.enter();

        try {
            return NetworkInfoUtils.getSimOperator(m_context);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public String IConnectionsGetCurrentWifiBssid() {
        DebugLog.enter();

        try {
            return NetworkInfoUtils.getWifiBssid(m_context);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public String IConnectionsGetCurrentWifiSsid() {
        DebugLog.enter();

        try {
            return NetworkInfoUtils.getWifiSsid(m_context);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public int IConnectionsGetSignalStrength() {
        DebugLog.enter();

        try {
            // Returns the raw ASU reading, not dBm.
            return currentSignalStrength();
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public boolean IConnectionsIsAppInBackground() {
        DebugLog.enter();

        try {
            return MobileApplication.instance.isAppInBackground();
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {
        // Decides whether a data connection exists from the active network, or, if none is active,
        // from the Wi-Fi and then the mobile network info. It also clears connected flags for a
        // network found disconnected.
        DebugLog.enter();

        String sConnectionType = "-- NO INTERNET --";
        // The local bOnline hides the field of the same name; every branch below assigns it, so
        // its starting value of true is never returned.
        boolean bOnline = true;
        NetworkInfo.State pState = NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState pDetailedState = NetworkInfo.DetailedState.DISCONNECTED;

        try {
            // Only the side effects on the connected flags are wanted here; the return value is
            // not used.
            updateConnectionState();

            ConnectivityManager conMan = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (conMan != null) {
                NetworkInfo active = conMan.getActiveNetworkInfo();

                if (active != null) {
                    pState = active.getState();
                    pDetailedState = active.getDetailedState();
                    sConnectionType = active.getTypeName();

                    bOnline = active.isConnected();
                } else {
                    Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ActiveNetworkInfo is NOT available, try alternative");

                    // Without an active network, the Wi-Fi info is used whenever it exists, even
                    // if it is disconnected. For example, a disconnected Wi-Fi info next to a
                    // connected mobile one gives false, and the mobile info is not checked.
                    NetworkInfo pInfoWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo pInfoMobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    if (pInfoWifi != null) {
                        pState = pInfoWifi.getState();
                        pDetailedState = pInfoWifi.getDetailedState();
                        sConnectionType = pInfoWifi.getTypeName();

                        bOnline = pInfoWifi.isConnected();
                    } else if (pInfoMobile != null) {
                        pState = pInfoMobile.getState();
                        pDetailedState = pInfoMobile.getDetailedState();
                        sConnectionType = pInfoMobile.getTypeName();

                        bOnline = pInfoMobile.isConnected();
                    } else
                        bOnline = false;
                }
            } else {
                // Without a ConnectivityManager, pState stays DISCONNECTED and the type string
                // keeps its default, so the step below clears both flags.
                Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ConnectivityManager is NOT available");
                bOnline = false;
            }

            // A disconnected network resets the matching connected flag (both when the type is not recognised)
            if ((pState == NetworkInfo.State.DISCONNECTED)) {
                // The type name is matched by substring, so a name such as "WIFI" clears only the
                // Wi-Fi flag, while the default "-- NO INTERNET --" matches neither and clears
                // both.
                if (sConnectionType.contains("WIFI"))
                    m_bWifiConnected = false;
                else if (sConnectionType.contains("MOBILE"))
                    m_bMobileConnected = false;
                else
                {
                    m_bWifiConnected = false;
                    m_bMobileConnected = false;
                }
            }

            Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] online: " + bOnline + "(" + this.bOnline + ") , connectionType: " + sConnectionType + ", state: " + pState + ", detailed state: " + pDetailedState);
        } finally {
            DebugLog.leave();
        }

        return bOnline;
    }

    @Override
    public boolean IConnectionsIsRoaming() {
        DebugLog.enter();

        try {
            // Roaming is read from NetworkInfoUtils.
            return NetworkInfoUtils.isRoaming(m_context);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void IConnectionsSendData(int iSystemReference, byte[] data, int iLength) {
        // Sends through the manager named in m_figaSocketTypes; data for a reference with no
        // entry, such as one already closed, is silently dropped.
        SocketType eSocketType = m_figaSocketTypes.get(iSystemReference);

        if (eSocketType != null) {
            switch (eSocketType) {
                case eTcp:
                    TcpSocketManager.getInstance().send(iSystemReference, data, iLength);
                    break;
                case eUdp:
                    UdpSocketManager.getInstance().send(iSystemReference, data, iLength);
                    break;
                case eSsl:
                    SslSocketManager.getInstance().send(iSystemReference, data, iLength);
                    break;
            }
        }
    }

    @Override
    public boolean IConnectionsStartMail(int iSystemReference, String sRecipient, String sSubject, String sText) {
        // Starts a mail sender on its own thread; the outcome arrives later through
        // notifyMailResult.
        DebugLog.enter();

        boolean bSuccess = true;

        try {
            // The sender is created fresh for each call; a second start with the same reference
            // replaces the earlier entry in the map.
            MailSender pMailSender = new MailSender(iSystemReference, sRecipient, sSubject, sText);
            bSuccess = pMailSender.start();

            // The sender is registered only if its thread actually started, so a failed start
            // leaves nothing behind to cancel.
            if (bSuccess)
                m_figaMailSender.put(iSystemReference, pMailSender);
        } finally {
            DebugLog.leave();
        }

        return bSuccess;
    }

    @Override
    public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName) {
        DebugLog.enter();

        try {
            // Remembered so that setTestMode can force-close this connection.
            m_iSystemReference = iSystemReference;
            DebugLog.trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, String.format(Locale.US, "IConnectionsStartSslConnection ref: %d", iSystemReference));

            // The type is recorded before connecting, so callbacks that arrive during connect
            // already find the entry.
            m_figaSocketTypes.put(iSystemReference, SocketType.eSsl);

            // In test mode the requested address and port are replaced by a fixed test host on
            // port 1, while sSSlServiceName is passed through.
            if (m_bTestMode)
                SslSocketManager.getInstance().connect(iSystemReference, "microsoft.com", 1, sSSlServiceName, this);
            else
                SslSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
        } finally {
            DebugLog.leave();
        }

        // Always returns true; a connection failure is reported later through onSslError or
        // onSslClosed.
        return true;
    }

    @Override
    public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, String.format(Locale.US, "IConnectionsStartTcpConnection ref:%d", iSystemReference));
            // Remembered so that setTestMode can force-close this connection.
            m_iSystemReference = iSystemReference;

            m_figaSocketTypes.put(iSystemReference, SocketType.eTcp);

            // Test mode redirects the connection to a fixed test host on port 1.
            if (m_bTestMode)
                TcpSocketManager.getInstance().connect(iSystemReference, "google.com", 1, this);
            else
                TcpSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
        } finally {
            DebugLog.leave();
        }

        return true;
    }

    @Override
    public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);

            String sDebug = "IConnectionsStartUdpConnection, ref: " + iSystemReference;

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, sDebug);

            // UDP connections are not redirected by test mode and do not update
            // m_iSystemReference.
            m_figaSocketTypes.put(iSystemReference, SocketType.eUdp);
            UdpSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
        } finally {
            DebugLog.leave();
        }

        return true;
    }

    @Override
    public boolean IConnectionsStartWebRequest(final int iSystemReference, final String sUrl) {
        // Starts a GET through WebRequestManager and returns false only if starting it throws; the
        // response is delivered to Connections later from the callback.
        DebugLog.enter();
        boolean eResult = true;

        try {
            WebRequestManager.getInstance().startGet(iSystemReference, sUrl, new WebRequestCallback() {
                @Override
                public void onResult(int iSystemRef, int iHttpError, byte[] data, int iLength, String sBaseUrl) {

                    DebugLog.enter();

                    try {
                        // A null body is replaced by an empty array, while iLength is passed on
                        // exactly as reported.
                        byte[] data2 = data != null ? data : new byte[0];

                        CLock.getInstance().myLock();

                        // The reference captured from this method is reported, not the iSystemRef
                        // given to the callback.
                        Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpError, data2, iLength, sBaseUrl);

                        CLock.getInstance().myUnlock();
                    } catch (Throwable ex) {

                        // Exceptions while delivering the response are printed and not passed on
                        // to WebRequestManager.
                        ex.printStackTrace();
                    }

                    DebugLog.leave();
                }
            });
        } catch (Throwable ex) {

            Logger.error("MobileVoip", "", ex);

            // Any Throwable from starting the request, including errors, makes the method return
            // false.
            eResult = false;
        }

        DebugLog.leave();
        return eResult;
    }

    @Override
    public boolean IConnectionsStartWebRequestPost(final int iSystemReference, final String sUrl, final byte[] data) {
        // Same flow as IConnectionsStartWebRequest, but the body in data is sent as a POST; the
        // response is delivered under the CLock.
        DebugLog.enter();
        boolean eResult = true;

        try {
            Logger.debug("WebRequest", getClass().getName() + ".IConnectionsStartWebRequest() > call Get() -> sUrl: " + sUrl + ", iSystemReference: " + iSystemReference);
            WebRequestManager.getInstance().startPost(iSystemReference, sUrl, data, new WebRequestCallback() {
                @Override
                public void onResult(int iSystemRef, int iHttpError, byte[] data, int iLength, String sBaseUrl) {

                    DebugLog.enter();

                    try {
                        byte[] data2 = data != null ? data : new byte[0];

                        Logger.debug("WebRequest", getClass().getName() + ".IWebRequestResult() > call ConnectionResultWebResponseData() -> baseUrl: " + sBaseUrl + ", iHttpErrorCode: " + iHttpError + ", iSystemReference: " + iSystemReference);

                        CLock.getInstance().myLock();

                        Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpError, data2, iLength, sBaseUrl);

                        CLock.getInstance().myUnlock();
                    } catch (Throwable ex) {

                        ex.printStackTrace();
                    }

                    DebugLog.leave();
                }
            });
        } catch (Throwable ex) {

            Logger.error("MobileVoip", "", ex);

            eResult = false;
        }

        DebugLog.leave();
        return eResult;
    }

    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(final int iSystemReference, boolean bIsDomainFrontingEnabled, final List<String> list, final String sHostUrl, final byte[] data) {

        // Same flow again through startDomainFrontPost with the candidate list and host URL. The
        // response is passed to the same Connections method as the other web requests.
        DebugLog.enter();
        boolean eResult = true;

        try {
            Logger.debug("WebRequestDomainFront", getClass().getName() + ".IConnectionsStartWebRequestDomainFront() > call Get() -> sHostUrl: " + sHostUrl + ", iSystemReference: " + iSystemReference);
            WebRequestManager.getInstance().startDomainFrontPost(iSystemReference, bIsDomainFrontingEnabled, list, sHostUrl, data, new WebRequestCallback() {
                @Override
                public void onResult(int iSystemRef, int iHttpError, byte[] data, int iLength, String sBaseUrl) {

                    DebugLog.enter();

                    try {
                        byte[] data2 = data != null ? data : new byte[0];

                        Logger.debug("WebRequestDomainFront", getClass().getName() + ".IWebRequestDomainFrontResult() > call ConnectionResultWebResponseData() -> baseUrl: " + sBaseUrl + ", iHttpErrorCode: " + iHttpError + ", iSystemReference: " + iSystemReference);

                        // Delivered without taking the CLock
                        Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpError, data2, iLength, sBaseUrl);
                    } catch (Throwable ex) {

                        ex.printStackTrace();
                    }

                    DebugLog.leave();
                }
            });
        } catch (Throwable ex) {

            Logger.error("MobileVoip", "", ex);

            eResult = false;
        }

        DebugLog.leave();
        return eResult;
    }


    /* ========= TCPSOCKET INTERFACE METHOD IMPLEMENTATIONS ========= */

    @Override
    public void onTcpConnected(int iSystemReference) {
        // Reports a connected TCP socket through the same Connections entry that SSL connections
        // use.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionConnected ref: %d", iSystemReference));

            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void onTcpError(int iSystemReference, String sError) {
        // The reference is dropped from m_figaSocketTypes, and the error is reported as
        // connectionLostError with the given text.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionError ref:%d", iSystemReference));

            // Removing the entry first means later sends or cancels for this reference do nothing.
            m_figaSocketTypes.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, ErrorCode.connectionLostError.getCode(), sError.toString());
        } finally {
            DebugLog.leave();
        }
    }

    /**
     * Recomputes the connection type from the active network and stores it in
     * m_eInternetConnectionType. Only a network that is actually connected counts, and only mobile
     * and Wi-Fi get their own type; Ethernet, for example, gives connectionTypeUnknown.
     */
    @Override
    public ConnectionType getInternetConnectionType() {

        // Get ConnectivityManager
        ConnectivityManager conMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager the result is no internet.
        if (conMgr == null) {
            m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
            return m_eInternetConnectionType;
        }
        NetworkInfo active = conMgr.getActiveNetworkInfo();

        // Check if Internet connection is online
        if (active != null) {
            if (active.isConnected()) {
                switch (active.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        m_eInternetConnectionType = ConnectionType.connectionTypeCellular;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        m_eInternetConnectionType = ConnectionType.connectionTypeWiFi;
                        break;
                    default:
                        m_eInternetConnectionType = ConnectionType.connectionTypeUnknown;
                        break;
                }

                Logger.debug("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] ============== --> Type: " + active.getTypeName() + "(sub: " + active.getSubtypeName() + "), State: " + active.getState() + ", details: " + active.getDetailedState() + ", reason: " + active.getReason() + ", extra: " + active.getExtraInfo() + " =====================");
            } else
                m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
        } else
            m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;

        Logger.info("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] m_eInternetConnectionType = " + m_eInternetConnectionType);
        return m_eInternetConnectionType;
    }

    @Override
    public void onTcpData(int iSystemReference, byte[] data, int iLength) {
        // Incoming TCP data is passed on directly, without DebugLog tracing or the CLock, to the
        // entry shared with SSL.
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, data, iLength);
    }


    /* ========= SSLSOCKET INTERFACE METHOD IMPLEMENTATIONS ========= */

    @Override
    public void onSslData(int iSystemReference, byte[] data, int iLength) {
        // SSL data uses the same Connections entry as TCP data.
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, data, iLength);
    }


    /* ========= UDPSOCKET INTERFACE METHOD IMPLEMENTATIONS ========= */

    @Override
    public void onUdpClosed(int iSystemReference) {
        // A closed UDP socket is reported as eNoError, and one analytics event is sent to the VoIP
        // service if MobileApplication.instance exists.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "IAsyncUdpConnectionClosed ref: " + iSystemReference);

            // The entry is dropped before Connections is told, so nothing else is routed to this
            // reference afterwards.
            m_figaSocketTypes.remove(iSystemReference);
            Connections.getInstance().ConnectionResultUdpConnectionClosed(iSystemReference, ErrorCode.eNoError.getCode(), "");
            if (MobileApplication.instance != null) {
                MobileApplication.instance.getVoipService().sendEventWithValue(m_context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        m_context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP),
                        m_context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void onUdpError(int iSystemReference, String sError) {
        // Passes a UDP error to Connections as connectionLostError with the error text.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "IAsyncUdpConnectionError ref: " + iSystemReference + "error: " + sError);
            // A UDP error does not end the connection, so the reference is kept; an end comes as onUdpClosed.
            Connections.getInstance().ConnectionResultUdpConnectionError(iSystemReference, 0, ErrorCode.connectionLostError.getCode(), sError);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void onUdpConnected(int iSystemReference) {
        // Reports the UDP socket as connected; its entry was added when the connection was
        // started.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "IAsyncUdpConnectionConnected ref: " + iSystemReference);
            Connections.getInstance().ConnectionResultUdpConnectionConnected(iSystemReference);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void onSslClosed(int iSystemReference, boolean bExceptionOccured) {
        // A clean close is reported as eNoError with empty text; a close caused by an exception is
        // reported as connectionLostError with "Connection lost".
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d, bExceptionOccured=%d", iSystemReference, bExceptionOccured ? 1 : 0);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionClosed ref:%d", iSystemReference));

            ErrorCode eError = ErrorCode.eNoError;
            String sError = "";

            if (bExceptionOccured) {
                eError = ErrorCode.connectionLostError;
                sError = "Connection lost";
            }

            m_figaSocketTypes.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, eError.getCode(), sError);
            if (MobileApplication.instance != null) {
                MobileApplication.instance.getVoipService().sendEventWithValue(m_context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        m_context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL),
                        m_context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void onUdpData(int iSystemReference, byte[] data, int iLength) {
        // While suppression is on, received UDP data is discarded, not buffered.
        if (!m_bUdpDataSuppressed) {
            Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, data, iLength);
        }
    }

    @Override
    public void onSslError(int iSystemReference, String sError, boolean bIsFatalError) {
        // An SSL error is reported to Connections as a close with connectionLostError and the
        // error text, whatever bIsFatalError says, and the reference is dropped.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionError ref:%d", iSystemReference));

            m_figaSocketTypes.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, ErrorCode.connectionLostError.getCode(), sError.toString());
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void onTcpClosed(int iSystemReference) {
        // A TCP close is always reported as eNoError and sends the TCP analytics event when
        // MobileApplication.instance exists.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionClosed ref: %d", iSystemReference));

            m_figaSocketTypes.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, ErrorCode.eNoError.getCode(), "");

            if (MobileApplication.instance != null) {
                MobileApplication.instance.getVoipService().sendEventWithValue(m_context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        m_context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP),
                        m_context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        } finally {
            DebugLog.leave();
        }
    }


    /* ========= DNS RESOLVER INTERFACE METHOD IMPLEMENTATIONS ========= */

    @Override
    public void onDnsError(int iSystemReference, String sHostName, String sError) {
        // Passes a failed lookup to Connections with the host name and error text.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName, sError);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "IDnsError ->  ref: " + iSystemReference + ", sError: " + sError);

            Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName, sError);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void enableWifiLock() {
        // On a Wi-Fi connection a Wi-Fi lock is created and acquired. Otherwise, Wi-Fi that is
        // enabled but not carrying the connection is switched off and the switch is remembered for
        // releaseWifiLock.
        DebugLog.enter();

        try {
            WifiManager wifiManager = (WifiManager) m_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getInternetConnectionType is re-read here, which also updates
            // m_eInternetConnectionType.
            if (getInternetConnectionType() == ConnectionType.connectionTypeWiFi) {
                m_pWifiLock = wifiManager.createWifiLock("wifilock");
                m_pWifiLock.acquire();
            } else {
                DebugLog.trace(this, "Currently not connected through Wifi. Wifi is %s", wifiManager.isWifiEnabled() ? "enabled" : "disabled");
                if (wifiManager.isWifiEnabled()) {
                    DebugLog.log("Disabling Wifi....");
                    wifiManager.setWifiEnabled(false);
                    m_bWifiDisbledByApp = true;
                }
            }
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void onDnsSuccess(int iSystemReference, String sHostName, String sIpAddress) {
        // Passes the resolved address to Connections with the same reference as the query.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "IDnsSucces ( ref: " + iSystemReference + ")");

            Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void onSslConnected(int iSystemReference) {
        // An SSL connect is reported through the same Connections entry as TCP.
        DebugLog.enter();

        try {
            DebugLog.trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);

            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionConnected ref:%d", iSystemReference));

            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void releaseWifiLock() {
        // Undoes whatever enableWifiLock did. A held lock is released and cleared; otherwise Wi-Fi
        // is switched back on only if this class switched it off.
        DebugLog.enter();

        try {
            if (m_pWifiLock != null) {
                // The lock is released only if it is still held, and the field is cleared in both
                // cases.
                if (m_pWifiLock.isHeld()) {
                    m_pWifiLock.release();
                }
                m_pWifiLock = null;
            } else {
                if (m_bWifiDisbledByApp) {
                    DebugLog.log("Wifi was disabled by us. Enabling wifi...");

                    WifiManager wifiManager = (WifiManager) m_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                    m_bWifiDisbledByApp = false;
                }
            }
        } finally {
            DebugLog.leave();
        }
    }

    /* ========= ASYNCMAIL CLASS ========= */

    class MailSender implements Runnable {
        /**
         * Guards m_pThread and m_bCancelled across the caller thread, which runs start and cancel,
         * and the worker thread, which runs notifyMailResult.
         */
        private final Object m_pLock = new Object();
        private int m_iSystemReference;
        private String m_sRecipient;
        private String m_sSubject;
        private String m_sText;
        private Thread m_pThread;
        /**
         * Once true, notifyMailResult reports nothing for this sender.
         */
        private boolean m_bCancelled = false;

        public MailSender(int iSystemReference, String sRecipient, String sSubject, String sText) {
            m_iSystemReference = iSystemReference;
            m_sRecipient = sRecipient;
            m_sSubject = sSubject;
            m_sText = sText;

            // The thread is only created here; start() runs it.
            m_pThread = new Thread(this);
        }

        /**
         * Sets the cancelled flag before trying to stop the thread. If stopping throws, the flag
         * is already set and no result will be reported.
         */
        public void cancel() {
            try {
                synchronized (m_pLock) {
                    m_bCancelled = true;
                    m_pThread.stop();
                    m_pThread = null;
                }
            } catch (Throwable ex) {
                Logger.logException("AsyncMail", ex);
            }
        }

        /**
         * Returns true once the thread has started. If starting throws, the thread field is
         * cleared and false is returned, so the caller does not register the sender.
         */
        public boolean start() {
            try {
                synchronized (m_pLock) {
                    m_pThread.start();

                    return true;
                }
            } catch (Throwable ex) {
                Logger.logException("AsyncMail", ex);

                synchronized (m_pLock) {
                    m_pThread = null;

                    return false;
                }
            }
        }

        /**
         * Opens a chooser for a plain text send intent with recipient, subject and text; if no app
         * can handle it, a toast is shown instead. A result is reported to Connections in every
         * case.
         */
        @Override
        public void run() {
            final Intent pIntent;

            try {
                pIntent = new Intent(Intent.ACTION_SEND);
                pIntent.setType("plain/text");
                pIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{m_sRecipient});
                pIntent.putExtra(Intent.EXTRA_SUBJECT, m_sSubject);
                pIntent.putExtra(Intent.EXTRA_TEXT, m_sText);

                try {
                    final Intent pChooserIntent;

                    pChooserIntent = Intent.createChooser(pIntent, m_context.getResources().getString(R.string.FeedbackActivity_TextSendMail));
                    // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
                    pChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (BaseActivity.canHandleIntent(m_context, pChooserIntent))
                        m_context.startActivity(pChooserIntent);
                    else
                        m_rUiNotifier.showToast(m_context.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);

                    // This result is reported as success both after the chooser is started and
                    // after the no-mail-client toast.
                    notifyMailResult(false, "");
                } catch (ActivityNotFoundException ex) {
                    m_rUiNotifier.showToast(m_context.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
                    // Only ActivityNotFoundException from starting the chooser is caught here;
                    // other errors go to the outer catch.
                    notifyMailResult(true, ex.toString());
                }
            } catch (Throwable ex) {
                Logger.logException("AsyncMail", ex);

                // Any other failure, such as a null UI notifier, is reported as an error with the
                // exception text.
                notifyMailResult(true, ex.toString());
            }
        }

        /**
         * Reports the mail outcome to Connections at most once, and only while the sender is
         * neither cancelled nor failed to start. It then removes the sender from m_figaMailSender;
         * the CLock is taken before m_pLock.
         */
        private void notifyMailResult(boolean bError, String sInfo) {
            CLock.getInstance().myLock();
            DebugLog.enter();

            try {
                synchronized (m_pLock) {
                    // A null thread means start failed or cancel completed; either way the result
                    // is dropped.
                    if (m_pThread != null && !m_bCancelled) {
                        if (bError) {
                            Connections.getInstance().ConnectionMailResultError(m_iSystemReference, sInfo);
                        } else {
                            Connections.getInstance().ConnectionMailResultOk(m_iSystemReference);
                        }

                        m_figaMailSender.remove(m_iSystemReference);
                    }
                }
            } catch (Throwable ex) {
                Logger.logException("AsyncMail", ex);
            } finally {
                DebugLog.leave();
                CLock.getInstance().myUnlock();
            }
        }
    }
}
