package GarleLin.ErrorServerInfo;

import GarleLin.CLock;

/**
 * Error texts for dialogs. The server may send the engine its own header and text for the error at
 * hand; when it has, those are shown, and otherwise the app's local text that the caller passes in.
 */
public class ErrorServerInfo {
    private static ErrorServerInfo instance = null;
    private native String getHeader();
    private native String getMediumText();

    public static ErrorServerInfo getInstance() {
        if (instance==null)  {
            instance = new ErrorServerInfo();
        }
        return instance;
    }

    private ErrorServerInfo() {
    }

    public String GetHeader(String localHeader) {
        CLock.getInstance().myLock();
        try {
            return serverTextOr(getHeader(), localHeader);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public String GetMediumText(String localText) {
        CLock.getInstance().myLock();
        try {
            return serverTextOr(getMediumText(), localText);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private static String serverTextOr(String serverText, String localText) {
        // A null or "" server text falls back to the local text, but a server text of one space is
        // kept. localText is returned as given, even when it is null.
        return serverText == null || serverText.isEmpty() ? localText : serverText;
    }
}
