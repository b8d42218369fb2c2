package GarleLin.LocalAccess;

import GarleLin.CLock;

/**
 * Java-side entry for local access: calling through a local number of the called country. The
 * engine answers a request through ILocalAccess. Each wrapper holds CLock.
 */
public class LocalAccess {
    /**
     * Created on first use.
     */
    private static LocalAccess instance = null;
    private native void setSIMImsiOperatorCode(int operatorCode);
    private native void setOwnNumber(String number);
    private native String getOwnNumber();
    private native boolean getWizardCompleted();
    private native void setWizardCompleted();
    private native int getCallIsoCountryCode();
    private native int getSIMIsoCountryCode();
    private native void cancelRequest(int reference);
    private native int requestLocalAccessNumber(int[] outReference, String number, int countryIsoCode, int simOperatorCode);

    public static LocalAccess getInstance() {
        if (instance==null)  {
            instance = new LocalAccess();
        }
        return instance;
    }

    private LocalAccess() {
    }

    public void SetSIMImsiOperatorCode(int operatorCode) {
        CLock.getInstance().myLock();
        setSIMImsiOperatorCode(operatorCode);
        CLock.getInstance().myUnlock();
    }

    public void SetOwnNumber(String number) {
        CLock.getInstance().myLock();
        setOwnNumber(number);
        CLock.getInstance().myUnlock();
    }

    /**
     * The user's own number, "" when none is known.
     */
    public String GetOwnNumber() {
        CLock.getInstance().myLock();
        // The try/finally lets the value be returned after CLock has been released, even when the
        // native call throws.
        try {
            String number = getOwnNumber();
            return number == null ? "" : number;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public boolean GetWizardCompleted() {
        CLock.getInstance().myLock();
        try {
            return getWizardCompleted();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Takes no argument, so from Java the flag can only be set, never cleared.
     */
    public void SetWizardCompleted() {
        CLock.getInstance().myLock();
        setWizardCompleted();
        CLock.getInstance().myUnlock();
    }

    /**
     * The ISO 3166 numeric code of the country being called.
     */
    public int GetCallIsoCountryCode() {
        // Uses the same numbering as the codes in CountryList, for example 276 for "DE".
        CLock.getInstance().myLock();
        try {
            return getCallIsoCountryCode();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The ISO 3166 numeric code of the SIM's country.
     */
    public int GetSIMIsoCountryCode() {
        CLock.getInstance().myLock();
        try {
            return getSIMIsoCountryCode();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * reference is the one RequestLocalAccessNumber put in outReference[0].
     */
    public void CancelRequest(int reference) {
        CLock.getInstance().myLock();
        cancelRequest(reference);
        CLock.getInstance().myUnlock();
    }

    /**
     * Returns 0 when the request is under way, with its reference in outReference[0]; the number
     * to call then arrives through ILocalAccess.
     */
    public int RequestLocalAccessNumber(int[] outReference, String number, int countryIsoCode, int simOperatorCode) {
        // countryIsoCode uses the same ISO 3166 numeric codes as GetCallIsoCountryCode.
        CLock.getInstance().myLock();
        try {
            return requestLocalAccessNumber(outReference, number, countryIsoCode, simOperatorCode);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
