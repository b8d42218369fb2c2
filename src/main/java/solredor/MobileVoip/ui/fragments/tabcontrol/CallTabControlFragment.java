package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.calllog.CallHistoryFragment;
import app.calllog.ContactsFragment;
import app.calllog.DialerFragment;
import app.log.Logger;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.VoipGain.R;

/**
 * The Call page of TabControlFragment. Its body pane holds the dialer, the contacts, the call
 * history or the debug settings as a child fragment; the tab bar in their footers switches between
 * them through goToTab. Details opened by the history go into its detail pane.
 */
public class CallTabControlFragment extends BaseFragment
{
    // The Fragment in the Body pane.
    private BaseFragment bodyFragment = null;

    public CallTabControlFragment()
    {
        super();
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.Dialer;

        // An empty Bundle here means getArguments() is never null for instances made by this
        // constructor, so goToTab can store the body type even before the fragment is attached.
        setArguments(new Bundle());
    }

    public static CallTabControlFragment newInstance(TabFragmentType tabFragmentType)
    {
        Logger.info("CALLTABCONTROL", "CallTabControlFragment > newInstance type: " + tabFragmentType);
        CallTabControlFragment fragment = new CallTabControlFragment();
        // Only the tab type is taken from the caller; the body starts as Dialer unless saved state
        // or arguments say otherwise.
        fragment.m_eTabFragmentType = tabFragmentType;
        return fragment;
    }

    public static int getLayoutIds()
    {
        return R.layout.fragment_container;
    }

    /**
     * Shows the body of the given type. Before the view exists only the type is kept, and
     * onViewCreated shows it; a type without a body of this tab is ignored.
     */
    public void goToTab(BodyFragmentType bodyFragmentType)
    {
        BaseFragment newBody;
        switch (bodyFragmentType)
        {
            case Dialer:
                newBody = new DialerFragment();
                break;
            case Contacts:
                newBody = new ContactsFragment();
                break;
            case History:
                newBody = new CallHistoryFragment();
                break;
            case DebugSettings:
                newBody = new DebugSettingsFragment();
                break;
            default:
                Logger.error("CALLTABCONTROL", "goToTab: no body for " + bodyFragmentType);
                return;
        }

        m_eBodyFragmentType = bodyFragmentType;
        // The type is also stored in the arguments, so onCreate can bring back the last chosen
        // body when there is no saved state.
        getArguments().putSerializable("BodyFragmentType", bodyFragmentType);

        // Without a view there is no body pane to fill yet; onViewCreated calls back here with the
        // stored type.
        if (getView() == null)
        {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        // Details opened from the old body are closed with it.
        if (fm.getBackStackEntryCount() > 0)
        {
            // Popping the bottom entry inclusively removes it and everything above it, which
            // empties the whole child back stack.
            fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        bodyFragment = newBody;
        Logger.info("CALLTABCONTROL", "goToTab -> " + bodyFragmentType);
        // The class name is used as the tag, so each kind of body has one fixed tag.
        fm.beginTransaction().replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName()).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments; both use the same key, and either may
        // lack it, in which case the constructor's Dialer stays.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null && state.getSerializable("BodyFragmentType") != null)
        {
            m_eBodyFragmentType = (BodyFragmentType) state.getSerializable("BodyFragmentType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(getLayoutIds(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A body restored by the child fragment manager is kept; otherwise the saved type is shown.
        bodyFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.body_pane);
        if (bodyFragment == null)
        {
            goToTab(m_eBodyFragmentType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("BodyFragmentType", m_eBodyFragmentType);
    }

    @Override
    public boolean onBackPressed()
    {
        // Back is offered to the body first, then closes one detail from the child back stack, and
        // only then goes to the caller.
        if (bodyFragment != null && bodyFragment.onBackPressed())
        {
            return true;
        }

        if (getChildFragmentManager().getBackStackEntryCount() > 0)
        {
            getChildFragmentManager().popBackStack();
            return true;
        }

        return false;
    }

    @Override
    public void setVisibility(boolean visible)
    {
        // The page is refreshed only when it becomes visible.
        if (visible && bodyFragment != null)
        {
            // refreshPage is only ever called with true; hiding the page sends nothing.
            bodyFragment.refreshPage(visible);
        }
    }

    /**
     * Hides the body pane in portrait while a detail is shown.
     */
    @Override
    public void hideMainPane()
    {
        // This only applies in portrait; in other orientations the body pane stays visible next to
        // the detail.
        if (getView() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            getView().findViewById(R.id.body_pane).setVisibility(View.GONE);
        }
    }

    @Override
    public void showMainPane()
    {
        if (getView() != null)
        {
            getView().findViewById(R.id.body_pane).setVisibility(View.VISIBLE);
        }
    }
}
