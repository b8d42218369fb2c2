/*
 * Hosts one body fragment per tab in its own child fragment manager; the tab type comes from the
 * arguments that newInstance writes. onCreateView reads that type, reuses a body fragment already
 * registered under its class-name tag or creates a CallTabControlFragment, MessagesFragment or
 * MobileTopUpFragment, and commits it without a back-stack entry. Later, showBodyFragment and
 * setBodyFragment swap the body pane and may record back-stack entries, which onBackPressed pops.
 * The bodyFragment field is the shared state: menus, item selection, visibility refresh and detail
 * fragments are forwarded to it, and these methods only log when it is null. The pane helpers
 * toggle views in the inflated layout and do nothing until that view exists.
 */
package app.calllog;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.details.EventListFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.VoipGain.R;

import shared.MobileVoip.BroadcastSubscription;

public class ContainerFragment extends BaseFragment
{
    // The Fragment in the Body pane.
    private BaseFragment                            bodyFragment        = null;

    // Reference to the empty-detail textview
    private View                                    emptyDetailText     = null;

    /**
     * Changed only by setVisibility, and only while a body fragment exists; onCreateOptionsMenu
     * forwards menu creation only while this is true, so a container not marked visible adds no
     * menu items.
     */
    private boolean                                 visible             = false;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, which is
     * why configuration travels through the arguments bundle set in newInstance.
     */
    public ContainerFragment()
    {
        Logger.info("CONTAINER", "[" + ContainerFragment.class.getName() + "]Constructor Container Fragment > Id: " + this.getId());
    }

    /**
     * Only the tab type is stored, under the key "TabFragmentType" that onCreate, onCreateView and
     * onResume read back; the visible parameter is only logged and does not set the visible field.
     */
    public static final ContainerFragment newInstance(TabFragmentType tabFragementType, boolean visible)
    {
        Logger.info("CONTAINER", "ContainerFragment > newInstance Container type: " + tabFragementType.toString() + ", visible: " + visible);
        final ContainerFragment mAssignedPage = new ContainerFragment();
        Bundle args = new Bundle(1);
        args.putSerializable("TabFragmentType", tabFragementType);
        mAssignedPage.setArguments(args);

        return mAssignedPage;
    }

    /**
     * Returns the FragmentTag of our current Body Fragment
     * 
     * @return String
     */
    public String getBodyFragmentTag()
    {
        // An empty string, not null, is returned when no body fragment has been set yet, for
        // example before onCreateView has run or when the tab type is Unknown.
        String tag = "";

        if (bodyFragment != null)
        {
            Logger.info("CONTAINER", "getBodyFragmentTag (" + bodyFragment.getFragmentTag() + ")");
            tag = bodyFragment.getFragmentTag();
        }

        return tag;
    }

    /**
     * Gets the current TabFragmentType of underlying Body fragment.
     * 
     * @return The TabFragmentType, Unknown when there is no body fragment.
     */
    public TabFragmentType getBodyTabFragmentType()
    {
        // The Unknown default also covers the default branch of onCreateView, which leaves
        // bodyFragment null.
        TabFragmentType tabFragementType = TabFragmentType.Unknown;

        if (bodyFragment != null)
        {
            Logger.info("CONTAINER", "getFragmentType (" + bodyFragment.getTabFragmentType().toString() + ")");

            tabFragementType = bodyFragment.getTabFragmentType();
        }

        return tabFragementType;
    }

    /**
     * Starts false and reflects the last value given to setVisibility while a body fragment
     * existed.
     */
    public boolean getVisible()
    {
        return this.visible;
    }

    /**
     * Hides the overview pane when in portrait mode.
     */
    @Override
    public void hideMainPane()
    {
        // In landscape the body and center views are left as they are; only the empty-detail
        // placeholder below is hidden in every orientation. Each view is looked up and
        // null-checked separately, so layouts that lack one of these ids are handled.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (this.getView() != null)
            {
                final View pane = this.getView().findViewById(R.id.body_pane);
                final View center = this.getView().findViewById(R.id.center_of_layout);
                if (pane != null)
                {
                    pane.setVisibility(View.GONE);
                }
                if (center != null)
                {
                    center.setVisibility(View.GONE);
                }
            }
        }
        
