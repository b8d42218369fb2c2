package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Overview.StateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recorded state-register changes for the event-list screen, newest first.
 */
public class StateChangeLog
{
    public StateChangeLog()
    {
    }

    public List<StateView.StateChange> getLast(final int n)
    {
        final ArrayList<StateView.StateChange> changes;
        CLock.getInstance().myLock();
        try
        {
            // Copied under the lock, so the view can record new changes once the lock is released
            // without touching this list.
            changes = new ArrayList<StateView.StateChange>(StateView.instance.GetLastChanges(n));
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        // The view keeps them oldest first; the screen lists the newest at the top.
        Collections.reverse(changes);
        return changes;
    }
}
