/*
 * Result callbacks for a local access number request, matched to it by the system reference that
 * RequestLocalAccessNumber gave out.
 */
package GarleLin.LocalAccess;

/**
 * Answer to a local access number request made through LocalAccess.RequestLocalAccessNumber.
 */
public interface ILocalAccess {
    void ILocalAccessResultOk(int iSystemRef, String sLocalAccessNumberToUse);
    void ILocalAccessResultError(int iSystemRef, ELocalAccessResult eLocalAccessResult, String sResultDescription);

    /**
     * Ids are ordinals, so the engine's numbering depends on declaration order: a constant
     * inserted or moved here shifts every later id.
     */
    enum ELocalAccessResult {
        Unknown, LowBalance, DestinationNotSupported, GeoNumberNotRecognized, InvalidNumber,
        ServiceNotAllowdForThisLabel, AllGeoNumbersInUseForThisSource, MaxFreeCallsReached, MaxTariffReached,
        NotFree, Blocked, ConditionRed, GeoCallServerNotAvailable, GeoCallServerRespTimeout, DecodeError,
        DecodeErrorFromQs, EncodeErrorToQs, MissingIE, MissingMessageType, NoQueryServerAvailable, LoginFailed,
        QueryServerTimeout, Unspecified, UnsupportedMessageType, NoGeoNumberForThisArea;

        public int getId() {
            return ordinal();
        }

        /**
         * An id the engine sends that has no constant here comes back as Unknown.
         */
        public static ELocalAccessResult parse(int id) {
            // Linear scan of the 25 constants: for example id 1 gives LowBalance and id 24
            // NoGeoNumberForThisArea, while 25 or -1 fall through.
            for (ELocalAccessResult result : values()) {
                if (result.getId() == id) {
                    return result;
                }
            }
            return Unknown;
        }
    }
}
