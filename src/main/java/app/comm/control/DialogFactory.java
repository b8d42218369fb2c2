package app.comm.control;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * What the handlers and screens see of the account controller (AppUserControl): the user state,
 * the caller ID, the per-account feature checks, and the dialogs and toasts shown on whichever
 * screen is in front. It is also the home of the types that travel between the controller and the
 * screens.
 */
public interface DialogFactory extends ConfigEvent {

    IUserAccount.UserState getCurrentUserState();

    IUserAccount.UserAccountInfo getAccountInfo();

    IConfigurationStorage.ApplicationType getApplicationType();

    String getCallerId();

    ArrayList<String> getCallerIdList();

    boolean isFeatureAllowed(FeatureType featureType);

    boolean checkBallance();

    void startInAppBilling();

    void completeAutoVerification(String phoneNumber);

    void showDialog(String title, String message, DialogConfig.DialogButton positiveButton, DialogConfig.DialogButton negativeButton);

    void showErrorDialog(String title, String message, int icon, int gravity);

    /**
     * dialogId is the id a screen gets with the ALERTDIALOG broadcast.
     */
    DialogConfig getDialogConfig(int dialogId);

    void shutdown();

    /**
     * A dialog waiting to be shown. The screen that receives the ALERTDIALOG broadcast fetches it
     * by id and builds the dialog from these fields.
     */
    class DialogConfig {
        public String title;
        public String message;
        public DialogButton positiveButton;
        public DialogButton negativeButton;

        public DialogConfig(String title, String message, DialogButton positiveButton, DialogButton negativeButton) {
            this.title = title;
            this.message = message;
            this.positiveButton = positiveButton;
            this.negativeButton = negativeButton;
        }

        /** A button label and what a press does; a null listener just closes the dialog. */
        public static class DialogButton {
            public String label;
            public DialogInterface.OnClickListener listener;

            public DialogButton(String label, DialogInterface.OnClickListener listener) {
                this.label = label;
                this.listener = listener;
            }
        }
    }

    /** The things an account may or may not do, asked through isFeatureAllowed. */
    enum FeatureType {
        LogIn, ForgotUsername, ForgotPassword, CallVoip, CallBack, LocalAccess, SendMessage, MobileTopUp, ViewVOIPContacts
    }

    /** Filled by isFeatureAllowed when it refuses: the text to show and why. */
    class FeatureResult {
        public String message;
        public String reason;
    }

    /**
     * The outcome of a verification request (a code by SMS or call, an auto-verify) or of
     * validating an entered code. It is not completed while the answer is still awaited.
     */
    class VerificationResult {
        /**
         * All fields are final, so a later answer needs a new VerificationResult.
         */
        private final boolean completed;
        private final boolean successful;
        private final VerificationResultCode resultCode;
        private final String errorInfo;

        /**
         * While completed is false the answer is still awaited, so successful and resultCode do
         * not describe it yet.
         */
        public VerificationResult(boolean completed, boolean successful, VerificationResultCode resultCode, String errorInfo) {
            this.completed = completed;
            this.successful = successful;
            this.resultCode = resultCode;
            this.errorInfo = errorInfo;
        }

