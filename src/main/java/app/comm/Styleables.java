package app.comm;

import solredor.VoipGain.R;

/**
 * The attribute sets custom views read with obtainStyledAttributes.
 */
public final class Styleables {

    /** Index 0: tintOnPress (boolean). */
    public static final int[] TintableImageButton = R.styleable.TintableImageButton;

    /**
     * Holds constants only and is never instantiated.
     */
    private Styleables() {
    }
}
