package app.comm.diagnostics;

/**
 * The party that asked for a diagnostic test run: DiagnosticTest hands itself to
 * MobileApplication.startDynamicTestRun as one.
 */
public interface TestListener
{
}
