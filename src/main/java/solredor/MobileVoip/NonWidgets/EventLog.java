package solredor.MobileVoip.NonWidgets;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.AppLog;
import solredor.MobileVoip.ui.fragments.details.EventListFragment;

/**
 * The diagnostics events for the event-list screen: the latest ones, newest first, with each new
 * event added on the main thread, after which the fragment refreshes its list.
 */
public class EventLog implements AppLog.EventListener
{
    private final EventListFragment fragment;
    /**
     * Events can come from any thread; they are handed to the main thread, where the list and the
     * fragment are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<AppLog.EventRecord> entries = new ArrayList<AppLog.EventRecord>();

    public EventLog(final EventListFragment fragment)
    {
        this.fragment = fragment;
    }

    /** The latest n events; the list returned grows with new events while the fragment is added. */
    public List<AppLog.EventRecord> getLast(final int n)
    {
        // Replaces the list onEvent adds to; the caller keeps the returned object, so later events
        // appear in it after refresh.
        entries = AppLog.DiagnosticsLog.getEvents(n);
        AppLog.DiagnosticsLog.addListener(this);
        return entries;
    }

    @Override
    public void onEvent(final AppLog.EventRecord entry)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The fragment never releases this log; once it is gone, stop listening.
                if (!fragment.isAdded())
                {
                    AppLog.DiagnosticsLog.removeListener(EventLog.this);
                    return;
                }
                entries.add(0, entry);
                fragment.refresh();
            }
        });
    }
}