        //Hide empty detailText
        if(this.emptyDetailText != null)
        {
            this.emptyDetailText.setVisibility(View.GONE);
        }
    }

    /**
     * This will set the fragment to the body. In portrait mode only the
     * DebugSettingsFragment, EventListFragment and OverviewFragment are added
     * to the back stack.
     * 
     * @param newBodyFragment The new BodyFragment to set to the main body.
     */
    public void showBodyFragment(BaseFragment newBodyFragment, Intent intent)
    {
        // Defaults to true, so in landscape every body fragment is added to the back stack. In
        // portrait the exact-class comparisons match only the three detail classes, not their
        // subclasses. Example: in portrait, OverviewFragment gives true and CallTabControlFragment
        // gives false.
        Boolean popStack = true;

        // When in Portrait mode, only add to the back stack when the fragment
        // to show is one of the fragments below
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Class<?> fragmentClass = newBodyFragment.getClass();
            if (fragmentClass == DebugSettingsFragment.class || fragmentClass == EventListFragment.class || fragmentClass == OverviewFragment.class)
            {
                popStack = true;
            }
            else
            {
                popStack = false;
            }
        }

        setBodyFragment(newBodyFragment, intent, popStack);
    }

    /**
     * This will set the fragment to the body pane.
     *
     * @param bodyFragment The new BodyFragment to set to the main body.
     * @param popStack     Add the transaction to the back stack
     */
    public void setBodyFragment(BaseFragment bodyFragment, Intent intent, boolean popStack)
    {
        // A null argument leaves the current body, the pane and the back stack untouched and only
        // logs a warning.
        if (bodyFragment != null)
        {
            // The field and the saved body type are updated before the switch, so they become the
            // target of later forwarded calls (menus, back, detail) even in branches that commit
            // no transaction.
            this.bodyFragment = bodyFragment;

            // Save mBodyFragmentType for restore purposes.
            m_eBodyFragmentType = bodyFragment.getBodyFragmentType();

            Logger.info("CONTAINER", "setBodyFragment (" + this.bodyFragment.getTabFragmentType().toString() + ") to: " + this.bodyFragment.getClass().getName());

            // Only Call and Message bodies actually replace the body pane.
            switch (bodyFragment.getTabFragmentType())
            {
                case Call:
                case Message:
                {
                    final FragmentManager fm = getChildFragmentManager();
                    final FragmentTransaction transaction = fm.beginTransaction();

                    // This is what the pane held before the replace; the cast requires every
                    // fragment placed in body_pane to extend BaseFragment.
                    final BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.body_pane);
                    try
                    {
                        // The stack is cleared when leaving DebugSettingsFragment for anything but
                        // OverviewFragment, when leaving OverviewFragment for anything but
                        // EventListFragment, and when leaving EventListFragment for anything.
                        // Example: pane shows OverviewFragment and EventListFragment comes next,
                        // so nothing is popped and EventList stacks on top. If
                        // DebugSettingsFragment comes next instead, the stack is cleared. The pop
                        // is queued before the commit below, so it runs first. Exceptions from
                        // this step, such as getBackStackEntryAt(0) on an empty stack, are caught
                        // and logged so the replace still goes ahead.
                        if ((currentFragment != null) && ((currentFragment.getClass() == DebugSettingsFragment.class && bodyFragment.getClass() != OverviewFragment.class) || (currentFragment.getClass() == OverviewFragment.class && bodyFragment.getClass() != EventListFragment.class)
                                || (currentFragment.getClass() == EventListFragment.class)))
                        {
                            // Clear the back stack up to and including its first entry
                            fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.error("CONTAINER", "Error: " + ex.getMessage());
                    }

                    // The tag is the full class name, the same tag that onCreateView uses with
                    // findFragmentByTag to reuse a restored body.
                    transaction.replace(R.id.body_pane, this.bodyFragment, this.bodyFragment.getClass().getName());

                    if (popStack)
                    {
                        // Back-stack entries are named, which lets the popBackStack call above
                        // clear everything back to the first entry by its name.
                        transaction.addToBackStack(this.bodyFragment.getTag());
                    }

                    // commit is asynchronous: the pane changes when the main thread runs pending
                    // transactions, not when this returns, and committing after the host has saved
                    // its state throws IllegalStateException.
                    transaction.commit();
                }
                break;

                // MobileTopUp bodies are placed only by onCreateView; here only the field and
                // saved type change.
                case MobileTopUp:
                {

                }
                break;

                default:
                {
                    Logger.error("CONTAINER", " ******** setBodyFragment: Unsupported mTabFragmentType: " + this.bodyFragment.getClass().getName() + ", " + this.bodyFragment.getTabFragmentType().toString() + " ********, Should not be possible!");
                }
                break;
            }
        }
        else
        {
            Logger.warn("CONTAINER", "setBodyFragment could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Sets the given visibility to the detail pane.
     *
     * @param visibility The visibility
     */
    public void setDetailPaneVisibility(int visibility)
    {
        // Takes one of the View visibility constants and applies it to both the center view and
        // the detail pane; it does nothing before onCreateView or once the view is gone.
        final View bodyPaneFragment = this.getView();
        if (bodyPaneFragment != null)
        {
            final View center = bodyPaneFragment.findViewById(R.id.center_of_layout);
            final FrameLayout detailPane = (FrameLayout) bodyPaneFragment.findViewById(R.id.detail_pane);
            if (center != null)
            {
                center.setVisibility(visibility);
            }
            if (detailPane != null)
            {
                detailPane.setVisibility(visibility);
            }
        }
    }

    /**
     * This will set the detail fragment to the current body fragment.
     *
     * @param detailFragment The detail fragment to set to the body fragment.
     */
    public void setDetailFragment(Fragment detailFragment)
    {
        // A null detail fragment is ignored without a log, unlike a null body. The placeholder is
        // hidden before dispatch, even for Call and MobileTopUp bodies, where nothing else
        // happens.
        if (this.bodyFragment != null)
        {
            Logger.info("CONTAINER", "setDetailFragment (" + this.bodyFragment.getTabFragmentType().toString() + ")");

            if (detailFragment != null)
            {
                if(this.emptyDetailText != null)
                {
                    this.emptyDetailText.setVisibility(View.GONE);
                }
                
                switch (bodyFragment.getTabFragmentType())
                {
                    case Call:
                    {

                    }
                    break;

                    case Message:
                    {
                        // Requires that a Message-tab body be a MessagesFragment, as onCreateView
                        // creates; a Message-typed body of another class set through
                        // setBodyFragment would throw ClassCastException here.
                        final MessagesFragment messagesFragment = (MessagesFragment)this.bodyFragment;
                        messagesFragment.showDetailFragment(detailFragment);
                    }
                    break;
                    
                    case MobileTopUp:
                    {
                         
                    }
                    break;

                    default:
                    {
                        Logger.error("CONTAINER", " ******** setDetailFragment: Unsupported mTabFragmentType: " + this.bodyFragment.getClass().getName() + " ********, Should not be possible!");
                    }
                    break;
                }
            }
        }
        else
        {
            Logger.warn("CONTAINER", "setDetailFragment could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Sets the given footer visibility
     *
     * @param visibility The given visbility.
     */
    public void setFooterVisibility(int visibility)
    {
        // Same pattern as setDetailPaneVisibility, but for the footer view only.
        final View bodyPaneFragment = this.getView();
        if (bodyPaneFragment != null)
        {
            final View footerPanel = bodyPaneFragment.findViewById(R.id.footer_pane);

            if (footerPanel != null)
            {
                footerPanel.setVisibility(visibility);
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true only when a child back-stack entry was popped, which tells the caller the
        // press was consumed; with an empty stack it returns false.
        Boolean mResult = false;

        if (this.getChildFragmentManager().getBackStackEntryCount() > 0)
        {
            try
            {
                FragmentManager fragmentManager = getChildFragmentManager();
                // The immediate variant runs the pop synchronously, so the findFragmentById on the
                // next line already sees the restored fragment; bodyFragment may become null if
                // the pane is left empty.
                fragmentManager.popBackStackImmediate();
                bodyFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.body_pane);
                mResult = true;
            }
            catch (Exception e)
            {
                Logger.error("CONTAINER", "onBackPressed() Failed -> error: " + e.getMessage());
                mResult = false;
            }
        }
        
        // Runs on every back press, even when nothing was popped. Example: a Message body with no
        // entries left shows the placeholder, while a Call body hides it.
        if(bodyFragment != null && bodyFragment.getBodyFragmentType() == BodyFragmentType.Message && emptyDetailText != null)
        {
            if(this.getChildFragmentManager().getBackStackEntryCount() == 0)  // Show the empty detail text only when no entries are left on the back stack.
            {
                Drawable dr = ContextCompat.getDrawable(this.getBaseActivity(), R.drawable.ic_create_white_96dp);
                dr.setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
                
                emptyDetailText.setVisibility(View.VISIBLE);
            }
        }
        else if(emptyDetailText != null)
        {
            emptyDetailText.setVisibility(View.GONE);
        }

        Logger.info("CONTAINER", "[" + ContainerFragment.class.getName() + "] onBackPressed > done: " + mResult);

        return mResult;
    }

    /**
     * Static so the layout can be named without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_container;
    }

    /**
     * Values are restored only when the fragment is recreated. The saved-state bundle written by
     * onSaveInstanceState is read first, the arguments bundle is the fallback, and both fields end
     * as Unknown rather than null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the 'parent'
        super.onCreate(savedInstanceState);

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null)
        {
            // Restore value of members from saved state
            m_eTabFragmentType = (TabFragmentType) savedInstanceState.getSerializable("TabFragmentType");

            // getArguments is dereferenced directly here, so this fallback requires the fragment
            // to have been created with arguments, as newInstance does.
            if (m_eTabFragmentType == null)
            {
                Bundle args = getArguments();
                m_eTabFragmentType = (TabFragmentType) args.getSerializable("TabFragmentType");
                m_eBodyFragmentType = (BodyFragmentType) args.getSerializable("BodyFragmentType");

            }

            if (m_eTabFragmentType == null)
            {
                m_eTabFragmentType = TabFragmentType.Unknown;
            }

            if (m_eBodyFragmentType == null)
            {
                m_eBodyFragmentType = BodyFragmentType.Unknown;
            }
        }
        Logger.info("CONTAINER", "[" + ContainerFragment.class.getName() + "] >>>>>>>>  onResume() > Container type: " + m_eTabFragmentType + " Body Type: " + m_eBodyFragmentType);
    }

    /**
     * setHasOptionsMenu(true) in onCreateView is what makes the framework call this.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        if (this.visible == true && bodyFragment != null)
        {
            Logger.info("CONTAINER", "onCreateOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(this.visible));
            bodyFragment.CreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * The tab type restored in onCreate is overwritten here: it is reset to Unknown and then taken
     * from the arguments, which onPause may have updated to the body's type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set has option menu true, so that we can handle custom option menu
        // Items
        setHasOptionsMenu(true);

        // Set the correct mTabFragmentType
        m_eTabFragmentType = TabFragmentType.Unknown;

        View view = inflater.inflate(ContainerFragment.getLayoutIds(), container, false);

        Bundle args = getArguments();
        if (args != null)
        {
            m_eTabFragmentType = (TabFragmentType) args.getSerializable("TabFragmentType");
        }

        // The resolved type's value becomes the root view's id, and onResume reapplies it, so each
        // container's view carries an id per tab type.
        if (m_eTabFragmentType == null)
        {
            m_eTabFragmentType = TabFragmentType.Unknown;
        }

        // Register container id
        view.setId(m_eTabFragmentType.getValue());
        Logger.info("CONTAINER", "[" + ContainerFragment.class.getName() + "]onCreateView >>> Container type: " + m_eTabFragmentType.toString());

        // Start a transaction on the child fragment manager
        final FragmentManager fm = getChildFragmentManager();
        // One transaction serves all branches and is committed at the end even when no fragment
        // was added to it.
        final FragmentTransaction transaction = fm.beginTransaction();

        // May be null in layouts without this view; every later use checks for null.
        emptyDetailText = view.findViewById(R.id.empty_detail_pane_text);
        
        switch (m_eTabFragmentType)
        {
            // After recreation the child manager has already restored its fragments, so the
            // existing body is looked up by class-name tag and reused instead of adding a second
            // instance; a new one is created only when none is found.
            case Call:
            {
                // When this fragment is being restored there is a possibility
                // that it was a PopStack
                // In such a case this fragment was once removed so it will be
                // NULL here
                if ((bodyFragment = (BaseFragment) fm.findFragmentByTag(CallTabControlFragment.class.getName())) == null)
                {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new CallTabControlFragment)");
                    bodyFragment = new CallTabControlFragment();
                    transaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }

                // Save mBodyFragmentType for restore purposes.
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
            }
            break;

            case Message:
            {
                // When this fragment is being restored there is a possibility
                // that it was a PopStack
                // In such a case this fragment was once removed so it will be
                // NULL here
                bodyFragment = (BaseFragment) fm.findFragmentByTag(MessagesFragment.class.getName());

                // The existing body is kept only when the tag lookup returns a MessagesFragment;
                // otherwise a new one replaces whatever the pane holds.
                if (bodyFragment == null || (bodyFragment != null && bodyFragment.getClass().getName() != MessagesFragment.class.getName()))
                {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new MessagesFragment)");
                    bodyFragment = new MessagesFragment();
                    transaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }

                // Save mBodyFragmentType for restore purposes.
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
            }
            break;

            case MobileTopUp:
            {
                // When this fragment is being restored there is a possibility
                // that it was a PopStack
                // In such a case this fragment was once removed so it will be
                // NULL here
                bodyFragment = (BaseFragment) fm.findFragmentByTag(MobileTopUpFragment.class.getName());

                if (bodyFragment == null || (bodyFragment != null && bodyFragment.getClass().getName() != MobileTopUpFragment.class.getName()))
                {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new MobileTopUpFragment)");
                    bodyFragment = new MobileTopUpFragment();
                    transaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }

                // Save mBodyFragmentType for restore purposes.
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
            }
            break;

            default:
            {
                // With an Unknown type there is no body, so every forwarding method below only
                // logs.
                bodyFragment = null;
                m_eBodyFragmentType = BodyFragmentType.Unknown;
            }
            break;
        }

        // Because the initial body is committed without a back-stack entry, onBackPressed can pop
        // only entries added later by setBodyFragment.
        transaction.commit(); // Do not add to Backstack

        return view;
    }

    /**
     * If the parent handles the change, this returns true at once; otherwise the footer is toggled
     * and a relayout is scheduled, and the method returns false.
     */
    @Override
    public boolean onKeyboardVisibilityChanged(final boolean visible)
    {
        // First let the parent handle the change
        if (super.onKeyboardVisibilityChanged(visible))
        {
            return true;
        }
        View view = this.getView();
        if (view != null)
        {
            final View footerView = this.getView().findViewById(R.id.footer_pane);

            // Hide the footer or show it depending on the status of the keyboard
            if (visible)
            {
                Logger.info("Footer", "Hiding footer");
                if (footerView != null)
                {
                    footerView.setVisibility(View.GONE);
                }
            }
            else
            {
                Logger.info("Footer", "Showing footer");
                if (footerView != null)
                {
                    footerView.setVisibility(View.VISIBLE);
                    // When the footer is shown, it is the relayout target; when it is hidden, the
                    // target stays the whole fragment view.
                    view = footerView;
                }
            }
            final View target = view;

            // Posted with a 1 ms delay so it runs on the UI thread after the current pass. From
            // API 18 (JELLY_BEAN_MR2), requestLayout is skipped while the target is already in a
            // layout pass; older versions lack isInLayout, so the request is always made there.
            this.getView().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    {
                        if (!target.isInLayout())
                        {
                            target.requestLayout();
                        }
                    }
                    else
                    {
                        // pre Android 4.3 did not have isInLayout()
                        target.requestLayout();
                    }

                    target.invalidate();
                }
            }, 0b01);
        }
        return false;
    }

    /**
     * Returns false in every case, so the framework keeps offering the item to other handlers
     * whether or not the body acted on it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (bodyFragment != null)
        {
            Logger.info("CONTAINER", "onOptionsItemSelected (" + bodyFragment.getTabFragmentType().toString() + ")");

            bodyFragment.OptionsItemSelected(menuItem);
        }

        return false;
    }

    /**
     * Writes the body's tab type and body type into the arguments bundle, which is kept with the
     * fragment, so onCreateView and onResume read the current tab type after recreation.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (bodyFragment != null)
        {
            Logger.info("CONTAINER", "[" + ContainerFragment.class.getName() + "] >>>>>>>>  onPause() > Container type: " + bodyFragment.getTabFragmentType().toString());

            Bundle args = getArguments();
            if (args != null)
            {
                args.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
                args.putSerializable("SelectedTab", bodyFragment.getBodyFragmentType());
            }
            else
            {
                Logger.warn("CONTAINER", "[" + ContainerFragment.class.getName() + "] >  onPause() > No bundle available!!");
            }
        }
    }

    /**
     * Only logs; preparation is left to the superclass.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (bodyFragment != null)
        {
            Logger.info("CONTAINER", "onPrepareOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + ")");
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reapplies the root view id from the arguments. Example: a container created for Message
     * whose body reports Message keeps the id Message.getValue(); a missing entry gives Unknown's
     * value.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Bundle args = getArguments();

        if (args != null)
        {
            TabFragmentType tabFragementType = TabFragmentType.Unknown;

            tabFragementType = (TabFragmentType) args.getSerializable("TabFragmentType");

            if (tabFragementType == null)
            {
                tabFragementType = TabFragmentType.Unknown;
            }

            if (getView() != null)
            {
                getView().setId(tabFragementType.getValue());
            }
        }

        if (bodyFragment != null)
        {
            Logger.info("CONTAINER", "[" + ContainerFragment.class.getName() + "] >>>>>>>>  onResume() > Container type: " + bodyFragment.getTabFragmentType().toString());
        }
    }

    /**
     * These keys are what onCreate reads first; with no body nothing is written, so onCreate falls
     * back to the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (bodyFragment != null)
        {
            outState.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
            outState.putSerializable("BodyFragmentType", bodyFragment.getBodyFragmentType());

        }
    }

    /**
     * Only delegates to the superclass and adds no receivers of its own.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription mBroadcastSubscription)
    {
        super.registerBroadcastReceivers(mBroadcastSubscription);
    }

    /**
     * Null data is ignored without a log. Call and Message bodies handle the removal themselves,
     * and MobileTopUp does nothing. The default branch has no break, but it is last, so nothing
     * falls through.
     */
    @Override
    public void removeDetailFragment(Intent data)
    {
        if (bodyFragment != null)
        {
            Logger.info("CONTAINER", "removeDetailFragment ( " + bodyFragment.getTabFragmentType().toString() + " )");

            if (data != null)
            {
                switch (bodyFragment.getTabFragmentType())
                {
                    case Call:
                    case Message:
                        bodyFragment.removeDetailFragment(data);
                        break;
                        
                    case MobileTopUp:
                    {
                         
                    }
                    break;

                    default:
                    {
                        Logger.error("CONTAINER", " ******** removeDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                    }
                }
            }
        }
        else
        {
            Logger.warn("CONTAINER", "removeDetailFragment could not be removed, BodyFragment is NULL.");
        }
    }

    /**
     * The visible flag is not changed when there is no body. Only becoming visible triggers
     * refreshPage; hiding just records false.
     */
    @Override
    public void setVisibility(boolean visible)
    {
        if (bodyFragment != null)
        {
            this.visible = visible;
            Logger.info("CONTAINER", "Refresh setVisibility (" + bodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(this.visible));

            if (visible)
            {
                bodyFragment.refreshPage(visible);
            }
        }
        else
        {
            Logger.warn("CONTAINER", "setVisibility could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Shows the overview pane.
     */
    @Override
    public void showMainPane()
    {
        // Unlike hideMainPane, this works in every orientation and leaves the empty-detail
        // placeholder as it is.
        if (this.getView() != null)
        {
            final View pane = this.getView().findViewById(R.id.body_pane);
            final View center = this.getView().findViewById(R.id.center_of_layout);
            if (pane != null)
            {
                pane.setVisibility(View.VISIBLE);
            }
            if (center != null)
            {
                center.setVisibility(View.VISIBLE);
            }
        }
    }
}
