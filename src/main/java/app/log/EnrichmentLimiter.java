package app.log;

/**
 * Traces when contact enrichment is held back for a call set-up: block(minutes) with the most
 * minutes the hold may last, unblock() at the end of the call. EnrichmentController does the
 * holding itself.
 */
public final class EnrichmentLimiter
{
    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final EnrichmentLimiter INSTANCE = new EnrichmentLimiter();

    private EnrichmentLimiter()
    {
    }

    public static EnrichmentLimiter getInstance()
    {
        return INSTANCE;
    }

    /**
     * Only traces the hold; EnrichmentController does the holding, as the class comment says.
     */
    public void block(final int minutes)
    {
        Logger.info("ENRICH", "Enrichment blocked for at most " + minutes + " min");
    }

    public void unblock()
    {
        Logger.info("ENRICH", "Enrichment unblocked");
    }
}
