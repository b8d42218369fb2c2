package GarleLin.Chat;

/**
 * The content of one chat message.
 */
public class MessageData {
    public String sText;

    /**
     * This is not toString. A new MessageData gives "Text=null" here, because string concatenation
     * turns null into "null".
     */
    public String ToString() {
        return "Text=" + sText;
    }
}
