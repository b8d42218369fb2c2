package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

import app.comm.control.DialogFactory;
import app.comm.control.FeatureGate;

/**
 * One way of placing a call (VOIP Call, Call Back, Local Access, Message, Top Up) as listed by
 * CallTypeListBuilder: its icon and its name. The account and gate features it was checked against
 * are given by the builder but not kept: the list holds only the types those checks allowed.
 */
public class CallType {
    /**
     * The feature arguments do not change the object; only icon and name are kept.
     */
    private final Drawable icon;
    private final String name;

    public CallType(Drawable icon, String name, DialogFactory.FeatureType featureType, FeatureGate.Feature gateFeature) {
        this.icon = icon;
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Also what toString gives, so a broadcast must carry this exact name to select the type in a
     * spinner.
     */
    public String getName() {
        return name;
    }

    /**
     * The name, so a spinner holding call types can be searched by the name a broadcast carries.
     */
    @Override
    public String toString() {
        return name;
    }
}
