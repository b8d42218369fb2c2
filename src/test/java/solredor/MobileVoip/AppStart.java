package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does: the Application from the manifest (Robolectric makes it), the manifest's
 * content providers, the launcher activity from its intent filter, then every activity it goes on to start.
 */
public final class AppStart {
    private AppStart() { }

    /** Starts the app from its launcher; returns the activity that shows once the start has settled. */
    public static Activity launch() throws Exception {
        // Robolectric has already created the manifest's Application before the test body runs.
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Providers are set up before any activity, as Android does. The array is null when the
        // manifest declares no providers.
        ProviderInfo[] providers = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo p : providers) {
                @SuppressWarnings("unchecked")
                Class<ContentProvider> c = (Class<ContentProvider>) Class.forName(p.name);
                Robolectric.setupContentProvider(c, p.authority);
            }
        }
        // Binders are registered before the first activity starts, so a bind made during its setup
        // connects.
        bindableServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = pm.queryIntentActivities(main, 0);
        // Only the first launcher entry is started; any others are ignored.
        if (launchers.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        main.setClassName(app, launchers.get(0).activityInfo.name);
        // Each launch is a new process: the launcher's static resume count starts at 0 again.
        Field resumed = Class.forName(main.getComponent().getClassName()).getDeclaredField("mResumed");
        resumed.setAccessible(true);
        // Passing null as the target works only because mResumed is static. A missing or
        // non-static field throws here and stops the launch.
        resumed.setInt(null, 0);
        return follow(start(main));
    }

    /**
     * Android creates a service when the app binds it; Robolectric hands onServiceConnected only a binder it
     * was given. This creates each manifest service that answers onBind and gives its binder for its intent.
     */
    public static void bindableServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        if (services == null) return;
        for (ServiceInfo info : services) {
            @SuppressWarnings("unchecked")
            Class<Service> c = (Class<Service>) Class.forName(info.name);
            try {
                // Only a class that declares onBind itself gets a binder. One that only inherits
                // it is skipped.
                c.getDeclaredMethod("onBind", Intent.class);
            } catch (NoSuchMethodException notOwnBinder) {
                continue;
            }
            // setupService runs the service's onCreate before onBind is called on it.
            Service service = Robolectric.setupService(c);
            Intent bind = new Intent(app, c);
            // The binder is keyed to this explicit intent, so only a bindService with a matching
            // intent receives it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
    }

    /** Starts one activity from an intent, as the system would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<Activity> c = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * Lets the main thread run, then starts each activity the app asked for, until none is asked for during
     * a second of real time (a screen may wait on a thread of its own); returns the one on top.
     */
    public static Activity follow(Activity top) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The one-second window restarts whenever an activity is started, so a chain of screens
        // keeps the loop running. It ends only after 1000 ms of real time with no new start.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000) {
            // Each pass moves the main looper's clock on by a second, so delayed posts such as a
            // splash timer run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                // A real sleep gives background threads time to post their start requests to the
                // main looper.
                Thread.sleep(50);
                continue;
            }
            // An intent with no component, such as one for a browser, is taken off the queue but
            // not started. It still restarts the quiet window.
            if (next.getComponent() != null) top = start(next);
            quietSince = System.currentTimeMillis();
        }
        return top;
    }

    /** The screen's name and the texts a user sees on it (and on a dialog that shows over it). */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("Screen: ").append(activity.getClass().getSimpleName()).append('\n');
        for (String t : texts(activity.getWindow().getDecorView())) sb.append("  ").append(t).append('\n');
        // The latest dialog may belong to an earlier screen, so it is listed only while it is
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("Dialog:\n");
            for (String t : texts(dialog.getWindow().getDecorView())) sb.append("  ").append(t).append('\n');
        }
        return sb.toString();
    }

    /** Visible, non-empty texts under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Whitespace-only texts are dropped, and the rest are trimmed.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
