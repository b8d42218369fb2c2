package shared.MobileVoip;

import android.content.Context;

/**
 * Controls the background enrichment of the phone contacts; ContactEnricher does the work.
 */
public abstract class EnrichmentController {
    private static EnrichmentController instance = null;

    /**
     * The one controller of the process; the context is handed over later by start.
     */
    public static synchronized EnrichmentController getInstance(Context context) {
        if (instance == null)
            instance = new ContactEnricher();
        return instance;
    }

    public abstract void start(Context context);

    /** Pauses enrichment, for example while a call is set up. */
    public abstract void block();

    /**
     * Resumes enrichment paused by block.
     */
    public abstract void unblock();

    /** Stops the enrichment thread. */
    public abstract void cancel();

    /** Tells the enrichment thread that the contacts changed. */
    public abstract void update();
}
