/*
 * Declares the callbacks for a server-controlled call between two numbers and the value types they
 * carry. CallInformation is built from flat A-side and B-side arguments. Each side becomes a
 * SideInfo whose state is parsed from its id and whose ChargeInfo is created only when that side's
 * charge flag is set. PhoneState.parse throws for an unknown id, so a bad state fails the whole
 * CallInformation construction, whereas EndCause and EndLocation map unknown ids to Unknown.
 */
package GarleLin.Phone2PhoneControl;

import java.security.InvalidParameterException;

/**
 * Events of a phone-to-phone call, where the server rings the A side and then connects the B side.
 */
public interface IPhone2PhoneControl {
    void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation callInformation);
    void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eEndCause, EndLocation eEndLocation);

    /**
     * The state of both legs. A side's Charge is null when the engine had no valid charge for it.
     */
    class CallInformation {
        public SideInfo ASideInfo;
        public SideInfo BSideInfo;

        /**
         * The arguments form two runs of seven, A side then B side: number, state id, connected
         * seconds, charge-valid flag, setup charge, tariff and interval. With bAChargeValid false,
         * lASetup, lATarif and iAInterval are ignored and ASideInfo.Charge is null.
         */
        public CallInformation(String sANr, int iAState, int iAConnectedSecs, boolean bAChargeValid, long lASetup, long lATarif, int iAInterval,
                               String sBNr, int iBState, int iBConnectedSecs, boolean bBChargeValid, long lBSetup, long lBTarif, int iBInterval) {
            ASideInfo = new SideInfo(sANr, iAState, iAConnectedSecs, bAChargeValid ? new ChargeInfo(lASetup, lATarif, iAInterval) : null);
            BSideInfo = new SideInfo(sBNr, iBState, iBConnectedSecs, bBChargeValid ? new ChargeInfo(lBSetup, lBTarif, iBInterval) : null);
        }

        public static class SideInfo {
            public String Nr;
            public PhoneState State;
            public int ConnectedSecs;
            public ChargeInfo Charge;

            public SideInfo(String nr, int state, int connectedSecs, ChargeInfo charge) {
                Nr = nr;
                // Throws InvalidParameterException out of the constructor for a state id outside 0
                // to 4.
                State = PhoneState.parse(state);
                ConnectedSecs = connectedSecs;
                Charge = charge;
            }
        }

        public static class ChargeInfo {
            public long SetupCharge;
            public long Tariff;
            public int Interval;

            public ChargeInfo(long setupCharge, long tariff, int interval) {
                SetupCharge = setupCharge;
                Tariff = tariff;
                Interval = interval;
            }
        }

        public enum PhoneState {
            psIdle(0), psDialing(1), psRinging(2), psConnected(3), psDisconnected(4);

            private final int id;

            PhoneState(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }

            public static PhoneState parse(int id) {
                for (PhoneState state : values()) {
                    if (state.id == id) {
                        return state;
                    }
                }
                throw new InvalidParameterException("PhoneState " + id);
            }
        }
    }

    /**
     * The same numbers as the end cause of ICallControl.End.
     */
    enum EndCause {
        Unknown(0), Normal(1), Busy(2), NoAnswer(3), SystemFailure(4), ExternalProtocolCause(5), NotFound(6),
        /**
         * No constant has id 9, so parse(9) returns Unknown.
         */
        BalanceTooLow(7), InvalidNumber(8), ServiceNotAllowdForThisLabel(10);

        private final int id;

        EndCause(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear search; any id without a constant, including 9 or a negative id, yields Unknown
         * instead of an exception.
         */
        public static EndCause parse(int id) {
            for (EndCause cause : values()) {
                if (cause.id == id) {
                    return cause;
                }
            }
            return Unknown;
        }
    }

    enum EndLocation {
        Unknown(0), ASide(1), BSide(2), Server(3);

        private final int id;

        EndLocation(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Ids outside 0 to 3 come back as Unknown.
         */
        public static EndLocation parse(int id) {
            for (EndLocation location : values()) {
                if (location.id == id) {
                    return location;
                }
            }
            return Unknown;
        }
    }
}
