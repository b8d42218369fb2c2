package app.comm.plans;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.comm.control.DialogFactory;
import app.log.Logger;
import shared.MobileVoip.MobileApplication;

/**
 * The plans (providers) the engine has listed, kept in the app's preferences so that a later start
 * knows a product's brand, product and label before the provider list arrives again.
 * AppUserControl stores each list it receives.
 */
public class PlanRegistry {
    private static PlanRegistry instance = null;

    /**
     * Created lazily; the lock makes sure only one instance is created.
     */
    public static synchronized PlanRegistry getInstance() {
        if (instance == null) {
            instance = new PlanRegistry();
        }
        return instance;
    }

    private SharedPreferences getStore() {
        // Mode 0 is MODE_PRIVATE.
        return MobileApplication.instance.getSharedPreferences("plans", 0);
    }

    /** The stored plans, in the order they were listed; empty when none was ever received. */
    public List<DialogFactory.ProviderEntry> getPlans() {
        List<DialogFactory.ProviderEntry> plans = new ArrayList<>();
        try {
            // The "[]" default gives an empty list when nothing was stored yet.
            JSONArray list = new JSONArray(getStore().getString("plans", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject plan = list.getJSONObject(i);
                plans.add(new DialogFactory.ProviderEntry(plan.getInt("wxxProduct"), plan.getInt("brand"), plan.getInt("product"), plan.getString("label")));
            }
        } catch (JSONException e) {
            Logger.error("PLANS", "Stored plans unreadable: " + e.getMessage());
        }
        return plans;
    }

    /** Replaces the stored plans with the list the engine sent last. */
    public void setPlans(List<DialogFactory.ProviderEntry> plans) {
        JSONArray list = new JSONArray();
        try {
            for (DialogFactory.ProviderEntry entry : plans) {
                list.put(new JSONObject().put("wxxProduct", entry.wxxProduct).put("brand", entry.brand)
                        .put("product", entry.product).put("label", entry.label == null ? "" : entry.label));
            }
        } catch (JSONException e) {
            Logger.error("PLANS", "Plans not stored: " + e.getMessage());
            // The previously stored list stays unchanged.
            return;
        }
        // apply writes to disk asynchronously; getPlans sees the new list at once.
        getStore().edit().putString("plans", list.toString()).apply();
    }
}
