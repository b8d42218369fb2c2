package app.comm.control;

/**
 * Lets a handler tell the user something without holding a screen. AppUserControl implements it.
 */
public interface ConfigEvent {

    /**
     * Nothing comes back, so the caller cannot tell whether the toast was shown.
     */
    void showToast(String text, int duration, int gravity);
}