        public boolean isCompleted() {
            return completed;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public VerificationResultCode getResultCode() {
            return resultCode;
        }

        public String getErrorInfo() {
            return errorInfo;
        }

        /** The engine's result codes; fromValue gives rcUnknown for a value not listed. */
        public enum VerificationResultCode {
            /**
             * The numbers are the engine's result values; renumbering a constant makes fromValue
             * map engine results to the wrong code.
             */
            rcUnknown(0), rcSuccess(1), rcAlreadyVerified(2), rcValidateInvalidCode(3), rcAccountLockVelocityExceeded(4),
            rcAccountUsernameVelocityExceeded(5), rcAccountCliVelocityExceeded(6);

            private final int value;

            VerificationResultCode(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            public static VerificationResultCode fromValue(int value) {
                for (VerificationResultCode code : values()) {
                    if (code.value == value)
                        return code;
                }
                return rcUnknown;
            }
        }
    }

    class Verification {
        /** How a number gets verified: a code by SMS, a code by a call, a code the user already has, or auto-verify. */
        public enum Selection {
            Unspecified(0), Text(1), PhoneCall(2), Validate(3), AutoVerify(4);

            private final int value;

            Selection(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /**
             * Any unlisted value gives Unspecified, so 0 and an unknown number look the same.
             */
            public static Selection fromValue(int value) {
                for (Selection selection : values()) {
                    if (selection.value == value)
                        return selection;
                }
                return Unspecified;
            }
        }
    }

    /** A provider (label) a new account can be created with; the list shows its label. */
    class ProviderEntry {
        public int wxxProduct;
        public int brand;
        public int product;
        public String label;

        public ProviderEntry(int wxxProduct, int brand, int product, String label) {
            this.wxxProduct = wxxProduct;
            this.brand = brand;
            this.product = product;
            this.label = label;
        }

        @Override
        public String toString() {
            // Adapters that draw items through toString, such as ArrayAdapter, show this label.
            return label;
        }
    }

    enum ProviderListState {
        Idle(0), Receiving(1), Received(2);

        private final int value;

        ProviderListState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unlisted value gives Idle, the same as 0.
         */
        public static ProviderListState fromValue(int value) {
            for (ProviderListState state : values()) {
                if (state.value == value)
                    return state;
            }
            return Idle;
        }
    }

    /**
     * The last credit purchase. A screen handles each new state once: it reads the state when
     * BUY_CREDIT_UPDATE arrives and marks it handled.
     */
    class BillingState {
        public enum State {
            Pending, PurchaseOk, PurchaseFailed, Error, Cancelled
        }

        private State state;
        /**
         * Fixed for the life of the object; setResult changes only state and message.
         */
        private final boolean webPurchase;
        private String message;
        /**
         * Starts false, so a new BillingState counts as not yet handled.
         */
        private boolean handled;

        public BillingState(State state, boolean webPurchase, String message) {
            this.state = state;
            this.webPurchase = webPurchase;
            this.message = message;
        }

        public State getState() {
            return state;
        }

        public boolean isPending() {
            return state == State.Pending;
        }

        public boolean isCancelled() {
            return state == State.Cancelled;
        }

        public boolean isWebPurchase() {
            return webPurchase;
        }

        public boolean isHandled() {
            return handled;
        }

        public String getMessage() {
            return message;
        }

        public void markHandled() {
            handled = true;
        }

        /**
         * Package-private, so only code in app.comm.control changes the result. It clears handled
         * so the new state reaches the screen even if the one before was marked.
         */
        void setResult(State state, String message) {
            this.state = state;
            this.message = message;
            this.handled = false;
        }
    }

    /** The balance as the engine last reported it; text is null until then. */
    class BalanceInfo {
        public String text;
        public boolean low;
    }

    /** mCreating is true from the create-account request until its result. */
    class RegistrationResult {
        public boolean mCreating;
    }

    /**
     * The last feedback submission. A screen handles each new state once and then marks it
     * handled; cancel drops a submission still waiting for its answer.
     */
    class FeedbackState {
        public enum State {
            Idle, WaitResponse, Error, Submitted
        }

        private State state = State.Idle;
        /**
         * Starts true because the first Idle state gives a screen nothing to handle.
         */
        private boolean handled = true;

        public State getState() {
            return state;
        }

        public boolean isHandled() {
            return handled;
        }

        public void setHandled() {
            handled = true;
        }

        /**
         * Marked handled as well, so a screen does not react to the return to Idle.
         */
        public void cancel() {
            state = State.Idle;
            handled = true;
        }

        /**
         * Package-private like setResult; every new state stays unhandled until a screen calls
         * setHandled.
         */
        void setState(State state) {
            this.state = state;
            this.handled = false;
        }
    }

    /** Gets the answer to getMobileTopUpUrl. */
    interface UrlCallback {
        void onUrlReceived(String url);

        void onUrlFailed();
    }
}
