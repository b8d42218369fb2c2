package app.comm.control;

/**
 * The session cache type AppUserControl.init takes. MobileApplication hands it on as null (see
 * MobileApplication.onCreate), so nothing is cached and no member is needed.
 */
public class WakeUpHandler {
}
