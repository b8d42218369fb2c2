package app.comm.control;

/**
 * The controller that owns the app's calls and messages, as the connectivity handler is given it.
 * AppCommunicationControl implements it.
 */
public interface ConnectionsHost {

    /**
     * An SMS that waits until the user is logged on.
     */
    class PendingSms {
    }
}
