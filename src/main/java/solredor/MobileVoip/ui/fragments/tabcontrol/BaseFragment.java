/*
 * Abstract base for the app's fragments that logs every lifecycle step, builds fragments from
 * layout ids, and offers shared helpers for navigation, clipboard, system bar sizes and dialogs.
 * onCreate takes the analytics tracker from the application, and onResume then uses it to record a
 * screen view, refreshes the options menu and applies mTitle to the action bar. onResume also
 * registers a lazily built BroadcastEvents object after subclasses add their subscriptions through
 * registerBroadcastReceivers; onPause unregisters it. Calling remove() only sets a flag, and the
 * fragment pops the activity's back stack on its next resume instead of registering. Subclasses
 * override the empty hooks, such as onBackPressed, CreateOptionsMenu and refreshPage, to add
 * behaviour.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import app.callerid.wizard.AutoVerifyCallerIdFragment;
import app.callerid.wizard.CallerIdInfoFragment;
import app.callerid.wizard.EnterCodeFragment;
import app.callerid.wizard.VerificationSelectMethodFragment;
import app.calllog.ContainerFragment;
import app.calllog.MessagesFragment;
import app.calllog.MobileTopUpFragment;
import app.diagnose.NotiboxFragment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.details.EventListFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.VoipGain.R;

import java.util.List;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public abstract class BaseFragment extends Fragment
{	
	public final static String               BROADCASTID_SWITCH_DETAILS_VIEW    = "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";

	/**
	 * Built on the first resume that is not a removal and reused on later resumes. It is
	 * registered in onResume and unregistered in onPause.
	 */
	private BroadcastEvents                  mBroadcastReceiver                 = null;
	
	/**
	 * Callback slots for the nested listener interfaces. This class never assigns or calls them,
	 * so subclasses or hosts must set them before use.
	 */
	protected OnDisplayDetailFragmentListener   m_onItemSelectedListener;
	protected OnDetailChangeListener            m_onDetailChangeListener;
	protected OnContainerItemChangedListener    m_onContainerItemChangedListener;
    protected OnContactsFilterListener          m_onContactsFilterChangedListener;
	protected OnFooterVisibilityListener        m_onFooterVisibilityListener;
    protected OnUpdateVerifiedNumberListener    m_onUpdatVerifiedNumberListener;
	
	/**
	 * Set only by remove() and never cleared here. While true, onResume pops the back stack
	 * instead of showing the fragment.
	 */
	private boolean                          mRemoved                           = false;
	/**
	 * Set through setFragmentTitle. It is copied to the action bar on each resume that is not a
	 * removal, so a change shows up only at the next resume.
	 */
	public CharSequence                      mTitle;
	
    /**
     * Written under the key "ShowDetailFragment" into the arguments on pause and into the saved
     * state. This class never reads it back.
     */
    protected boolean                           mShowDetailFragment                = false;
    
    /**
     * Assigned in onCreate and used in onResume, so it is always set before the first screen view
     * is sent.
     */
    protected AnalyticsTracker mTracker;
	
	
	/********************************************************************/
	/** Events **********************************************************/
	/********************************************************************/
	
	public interface OnDisplayDetailFragmentListener 
	{
		/**
		 * Asks the host to show detailFragment, or to start activityClass, with the given bundle.
		 * bRefreshPage says whether the page should be reloaded.
		 */
		public void onDisplayDetailFragment(Bundle bundleToPassOn, BaseFragment sender, BaseFragment detailFragment, Class<?> activityClass, Boolean bRefreshPage);
	}
	
	public interface OnDetailChangeListener
	{
	   public void onDetailChanged(Boolean bShowDetailView, BaseFragment sender);
	}
	
	public interface OnContainerItemChangedListener
	{
	   public void onContainerItemChanged(int position, BaseFragment container);
	}
    
    public interface OnContactsFilterListener
    {
       public void OnContactsFilterChanged(BaseFragment caller, Bundle bundleWithMoreDataInside);
    }

    public interface OnUpdateVerifiedNumberListener
    {
       public void onUpdateVerifiedNumber(BaseFragment caller, UserAccount.PhoneNumberInfo customerServiceNumber);
    }
	
	public interface OnFooterVisibilityListener
	{
	   public void onViewFooterVisibilityListener(BaseFragment container, int visibility);
	}
	
	/**
	 * Returning false means the fragment did not consume the back press, so the caller goes on
	 * with its default handling.
	 */
	public boolean onBackPressed()
	{
	   return false;
	}
	
	/**
	 * Unlike the framework's onCreateOptionsMenu, these two hooks are not called by the fragment
	 * system. A host has to call them explicitly.
	 */
	public void CreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
	}
	
	public void OptionsItemSelected(final MenuItem item)
	{
	}
	
	public void setVisibility(boolean visible)
	{
	}
	
	public void setFilter(Intent filter)
	{
	}
	
	public void setActivceCall(Intent callDetails)
	{
	}
	
	    
	/********************************************************************/
	/** Variables *******************************************************/
	/********************************************************************/

	protected TabFragmentType                   m_eTabFragmentType      	 = TabFragmentType.Unknown;
	/**
	 * Both types stay Unknown unless a subclass assigns them. The getters below return them
	 * unchanged.
	 */
	protected BodyFragmentType                  m_eBodyFragmentType      	 = BodyFragmentType.Unknown;
	
	/********************************************************************/
	/** Helpers *********************************************************/
	/********************************************************************/
	
	public static BaseFragment getFragmentById(int iFragmentId)
	{   
	   // Central factory that maps a layout resource id to a new fragment instance. An id without
	   // a case leaves this null, so callers must check the result. showLoginPopup relies on
	   // fragment_login producing a LoginDetailsFragment for its cast.
	   BaseFragment baseFragment = null;
	   
	   // Zentral erzeugen fragments von hier.
	   switch (iFragmentId)
	   {
	   // A Java switch needs compile-time constant case labels, so these R.layout ids must be
	   // final constants in this module.
	   case R.layout.detail_fragment_debugsettings:
		   {
			   baseFragment = new DebugSettingsFragment();
			   break;
		   }
	   case R.layout.detail_fragment_compose_message:
		   {
			   baseFragment = new ComposeMessageFragment();
			   break;
		   }
	   case R.layout.detail_fragment_activecall:
	       {
	         baseFragment = new ActiveCallFragment();
	         break;
	       }
	   case R.layout.detail_fragment_callback:
		   {
			   baseFragment = new Phone2PhoneCallFragment();
			   break;
		   }
	   case R.layout.detail_fragment_overview:
	       {
	         baseFragment = new OverviewFragment();
	         break;
	       }
	   // The top-up layout id yields a MobileTopUpFragment.
	   case R.layout.fragment_mobiletopup:
           {
             baseFragment = new MobileTopUpFragment();
             break;
           }
	   case R.layout.fragment_login:
	       {
	         baseFragment = new LoginDetailsFragment();
	         break;
	       }
	   case R.layout.fragment_notibox:
	       {
	         baseFragment = new NotiboxFragment();
	         break;
	       }
	   case R.layout.fragment_messages:
           {
             baseFragment = new MessagesFragment();
             break;
           }
	   case R.layout.fragment_tabcontrol:
           {
             baseFragment = new TabControlFragment();
             break;
           }
	   case R.layout.fragment_volume_control:
           {
             baseFragment = new VolumeControlFragment();
             break;
           }
	   case R.layout.detail_fragment_contactdetails:
           {
             baseFragment = new ContactDetailsFragment();
             break;
           }
	   case R.layout.detail_fragment_eventlist:
           {
             baseFragment = new EventListFragment();
             break;
           }
       case R.layout.wizard_fragment_add_callerid_enterinformation:
           {
             baseFragment = new CallerIdInfoFragment();
             break;
           }
       case R.layout.wizard_fragment_autoverify_callerid:
           {
             baseFragment = new AutoVerifyCallerIdFragment();
             break;
           }
       case R.layout.wizard_fragment_verification_selectmethod:
           {
             baseFragment = new VerificationSelectMethodFragment();
             break;
           }
       case R.layout.wizard_fragment_verification_entercode:
           {
             baseFragment = new EnterCodeFragment();
             break;
           }
	      
		}
	   return baseFragment;
	}
	
	   
    /********************************************************************/
    /** Lifecycle *******************************************************/
    /********************************************************************/
    
    
    /**
     * Prüft, ob ein Fragment derselben Klasse in der Liste enthalten ist.
     */
    public boolean IsFragmentAdded(List<Fragment> localFragments, Fragment testFragment)
    {
        // Matches by class name, ignoring case, so any instance of the same class counts. A
        // subclass of testFragment's class does not match.
        boolean bResult = false;
        if (localFragments != null)
        {
            for (Fragment fragment : localFragments)
            {
               if (  fragment != null 
                  && fragment.getClass().getName().equalsIgnoreCase(testFragment.getClass().getName()))
               {
                  bResult = true;
                  break;
               }
            }
        }
        // testFragment must be non-null, because it is dereferenced here even when the list is
        // null.
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]"  + " >>>>>>>>  IsFragmentAdded > fragment: " + testFragment.getClass().getName() + " bResult: " + bResult);
        return bResult;
    }
    
	/**
	 * Hilfsmethode, die alle Fragments der Liste ins Log schreibt.
	 */
	protected void ListAllFragments(String tag, List<Fragment> localFragments)
	{
		// Counts only non-null entries, so the numbers in the log are consecutive even if the list
		// has gaps.
		int index = 0;

		if (localFragments != null)
		{
            // The unchecked cast means every non-null element must really be a BaseFragment; any
            // other Fragment throws ClassCastException inside the loop.
            for (BaseFragment fragment : (List<BaseFragment>) (List) localFragments)
		    {
                if (fragment != null)
                {
				    // This is an exact class comparison, so a subclass of ContainerFragment is
				    // logged by its class name only, without its body tab type.
				    if (fragment.getClass() == ContainerFragment.class)
				    {
				        ContainerFragment cf = (ContainerFragment)fragment;
					    Logger.debug(tag, Integer.toString(index) + ". ContainerFragment: " + cf.getBodyTabFragmentType().toString());
					    
				    }
				    else
				    {
					    Logger.debug(tag, Integer.toString(index) + ". " + fragment.getClass().getName());
				    }
				    
				    index++;
                }
		    }
		    
            // Reached only for a non-null list with no non-null entries. A null list logs nothing
            // at all.
            if (index == 0)
            {
                Logger.debug(tag, "No fragments available");
            }
		}
	}
	
	protected BaseActivity getBaseActivity()
	{
	   /* nested fragment - use parent activity to get real base activity */
	   // Needed to get correct context
	   BaseActivity base = null;
	   
	   // Climbs the parent chain to the top-level fragment, because nested fragments should use
	   // the outermost fragment's activity. Example: C inside B inside A gives grandparent B, then
	   // A, then parent null, so A.getActivity() is used.
	   Fragment parent       = getParentFragment();
	   Fragment grandparent  = null;
	   
       while(parent != null)
       {
           grandparent = parent;
           parent = parent.getParentFragment();
       }
	   
	   if(grandparent != null)
	   {
           // Throws ClassCastException if the host activity is not a BaseActivity. It yields null
           // when that fragment is detached.
           base = (BaseActivity)grandparent.getActivity();
	   }
	   else
	   {
           base = (BaseActivity)getActivity();
	   }
	   
	   return base;
	}
	
	public Resources getBaseResources()
	{
	   // Uses this fragment's own activity rather than getBaseActivity, and throws
	   // NullPointerException while the fragment is detached.
	   return getActivity().getResources();
	}
	
   protected MobileVoipApplication getApp()
   {
      // Returns null when no activity is reachable. The cast assumes the application object is a
      // MobileVoipApplication.
      MobileVoipApplication app = null;
      Activity activity = getBaseActivity();
      if (activity != null)
      {
          app = (MobileVoipApplication)activity.getApplication();
      }
      return app;
   }

   protected String getPackageName()
   {
      // Null while detached, because getApp then returns null.
      String strPackageName = null;
      Application app = this.getApp();
      if (app != null)
      {
          strPackageName = app.getPackageName();
      }
      return strPackageName;
   }
	
	
	public BodyFragmentType getBodyFragmentType()
	{
	   return m_eBodyFragmentType;
	}

    public TabFragmentType getTabFragmentType()
    {
       return m_eTabFragmentType;
    }
    
    public void showMainPane()
    {
       // The default only logs an error. Fragments that support showing or hiding the main pane
       // must override both methods.
       Logger.error("FRAGMENT", "[" + this.getClass().getName() + "] showMainPane is beeing called, however it is not implemented");
    }
    
    public void hideMainPane()
    {
       Logger.error("FRAGMENT", "[" + this.getClass().getName() + "] hideMainPane is beeing called, however it is not implemented");
    }
    
    
	public void refreshPage(boolean bPullToRefreshed)
	{
		// The base refresh only hides the soft keyboard, and only if the view exists.
		// bPullToRefreshed is ignored here and is meant for overrides.
		if (getView() != null)
		{
		    InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}
    
    public String getFragmentTag()
    {
       // The fully qualified class name. It also serves as the transaction tag and back-stack name
       // in replaceMainFragment and as the screen-view name in onResume.
       return this.getClass().getName(); 
    }
    
    @Override
    public void onAttach(Context context)
    {
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onAttach() <<<<<<<<<<");
       super.onAttach(context);
    }

	@Override
	public void onCreate(Bundle  savedInstanceState)
	{
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(savedInstanceState);
		
		// Tracker für Screen-Views
		mTracker = getApp().getVoipService();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onCreateView() <<<<<<<<<<");
       return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onActivityCreated() <<<<<<<<<<");
       super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onStart()
	{
	   Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onStart() <<<<<<<<<<");
	   super.onStart();
	}
	
    @Override
    public void onResume()
    {
       super.onResume();
       
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + ", Current fragment name: " + getFragmentTag());
       
       // Container and tab-control fragments are not tracked as screens. Example:
       // "app.calllog.ContainerFragment" lowercased contains ".container", and every class in this
       // package's path contains ".tabcontrol", so both are skipped.
       if (!getFragmentTag().toLowerCase().contains(".container")
           && !getFragmentTag().toLowerCase().contains(".tabcontrol"))
      {
        mTracker.sendScreenView(getFragmentTag());
      }
       
       // Rebuilds the options menu so that it reflects the fragment that has just resumed.
       getBaseActivity().invalidateOptionsMenu();
       
       if (mRemoved)
       {
          Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onResume() <<<<<<<<<< REMOVED");
          
          try
          {
             // Pops the activity-level back stack, not the child one, and does so synchronously.
             // Failures, such as calling it after the state has been saved, are only logged, and
             // in this branch neither the title nor the receivers are set.
             getBaseActivity().getSupportFragmentManager().popBackStackImmediate();
          }
          catch (Exception ex)
          {
             Logger.error("FRAGMENT", "Error: " + ex.getMessage());
          }
       }
       else
       {
          Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onResume() <<<<<<<<<<");
          
          if (mTitle != null)
          {
             ActionBar actionbar = getBaseActivity().getSupportActionBar();
             if (actionbar != null)
             {
                actionbar.setTitle(mTitle);
                
                getBaseActivity().getWindow().getDecorView();
             }
          }
          
          //// Listen for events.
          if (mBroadcastReceiver==null)
          {
             // Created with the direct activity, not the top-level one from getBaseActivity.
             mBroadcastReceiver = new BroadcastEvents(getActivity());
          }
                
          // Subclasses add their subscriptions here first; register() must come after, so that
          // those subscriptions are active.
          registerBroadcastReceivers(mBroadcastReceiver);
          mBroadcastReceiver.register();
          
       }
    }
	
	@Override
	public void onPause()
	{
	   Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onPause() <<<<<<<<<<");
	   // This pairs with the register call in onResume; a fragment removed before registering
	   // has no receiver yet.
	   if (mBroadcastReceiver != null)
	   {
	      mBroadcastReceiver.unregister();
	   }
	   // The arguments bundle stays with the fragment, so the flag written here can be read there
	   // later.
	   Bundle bundle = getArguments();
	   if (bundle != null)
	   {
	      bundle.putBoolean("ShowDetailFragment", mShowDetailFragment);
	   }
	   super.onPause();
	}

    @Override
    public void onStop()
    {
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onStop() <<<<<<<<<<");
       super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onSaveInstanceState() <<<<<<<<<<");
       super.onSaveInstanceState(outState);
       if (outState != null)
       {
          // Saves the same flag a second time, into the instance state, for when the fragment is
          // rebuilt from saved state.
          outState.putBoolean("ShowDetailFragment", mShowDetailFragment);
       }       
    }

    @Override
    public void onDestroyView()
    {
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onDestroyView() <<<<<<<<<<");
       super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onDestroy() <<<<<<<<<<");
       super.onDestroy();
    }

    @Override
    public void onDetach()
    {
       Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onDetach() <<<<<<<<<<");
       super.onDetach();
    }

    
    /********************************************************************/
    /** Manage state ****************************************************/
    /********************************************************************/
	
	/**
	 * Methode zum Registrieren von Events; hier wird nur geloggt.
	 * @param section
	 */
	protected void registerBroadcastReceivers(BroadcastSubscription section)
	{
		// Receives the BroadcastEvents object from onResume on every resume. Overrides add
		// subscriptions to it, while the base version only logs.
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");
	}
	
	public void remove()
   {
	  Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  remove() <<<<<<<<<<");
      // No removal happens right away. The flag takes effect at the next onResume, so a fragment
      // that is already resumed stays until it is paused and resumed again.
      mRemoved = true;
   }
	    
	public void setFragmentTitle(String title)
	{
	   mTitle = title;
	}
	
	   
	/**
	 * Methode zum entfernen Fragments
	 */
	public void removeDetailFragment(Intent intent)
	{
        // Remove fragment if existed.
        String[] listTagName = intent.getStringArrayExtra("tag");
        // Works on the child back stack. The intent must carry a non-null "tag" string array, and
        // every entry examined must have a non-null name, or the loop throws.
        FragmentManager fragmentManager = getChildFragmentManager();
        
        String tagNameRemove = null;
        // Scans from the top entry down to the bottom. A later match overwrites an earlier one, so
        // the match nearest the bottom wins. Example: stack A(0), B(1), C(2) with tags {C, B} ends
        // with B.
        for (int i = fragmentManager.getBackStackEntryCount()-1 ; i >= 0; i--)
        {
            String tagNameTest = fragmentManager.getBackStackEntryAt(i).getName();
            
            for (String name: listTagName)
            {
               if (tagNameTest.equals(name))
               {
                  tagNameRemove = tagNameTest;
                  break;
               }
            }
        }

        
        if (tagNameRemove != null)
        {
            try
            {
               // An inclusive pop removes the chosen entry and everything above it, so in the
               // example both B and C go.
               fragmentManager.popBackStack(tagNameRemove, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch (Exception ex)
            {
               Logger.error("FRAGMENT", "Error: " + ex.getMessage());
            }
        }
	}
	
	protected void openAppInfoPage()
    {
        try 
        {
           // Opens this app's details page in the system settings. If no activity handles that
           // action, it falls back to the general list of applications.
           Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
           intent.setData(Uri.parse("package:" + getPackageName ()));
           startActivity(intent);
        } 
        catch ( ActivityNotFoundException e ) 
        {
           Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
           startActivity ( intent );
        }
    }


	protected void replaceMainFragment(BaseFragment fragment)
	{
	   // Does nothing while the fragment is detached. It uses the activity-level manager, so the
	   // new fragment replaces the whole main pane.
	   FragmentActivity a = getActivity();
	   if (a != null)
	   {
         FragmentManager fragmentManager = a.getSupportFragmentManager();
         FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
         fragmentTransaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
         // Tag and back-stack name are both the class name, matching getFragmentTag and the
         // class-name checks in IsFragmentAdded.
         fragmentTransaction.addToBackStack(fragment.getClass().getName());
         // commit() is asynchronous, so the new fragment is not yet in place when this method
         // returns.
         fragmentTransaction.commit();
	   }
	}
	
   
   protected String getClipboardString()
   {
       // Returns clipboard text only if it looks like a dial string; otherwise it returns null.
       String strPhoneNumber = null;
       
       try
       {
          ClipboardManager clipboard = (ClipboardManager)getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
          if (clipboard != null)
          {
             ClipData clip = clipboard.getPrimaryClip();
             if (clip != null)
             {
                ClipData.Item item = clip.getItemAt(0);
                if (item != null)
                {
                   // The length limit is checked before spaces are removed, so spaces count toward
                   // the 30 characters.
                   if (item.getText().length() < 30)
                   {
                      // Example: "+49 170 123" becomes "+49170123", which passes the check. "call
                      // me" becomes "callme", which fails, so null is returned.
                      strPhoneNumber = item.getText().toString().replace(" ", "");
                      if (strPhoneNumber != null &&
                          strPhoneNumber.matches("([0-9\\*#\\+]+)") == false)
                      {
                         strPhoneNumber = null;
                      }
                   }
                }
             }
          }
       }
       catch (Throwable ex)
       {
          // Any failure, such as an item with no text or a missing service, gives the same null as
          // text that is not a number.
          strPhoneNumber = null;
       }
       return strPhoneNumber;
   }
   
   protected void setClipboardString(String label, String text)
   {
      try
      {
         // Null or empty text is ignored and leaves the current clipboard content as it is.
         if (text != null && text.isEmpty() == false)
         {
            ClipboardManager clipboard = (ClipboardManager)getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
            {
               ClipData clip = ClipData.newPlainText(label, text);
               clipboard.setPrimaryClip(clip);
            }
         }
      }
      catch (Throwable ex)
      {
         // Ignore, no clipboard
      }
   }
	
   protected int getNavigationBarHeight()
   {
       int result = 0;
	   int resourceId = 0;
	   
	   // Looks up the platform's own dimension by name, picking the landscape variant when the
	   // activity is in landscape.
	   int rid = getBaseActivity().getResources().getConfiguration().orientation;
	   if (rid == Configuration.ORIENTATION_LANDSCAPE)
	   {
	       resourceId = getResources().getIdentifier("navigation_bar_height_landscape",
	               "dimen", "android");
	   }
	   else
	   {
	       resourceId = getResources().getIdentifier("navigation_bar_height",
	               "dimen", "android");
	   }
	   
	   // getIdentifier returns 0 for an unknown name, so a missing resource gives a height of 0.
	   if (resourceId > 0) 
	   {
	       result = getResources().getDimensionPixelSize(resourceId);
	   }
	   return result;
   }
   
   protected int getStatusBarHeight()
   {
      int result = 0;
      Rect rectangle = new Rect();
      Window window = getBaseActivity().getWindow();
      
      window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
      
      // A visible frame that starts at the top of the screen means no status bar is showing, for
      // example in full screen, and then 0 is returned.
      if (rectangle.top > 0)
      {
         int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");  
         
         if (resourceId > 0) 
         {  
             result = getResources().getDimensionPixelSize(resourceId); 
         }
      }
      return result;
   }
   
   protected int getSpinnerItemIndex(Spinner spinner, String myString)
   {
       int index = 0;
       // Returns the last index whose item equals myString. If none matches it returns 0, which
       // looks the same as a match at position 0.
       for (int i=0;i<spinner.getCount();i++)
       {
           if (spinner.getItemAtPosition(i).equals(myString))
           {
               index = i;
           }
       }
       return index;
   }
   
   protected void showLoginPopup()
   {
      final AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
      alert.setTitle(getBaseResources().getString(R.string.AppUserControl_PermissionDialogTitle));
      alert.setMessage(getBaseResources().getString(R.string.AppUserControl_NotLoggedOn));
      alert.setCancelable(true);
      alert.setPositiveButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextLogIn), new DialogInterface.OnClickListener()
      {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
             // The factory maps fragment_login to LoginDetailsFragment, which is why this cast
             // holds. The login screen then replaces the main pane.
             LoginDetailsFragment loginFragment = (LoginDetailsFragment)BaseFragment.getFragmentById(R.layout.fragment_login);
             replaceMainFragment(loginFragment);
             dialog.cancel();
          }
      });
      alert.setNegativeButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextBack), new DialogInterface.OnClickListener()
      {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
              // Back only closes the dialog. The dialog can also be dismissed with the system back
              // key, since it is cancelable.
              dialog.cancel();
          }
      });
      alert.show();
   }
   
   
   public boolean onKeyboardVisibilityChanged(final boolean bVisible)
   {
      boolean bHandled = false;
      
      // Passes the event to visible, added child fragments in list order and stops at the first
      // one that reports it handled. Each child forwards it to its own children in turn.
      if (getChildFragmentManager() != null)
      {
         List<Fragment> listFragments = getChildFragmentManager().getFragments();
         if (listFragments != null)
         {
            for (Fragment fragment : listFragments)
            {
               if (fragment != null)
               {
                  if (   fragment.isVisible()
                      && fragment.isAdded())
                  {
                     Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onKeyboardVisibilityChanged(" + bVisible + ") <<<<<<<<<< (" + fragment.getClass().getName() + ")");
                     // Every visible child must be a BaseFragment, or this cast throws
                     // ClassCastException.
                     bHandled = ((BaseFragment)fragment).onKeyboardVisibilityChanged(bVisible);
                     if (bHandled)
                     {
                        break;
                     }
                  }
               }
            }
         }
      }
      return bHandled;
   }

   private void overrideHeaderFont(final View v)
   {
        // implement own font
        try
        {
           // Walks the view tree recursively and changes only TextViews whose direct parent is a
           // Toolbar. Their typeface is loaded from the asset path named by font_default_bold.
           if (v instanceof ViewGroup)
           {
               ViewGroup vg = (ViewGroup) v;
               for (int i = 0; i < vg.getChildCount(); i++)
               {
                   overrideHeaderFont(vg.getChildAt(i));
               }
           }
           else if (v instanceof TextView)
           {
              if (v.getParent() instanceof Toolbar)
              {
                  ((TextView) v).setTypeface(Typeface.createFromAsset(getBaseActivity().getAssets(), getString(R.string.font_default_bold)));
              }
           }
        }
        catch (final Exception e)
        {
           // do nothing;
        }
    }
}
