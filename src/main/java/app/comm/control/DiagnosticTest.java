/*
 * Runs one diagnostic test and tracks its progress through the states idle, inStep and then
 * finished_success or finished_failed, driven by the ITest callbacks. Each callback, and start,
 * broadcasts the new state value. getStepText and getResult expose the collected step log and the
 * failure report.
 */
package app.comm.control;

import GarleLin.Test.ITest;
import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

import app.comm.diagnostics.TestListener;

import java.util.Locale;

import shared.MobileVoip.MobileApplication;

public class DiagnosticTest implements ITest, TestListener
{
    private int testId = 0;
    TestState state = TestState.idle;
    String stepText = null;
    DiagnoseReport result = null;
    String testType = null;
    Context context;

    public DiagnosticTest(Context context) {
        this.context = context;
    }

    private void broadcastState() {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.TEST_CHANGED");
        intent.putExtra("solredor.MobileVoip.Value.TEST_STATE", state.getValue());
        context.sendBroadcast(intent);
    }

    @Override
    public void ITestResultFailed(int testId, boolean isIspCause, boolean algLikely, String header, String msg, String code)
    {
        result = new DiagnoseReport(isIspCause, algLikely, header, msg, code);
        state = TestState.finished_failed;
        broadcastState();
    }

    @Override
    public void ITestResultOk(int testId)
    {
        state = TestState.finished_success;
        broadcastState();
    }

    @Override
    public void ITestTestDataEachStep(int index, String label, String result)
    {
        // Steps are joined one per line. Label "DNS" with result "OK", then "Port" with "fail",
        // gives "DNS ...OK\nPort ...fail". When start was given non-null text, the first step
        // follows that text on a new line.
        if(stepText == null)
            stepText = String.format(Locale.US, "%s ...%s", label, result);
        else
            stepText += String.format(Locale.US, "\n%s ...%s", label, result);
        state = TestState.inStep;
        broadcastState();
    }

    public void cancel() {
        MobileApplication.instance.resetState();

        Test.getInstance().Cancel(testId);
        state = TestState.idle;
    }

    public void start(String stepText, String testType) {
        this.stepText = stepText;
        this.testType = testType;
        state = TestState.inStep;
        broadcastState();

        // When the application accepts a dynamic test run, this object is passed as its listener
        // and the engine test below is not started.
        if (MobileApplication.instance.startDynamicTestRun("Diagnose", this, false)) {
            return;
        }

        int[] testIds = new int[1];

        // Start writes the new test id into the one-element array. It is kept so that cancel can
        // stop that test.
        Test.getInstance().Start(testIds, this.testType);
        testId = testIds[0];
    }

    public DiagnoseReport getResult() {
        return result;
    }

    public String getStepText() {
        return stepText;
    }

    public boolean isInStep() {
        return state == TestState.inStep;
    }
}
