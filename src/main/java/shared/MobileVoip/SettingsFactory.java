package shared.MobileVoip;

import android.content.Context;

/**
 * Opens the named settings stores. Each store is one private SharedPreferences file.
 */
public class SettingsFactory {

    public static SettingsStore getStore(String storeName, Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return new SettingsStore(context.getSharedPreferences(storeName, Context.MODE_PRIVATE));
    }

    /** A store per service, for lists that are kept separately for each service name. */
    public static SettingsStore getStore(String storeName, String serviceName, Context context) {
        // "calls" with "sip" opens "calls_sip". Underscores in the names can make two pairs share
        // a file: "a_b" with "c" and "a" with "b_c" both give "a_b_c".
        return getStore(storeName + "_" + serviceName, context);
    }
}
