package app.comm.control;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

/**
 * The call controller as the rest of the app sees it: the engine's call, charge, P2P, local
 * access, SMS and phone-to-phone callbacks, plus the states it reports. AppCommunicationControl
 * implements it.
 */
public interface CallModel extends ICallControl, ICharge, IP2P, ILocalAccess, ISms, IPhone2PhoneControl {

    void onUserStateChanged();

    void setCurrentCaller(String number, String name);

    void abortAllCalls();

    void setCallBlocked(boolean blocked);

    /** The value is what the CURRENT_CALLSTATE broadcast extra carries. */
    enum CallState {
        /**
         * These numbers travel in the CURRENT_CALLSTATE extra, so changing one breaks every
         * receiver that reads it.
         */
        Idle(0), Dialing(1), Ringing(2), Connected(3), Ended(4);

        private final int value;

        CallState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unmatched value, such as 7, gives Idle rather than an exception or null.
         */
        public static CallState fromValue(int value) {
            for (CallState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return Idle;
        }
    }

    enum CallType {
        /**
         * Unlike CallState there is no fromValue here; getValue only turns a type into its number.
         */
        None(0), VoIPOut(1), P2PIncoming(2);

        private final int value;

        CallType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum P2PState {
        /**
         * Numbered 0 to 5 in declaration order; the names stand as spelled, so any valueOf call
         * must use the same spelling.
         */
        idle(0), incomming(1), dialing(2), wakingupdevice(3), ringing(4), connected(5);

        private final int value;

        P2PState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** One addressee of an outgoing SMS. */
    class Recipient {
        public final String name;
        public final String number;
        public final Object data;

        public Recipient(String name, String number, Object data) {
            this.name = name;
            this.number = number;
            this.data = data;
        }
    }

    /** Filled by AppCommunicationControl.readSmsInfo from the engine's SMS length count. */
    class SmsCounter {
        public int segments;
        public int characters;
        public int charsPerSegment;
        public int remaining;
    }

    /** The two timeouts, in milliseconds, of the UDP disruption monitor. */
    interface UdpDisruptionSettings {
        int getFirstTimeout();

        int getSecondTimeout();
    }
}
