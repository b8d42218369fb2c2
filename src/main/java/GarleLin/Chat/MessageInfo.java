package GarleLin.Chat;

/**
 * The envelope of one chat message: its unique reference, the two parties and its status.
 */
public class MessageInfo {
    public long i64UniqueReference;
    public String sFrom;
    public String sTo;
    public int iStatus;

    /**
     * This is not toString, so printing a MessageInfo does not use it.
     */
    public String ToString() {
        return "Ref=" + i64UniqueReference + " From=" + sFrom + " To=" + sTo + " Status=" + iStatus;
    }
}
