package GarleLin.Test;

/**
 * Progress and outcome of a diagnostic test started with Test.Start.
 */
public interface ITest {
    /**
     * The two flags report separately whether a connection and whether audio were possible.
     */
    void ITestResultFailed(int iSystemRef, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody);
    void ITestResultOk(int iSystemRef);
    void ITestTestDataEachStep(int iSystemRef, String sTest, String sResult);
}
