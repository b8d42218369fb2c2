/*
 * Text view that swaps its font at construction for one loaded from the app's assets. Bold text
 * gets the bold font asset and anything else gets the default one, with both asset paths read from
 * string resources.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.log.Logger;

import solredor.VoipGain.R;

public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaultTypeface();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    private void applyDefaultTypeface() {
        Typeface typeface = getTypeface();
        // Only an exact BOLD style counts, so italic and bold-italic text fall to the regular
        // font.
        if (typeface != null && typeface.getStyle() == Typeface.BOLD) {
            setTypefaceFromAsset(getContext().getString(R.string.font_default_bold));
        } else {
            setTypefaceFromAsset(getContext().getString(R.string.font_default));
        }
    }

    public boolean setTypefaceFromAsset(String asset) {

        Typeface typeface;

        // If the asset cannot be loaded, the error is logged, false is returned and the current
        // typeface stays.
        try {
            typeface = Typeface.createFromAsset(getContext().getAssets(), asset);
        } catch (Exception e) {
            Logger.error("MobileVoip", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(typeface);

        return true;
    }
}
