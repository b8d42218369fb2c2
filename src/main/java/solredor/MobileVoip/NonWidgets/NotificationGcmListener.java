/*
 * Receives Firebase Cloud Messaging data messages and turns their key/value payload into app
 * actions. processPayload reads fields such as title, content, viewtype, url and sound, fills in
 * defaults, and rejects view types that isViewTypeAllowed does not accept. The DynamicTest and
 * VtpProxies types are acted on directly, through a stored setting or an app-internal broadcast;
 * for VtpProxies, addConfigExtras turns the JSON settings, proxies and dns fields into parcelable
 * extras. Every other accepted type is stored as a NotiboxMessage and then shown: by broadcast
 * when an activity is in the foreground, or else by a system notification built in
 * showSystemNotification.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.comm.control.PhoneDataControl;
import app.log.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

/**
 * Runs as a Firebase messaging service; onMessageReceived is the only entry point, and the private
 * methods are reached from it.
 */
public class NotificationGcmListener extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        Logger.debug("NotificationGcmListener", ">>> [onMessageReceived] <<<");
        Logger.debug("NotificationGcmListener", "From: " + from);

        // Messages with an empty data map are only logged, so processPayload always receives at
        // least one key.
        if (message.getData().size() > 0) {

            Logger.debug("NotificationGcmListener", "Message data payload: " + message.getData());

            processPayload(from, data);
        }
    }

    /**
     * Returns false for null. Otherwise the string is parsed as a decimal int and mapped through
     * PushNotificationViewType.fromInt; Integer.parseInt throws NumberFormatException for text
     * that is not a number.
     */
    private boolean isViewTypeAllowed(String viewType) {
        boolean bRes = false;
        if (viewType != null) {
            PushNotificationViewType eViewType = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
            Logger.debug("NotificationGcmListener", "Current Activty: " + BaseActivity.currentActivity);

            // Read only for the five purchase and support screens in the second case group.
            IConfigurationStorage.ApplicationType applicationType = MobileApplication.instance.getApplicationType();
            switch (eViewType) {
                case DynamicTest:
                case CallerId:
                case Contacts:
                case Dialpad:
                case History:
                case Login:
                case Url:
                case Unknown:
                case Notibox:
                case VtpProxies:
                    bRes = true;
                    break;
                case BuyCredit:
                case Diagnose:
                case Feedback:
                case Register:
                case TopUp:
                    // these screens are not offered when the application type is YourDialer
                    if (applicationType != IConfigurationStorage.ApplicationType.YourDialer) {
                        bRes = true;
                    }
                    break;

                // Any type not listed falls here, is logged as an error and is rejected.
                default:
                    Logger.error("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
                    break;
            }
        }
        return bRes;
    }

    /**
     * Each of the three payload fields (settings, proxies, dns) is parsed in its own try block, so
     * a JSON error in one field drops only that field's extra and the others are still added.
     */
    private void addConfigExtras(Map messageData, Intent intent) {
        try {
            String settingsTmp = null;
            if (messageData.containsKey("settings"))
                settingsTmp = messageData.get("settings").toString();

            // settings must be a JSON object; each key and its value (read with getString) becomes
            // one Setting, and the extra is added only when at least one entry exists.
            if ((settingsTmp != null) && !settingsTmp.isEmpty()) {
                final JSONObject obj = new JSONObject(settingsTmp);
                final Iterator<String> keys = obj.keys();

                ArrayList<Setting> items = new ArrayList<>();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final String value = obj.getString(key);
                    items.add(new Setting(key, value));
                }

                if (items.size() > 0) {
                    intent.putParcelableArrayListExtra("settings", items);
                }
            }
        } catch (JSONException e) {
        }

        try {
            String proxiesTmp = null;
            if (messageData.containsKey("proxies"))
                proxiesTmp = messageData.get("proxies").toString();

            // proxies must be a JSON array of objects. An entry without ipaddress or servicename
            // is skipped, and a missing port becomes 443, e.g. {"ipaddress":"a","servicename":"b"}
            // gives Proxy("a","b",443).
            if ((proxiesTmp != null) && !proxiesTmp.isEmpty()) {
                final JSONArray obj = new JSONArray(proxiesTmp);

                ArrayList<Proxy> items = new ArrayList<>();
                for (int i = 0; i < obj.length(); i++) {
                    final JSONObject proxy = obj.getJSONObject(i);

                    final String ipaddress = proxy.optString("ipaddress", null);
                    final String servicename = proxy.optString("servicename", null);
                    final int port = proxy.optInt("port", 443);

                    if ((ipaddress != null) && (servicename != null)) {
                        items.add(new Proxy(ipaddress, servicename, port));
                    }
                }

                if (items.size() > 0) {
                    intent.putParcelableArrayListExtra("proxies", items);
                }
            }
        } catch (JSONException e) {
        }

        try {
            String dnsTmp = null;
            if (messageData.containsKey("dns"))
                dnsTmp = messageData.get("dns").toString();

            // dns must be a JSON array of objects with a servername and a destinations array, each
            // destination being an ipaddress with an optional port (default 443).
            if ((dnsTmp != null) && !dnsTmp.isEmpty()) {
                final JSONArray obj = new JSONArray(dnsTmp);

                ArrayList<Dns> items = new ArrayList<>();
                for (int i = 0; i < obj.length(); i++) {
                    final JSONObject dns = obj.getJSONObject(i);

                    // Read the server name
                    final String name = dns.optString("servername", null);

                    // Read destinations (IP address + port)
                    final String destinations = dns.optString("destinations", null);
                    // optString returns the nested array as its JSON text, which is parsed again
                    // below; a server with no name or no destinations is skipped.
                    if ((name != null) && (destinations != null)) {
                        final JSONArray dest = new JSONArray(destinations);

                        ArrayList<Destination> destItems = new ArrayList<>();
                        for (int j = 0; j < dest.length(); j++) {
                            final JSONObject dst = dest.getJSONObject(j);
                            final String ipaddress = dst.optString("ipaddress", null);
                            final int port = dst.optInt("port", 443);

                            if (ipaddress != null) {
                                destItems.add(new Destination(ipaddress, port));
                            }
                        }
                        // A server whose destinations all lack an ipaddress is still added, with
                        // an empty array.
                        items.add(new Dns(name, destItems.toArray(new Destination[destItems.size()])));
                    }
                }

                // Unlike settings and proxies, this extra is added even when the list is empty, as
                // long as the dns field held a parseable array.
                intent.putParcelableArrayListExtra("dns", items);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the payload, filters it by view type, runs any action for that type, then stores and
     * shows the message only when no action has handled it. Defaults keep the later parses working
     * when keys are absent: status id and created both default to "0", and the view type to "0".
     */
    private void processPayload(String from, Map messageData) {
        String sMessageStatusId = "0";
        String sMessageStatusCreated = "0";
        String sContent = "";
        String sViewType = "";
        String sUrl = "";
        String sButton = "";
        String sTitle = null;
        String sSound = "";
        String sTheMessage = "New Message";
        String sUserName = "";

        // Read (extract) payload
        if (messageData.containsKey("content"))
            sContent = messageData.get("content").toString();
        if (messageData.containsKey("viewtype"))
            sViewType = messageData.get("viewtype").toString();
        if (messageData.containsKey("url"))
            sUrl = messageData.get("url").toString();
        if (messageData.containsKey("buttontext"))
            sButton = messageData.get("buttontext").toString();

        if (messageData.containsKey("title"))
            sTitle = messageData.get("title").toString();
        // subject is used only when title is missing or empty; if both are missing the title stays
        // null until the fallback below.
        if ((sTitle == null) || (sTitle.isEmpty())) {
            if (messageData.containsKey("subject"))
                sTitle = messageData.get("subject").toString();
        }

        if (messageData.containsKey("messagestatusid"))
            sMessageStatusId = messageData.get("messagestatusid").toString();
        if (messageData.containsKey("messagestatuscreated"))
            sMessageStatusCreated = messageData.get("messagestatuscreated").toString();
        if (messageData.containsKey("sound"))
            sSound = messageData.get("sound").toString();

        // Any non-empty sound value turns sound on; the text itself is used only in the log and
        // the foreground broadcast.
        boolean bSound = false;
        if (sSound != null) {
            if (!sSound.isEmpty()) {
                bSound = true;
            }
        }

        if (messageData.containsKey("username"))
            sUserName = messageData.get("username").toString();

        // Keeps isViewTypeAllowed and the parse below from seeing an empty string.
        if ((sViewType == null) || (sViewType.isEmpty()))
            sViewType = "0";

        // Logs
        Logger.debug("NotificationGcmListener", "messagestatusid: " + sMessageStatusId);
        Logger.debug("NotificationGcmListener", "messagestatuscreated: " + sMessageStatusCreated);
        Logger.debug("NotificationGcmListener", "from: " + from);
        Logger.debug("NotificationGcmListener", "url: " + sUrl);
        Logger.debug("NotificationGcmListener", "buttontext: " + sButton);
        Logger.debug("NotificationGcmListener", "content: " + sContent);
        Logger.debug("NotificationGcmListener", "viewtype: " + sViewType);
        Logger.debug("NotificationGcmListener", "title: " + sTitle);
        Logger.debug("NotificationGcmListener", "sound: " + sSound);
        Logger.debug("NotificationGcmListener", "username: " + sUserName);

        // Title fallback happens after logging, so the log shows the title as received.
        if ((sTitle == null) || (sTitle.isEmpty()))
            sTitle = sTheMessage;

        //check if such a text message is expected
        if (!isViewTypeAllowed(sViewType)) {
            Logger.warn("NotificationGcmListener", "It is currently NOT allowed to handle the push notification!");
            return;
        }

        // Add Analytics
        if (MobileApplication.instance != null)
            MobileApplication.instance.getVoipService().sendEventWithValue(getBaseContext().getResources().getString(R.string.AnalyticsCategories_PushRequest), getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PushRequestViewType), sViewType, 1);

        // Check, what to do due to the eViewType content
        // (true: handled here, nothing is stored or shown)
        boolean bTryInsert = false;
        // Parsed a second time; isViewTypeAllowed already accepted it, so the switch only sees
        // types it allows.
        PushNotificationViewType eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
        switch (eViewType) {
            case DynamicTest: {
                // turn on dynamic test mode
                Context ctx = getBaseContext();
                if (ctx == null) {
                    Logger.error("NotificationGcmListener", "CONTEXT is not set yet! NULL POINTER");
                }
                // With a timelimit key, only the limit is stored and no test is started; without
                // one, the test is started and no limit is written.
                if (messageData.containsKey("timelimit")) {
                    // We have received a time limit for this action
                    int limit = (3600 * 1000); // Default time limit = 1 hour aka 3600*1000
                    // The value is expected in milliseconds; an empty value keeps the 3600000 ms
                    // default (3600 s × 1000), while any other value must parse as an int.
                    String limitStr = messageData.get("timelimit").toString();
                    if ((limitStr != null) && (!limitStr.isEmpty())) {
                        // We have received a valid limit (msec.) for the dynamic testing
                        limit = Integer.parseInt(messageData.get("timelimit").toString());
                    }

                    // The limit is written to the general config storage under
                    // DynamicTestTimeLimit.
                    MobileApplication.instance.configStorage.setGeneralInt("DynamicTestTimeLimit", limit);
                    bTryInsert = true;
                } else {
                    // Start the dynamic test
                    Intent startTestIntent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_StartTest");
                    // setPackage keeps the broadcast inside this app's own package.
                    startTestIntent.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(startTestIntent);
                    bTryInsert = true;
                }
            }
            break;
            case BuyCredit:
            case Diagnose:
            case Feedback:
            case Register:
            case TopUp:
                // These types, and the others that only break, leave bTryInsert false, so they go
                // on to be stored and shown.
                break;
            case CallerId:
            case Contacts:
            case History:
            case Login:
            case Dialpad:
                break;
            case Url:
                break;
            case Unknown:
                break;
            case Notibox:
                break;
            case VtpProxies: {
                // Setting bTryInsert first means the proxy payload is broadcast only and is never
                // stored or shown as a message.
                bTryInsert = true;

                // Broadcast the received proxy configuration
                final Intent intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies");
                intent.setPackage(getBaseContext().getPackageName());
                intent.putExtra("ViewType", sViewType);
                // Extras must be added before sendBroadcast, which sends the intent as it is at
                // that moment.
                addConfigExtras(messageData, intent);
                getBaseContext().sendBroadcast(intent);
                break;
            }
            default:
                bTryInsert = true;
                break;

        }

        // Create (insert) a new incoming message into the personal notibox
        if (!bTryInsert) {
            // The whole data map is stored as JSON text, so the message keeps every payload field,
            // not just the ones read above.
            JSONObject objMessage = new JSONObject(messageData);

            Logger.debug("NotificationGcmListener", "[CreatePersonalNotification] data: " + messageData.toString());
            Logger.debug("NotificationGcmListener", "[CreatePersonalNotification] json message: " + objMessage.toString());

            // Long.parseLong and Integer.parseInt turn the created and status-id strings into
            // numbers; the "0" defaults give 0 when the keys are absent. The username is
            // lowercased before storing.
            NotiboxMessage personalMessage = new NotiboxMessage(
                    Long.parseLong(sMessageStatusCreated),
                    Integer.parseInt(sMessageStatusId),
                    objMessage.toString(),
                    System.currentTimeMillis(),
                    IUserAccount.OutboxStatus.New.getId(),
                    sUserName.toLowerCase());

            PhoneDataControl contactsHandler = MobileApplication.instance.contactsHandler;

            if (contactsHandler != null) {
                contactsHandler.insertPushMessage(personalMessage);
                // After inserting, the app is asked to refresh its unread push messages.
                MobileApplication.instance.contactsHandler.requestUnreadPushMessages(false);
            }
        }

        // Handle (present) the new push notification
        BaseActivity baseActivity = BaseActivity.currentActivity;
        // The in-app broadcast path needs a current activity that is in the foreground and
        // isAppStarted() returning false; every other case goes to the system-notification branch.
        if (baseActivity != null && baseActivity.isInForeground() && !BaseActivity.isAppStarted()) {
            // If the application is in the foreground, send a broadcast to the activities that are listening
            Logger.debug("NotificationGcmListener", "App is visible: " + BaseActivity.currentActivity);
            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification");
            intent.setPackage(getBaseContext().getPackageName());
            intent.putExtra("MessageStatusId", sMessageStatusId);
            intent.putExtra("MessageStatusCreated", sMessageStatusCreated);
            intent.putExtra("PushNotification", true);
            intent.putExtra("Title", sTitle);
            intent.putExtra("Content", sContent);
            intent.putExtra("ViewType", sViewType);
            intent.putExtra("Url", sUrl);
            intent.putExtra("Button", sButton);
            intent.putExtra("Sound", sSound);

            // The intent is built for every foreground case but sent only for messages not already
            // handled above.
            if (!bTryInsert) {
                getBaseContext().sendBroadcast(intent);
            }
        } else {
            // If the app is not visible, show a system notification
            Logger.debug("NotificationGcmListener", "App is NOT visible");
            if (BaseActivity.isActivityAlive()) {
                Logger.debug("NotificationGcmListener", "App is ON BACKGROUND");
            }

            // Called with vibrate and bMakeStartActivityTop both false, so the shown code reaches
            // only the CLEAR_TOP branch and a channel with vibration disabled.
            if (!bTryInsert) {
                showSystemNotification(
                        sMessageStatusId,
                        sMessageStatusCreated,
                        sTitle,
                        sContent,
                        sViewType,
                        sUrl,
                        sButton,
                        bSound,
                        false,
                        false);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void showSystemNotification(String messageStatusId, String messageStatusCreated, String title, String messageBody, String viewType, String url, String button, boolean hasSound, boolean vibrate, boolean bMakeStartActivityTop) {
        // The builder and the channel created below use the same channel id; on Android O and
        // later the notification is posted to that channel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_01");
        // Creates an Intent for the Activity
        Intent notifyIntent;
        if (bMakeStartActivityTop) {
            // bring a running main activity back to the front
            notifyIntent = new Intent(this, MainActivity.class);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            // send PUSH notification to the main activity
            notifyIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity so it receives the
            // push extras.
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        notifyIntent.putExtra("MessageStatusId", messageStatusId);
        notifyIntent.putExtra("MessageStatusCreated", messageStatusCreated);
        notifyIntent.putExtra("PushNotification", true);
        notifyIntent.putExtra("Title", title);
        notifyIntent.putExtra("Content", messageBody);
        notifyIntent.putExtra("ViewType", viewType);
        notifyIntent.putExtra("Url", url);
        notifyIntent.putExtra("Button", button);

        // The PendingIntent to launch our activity if the user selects this notification
        int pendingFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23 (M), so it is added only there; newer platform
        // versions require a mutability flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest message; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, pendingFlags);

        // The notification is removed when the user taps it.
        notificationBuilder.setAutoCancel(true);

        // Sound is set both through the defaults and through setSound below; on Android O and
        // later the channel settings decide the actual behavior instead.
        if (hasSound) {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        notificationBuilder.setContentIntent(notifyPendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
        notificationBuilder.setContentTitle(title);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(messageBody);
        notificationBuilder.setStyle(style);

        notificationBuilder.setContentText(messageBody);
        if (hasSound) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSoundUri);
        }
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API 26 (O); the channel is created before notify so the notification
        // has a channel to be posted to.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_id_01";
            String channelName = "My Notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);

            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            if (vibrate) {
                // The pattern alternates off and on times in milliseconds: start at once, vibrate
                // for 1 s, pause for 0.5 s, vibrate for 1 s.
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
            } else {
                notificationChannel.enableVibration(false);
            }
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Logger.debug("PUSH", "sendNotification: sound = " + hasSound);
        // The fixed id 112 makes each new system notification replace the one shown before it.
        mNotificationManager.notify(112, notificationBuilder.build());
    }
}
