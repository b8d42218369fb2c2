package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Receives the app's broadcasts (Context.sendBroadcast and broadcast PendingIntents) for the
 * subscribed actions through one BroadcastReceiver registered on the Context, and hands each
 * intent to the listeners of its action on the main thread.
 */
public class BroadcastEvents implements BroadcastSubscription
{
    /** A subscriber to one broadcast action. */
    public interface BroadcastListener
    {
        void receive(Intent intent);
    }

    private final Context context;
    private final LinkedHashMap<String, ArrayList<BroadcastListener>> listeners = new LinkedHashMap<String, ArrayList<BroadcastListener>>();
    private BroadcastReceiver receiver = null;

    public BroadcastEvents(final Context context)
    {
        this.context = context;
    }

    @Override
    public synchronized void subscribe(final String action, final BroadcastListener listener)
    {
        // Subscribing the same listener twice to one action delivers each intent to it twice.
        ArrayList<BroadcastListener> list = listeners.get(action);
        if (list == null)
        {
            list = new ArrayList<BroadcastListener>();
            listeners.put(action, list);
        }
        list.add(listener);
    }

    /** Starts receiving the actions subscribed so far. */
    public synchronized void register()
    {
        // The filter is fixed here. A later subscription is dispatched only if its action is
        // already in the filter.
        final IntentFilter filter = new IntentFilter();
        for (String action : listeners.keySet())
        {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context ctx, final Intent intent)
            {
                // Registered without a Handler, so onReceive and every listener run on the main
                // thread.
                dispatch(intent);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // From Android 13 a runtime receiver must say whether it is exported. Not exported
            // limits it to broadcasts from this app.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Stops receiving and drops every subscription; the owner subscribes again before the next register. */
    public synchronized void unregister()
    {
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        listeners.clear();
    }

    private void dispatch(final Intent intent)
    {
        final BroadcastListener[] targets;
        synchronized (this)
        {
            final ArrayList<BroadcastListener> list = listeners.get(intent.getAction());
            if (list == null)
            {
                return;
            }
            // Listeners are copied and called outside the lock, so a listener may subscribe or
            // unregister while handling an intent.
            targets = list.toArray(new BroadcastListener[0]);
        }
        for (BroadcastListener listener : targets)
        {
            listener.receive(intent);
        }
    }
}
