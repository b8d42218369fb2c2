package shared.MobileVoip;

/**
 * Where screens and handlers subscribe a listener to a broadcast action. BroadcastEvents is the
 * implementation that receives the broadcasts.
 */
public interface BroadcastSubscription
{
    /**
     * A listener added twice for one action gets each intent twice.
     */
    void subscribe(String action, BroadcastEvents.BroadcastListener listener);
}
