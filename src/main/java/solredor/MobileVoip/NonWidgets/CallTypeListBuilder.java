/*
 * Builds the call-type entries offered to the user, from the string array possible_call_types.
 * Each entry holds an icon, a label, a feature type and a gate feature. Each array label is
 * matched case-insensitively against five fixed labels, and labels matching none are skipped. A
 * matched label is added only when the user account allows its feature; all labels but VOIP Call
 * also need notificationHelper to report their gate feature enabled. The list keeps the array's
 * order, and the whole build runs while CLock is held.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.comm.control.DialogFactory;
import app.comm.control.FeatureGate;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipGain.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * A class to build a list of available call types based on the enabled features
 * (e.g. Message, CallBack, etc...)
 *
 */

public class CallTypeListBuilder {

    /**
     * Only getInstance creates this, because the constructor is private.
     */
    private static CallTypeListBuilder instance = null;

    private CallTypeListBuilder() {
        // singleton
    }

    public static CallTypeListBuilder getInstance() {
        if (instance == null) {
            instance = new CallTypeListBuilder();
        }
        return instance;
    }

    /**
     * Returns a new list on each call; it is empty when no label matches or no feature passes its
     * checks. showWhiteIcons picks untinted icons, while false tints each icon with CallTypeDark.
     */
    public ArrayList<CallType> buildCallTypeList(final BaseActivity context, final boolean showWhiteIcons) {
    	// Held while resources and account features are read, and released in the finally even if
    	// a lookup throws.
    	CLock.getInstance().myLock();
        final ArrayList<CallType> callTypeList = new ArrayList<CallType>();
        try{
	        // One FeatureResult is passed to every isFeatureAllowed call in the loop; its contents
	        // are not read here.
	        DialogFactory.FeatureResult fr = new DialogFactory.FeatureResult();
	        // The array order sets the list order. An entry such as "voip call" still matches
	        // "VOIP Call" because compareToIgnoreCase ignores case.
	        String[] possibleCallTypes = context.getResources().getStringArray(R.array.possible_call_types);
	        MobileApplication app = ((MobileVoipApplication) context.getApplication());
	
	        for (int i=0; i<possibleCallTypes.length; i++) {
	            // VOIP Call needs only the account check, with no FeatureGate check, and its entry
	            // carries a null gate feature.
	            if (possibleCallTypes[i].compareToIgnoreCase("VOIP Call") == 0) {
	                if (app.userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.CallVoip, fr)) {	                    
	                    Drawable iconVoip;
	                    if(showWhiteIcons)
	                    {
	                    	// Both branches load the same drawable and differ only in the color
	                    	// filter; clearing removes any tint, so the icon draws in its own
	                    	// colors.
	                    	iconVoip = context.getDrawableById(R.drawable.ic_call_white_48dp);
	                    	iconVoip.clearColorFilter();
	                    }
	                    else
	                    {
	                    	iconVoip = context.getDrawableById(R.drawable.ic_call_white_48dp);
	                    	// SRC_ATOP paints the CallTypeDark color over the icon's opaque
	                    	// pixels, so the shape stays and only the color changes.
	                    	iconVoip.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
	                    }
	                    	
	                   
	                    callTypeList.add(new CallType(iconVoip, possibleCallTypes[i], DialogFactory.FeatureType.CallVoip, null));
	                }
	            } else if (possibleCallTypes[i].compareToIgnoreCase("Call Back") == 0) {
	                // The gate is checked before the account, so isFeatureAllowed is not called
	                // for CallBack while call_back is disabled.
	                if (app.notificationHelper.isEnabled(FeatureGate.Feature.call_back)) {
	                	if (app.userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.CallBack, fr)) 
	                	{
	                        Drawable iconCallBack;
	                        if(showWhiteIcons){
	                            iconCallBack = context.getDrawableById(R.drawable.ic_callback_white_36dp);
	                            iconCallBack.clearColorFilter();
	                        }
	                        else
	                        {
	                        	iconCallBack = context.getDrawableById(R.drawable.ic_callback_white_36dp);
	                        	iconCallBack.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
	                        }
	                        
	                        // The entry keeps both the account feature type and the gate feature,
	                        // so later code can look up either one.
	                        callTypeList.add(new CallType(iconCallBack, possibleCallTypes[i], DialogFactory.FeatureType.CallBack, FeatureGate.Feature.call_back));
	                    }
	                }
	            } else if (possibleCallTypes[i].compareToIgnoreCase("Local Access") == 0) {
	                if (app.notificationHelper.isEnabled(FeatureGate.Feature.local_access)) {
	                    if (app.userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.LocalAccess, fr)) {
	                        Drawable iconLocalAccess;
	                        if(showWhiteIcons){
	                            iconLocalAccess = context.getDrawableById(R.drawable.ic_language_white_36dp);
	                            iconLocalAccess.clearColorFilter();
	                        }
	                        else
	                        {
	                        	iconLocalAccess = context.getDrawableById(R.drawable.ic_language_white_36dp);
	                        	iconLocalAccess.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
	                        }
	                        callTypeList.add(new CallType(iconLocalAccess, possibleCallTypes[i], DialogFactory.FeatureType.LocalAccess, FeatureGate.Feature.local_access));
	                    }
	                }
	            } else if (possibleCallTypes[i].compareToIgnoreCase("Message") == 0) {
	                // Message uses gate feature sms with account feature SendMessage.
	                if (app.notificationHelper.isEnabled(FeatureGate.Feature.sms)) {
	                    if (app.userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.SendMessage, fr)) {
	                        Drawable imgMessage;
	                        
	                        if(showWhiteIcons){
	                            imgMessage = context.getDrawableById(R.drawable.ic_textsms_white_36dp);
	                            imgMessage.clearColorFilter();
	                        }
	                        else
	                        {
	                        	imgMessage = context.getDrawableById(R.drawable.ic_textsms_white_36dp);
	                        	imgMessage.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
	                        }
	                        callTypeList.add(new CallType(imgMessage, possibleCallTypes[i], DialogFactory.FeatureType.SendMessage, FeatureGate.Feature.sms));
	                    }
	                }
	            } else if (possibleCallTypes[i].compareToIgnoreCase("Top Up") == 0) {
	                // Top Up is gated by show_mobile_top_up and checked against the account
	                // feature MobileTopUp.
	                if (app.notificationHelper.isEnabled(FeatureGate.Feature.show_mobile_top_up)) {
	                    if (app.userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.MobileTopUp, fr)) {
	                        Drawable iconMobileTopUp;
	                        if(showWhiteIcons){
	                            iconMobileTopUp = context.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
	                            iconMobileTopUp.clearColorFilter();
	                        }
	                        else
	                        {
	                        	iconMobileTopUp = context.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
	                        	iconMobileTopUp.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
	                        }
	                        // The Top Up entry is stored with a null feature type, even though
	                        // MobileTopUp was used for the account check.
	                        callTypeList.add(new CallType(iconMobileTopUp, possibleCallTypes[i], null, FeatureGate.Feature.show_mobile_top_up));
	                    }                    
	                }                
	            }
	        }
        }
        finally {
        	CLock.getInstance().myUnlock();
		}
        // Returned after the lock has been released in the finally.
        return callTypeList;
    }
    
}
