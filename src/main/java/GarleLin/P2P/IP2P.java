/*
 * Declares the callbacks for peer sessions and the enums that turn the engine's integer ids into
 * constants. Each enum stores an explicit id rather than using its ordinal, so reordering
 * constants keeps the numbers exchanged with the engine. SessionType and SessionResult parse ids
 * back and throw InvalidParameterException for an id they lack. CallResult only travels outward,
 * through getId in P2P.EndSession.
 */
package GarleLin.P2P;

import java.security.InvalidParameterException;

/**
 * Events of app-to-app (peer) sessions.
 */
public interface IP2P {
    void IP2PCallStatistics(SessionType eSessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult);
    void IP2PEndSession(int iSystemReference, SessionType eSessionType, String sOtherParty, SessionResult eSessionResult, String sInformation);
    void IP2PIncommingSession(int iSystemReference, SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation);
    void IP2PSessionAccepted(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);
    void IP2PSessionAlerting(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);
    void IP2PSessionError(int iSystemReference, SessionType eSessionType, String sOtherParty, int iError, String sErrorString);
    void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty, String sServerInformation);

    enum SessionType {
        sessionTypeCall(0);

        private final int id;

        SessionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * A linear search over values(); with one constant, any id other than 0 throws.
         */
        public static SessionType parse(int id) {
            for (SessionType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new InvalidParameterException("SessionType " + id);
        }
    }

    enum SessionResult {
        Accepted(0), AcceptedOtherDevice(1), Missed(2), Reject(3);

        private final int id;

        SessionResult(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Ids 0 to 3 map to the four results; any other id throws instead of falling back to a
         * default.
         */
        public static SessionResult parse(int id) {
            for (SessionResult result : values()) {
                if (result.id == id) {
                    return result;
                }
            }
            throw new InvalidParameterException("SessionResult " + id);
        }
    }

    enum CallResult {
        callResultBusy(0);

        private final int id;

        CallResult(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
