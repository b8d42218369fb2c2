package shared.MobileVoip;

import java.util.Date;

/**
 * Writes one call into the call log. callType is a CallLog.Calls type (1 incoming, 2 outgoing,
 * 3 missed); charge and duration may be null.
 */
public interface CallLogWriter {
    boolean insertCallLog(Date date, int callType, String label, String number, String name, Long charge, Long duration);
}
