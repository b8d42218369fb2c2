/*
 * Static lookups that ask the telephony, Wi-Fi and connectivity system services for the device's
 * current facts; nothing is cached, so each call reflects the moment it is made and pays for a
 * fresh service lookup.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Reads the network, SIM and Wi-Fi facts the engine asks about. A missing service gives "" or false.
 */
public class NetworkInfoUtils {

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiInfo wifiInfo(Context context) {
        // The Wi-Fi service is fetched through the application context rather than the caller's,
        // so holding the manager cannot keep an activity alive.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null ? wifiManager.getConnectionInfo() : null;
    }

    /**
     * Turns a null answer from the platform into "", so the string accessors never return null.
     */
    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    public static String getNetworkCountryIso(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null ? orEmpty(tm.getNetworkCountryIso()) : "";
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null ? orEmpty(tm.getNetworkOperator()) : "";
    }

    public static String getSimCountryIso(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null ? orEmpty(tm.getSimCountryIso()) : "";
    }

    public static String getSimOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null ? orEmpty(tm.getSimOperator()) : "";
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null && tm.isNetworkRoaming();
    }

    public static String getWifiBssid(Context context) {
        WifiInfo info = wifiInfo(context);
        return info != null ? orEmpty(info.getBSSID()) : "";
    }

    /**
     * The platform gives the SSID in quotes when it is readable as text; the quotes are taken off.
     */
    public static String getWifiSsid(Context context) {
        WifiInfo info = wifiInfo(context);
        String sSsid = info != null ? orEmpty(info.getSSID()) : "";

        // The length guard keeps a lone quote from reaching substring(1, 0), which would throw;
        // "\"Home\"" becomes "Home", while an unquoted SSID comes back unchanged.
        if (sSsid.length() >= 2 && sSsid.startsWith("\"") && sSsid.endsWith("\""))
            sSsid = sSsid.substring(1, sSsid.length() - 1);

        return sSsid;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting, or no active network at all, counts as unavailable.
        NetworkInfo active = conMgr != null ? conMgr.getActiveNetworkInfo() : null;
        return active != null && active.isConnected();
    }
}
