package app.comm.control;

/**
 * Answers whether the device has a usable network right now.
 */
public interface NetworkState {

    /**
     * Checked each time it is asked, with no caching.
     */
    boolean isAvailable();
}
