package app.comm.control;

/**
 * The engine's answer to a failed diagnostic test: the report mail (recipient, subject and body)
 * that DiagnoseFragment sends.
 */
public class DiagnoseReport
{
    /**
     * Set once in the constructor; null values are stored as given and never checked.
     */
    public final String recipient;
    public final String subject;
    public final String body;

    /**
     * Whether a connection and audio were found possible only shaped the engine's report text.
     */
    public DiagnoseReport(boolean connectionPossible, boolean audioPossible, String recipient, String subject, String body)
    {
        this.recipient = recipient;
        this.subject = subject;
        this.body = body;
    }
}
