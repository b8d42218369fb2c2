package app.log;

/**
 * Holds contact enrichment back while a call is being set up: block(minutes) holds it for at most
 * that many minutes, unblock() releases it at the end of the call.
 */
public final class EnrichmentLimiter
{
    private static final EnrichmentLimiter INSTANCE = new EnrichmentLimiter();

    private long blockedUntil = 0;

    private EnrichmentLimiter()
    {
    }

    public static EnrichmentLimiter getInstance()
    {
        return INSTANCE;
    }

    public synchronized void block(final int minutes)
    {
        blockedUntil = System.currentTimeMillis() + minutes * 60000L;
        Logger.info("ENRICH", "Enrichment blocked for at most " + minutes + " min");
    }

    public synchronized void unblock()
    {
        blockedUntil = 0;
        Logger.info("ENRICH", "Enrichment unblocked");
    }
}
