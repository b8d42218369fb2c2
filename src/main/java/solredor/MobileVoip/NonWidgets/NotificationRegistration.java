/*
 * An IntentService that, on each start, asks Firebase for the instance id. On success it stores
 * the token in UserAccount, with CLock held, and in configStorage under "PushToken".
 * onHandleIntent only issues the request; the token arrives later in the completion listener.
 * Failures are logged and not retried.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.IntentService;
import android.content.Intent;

import app.log.Logger;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import shared.MobileVoip.MobileApplication;

/**
 * This class is responsible for retrieving the PushToken and
 * managing its storage.
 *
 */

public class NotificationRegistration extends IntentService {

    /**
     * Besides naming the worker, this constant string is the shared monitor for the synchronized
     * blocks in onHandleIntent and the listener.
     */
    private static final String TAG = "RegIntentService";

    public NotificationRegistration() {
        super(TAG);
    }

    /**
     * Requests the instance id asynchronously and stores the token on completion.
     */
    private void fetchToken() {
        // With no executor given, the Tasks API runs this listener on the main thread.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Logger.warn(TAG, "getInstanceId failed", task.getException());
                    return;
                }
                try{
                    // Shares the TAG monitor with onHandleIntent, so storing a token and issuing a
                    // request do not overlap.
                    synchronized(TAG) {
                        String token = task.getResult().getToken();
                        Logger.info(TAG, "GCM Registration Token: " + token);
                        storePushToken(token);
                        subscribeTopics(token);
                    }
                }catch(Exception e){
                    Logger.error(TAG, "Failed to get the PushToken. Exception: ", e);
                }
            }
        });
    }

    /**
     * A null token is logged and not stored. UserAccount is written before configStorage, so if
     * SetPushToken throws the config copy stays unchanged.
     */
    private void storePushToken(String token) {
        Logger.info(TAG, "Store the PushToken: " + token);
        String packageId = getApplication().getPackageName();
        
        // Released in the finally even when storing throws.
        CLock.getInstance().myLock();
        try {
            if (token != null)
            {
                UserAccount.getInstance().SetPushToken(token, packageId, 0);

                // Save the value in the local storage
                MobileApplication application = MobileApplication.instance;
                application.configStorage.setConfigString("PushToken", token);
            }
            else
            {
                Logger.info(TAG, "Unable to Store the PushToken, Token: " + token);
            }
        }
        catch (Exception x)
        {
            Logger.info(TAG, "Unable to Store the PushToken, Token: " + token);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     *
     * @param token GCM token
     */
    private void subscribeTopics(String token) {
        Logger.info(TAG, "Subscribe Topics, Token: " + token);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            synchronized(TAG) {
                fetchToken();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to get the PushToken", e);
            String text = e.getLocalizedMessage();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Logger.info(TAG, "SERVICE STARTING!!");
        return super.onStartCommand(intent, flags, startId);
    }



}
