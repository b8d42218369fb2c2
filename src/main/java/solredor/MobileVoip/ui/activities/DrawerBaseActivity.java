/*
 * Provides a base activity whose navigation drawer switches between a logged-on and a logged-off
 * menu according to the user state. setupDrawer is protected and is not called within this class,
 * and until it runs the drawer views, both adapters and the toggle are null. When it runs it
 * builds both menus from parallel resource arrays filtered by feature flags, adds a header showing
 * user name, label, balance and app version, and installs a drawer toggle that can show a badge.
 * Broadcast receivers for user state, balance and caller-ID requests, together with onResume, keep
 * the header, the active adapter and the push-message badge current. Several paths hold the CLock
 * lock while touching activeAdapter and the header views.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.UserAccount.IUserAccount.UserState;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import app.audio.mode.AudioSettings;
import app.comm.control.AppUserControl;
import app.comm.control.DialogFactory;
import app.comm.control.FeatureGate;
import app.log.DebugLog;
import app.log.Logger;
import app.core.tasks.PushMessagesTask;
import app.diagnose.CallerIdFragment;
import app.diagnose.DiagnoseFragment;
import app.diagnose.FeedbackFragment;
import app.diagnose.LocalAccessFragment;
import app.diagnose.NotiboxFragment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.BadgeDrawerToggle;
import solredor.MobileVoip.ui.widgets.drawer.adapter.HamburgerMenuAdapter;
import solredor.MobileVoip.ui.widgets.drawer.model.HamburgerMenuItem;
import solredor.VoipGain.R;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public abstract class DrawerBaseActivity extends BaseActivity {
	/**
	 * Set in onCreate from the R.string.hello resource and compared case-insensitively by
	 * openForgotUsername and openForgotPassword to pick which web page to open.
	 */
	protected String  brandName;

	/**
	 * Number of pending push messages shown as badge in the drawer
	 */
	private int badgeCount;

	/**
	 * Looked up in setupDrawer with findViewById, which yields null when the layout has no such
	 * view; that is why most drawer code checks it for null first.
	 */
	private DrawerLayout drawerLayout;
	private ListView drawerList;

	/**
	 * Created only when both an action bar and a drawer layout exist, so it can stay null and
	 * every use checks for that.
	 */
	private BadgeDrawerToggle drawerToggle;

	/**
	 * Both adapters are built once in setupDrawer and then reused; activeAdapter is compared
	 * against them by reference to tell which state the drawer is in.
	 */
	private HamburgerMenuAdapter loggedOnAdapter;
	private HamburgerMenuAdapter loggedOffAdapter;

	/**
	 * Points at loggedOnAdapter or loggedOffAdapter and is swapped by applyUserState; selectItem
	 * reads it under CLock to get one consistent reference.
	 */
	private HamburgerMenuAdapter activeAdapter;

	/**
	 * Inflated once in addHeader. While it is non-null the list has a header row at position 0,
	 * which shifts list positions by one against adapter indexes.
	 */
	private View headerView;

	/**
	 * Fills the header's name, label, balance and version views under CLock. It does nothing when
	 * view is null, and the text views themselves are looked up in headerView. In the logged-off
	 * case the name shows a "not logged on" string and the label and balance are emptied.
	 */
	private void updateHeader ( View view, boolean loggedOff ) {
		CLock.getInstance().myLock();
		try {
			if ( view != null ) {
				TextView name = ( TextView ) headerView.findViewById ( R.id.name );
				TextView label = ( TextView ) headerView.findViewById ( R.id.label );
				TextView balance = ( TextView ) headerView.findViewById ( R.id.balance );
				TextView version = ( TextView ) headerView.findViewById ( R.id.version );

				// The same account handler that getMobileVoipApplication() exposes, reached
				// through a cast of the application object.
				AppUserControl hu = ( ( MobileVoipApplication ) getApplication() ).userAccountHandler;

				try {
					// Reads the version of this app's own package. For versionName "2.3" the
					// header shows "v2.3". A NameNotFoundException only prints a stack trace and
					// leaves the version text as it was.
					String v = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
					if ( !v.isEmpty() ) {
						version.setText( "v" + v );
					}
				} catch ( PackageManager.NameNotFoundException e ) {
					e.printStackTrace();
				}

				// For these two application types the label is set to INVISIBLE, so it keeps its
				// space in the layout but shows nothing; this method never sets it visible again.
				if ( ( getMobileVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer )
						|| ( getMobileVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi ) ) {
					label.setVisibility( View.INVISIBLE );
				}

				if ( loggedOff ) {
					name.setText( getResources().getString( R.string.AppUserControl_Credit_NotLoggedOn ) );
					label.setText( "" );
					balance.setText( "" );
				} else {
					// A null user name or label leaves whatever text the view already held, rather
					// than clearing it.
					String username = hu.getUserName();
                    if ( username != null ) {
                        name.setText( username );
                    }

                    if ( hu.getLabelName() != null ) {
                        label.setText( hu.getLabelName() );
                    }

                    // A null balance text clears the field, so an old balance is not left showing.
                    if ( hu.getBalanceInfo().text != null ) {
                        balance.setText( hu.getBalanceInfo().text );
                    } else {
                        balance.setText( "" );
                    }

                    // The low flag only picks the text color, BalanceLow or Balance; the text
                    // itself is set just above.
                    if ( hu.getBalanceInfo().low ) {
                        balance.setTextColor( ContextCompat.getColor ( getBaseContext (), R.color.BalanceLow ) );
                    } else {
                        balance.setTextColor( ContextCompat.getColor ( getBaseContext (), R.color.Balance ) );
                    }
				}
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Inflates the header with drawerList as parent so layout params resolve, without attaching
	 * it, and then adds it as a non-selectable header. setupDrawer calls this before
	 * applyUserState sets the first adapter on the list.
	 */
	private void addHeader ( ListView drawer ) {
		LayoutInflater inflater = getLayoutInflater();
		headerView = inflater.inflate( R.layout.sliding_menu_header, drawerList, false );
		updateHeader( headerView, false );
		drawer.addHeaderView( headerView, null, false );
	}

	/* Handles a click on the drawer item at the given list position */
	private void selectItem ( int position ) {
		// Copies activeAdapter under the lock so a concurrent state change cannot swap adapters
		// halfway through this method.
		CLock.getInstance().myLock();
		HamburgerMenuAdapter myAdapter = activeAdapter;
		CLock.getInstance().myUnlock();
		if ( headerView != null ) {
			if ( drawerLayout != null ) {
				if ( drawerLayout.isDrawerOpen( Gravity.START ) ) {
					position--;
				}
			}
		}
		if ( ( position >= 0 ) && ( position < myAdapter.getCount() ) ) {
			HamburgerMenuItem item = ( HamburgerMenuItem ) myAdapter.getItem( position );
			if ( item != null ) {
				// When showFragment reports false, the method returns before sending analytics,
				// marking the selection or closing the drawer.
				if ( !showFragment( item.getFragmentClass(), drawerLayout, drawerList, item.getTag() ) ) {
					return;
				}

				// Send analytics
				if ( MobileApplication.instance != null ) {
					MobileApplication.instance.getVoipService().sendEventWithValue( getResources().getString( R.string.AnalyticsCategories_SlidingMenu ), item.getTitle(),
							getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );
					// The second analytics event is tagged with the logged-on or logged-off state,
					// decided by which adapter is active.
					if ( activeAdapter == loggedOnAdapter ) {
						MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ), item.getTitle(),
								getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
					} else {
						MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ), item.getTitle(),
								getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOff ) );
					}
				}

				item.setSelected( null );

				// update selected item
				drawerList.setSelection( position );

				// close the drawer
				if ( drawerLayout != null ) {
					// The drawer stays open for any item whose title contains the proximity-sensor
					// string, so the user can see the toggled subtitle; every other item closes
					// it.
					if ( !item.getTitle().contains( getResources().getString( R.string.ProximitySensor ) ) ) {
						drawerLayout.closeDrawer( drawerList );
					}
				}
			} else {
				// Logs when the adapter has no item at a position that passed the range check.
				Logger.debug( "DRAWERBASEACTIVITY", "displaySlideView -> position: " + position + ", item not found!" );
			}
		}
	}

	/**
	 * Maps an index in the logged-off resource arrays, not a list position, to the fragment that
	 * item opens. Indexes 2, 3, 7, 8 and 9 give null: those entries act through a click listener
	 * or are never added.
	 */
	private Class<?> loggedOffFragmentClass ( int pos ) {
		switch ( pos ) {
		case 0:
			return TabControlFragment.class;
		case 1:
			return LoginDetailsFragment.class;
		case 4:
			return NotiboxFragment.class;
		case 5:
			return DiagnoseFragment.class;
		case 6:
			return FeedbackFragment.class;
		}

		return null;
	}

	/**
	 * Maps an index in the logged-on resource arrays to its fragment class. A null result means
	 * the entry acts only through its click listener, as index 1 or 10 does, or is never added, as
	 * index 12.
	 */
	private Class<?> loggedOnFragmentClass ( int pos ) {
		switch ( pos ) {
		case 0:
			return TabControlFragment.class;
		case 2:
			return CallerIdFragment.class;
		case 3:
			return LocalAccessFragment.class;
		case 4:
			return VolumeControlFragment.class;
		case 6:
			return NotiboxFragment.class;
		case 7:
			return DiagnoseFragment.class;
		case 8:
			return FeedbackFragment.class;
		}

		return null;
	}

	/**
	 * Switches the drawer to the menu for the given state. Only LoggedOn selects the logged-on
	 * menu; every other state, NoInternet included, is treated as logged off. Each branch
	 * refreshes the header and reapplies badgeCount to the new adapter. Any exception is logged
	 * and swallowed, so broadcast receivers never see it.
	 */
	private void applyUserState ( UserState state ) {
		DebugLog.enter();
		try {
			switch ( state ) {
			case LoggedOn:
				Logger.debug( "MobileVOIP", String.format( java.util.Locale.US, "Setting drawer for logged on state (%s)", state.toString() ) );
				activeAdapter = loggedOnAdapter;
				updateHeader( headerView, false);
				updateBadgeCount( badgeCount );
				break;
			case LoggedOff:
			default:
				// Only on a change from logged on to logged off is the fragment back stack
				// cleared: popping up to the first entry's name with flag 1
				// (POP_BACK_STACK_INCLUSIVE) also removes that entry, so no logged-on fragments
				// remain.
				if ( activeAdapter == loggedOnAdapter ) {
					FragmentManager fragMgr = getSupportFragmentManager();
					if ( fragMgr.getBackStackEntryCount() > 0 ) {
						fragMgr.popBackStack( fragMgr.getBackStackEntryAt( 0 ).getName(), 1 );
					}
				}
				Logger.debug( "MobileVOIP", String.format( java.util.Locale.US, "Setting drawer for logged off state (%s)", state.toString() ) );
				activeAdapter = loggedOffAdapter;
				updateHeader( headerView, true);
				updateBadgeCount( badgeCount );
				break;
			}
			// The ListView is given the adapter again after each state change, so it rebuilds its
			// rows from the new item list.
			drawerList.setAdapter( activeAdapter );
		} catch ( Exception exception ) {
			Logger.error( "DRAWER", "Error: " + exception.getMessage() );
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * Loads the push messages in a background task
	 */
	private void openNotibox() {
		// Starts PushMessagesTask only when isAppStarted() returns false; otherwise it just logs
		// and skips the fetch. Errors from creating or starting the task are logged, not thrown.
		Logger.debug( "DRAWER", "openNotibox() " );

		try {
			if ( !isAppStarted() ) {
				new PushMessagesTask ( ( MobileVoipApplication ) getApplication() ).execute();
			} else {
				Logger.debug( "DRAWER", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications" );
			}
		} catch ( Exception exception ) {
			Logger.error( "DRAWER", "[DrawerBaseActivity::openNotibox] PushMessages Task error: " + exception.getMessage() );
		}
	}

    /**
     * Opens the Privacy Policy link that belongs to the given brand
     */
    private void openPolicyLink (String brandName) {
        // Called with the app_name string. The four listed names, matched case-insensitively,
        // select one policy-link resource and every other name selects the second. A null name, no
        // handling activity, or ActivityNotFoundException each show the same warning dialog with a
        // single OK button.
        if ( brandName != null ) {
            Uri uri;
            if ( ( brandName.compareToIgnoreCase( "sipgo" ) == 0 ) || ( brandName.compareToIgnoreCase( "softdialer" ) == 0 )
                    || ( brandName.compareToIgnoreCase( "yourdialer" ) == 0 )
                    || ( brandName.compareToIgnoreCase( "mobicalls" ) == 0 ) ) {
                uri = Uri.parse( getResources().getString( R.string.PolicyLink_Dellmont ) );
            } else {
                uri = Uri.parse( getResources().getString( R.string.PolicyLink_Solredor ) );
            }
            Intent browserIntent = new Intent( Intent.ACTION_VIEW, uri );
            // canHandleIntent is checked first, and the try still covers startActivity throwing
            // ActivityNotFoundException.
            if ( canHandleIntent( this, browserIntent ) ) {
                try {
                    startActivity( browserIntent );
                } catch ( ActivityNotFoundException anfex ) {
                    getMobileVoipApplication().userAccountHandler.showDialog( getString( R.string.Global_DialogTitleWarning ),
                            getString( R.string.AppUserControl_OpenWebsiteFailed ),
                            new DialogFactory.DialogConfig.DialogButton( getResources().getString( R.string.Global_ButtonTextOk ), null ), null );
                }
            } else {
                getMobileVoipApplication().userAccountHandler.showDialog( getString( R.string.Global_DialogTitleWarning ),
                        getString( R.string.AppUserControl_OpenWebsiteFailed ),
                        new DialogFactory.DialogConfig.DialogButton( getResources().getString( R.string.Global_ButtonTextOk ), null ), null );
            }
        } else {
            getMobileVoipApplication().userAccountHandler.showDialog( getString( R.string.Global_DialogTitleWarning ),
                    getString( R.string.AppUserControl_OpenWebsiteFailed ),
                    new DialogFactory.DialogConfig.DialogButton( getResources().getString( R.string.Global_ButtonTextOk ), null ), null );
        }
    }

	/**
	 * openForgotUsername() : Opens the Forgot username web page
	 */
	public void openForgotUsername () {
		// Does nothing unless the account handler allows the ForgotUsername feature. Only the name
		// "mobicalls", ignoring case, gets the retrieve-username page; a null brandName falls
		// through to the default page. Failures show a long toast, not the dialog openPolicyLink
		// uses.
		if ( getMobileVoipApplication().userAccountHandler.isFeatureAllowed( DialogFactory.FeatureType.ForgotUsername ) == true ) {
			Intent intentWebPage = null;
			if ( ( brandName != null ) && ( brandName.equalsIgnoreCase( "mobicalls" ) ) ) {
				intentWebPage = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.partner-brand.example/mobile/retrieve_username" ) );
			} else {
				intentWebPage = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.main-brand.example/mobile/forgotpassword/index.php" ) );
			}

			if ( canHandleIntent( this, intentWebPage ) == true ) {
				try {
					startActivity( intentWebPage );
				} catch ( ActivityNotFoundException anfex ) {
					getMobileVoipApplication().userAccountHandler.showToast( getResources().getString( R.string.AppUserControl_OpenWebsiteFailed ),
							Toast.LENGTH_LONG, 0 );
				}
			} else {
				getMobileVoipApplication().userAccountHandler.showToast( getResources().getString( R.string.AppUserControl_OpenWebsiteFailed ),
						Toast.LENGTH_LONG, 0 );
			}
		}
	}

	public void shareApp () {
		String siteName = getResources().getString( R.string.hello ).toLowerCase();
		String uri = "www." + siteName + ".com";
		String url = "http://" + uri;
		String message = getResources().getString( R.string.share_Message ) + uri;

		Intent sharingIntent = new Intent();
		sharingIntent.setAction( Intent.ACTION_SEND );
		sharingIntent.putExtra( Intent.EXTRA_SUBJECT, siteName );
		sharingIntent.putExtra( Intent.EXTRA_TITLE, message + "\r\n" + url );
		sharingIntent.putExtra( Intent.EXTRA_TEXT, message + "\r\n" + url );
		sharingIntent.setType( "text/plain" );

		if ( canHandleIntent( this, sharingIntent ) == true ) {
			try {
				// Wrapped in a chooser titled "Share " plus the site name, e.g. "Share example".
				// Failure shows a long toast with the share-dialog error string.
				startActivity( Intent.createChooser( sharingIntent, "Share " + siteName ) );
			} catch ( ActivityNotFoundException anfex ) {
				getMobileVoipApplication().userAccountHandler.showToast( getResources().getString( R.string.AppUserControl_OpenShareDialogFailed ),
						Toast.LENGTH_LONG, 0 );
			}
		} else {
			getMobileVoipApplication().userAccountHandler.showToast( getResources().getString( R.string.AppUserControl_OpenShareDialogFailed ),
					Toast.LENGTH_LONG, 0 );
		}
	}

	/**
	 * Stores the count first, so the value survives the early return when notifications are off
	 * and applyUserState can reapply it later. A count above zero shows it as badge text on the
	 * toggle, e.g. 3 shows "3"; zero or less hides the badge.
	 */
	public void updateBadgeCount ( int count ) {
		badgeCount = count;

		Logger.debug( "DRAWERACTIVITY", "[updateBadgeCount] counter: " + count );

		// without the notifications feature there is no badge to update
		if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.notifications ) == false ) {
			return;
		}

		if ( drawerToggle != null ) {
			if ( count > 0 ) {
				drawerToggle.setBadgeVisible( true );
				drawerToggle.setBadgeText( Integer.toString( count ) );
			} else {
				drawerToggle.setBadgeVisible( false );
			}
		} else {
			Logger.debug( "DRAWERACTIVITY", "mDrawerToggle not created yet -> Skip update, count: " + count );
		}

		// The push-inbox row sits at a fixed adapter index. Logged on, it is 5 for the two listed
		// application types and 6 otherwise; logged off, 2 or 4. These are adapter indexes after
		// filtering, not resource-array indexes.
		if ( activeAdapter == loggedOnAdapter ) {
			ApplicationType app = MobileApplication.instance.getApplicationType();

			int itemIdx;
			if ( app == ApplicationType.YourDialer || app == ApplicationType.SipGo ) {
				itemIdx = 5;
			} else {
				itemIdx = 6;
			}

			HamburgerMenuItem item = ( HamburgerMenuItem ) activeAdapter.getItem( itemIdx );

			if ( item != null ) {
				item.setBadgeCount( count );

				Logger.debug( "DRAWERACTIVITY", "<Logged ON> Update the Badge -> count: " + count );
				// The updated item is written back and the adapter set again so the list redraws
				// the new badge.
				activeAdapter.setItem( item, itemIdx );
				drawerList.setAdapter( activeAdapter );
			}
		} else if ( activeAdapter == loggedOffAdapter ) {
			ApplicationType app = MobileApplication.instance.getApplicationType();

			int itemIdx;
			if ( app == ApplicationType.YourDialer || app == ApplicationType.SipGo ) {
				itemIdx = 2;
			} else {
				itemIdx = 4;
			}

			HamburgerMenuItem item = ( HamburgerMenuItem ) activeAdapter.getItem( itemIdx );

			if ( item != null ) {
				item.setBadgeCount( count );

				Logger.debug( "DRAWERACTIVITY", "<Logged OFF> Update the Badge -> count: " + count );
				activeAdapter.setItem( item, itemIdx );
				drawerList.setAdapter( activeAdapter );
			}
		} else {
			// Reached when activeAdapter matches neither adapter, for example when it is null;
			// only a log line is written.
			Logger.debug( "DRAWERACTIVITY", "<UnKnown> SKIP updating the Badge -> count: " + count );
		}
	}

	@Override
	protected void registerBroadcastReceivers ( BroadcastSubscription subscription ) {
		// Calls super first so the base class keeps its own subscriptions, then adds the three
		// drawer-related ones.
		super.registerBroadcastReceivers( subscription );

		// ----------------------------------------------------------------------------------------
		// Current user state
		subscription.subscribe( "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastEvents.BroadcastListener () {
			@Override
			public void receive ( Intent intent ) {
				// The lock is taken before DebugLog.enter and released after DebugLog.exit, so the
				// whole state switch, including applyUserState, runs under it.
				CLock.getInstance().myLock();
				DebugLog.enter();
				try {
					// A missing extra falls back to -1 before UserState.parse; applyUserState
					// treats every state other than LoggedOn as logged off.
					UserState state = UserState.parse( intent.getIntExtra( "solredor.MobileVoip.Value.CURRENT_USER_STATE", -1 ) );

					applyUserState( state );
				} finally {
					DebugLog.exit();
					CLock.getInstance().myUnlock();
				}
			}
		} );

		// ----------------------------------------------------------------------------------------
		// Update user Balance for Hamburger view
		subscription.subscribe( "solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastEvents.BroadcastListener () {
			@Override
			public void receive ( Intent intent ) {
				// The broadcast is acted on only when its boolean flag extra is true; otherwise
				// the header is left untouched.
				if ( intent.getBooleanExtra( "solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false ) == true ) {
					CLock.getInstance().myLock();
					try {
						String balanceText;
						if ( headerView != null ) {
							TextView balance = ( TextView ) headerView.findViewById( R.id.balance );
							balanceText = intent.getStringExtra( "solredor.Scydo.Value.USERBALANCE_INFORMATION" );
							if ( balance != null ) {
								// Text longer than one character is shown and colored by the
								// account's low-balance flag; an empty or one-character text
								// clears the field.
								if ( balanceText.length() > 1 ) {
									balance.setText( balanceText );
									if ( getMobileVoipApplication().userAccountHandler.getBalanceInfo().low ) {
										balance.setTextColor( ContextCompat.getColor ( getBaseContext (), R.color.BalanceLow ) );
									} else {
										balance.setTextColor( ContextCompat.getColor ( getBaseContext (), R.color.Balance ) );
									}
								} else {
									balance.setText( "" );
								}

								// The show_balance feature flag decides whether the balance view
								// is VISIBLE or GONE, whatever text it now holds.
								if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.show_balance ) ) {
									balance.setVisibility( View.VISIBLE );
								} else {
									balance.setVisibility( View.GONE );
								}
							}
						}
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			}
		} );

		// Caller ID requested
		subscription.subscribe( "solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new BroadcastEvents.BroadcastListener () {
			@Override
			public void receive ( Intent intent ) {
				// Routes the request through selectFragment, which finds the caller-ID item in the
				// active menu and selects it like a user click.
				selectFragment( CallerIdFragment.class );
			}
		} );
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and is consumed there; only with the drawer closed, or
		// no drawer at all, does the normal back handling run.
		if ( ( drawerLayout != null ) && drawerLayout.isDrawerOpen( drawerList ) ) {
			drawerLayout.closeDrawer( drawerList );
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged ( Configuration cfg ) {
		Logger.info( "ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onConfigurationChanged() <<<<<<<<<<" );

		super.onConfigurationChanged( cfg );

		if ( drawerToggle != null ) {
			// Forwarded so the toggle can update its indicator for the new configuration.
			drawerToggle.onConfigurationChanged( cfg );
		}
	}

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Only brandName and the badge count are set here; the drawer itself is built later by
		// setupDrawer.
		brandName = getResources().getString( R.string.hello );

		// default value for pending messages
		badgeCount = 0;
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		// Let the drawer toggle consume the event first, otherwise do the normal onOptionsItemSelected handling.
		if ( ( drawerToggle != null ) && drawerToggle.onOptionsItemSelected( item ) ) {
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPostCreate ( Bundle savedInstanceState ) {
		super.onPostCreate( savedInstanceState );
		// Syncs the toggle indicator with the drawer's restored open or closed state. drawerToggle
		// is non-null here only if setupDrawer ran earlier, such as in a subclass's onCreate.
		if ( drawerToggle != null ) {
			drawerToggle.syncState();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu ( Menu menu ) {
		// While the drawer is open, every menu item except the balance and active-call items is
		// hidden, and they show again once it closes. When super returns false, no menu is shown
		// and nothing is changed.
		if ( super.onPrepareOptionsMenu( menu ) ) {
			if ( drawerLayout != null ) {
				boolean menuVisible = !drawerLayout.isDrawerOpen( drawerList );

				for ( int i = 0; i < menu.size(); i++ ) {
					MenuItem item = menu.getItem( i );
					switch ( item.getItemId() ) {
					case R.id.item_action_balance:
						// do not show or hide the balance menu
						break;
					case R.id.item_active_call:
						break;
					default:
						item.setVisible( menuVisible );
					}
				}
			}

			return true;
		}

		return false;
	}

	@Override
	protected void onResume () {
		// All of this refresh runs only once the header exists, i.e. after setupDrawer;
		// super.onResume is called afterwards in either case.
		if ( headerView != null ) {
			TextView balance = ( TextView ) headerView.findViewById( R.id.balance );

			AppUserControl hu = ( ( MobileVoipApplication ) getApplication() ).userAccountHandler;
			if ( hu.getBalanceInfo().text != null ) {
				balance.setText( hu.getBalanceInfo().text );
			} else {
				balance.setText( "" );
			}

			if ( hu.getBalanceInfo().low ) {
				balance.setTextColor( ContextCompat.getColor ( getBaseContext (), R.color.BalanceLow ) );
			} else {
				balance.setTextColor( ContextCompat.getColor ( getBaseContext (), R.color.Balance ) );
			}

			if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.show_balance ) ) {
				balance.setVisibility( View.VISIBLE );
			} else {
				balance.setVisibility( View.GONE );
			}

			// Contacts sync is turned off each time this activity resumes.
			getMobileVoipApplication().contactsHandler.setSyncEnabled( false );

			UserState state = getMobileVoipApplication().userAccountHandler.getCurrentUserState();
			// Reapplies the current state in case it changed while the activity was paused.
			// NoInternet also shows a long toast and starts a fast reconnect.
			applyUserState( state );
			if ( state == UserState.NoInternet ) {
				getMobileVoipApplication().userAccountHandler.showToast( "Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, 0 );
				getMobileVoipApplication().connectionsHandler.fastReconnect ();
			}
		}

		super.onResume ();
	}

	/**
	 * Selects the drawer item whose fragment class matches the given class
	 *
	 * @param fragmentClass
	 */
	public void selectFragment ( Class<?> fragmentClass ) {
		// Matches by class name. Only the first matching item is selected. selectItem takes a list
		// position, so the header's row is added to the adapter index while the drawer is open.
		for ( int i = 0; i < activeAdapter.getCount(); i++ ) {
			HamburgerMenuItem item = ( HamburgerMenuItem ) activeAdapter.getItem( i );

			if ( item.getFragmentClass() != null ) {
				if ( item.getFragmentClass().getName().contentEquals( fragmentClass.getName() ) ) {
					Logger.debug( "DRAWERBASEACTIVITY", "[displaySlideView] fragment: " + fragmentClass.getName() + ", found -> pos: " + i );

					// Converts the adapter index back to a list position, which selectItem then
					// converts again: an item found at index 2 with the drawer open is passed as 3
					// and becomes 2 again inside selectItem.
					selectItem( ( ( headerView != null ) && ( drawerLayout != null ) && drawerLayout.isDrawerOpen( Gravity.START ) ) ? i + 1 : i );
					return;
				}
			}
		}

		Logger.debug( "DRAWERBASEACTIVITY", "[displaySlideView] item: " + fragmentClass.getName() + " not found!" );
	}

	protected void setupDrawer () {
		// The drawer titles, action-bar titles and icons are parallel arrays read by the same
		// index i, so for each state they need entries at the same indexes.
		String[] menuTitles = getResources().getStringArray( R.array.nav_drawer_items_loggedon_prox_on );

		String[] menuTitlesOff = getResources().getStringArray( R.array.nav_drawer_items_loggedoff );

		String[] menuTitles2 = getResources().getStringArray( R.array.actionbar_title_items_loggedon );
		String[] menuTitles2Off = getResources().getStringArray( R.array.actionbar_title_items_loggedoff );

		// TypedArrays are recycled after the item loops; getResourceId returns -1 for any index
		// with no resource.
		TypedArray menuIcons = getResources().obtainTypedArray( R.array.nav_drawer_icons_logged_on_prox_on );
		TypedArray menuIconsOff = getResources().obtainTypedArray( R.array.nav_drawer_icons_logged_off );

		drawerLayout = ( DrawerLayout ) findViewById( R.id.drawer_layout );
		drawerList = ( ListView ) findViewById( R.id.list_slidermenu );

		// Use the menu variant for a disabled proximity sensor
		if ( AudioSettings.getInstance().isProximitySensorEnabled() == false ) {
			menuTitles = getResources().getStringArray( R.array.nav_drawer_items_loggedon_prox_off );
			menuIcons = getResources().obtainTypedArray( R.array.nav_drawer_icons_logged_on_prox_off );
		}

		// fixed drawer width of 320dp
		ViewGroup.LayoutParams lp = drawerList.getLayoutParams();
		// Converts 320dp to pixels and rounds to the nearest value: density 2.0 gives 640.5,
		// truncated to 640; density 1.5 gives 480.5, truncated to 480.
		int width = (int) (320 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
		lp.width = width;
		drawerList.setLayoutParams( lp );

		ArrayList<HamburgerMenuItem> navDrawerItems = new ArrayList<HamburgerMenuItem>();
		ArrayList<HamburgerMenuItem> navDrawerItemsOff = new ArrayList<HamburgerMenuItem>();

		// adding the items to the menu logged on
		for ( int i = 0; i < menuTitles.length; i++ ) {
			boolean addItem = false;
			OnClickListener listener = null;

			switch ( i ) {
			case 0:
				// Home is always added, and its analytics events are sent while the menu is built,
				// not when the item is clicked.
				addItem = true;
				// Send analytics
				if ( MobileApplication.instance != null ) {
					MobileApplication.instance.getVoipService().sendEventWithValue( getResources().getString( R.string.AnalyticsCategories_SlidingMenu ),
							getResources().getString( R.string.AnalyticsEventAction_MenuHome ),
							getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );
					if ( MobileApplication.instance != null ) {
						MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
								getResources().getString( R.string.AnalyticsEventAction_MenuHome ),
								getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
					}
				}
				break;
			case 1:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.buy_credit ) ) {
					addItem = true;
					listener = new OnClickListener () {
						@Override
						public void onClick ( View v ) {
							CLock.getInstance().myLock();
							DebugLog.enter();
							try {
								if ( MobileApplication.instance != null ) {
									MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
											getResources().getString( R.string.AnalyticsEventAction_BuyCredit ),
											getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
									// The advertising ID is sent as the label of the buy-credits
									// event before in-app billing starts.
									String adID = MobileApplication.instance.getAdvertisingId();
									MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_BuyCredits ),
											getResources().getString( R.string.AnalyticsEventAction_BuyCreditMenu ), adID );
								}
								getMobileVoipApplication().userAccountHandler.startInAppBilling();
							} finally {
								DebugLog.exit();
								CLock.getInstance().myUnlock();
							}
						}
					};
				} else {
					break;
				}
				break;
			case 2:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.caller_id ) ) {
					addItem = true;
				}
				break;
			case 3:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.local_access ) ) {
					addItem = true;
				}
				break;
			case 4:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.show_volumecontrol ) ) {
					addItem = true;
				}
				break;

			case 5:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.proximity ) ) {
					listener = new OnClickListener () {

						@Override
						public void onClick ( View v ) {
							CLock.getInstance().myLock();
							DebugLog.enter();
							try {
								// Flips the stored proximity setting and reports the new value in
								// a long toast.
								boolean proximitySensor = !AudioSettings.getInstance().isProximitySensorEnabled(); // toggle the state
								AudioSettings.getInstance().setProximitySensorEnabled( proximitySensor );

								getMobileVoipApplication().userAccountHandler.showToast( "Proximity Sensor is " + ( proximitySensor ? "enabled" : "disabled" ),
										Toast.LENGTH_LONG, 0 );

								ApplicationType app = MobileApplication.instance.getApplicationType();

								int itemIdx;
								// The proximity row's adapter index is 4 for the two listed
								// application types and 5 otherwise. The same number also indexes
								// the icon array, so the new icon comes from that array position.
								if ( app == ApplicationType.YourDialer || app == ApplicationType.SipGo ) {
									itemIdx = 4;
								} else {
									itemIdx = 5;
								}

								// read actual item to update it
								HamburgerMenuItem item = ( HamburgerMenuItem ) activeAdapter.getItem( itemIdx );

								if ( item != null ) {
                                    if ( proximitySensor ) {
                                        // Each click obtains a fresh TypedArray for the on or off
                                        // icon set matching the new state.
                                        TypedArray menuIcons = getResources().obtainTypedArray( R.array.nav_drawer_icons_logged_on_prox_on );
                                        // Proximity sensor is enabled
                                        item.setSubtitle( getResources().getString( R.string.ProximitySensorOn ) );
                                        item.setIconResId( menuIcons.getResourceId( itemIdx, -1 ) );
                                    } else {
                                        // Proximity sensor is disabled
                                        TypedArray menuIcons = getResources().obtainTypedArray( R.array.nav_drawer_icons_logged_on_prox_off );
                                        item.setSubtitle( getResources().getString( R.string.ProximitySensorOff ) );
                                        item.setIconResId( menuIcons.getResourceId( itemIdx, -1 ) );
                                    }

                                    // insert updated item back to the Adapter
                                    activeAdapter.setItem( item, itemIdx );

                                    // Setting the adapter again makes the list redraw the changed
                                    // subtitle and icon; selectItem leaves the drawer open for
                                    // this item.
                                    drawerList.setAdapter( activeAdapter );

                                    // Send analytics
                                    if ( MobileApplication.instance != null ) {
                                        MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
                                                getResources().getString( R.string.AnalyticsEventAction_ProximitySensor ),
                                                getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
                                    }
                                }
                            } finally {
                                DebugLog.exit();
                                CLock.getInstance().myUnlock();
                            }
                        }
                    };

                    addItem = true;
				} else {
					break;
				}
				break;
			case 6:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.notifications ) ) {
					listener = new OnClickListener () {
						@Override
						public void onClick ( View v ) {
							// Send analytics
							if ( MobileApplication.instance != null ) {
								MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
										getResources().getString( R.string.AnalyticsEventAction_Notibox ),
										getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
							}
							openNotibox();
						}
					};

					// Push inbox feature ready
					addItem = true;
				} else {
					break;
				}
				break;
			case 7:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.diagnose ) ) {
					addItem = true;
				} else {
					break;
				}
				break;
			case 8:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.feedback ) ) {
					addItem = true;
				} else {
					break;
				}
				break;
			case 9:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.share ) ) {
					listener = new OnClickListener () {

						@Override
						public void onClick ( View v ) {
							CLock.getInstance().myLock();
							DebugLog.enter();
							try {
								// Send analytics
								if ( MobileApplication.instance != null ) {
									MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
											getResources().getString( R.string.AnalyticsEventAction_Share ),
											getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
								}
								shareApp();
							} finally {
								DebugLog.exit();
								CLock.getInstance().myUnlock();
							}
						}
					};

					addItem = true;
				} else {
					break;
				}
				break;
			case 10:
				addItem = true;
				listener = new OnClickListener () {
					@Override
					public void onClick ( View v ) {
						CLock.getInstance().myLock();
						DebugLog.enter();
						try {
							// Send analytics
							if ( MobileApplication.instance != null ) {
								MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
										getResources().getString( R.string.AnalyticsEventAction_LogOut ),
										getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
							}
							// Sign-out runs under the lock; selectFragment runs after the unlock
							// and looks up the login-details item in whichever adapter is active
							// by then.
							getMobileVoipApplication().userAccountHandler.signOut();
						} finally {
							DebugLog.exit();
							CLock.getInstance().myUnlock();
						}
						selectFragment( LoginDetailsFragment.class );
					}
				};
				break;
			case 11:
				addItem = true;
				listener = new OnClickListener () {
					@Override
					public void onClick ( View v ) {
						// Send analytics
						if ( MobileApplication.instance != null ) {
							MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
									getResources().getString( R.string.AnalyticsEventAction_RegistrationPrivacyPolicy ),
									getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
						}
						openPolicyLink(getString( R.string.app_name ) );
					}
				};
				break;
			case 12:
				// Array index 12 of the logged-on menu is never added.
				break;
			case 13:
				addItem = true;
				listener = new OnClickListener () {
					@Override
					public void onClick ( View v ) {
						// Send analytics
						if ( MobileApplication.instance != null ) {
							MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
									getResources().getString( R.string.AnalyticsEventAction_CloseApp ),
									getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOn ) );
						}
						showExitDialog();
					}
				};
				break;
			}

			if ( addItem ) {
				// Each item gets its action-bar title, drawer title, icon resource, fragment class
				// and optional listener, all looked up by the array index i rather than by the
				// item's final position.
				navDrawerItems.add( new HamburgerMenuItem( menuTitles2[i], menuTitles[i], menuIcons.getResourceId( i, -1 ), loggedOnFragmentClass( i ), listener ) );
			}
		} // for

		// adding the items to the menu logged off
		for ( int i = 0; i < menuTitlesOff.length; i++ ) {
			boolean addItem = false;
			OnClickListener listener = null;

			switch ( i ) {
			case 0:
				addItem = true;
				// Send analytics
				if ( MobileApplication.instance != null ) {
					MobileApplication.instance.getVoipService().sendEventWithValue( getResources().getString( R.string.AnalyticsCategories_SlidingMenu ),
							getResources().getString( R.string.AnalyticsEventAction_MenuHome ),
							getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );
					MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
							getResources().getString( R.string.AnalyticsEventAction_MenuHome ),
							getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOff ) );
				}
				break;
			case 1:
				// Index 1 is always added; loggedOffFragmentClass maps it to LoginDetailsFragment.
				addItem = true;
				break;
			case 2: // forgot username
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.forgot_username ) ) {
					addItem = true;
					listener = new OnClickListener () {
						@Override
						public void onClick ( View v ) {
							// Send analytics
							MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
									getResources().getString( R.string.AnalyticsEventAction_ForgotUsername ),
									getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOff ) );
							openForgotUsername();
						}
					};
				}
				break;
			case 3: // forgot password
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.forgot_password ) ) {
					addItem = true;
					listener = new OnClickListener () {
						@Override
						public void onClick ( View v ) {
							// Send analytics
							MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
									getResources().getString( R.string.AnalyticsEventAction_ForgotPassword ),
									getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOff ) );
							openForgotPassword();
						}
					};
				}
				break;
			case 4: // push inbox
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.notifications ) ) {
					addItem = true;
					listener = new OnClickListener () {
						@Override
						public void onClick ( View v ) {
							// Send analytics
							MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
									getResources().getString( R.string.AnalyticsEventAction_Notibox ),
									getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOff ) );
							openNotibox();
						}
					};
				}
				break;
			case 5:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.diagnose ) ) {
					addItem = true;
				} else {
					break;
				}
				break;
			case 6:
				if ( getMobileVoipApplication().notificationHelper.isEnabled( FeatureGate.Feature.feedback ) ) {
					addItem = true;
				} else {
					break;
				}
				break;
			case 7: // Privacy Policy
				addItem = true;
				listener = new OnClickListener () {
					@Override
					public void onClick ( View v ) {
						// Send analytics
						MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
								getResources().getString( R.string.AnalyticsEventAction_RegistrationPrivacyPolicy ),
								getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOff ) );
						openPolicyLink( getString( R.string.app_name  ) );
					}
				};
				break;
			case 8:
				// Array index 8 of the logged-off menu is never added.
				break;
			case 9: // Exit
				addItem = true;
				listener = new OnClickListener () {
					@Override
					public void onClick ( View v ) {
						// Send analytics
						MobileApplication.instance.getVoipService().sendEventWithLabel( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
								getResources().getString( R.string.AnalyticsEventAction_CloseApp ),
								getResources().getString( R.string.AnalyticsEventAction_UserStateLoggedOff ) );
						showExitDialog();
					}
				};
				break;
			}

			if ( addItem ) {
				navDrawerItemsOff.add( new HamburgerMenuItem( menuTitles2Off[i], menuTitlesOff[i], menuIconsOff.getResourceId( i, -1 ), loggedOffFragmentClass( i ),
						listener ) );
			}
		}

		// Both arrays are recycled only after every getResourceId call in the loops above; the
		// proximity listener obtains its own arrays when clicked.
		menuIcons.recycle();
		menuIconsOff.recycle();

		drawerList.setOnItemClickListener( new OnItemClickListener () {
			@Override
			public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
				TextView itemTitle = ( TextView ) view.findViewById( R.id.hamburger_item_title );
				// Passes the raw list position, header row included, to selectItem, which does the
				// header adjustment.
				selectItem( position );
			}
		} );

		// header of drawer
		addHeader( drawerList );

		loggedOnAdapter = new HamburgerMenuAdapter( getApplicationContext(), navDrawerItems );
		loggedOffAdapter = new HamburgerMenuAdapter( getApplicationContext(), navDrawerItemsOff );

		CLock.getInstance().myLock();
		Logger.debug( "MobileVOIP", "Setting initial drawer" );
		// The initial state is applied under CLock, which sets activeAdapter, fills the header and
		// shows the badge for the current user state.
		applyUserState( ( ( MobileVoipApplication ) getApplication() ).userAccountHandler.getCurrentUserState() );
		CLock.getInstance().myUnlock();

		ActionBar actionBar = getSupportActionBar();

		// With no action bar or no drawer layout, no toggle is created, and drawerToggle stays
		// null for the rest of the activity's life.
		if ( actionBar != null && drawerLayout != null ) {
			drawerLayout.setDrawerShadow( R.drawable.drawer_shadow, Gravity.START );

			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setHomeButtonEnabled( true );

			// The overrides send menu-opened and menu-closed analytics; the two string resources
			// are passed as the open and close accessibility descriptions.
			drawerToggle = new BadgeDrawerToggle( this, /* host Activity */
			drawerLayout, /* DrawerLayout object */
			R.string.hello, /* "open drawer" description */
			R.string.app_name /* "close drawer" description */
			) {
				@Override
				public void onDrawerOpened ( View drawerView ) {
					if ( MobileApplication.instance != null ) {
						MobileApplication.instance.getVoipService().sendEventWithValue( getResources().getString( R.string.AnalyticsCategories_TitleBar ),
								getResources().getString( R.string.AnalyticsEventAction_MenuOpened ),
								getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );
						MobileApplication.instance.getVoipService().sendEvent( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
								getResources().getString( R.string.AnalyticsEventAction_MenuOpened ) );
					}
				}

				@Override
				public void onDrawerClosed ( View drawerView ) {
					if ( MobileApplication.instance != null ) {
						MobileApplication.instance.getVoipService().sendEventWithValue( getResources().getString( R.string.AnalyticsCategories_TitleBar ),
								getResources().getString( R.string.AnalyticsEventAction_MenuClosed ),
								getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );
						MobileApplication.instance.getVoipService().sendEvent( getResources().getString( R.string.FirebaseAnalyticsEvent_Menu ),
								getResources().getString( R.string.AnalyticsEventAction_MenuClosed ) );
					}
				}
			};

			if ( drawerToggle != null ) {
				// The badge color comes from the PushInboxBadgeColor resource and the badge starts
				// hidden, so only updateBadgeCount, called through applyUserState, shows it.
				drawerToggle.setBadgeColor( ContextCompat.getColor ( getBaseContext (), R.color.PushInboxBadgeColor ) );
				drawerToggle.setBadgeVisible( false );

				drawerLayout.setDrawerListener( drawerToggle );
			}
		}
	}

	/**
	 * Failures to open the page show a long toast, like openForgotUsername; a null brandName falls
	 * through to the default page, which is the same one openForgotUsername uses by default.
	 */
	public void openForgotPassword () {
		if ( getMobileVoipApplication().userAccountHandler.isFeatureAllowed( DialogFactory.FeatureType.ForgotPassword ) == true ) {
			Intent intentWebPage = null;

			// Same rules as openForgotUsername: gated by isFeatureAllowed, and the "mobicalls" brand
			// gets a different page.
			if ( ( brandName != null ) && ( brandName.equalsIgnoreCase( "mobicalls" ) ) ) {
				intentWebPage = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.partner-brand.example/mobile/retrieve_password" ) );
			} else {
				intentWebPage = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.main-brand.example/mobile/forgotpassword/index.php" ) );
			}

			if ( canHandleIntent( this, intentWebPage ) == true ) {
				try {
					startActivity( intentWebPage );
				} catch ( ActivityNotFoundException anfex ) {
					getMobileVoipApplication().userAccountHandler.showToast( getResources().getString( R.string.AppUserControl_OpenWebsiteFailed ),
							Toast.LENGTH_LONG, 0 );
				}
			} else {
				getMobileVoipApplication().userAccountHandler.showToast( getResources().getString( R.string.AppUserControl_OpenWebsiteFailed ),
						Toast.LENGTH_LONG, 0 );
			}
		}
	}

}
