package app.comm.control;

/**
 * The state of a diagnostic test run, sent as an int with the TEST_CHANGED broadcast.
 */
public enum TestState
{
    /**
     * These ints travel with the TEST_CHANGED broadcast, so sender and receivers must agree on
     * them.
     */
    idle(0),
    inStep(1),
    finished_failed(2),
    finished_success(3);

    private final int value;

    TestState(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * An unknown value gives idle.
     */
    public static TestState fromValue(int value)
    {
        for (TestState state : values())
        {
            if (state.value == value)
            {
                return state;
            }
        }
        // Used also for a value from a newer sender.
        return idle;
    }
}
