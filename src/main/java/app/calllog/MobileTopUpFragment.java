/*
 * Shows a mobile top-up web page in a WebView whose address is fetched asynchronously from the
 * user account handler for the stored phone number. A request is started from onCreateView or
 * refreshPage; its id is kept in urlReference, and the handler answers through onUrlReceived or
 * onUrlFailed, which post the page load or an error page to the UI thread. lastUrlTime limits new
 * requests to one per 30 seconds after a success, and several methods hold the shared CLock lock
 * while changing this state. The phone number and lastUrlTime are kept across recreation in the
 * arguments bundle and the saved state, and two broadcasts (phone number changed, user state
 * changed) reset the timer and refresh the page.
 */
package app.calllog;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.comm.control.DialogFactory;
import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

@SuppressLint("SetJavaScriptEnabled")
public class MobileTopUpFragment extends BaseFragment implements DialogFactory.UrlCallback {

	/**
	 * Stays empty until a non-empty number arrives from saved state, the arguments or the
	 * TOPUP_PHONENUMBER broadcast; it is passed to every getMobileTopUpUrl call.
	 */
	private String phoneNumber = "";
	/**
	 * Id of the pending URL request returned by getMobileTopUpUrl, or -1 when none is pending;
	 * onPause and the phone number broadcast hand it to cancelGetUrl.
	 */
	private int urlReference = -1;
	private WebView webView = null;
	/**
	 * System.nanoTime() of the last successful URL answer; refreshPage only requests again once
	 * more than 30 seconds have passed since it, and failure and both broadcasts reset it to 0.
	 */
	private long lastUrlTime = 0;
	private Bundle webViewState;
	private WebViewClient webViewClient = null;
	/**
	 * Set once in onCreate; the message pages are only loaded while it is non-null and non-empty.
	 */
	private String textColor = null;

	public MobileTopUpFragment() {
		super();
		m_eTabFragmentType = TabFragmentType.MobileTopUp;
		m_eBodyFragmentType = BodyFragmentType.MobileTopUp;
		// Guarantees an arguments bundle, so onPause can write phonenumber and LastUrlTime into it
		// and onCreate can read them back.
		if (this.getArguments() == null)
			this.setArguments(new Bundle());
	}

	/// <summary>
	/// Callback, if getting requested redirect URL failed.
	/// </summary>
	@Override
	public void onUrlFailed() {
		Logger.debug("FRAGMENT", "["
				+ MobileTopUpFragment.class.getName()
				+ "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");
		// Without a view there is nothing to show, so urlReference and lastUrlTime are left
		// unchanged.
		if (this.webView == null)
			return;
		
		CLock.getInstance().myLock();
		try{
			DebugLog.enter();
			try {
				// The request has ended, so the id is cleared and the timestamp reset, so the
				// 30-second check does not rest on an earlier success.
				urlReference = -1;
				lastUrlTime = 0;
				if (MainActivity.current != null) {
					MainActivity.current.runOnUiThread(new Runnable() {
						// Captures the activity when the Runnable is built, so run() uses that
						// instance even if MainActivity.current changes before it executes.
						private final MainActivity activity = MainActivity.current;

						@Override
						public void run() {
							webView.loadData("<html><body><font color='red'>"
									+ activity.getResources().getString(
											R.string.VCCBError_default)
									+ "</font></body></html>", "text/html",
									null);
						}
					});
				}
			} finally {
				DebugLog.exit();
			}
		} finally{
			CLock.getInstance().myUnlock();
		}
	}

