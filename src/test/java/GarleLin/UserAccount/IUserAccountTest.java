/*
 * Checks how two IUserAccount enums map numbers. UserState turns an unknown id such as -1 into
 * Unknown and round-trips its own ids. OutboxStatus maps ids 0 to 4 to its statuses in a fixed
 * order.
 */
package GarleLin.UserAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.security.InvalidParameterException;

import org.junit.Test;

public class IUserAccountTest {
    @Test
    public void aMissingStateExtraReadsAsUnknown() {
        assertSame(IUserAccount.UserState.Unknown, IUserAccount.UserState.parse(-1));
        assertSame(IUserAccount.UserState.LoggedOn, IUserAccount.UserState.parse(IUserAccount.UserState.LoggedOn.getId()));
        assertEquals("Logged on failed", IUserAccount.UserState.LoggedOnFailed.toUserFriendlyString());
    }

    @Test(expected = InvalidParameterException.class)
    public void outboxStatusesKeepTheNumbersTheNotiboxCountsOn() {
        IUserAccount.OutboxStatus[] inOrder = { IUserAccount.OutboxStatus.New, IUserAccount.OutboxStatus.Unread,
                IUserAccount.OutboxStatus.Read, IUserAccount.OutboxStatus.Removed, IUserAccount.OutboxStatus.Opened };
        for (int id = 0; id < inOrder.length; id++) {
            assertSame(inOrder[id], IUserAccount.OutboxStatus.parse(id));
        }
        // One past the last id has no status; the test passes only if parse throws
        // InvalidParameterException here.
        IUserAccount.OutboxStatus.parse(inOrder.length);
    }
}
