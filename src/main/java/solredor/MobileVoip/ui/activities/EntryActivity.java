/*
 * Acts as a launch trampoline. On its first resume it starts MobileApplication.mainClass as a new
 * task; on any later resume it writes a debug log entry and finishes. A static resume counter
 * shared by all instances drives this and is reset to zero when an instance is destroyed.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.log.DebugLog;
import app.log.Logger;

import shared.MobileVoip.MobileApplication;

public class EntryActivity extends Activity {
    
    /**
     * This counter is static, so it counts resumes across instances until onDestroy resets it.
     */
    private static int mResumed = 0;

    // <editor-fold defaultstate="collapsed" desc="Members">
    
    public static EntryActivity instance = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose("ACTIVITY", "[" + EntryActivity.class.getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        
        super.onCreate(savedInstanceState);
        instance = this;
        
        Logger.info("ACTIVITY", "1. Entry Activity = " + this.toString());
    }
    
    @Override
    protected void onDestroy() {
        Logger.info("ACTIVITY", "4. Entry Activity = " + this.toString());

        Logger.verbose("ACTIVITY", "[" + EntryActivity.class.getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        
        mResumed = 0;
        
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        Logger.verbose("ACTIVITY", "[" + EntryActivity.class.getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        Logger.info("ACTIVITY", "2. Entry Activity = " + this.toString());
        
        mResumed++;
        // For example, the first resume makes the counter 1 and launches the main class; returning
        // to this screen makes it 2 and finishes it.
        if (mResumed > 1) {
            // The log write sits between myLock and myUnlock, and the unlock is in finally so it
            // runs even if the write throws.
            CLock.getInstance().myLock();
            try {
                DebugLog.write(this, "onResume - FINISH after mResumed (" + Integer.toString(mResumed) + ") > 1");
            }
            finally {
                CLock.getInstance().myUnlock();
            }
            finish();
        }
        else {
            Intent intent = new Intent(this, MobileApplication.mainClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        Logger.info("ACTIVITY", "3. Entry Activity = " + this.toString());
        
        super.onResume();
    }
    // </editor-fold>

}
