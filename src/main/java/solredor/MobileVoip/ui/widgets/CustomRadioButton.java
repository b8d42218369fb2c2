/*
 * Radio button that draws the app's radiobutton drawable instead of the default mark. Both
 * constructors set it after the superclass reads the XML attributes, so it overrides any button
 * set in the layout.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import solredor.VoipGain.R;

public class CustomRadioButton extends RadioButton {

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setButtonDrawable(R.drawable.radiobutton);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setButtonDrawable(R.drawable.radiobutton);
    }
}