	/// <summary>
	/// Callback, if getting requested redirect URL succeeded.
	/// </summary>
	@Override
	public void onUrlReceived(final String url) {
		Logger.debug("FRAGMENT", "["
				+ MobileTopUpFragment.class.getName()
				+ "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);
		if (this.webView == null)
			return;
		
		CLock.getInstance().myLock();
		try{
			DebugLog.enter();
			try {
				urlReference = -1;
				// Records the success time, so refreshPage will not ask again within the next 30
				// seconds.
				lastUrlTime = System.nanoTime();
				// MainActivity.current is null-checked here, as in onUrlFailed.
				if (MainActivity.current != null)
				MainActivity.current.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger.debug("FRAGMENT", "[" + getClass().getName() + "] > IGetUrlSuccess() : old: " + webView.getUrl() + ", new: " + url);
						// Loads only when the address differs (case ignored), so a repeated answer
						// with the same URL does not reload the current page.
						if(webView.getUrl() == null || !webView.getUrl().equalsIgnoreCase(url))
							webView.loadUrl(url);
					}
				});
			} finally {
				DebugLog.exit();
			}
		} finally{
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// This makes sure that the container implements the interface, mandatory
		if (context instanceof OnContainerItemChangedListener)
			m_onContainerItemChangedListener = (OnContainerItemChangedListener) context;
		else
			throw new ClassCastException(context.toString()
					+ " must implement " + MobileTopUpFragment.class.getName()
					+ ".OnContainerItemChangedListener");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a hello string starting with "mobicalls" gives gray; "mobilevoip" and every other
		// value give white.
		if (getBaseActivity().getString(R.string.hello).toLowerCase()
				.startsWith("mobilevoip"))
			textColor = "white";
		else if (getBaseActivity().getString(R.string.hello).toLowerCase()
				.startsWith("mobicalls"))
			textColor = "gray";
		else
			textColor = "white";

		// Without saved state, falls back to the arguments that onPause filled, so the number and
		// timestamp survive a recreation.
		if (savedInstanceState == null)
			savedInstanceState = getArguments();
		if (savedInstanceState != null) {
			String pn = savedInstanceState.getString("phonenumber");
			if(pn != null && ! pn.isEmpty())
				phoneNumber = pn;
			lastUrlTime = savedInstanceState.getLong("LastUrlTime", 0L);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Loads the AsyncTask class early
		try {
			// Forces AsyncTask to be loaded here; any failure is ignored and the view is still
			// built.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}

		View view;
		try {
			view = inflater.inflate(MobileTopUpFragment.getLayoutIds(),
					container, false);
		} catch (InflateException ex) {
			ServiceLog
					.log(MobileTopUpFragment.class.getName()
							+ ".onCreateView() > Exception: " + ex.getMessage());
			// Returning no view leaves webView as it was, so the callbacks and refreshPage skip
			// their WebView work while it is null.
			return null;
		}
		webView = (WebView) view.findViewById(R.id.WebView);

		if (webView != null) {
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setBackgroundColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Software rendering is set here and again after every finished page.
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			webViewClient = new WebViewClient() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
				}
			};

			webView.setWebViewClient(webViewClient);

			// Restores the history that onSaveInstanceState stored in the same bundle through
			// webView.saveState.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);

			CLock.getInstance().myLock();
			try{
				if (getApp().userAccountHandler.getCurrentUserState() == IUserAccount.UserState.LoggedOn) {
					Logger.debug("FRAGMENT", "[" + getClass().getName() + "] > GetMobileTopUpUrl()");
					// A null URL means no page was restored, so a new request is started;
					// otherwise a restored but empty URL shows the top-up message.
					if (webView.getUrl() == null)
						urlReference = getApp().userAccountHandler.getMobileTopUpUrl(this, phoneNumber);
					else {
						if (webView.getUrl().isEmpty() && textColor != null && !textColor.isEmpty())
							webView.loadData(
									"<html><body><font color='" + textColor + "'>"
											+ getResources().getString(
													R.string.layoutMobileTopUp_Message)
											+ "</font></body></html>", "text/html",
									null);
					}
				} else {
					// A user who is not logged on gets the log-on message and no URL request.
					if (textColor != null && !textColor.isEmpty())
						webView.loadData("<html><body><font color='" + textColor
								+ "'>"
								+ getResources().getString(
										R.string.layoutMobileTopUp_MessageLogOn)
								+ "</font></body></html>", "text/html", null);
				}
			} finally{
				CLock.getInstance().myUnlock();
			}
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		m_onContainerItemChangedListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		CLock.getInstance().myLock();
		try{
			DebugLog.enter();
			try {
				// Cancels the pending request and clears the id, so refreshPage may start a new
				// one on resume.
				if (urlReference != -1) {
					ServiceLog.log(this.getClass().getName()
							+ ".onPause() > CancelGetUrl() -> use UrlReferences: " + urlReference);
					this.getApp().userAccountHandler.cancelGetUrl(urlReference);
					urlReference = -1;
				}
			} finally {
				DebugLog.exit();
			}
		} finally{
			CLock.getInstance().myUnlock();
		}

		// Writes into the arguments so onCreate can recover the values when it gets no saved
		// state.
		Bundle args = this.getArguments();
		if (args != null){
			args.putString("phonenumber", phoneNumber);
			args.putLong("LastUrlTime", lastUrlTime);
		}

		if (webView != null) {
			this.webViewState = new Bundle();
			webView.saveState(this.webViewState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshPage(true);
		// The listener was set in onAttach and is cleared in onDetach; the parent fragment is
		// passed along together with the fixed value 8.
		m_onContainerItemChangedListener.onContainerItemChanged(
				8, 
				(BaseFragment)this.getParentFragment());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("phonenumber", phoneNumber);
		outState.putLong("LastUrlTime", lastUrlTime);
		if (webView != null)
			webView.saveState(outState);
	}

	/**
	 * Refreshes the Page.
	 * 
	 * @param visible
	 *            Is tab visible.
	 */
	@Override
	public void refreshPage(boolean visible) {
		Logger.debug("FRAGMENT", "[" + MobileTopUpFragment.class.getName() + "] Refresh MobileTopUp -> visible: " + visible + ", currentTab: " + getBaseActivity().getCurrentTabType());
		// Refreshing is skipped unless the top-up tab is the current one.
		if (getBaseActivity().getCurrentTabType() != TabFragmentType.MobileTopUp){
			Logger.debug("FRAGMENT", "[" + MobileTopUpFragment.class.getName() + "] Refresh MobileTopUp -> Update NOT nescessary!! (1)");
			return;
		}
		
		if (webView == null)
			return;
		
		if(getApp() != null && visible && this.textColor != null && ! this.textColor.isEmpty()){
			// 30 seconds in nanoseconds
			if (getApp().userAccountHandler.getCurrentUserState() == IUserAccount.UserState.LoggedOn && urlReference == -1 && System.nanoTime() - lastUrlTime > 30000000000L) {
				// Shows the waiting message first; the real page replaces it when onUrlReceived
				// arrives.
				webView.loadData(
						"<html><body><font color='" + textColor + "'>"
								+ getResources().getString(
										R.string.layoutMobileTopUp_Message)
								+ "</font></body></html>", "text/html",
						null);
				urlReference = getApp().userAccountHandler.getMobileTopUpUrl(this, phoneNumber);
			} else if (getApp().userAccountHandler.getCurrentUserState() != IUserAccount.UserState.LoggedOn) {
				webView.loadData(
						"<html><body><font color='" + textColor + "'>"
								+ getResources().getString(
										R.string.layoutMobileTopUp_MessageLogOn)
								+ "</font></body></html>", "text/html",
						null);
			}else{
				Logger.debug("FRAGMENT", "[" + MobileTopUpFragment.class.getName() + "] Refresh MobileTopUp -> Update NOT nescessary!! (2)");
			}
		}
		// Reached unless the tab is not current or there is no WebView.
		super.refreshPage(visible);
	}

	/**
	 * Registers the broadcast receivers of this fragment.
	 */
	@Override
	protected void registerBroadcastReceivers(
			BroadcastSubscription broadcastSubscription) {
		Logger.info("FRAGMENT", "[" + "MobileTopUpFragment" + "] - "
				+ "registerBroadcastReceivers" + ": Register receivers");

		// Acts only on a non-empty number that differs from the current one; it cancels any
		// pending request and resets the timer before refreshing, so the page is requested for the
		// new number.
		broadcastSubscription.subscribe(
				"solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", 
				new BroadcastEvents.BroadcastListener() {
	
					@Override
					public void receive(Intent intent) {
						String phonenumber = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
						Logger.debug("FRAGMENT", "["
								+ this.getClass().getName()
								+ "] > receive(): " + phonenumber);
						if (phonenumber != null && !phonenumber.isEmpty() && !phonenumber.equals(MobileTopUpFragment.this.phoneNumber)){
							MobileTopUpFragment.this.phoneNumber = phonenumber;
							if (urlReference != -1) {
								MobileTopUpFragment.this.getApp().userAccountHandler.cancelGetUrl(urlReference);
								urlReference = -1;
							}
							lastUrlTime = 0;
							MobileTopUpFragment.this.refreshPage(true);
						}
					}
				});
		
		// On a user state change the timer is reset and the page refreshed while holding CLock, so
		// log-on and log-off switch between a URL request and the log-on message.
		broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new BroadcastEvents.BroadcastListener() {
			
			@Override
			public void receive(Intent intent) {
				CLock.getInstance().myLock();
				try{
					Logger.debug("FRAGMENT", "["
							+ this.getClass().getName()
							+ "] > receive(): Userstate changed");
					
					lastUrlTime = 0;
					MobileTopUpFragment.this.refreshPage(true);
				}
				finally{
					CLock.getInstance().myUnlock();
				}
			}
		});
		
		super.registerBroadcastReceivers(broadcastSubscription);
	}

	// -------------------------------
	// ****** GETTER / SETTER *******//
	// -------------------------------
	public static int getLayoutIds() {
		// Layout inflated by onCreateView; it must contain the WebView id that onCreateView looks
		// up.
		return R.layout.fragment_mobiletopup;
	}
}
