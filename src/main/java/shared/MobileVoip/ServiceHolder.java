package shared.MobileVoip;

/**
 * The service binding the application holds while it runs. The application that binds the service
 * sets instance; MobileApplication.stop() releases it.
 */
public abstract class ServiceHolder {

    /**
     * Null until the binding application sets it.
     */
    public static ServiceHolder instance;

    public abstract void release();
}
