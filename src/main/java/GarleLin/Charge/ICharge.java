package GarleLin.Charge;

/**
 * Result of a charge information request.
 */
public interface ICharge {
    /**
     * Both answers name their request by iSystemReference.
     */
    void IChargeInfoFailed(int iSystemReference);
    void IChargeInfoSuccess(int iSystemReference, long i64Charge, long i64Age, int iAction);
}
