package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches the system volume of the stream the call plays on while the call screen is shown, and
 * reports each change. The system stores stream volumes in its settings, so a change of those
 * settings is the cue to look at the volume again.
 */
public class AudioRouteMonitor
{
    public interface VolumeChangeListener
    {
        void onVolumeChanged(int audioStreamType, int volume);
    }

    private final Context context;
    private final AudioManager audioManager;
    private ContentObserver observer = null;
    private VolumeChangeListener listener;
    private int streamType;
    private int lastVolume;

    public AudioRouteMonitor(Context context)
    {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(int streamType, VolumeChangeListener listener)
    {
        // Stopping first keeps at most one observer registered when start is called again.
        stop();
        this.streamType = streamType;
        this.listener = listener;
        // Taken at start so that the first notification reports only a real change, not the
        // current volume.
        this.lastVolume = audioManager.getStreamVolume(streamType);

        // The main-looper Handler makes onChange, and so the listener, run on the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper()))
        {
            @Override
            public void onChange(boolean selfChange)
            {
                int volume = audioManager.getStreamVolume(AudioRouteMonitor.this.streamType);
                // Changes to other settings also notify; comparing with the last volume filters
                // them out.
                if (volume != lastVolume)
                {
                    lastVolume = volume;
                    AudioRouteMonitor.this.listener.onVolumeChanged(AudioRouteMonitor.this.streamType, volume);
                }
            }
        };
        // true also watches the entries below this uri, where each stream's volume has its own
        // entry.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void stop()
    {
        if (observer != null)
        {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
