/*
 * Image button that gives visual feedback while pressed. On touch down it sets a pressed
 * background colour and, unless the boolean at index 0 of Styleables.TintableImageButton is true,
 * tints the icon; on release or cancel it reverses both.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import app.comm.Styleables;

import solredor.VoipGain.R;

public class TintableImageButton extends ImageButton {
    boolean tintOnPress = false;

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs, 0);
    }

    private void readStyleAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // recycle returns the TypedArray for reuse, so the flag must be read before it.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.TintableImageButton, defStyleAttr, 0);

        tintOnPress = a.getBoolean(0, false);

        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!tintOnPress) {
                    setColorFilter(ContextCompat.getColor(getContext(), R.color.ButtonPressedTextTint));
                }
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DialpadPressed));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tintOnPress) {
                    clearColorFilter();
                }
                setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                break;
        }
        // Moves and other events fall through, and the superclass still handles every event, so
        // clicks and the return value behave as in a plain ImageButton.
        return super.onTouchEvent(event);
    }
}
