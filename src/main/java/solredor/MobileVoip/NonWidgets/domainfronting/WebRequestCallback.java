package solredor.MobileVoip.NonWidgets.domainfronting;

/**
 * Receives the outcome of one WebRequestManager request. iHttpError is the HTTP status, or -1 when no
 * answer came; data is null then. sBaseUrl is the scheme and authority of the server that answered.
 */
public interface WebRequestCallback {

    /**
     * iLength equals data.length, or 0 when data is null.
     */
    void onResult(int iSystemRef, int iHttpError, byte[] data, int iLength, String sBaseUrl);
}
