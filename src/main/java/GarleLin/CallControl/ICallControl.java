package GarleLin.CallControl;

/**
 * Call events of a VoIP call, passed on by CGarleLin under CLock.
 */
public interface ICallControl {
    /**
     * Every event names its call by iSystemReference.
     */
    void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
    void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lTotalCharge, int iDurationMS);
    void Connected(int iSystemReference);
    void End(int iSystemReference, int iEndCause);
    void Ringing(int iSystemReference);
}
