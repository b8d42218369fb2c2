/*
 * Check box that draws the app's checkbox drawable instead of the default mark. Both constructors
 * set it after the superclass reads the XML attributes, so it overrides any button set in the
 * layout.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import solredor.VoipGain.R;

public class CustomCheckBox extends CheckBox {

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        setButtonDrawable(R.drawable.checkbox);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setButtonDrawable(R.drawable.checkbox);
    }
}
