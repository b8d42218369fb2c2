package GarleLin.UserAlert;

/**
 * Status lines and alerts the engine wants shown to the user.
 */
public interface IUserAlert {
    /**
     * AppUserControl shows this text as a long toast.
     */
    void IUserAlertStatus(String sStatus);
    void IUserAlertAlert(String sAlert);
}
