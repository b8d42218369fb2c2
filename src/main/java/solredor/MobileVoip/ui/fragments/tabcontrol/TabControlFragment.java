/*
 * Shows a tab pager with a sliding tab strip holding a Call tab, an optional Message tab and a
 * MobileTopUp tab that appears or disappears with the user's login state and feature permissions.
 * onViewCreated builds the adapter and the first set of tabs. updateMobileTopUpTab, called from
 * onResume and from the user-state broadcast, later adds or removes the top-up tab. The inner
 * adapter keeps an ordered list of TabPage entries, each pairing a fragment, title and type. It
 * also listens for page changes so it can flip fragment visibility and send analytics. The
 * selected tab and title go into the arguments bundle in onPause and are read back in onResume.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.comm.control.DialogFactory;
import app.comm.control.FeatureGate;
import app.log.Logger;
import app.calllog.ContainerFragment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class TabControlFragment extends BaseFragment
{
    /**
     * These fields are static, so they are shared by every instance of this class. onViewCreated
     * reassigns them, so all methods act on the pager and adapter of the most recently created
     * view.
     */
    private static TabPagerAdapter mAdapter = null;
    private static ViewPager mPager = null;

    /**
     * The strip reads titles from the pager's adapter, so it is re-bound with setViewPager after
     * every change to the tab list.
     */
    private static SlidingTabLayout mSlidingTabLayout = null;

    /**
     * A freshly constructed fragment has no arguments, so an empty Bundle is attached here. This
     * gives onPause somewhere to store the selected tab and title.
     */
    public TabControlFragment()
    {
        super();

        mTitle = "Home";

        if (getArguments() == null)
            setArguments(new Bundle());
    }

    /**
     *  Check if tabbar contains specific tabfragment
     */
    private boolean containsTabFragment(TabFragmentType type)
    {
        boolean res = false;

        // Reads the adapter's live list, so mAdapter must already exist, meaning onViewCreated has
        // run. Null entries are skipped and an empty list yields false.
        List<TabPage> list = mAdapter.getItems();

        for (TabPage page : list)
        {
            if (page != null)
            {
                if (page.getType() == type)
                {
                    res = true;

                    break;
                }
            }
        }

        return res;
    }

    /**
     * Returns the pager position of the first page of the given type, or -1 when there is none.
     * With tabs Call, Message, MobileTopUp, the top-up type gives 2; with SMS disabled (Call,
     * MobileTopUp) it gives 1.
     */
    private int indexOfTabFragment(TabFragmentType type)
    {
        List<TabPage> list = mAdapter.getItems();

        for (int i = 0; i < list.size(); ++i)
        {
            if (list.get(i) != null && list.get(i).getType() == type)
                return i;
        }

        return -1;
    }

    /**
     * pState is a user-state id, parsed into a UserState. Only LoggedOn can add the tab; every
     * other state takes the removal branch. Adding needs the feature gate, the user permission and
     * no existing top-up tab, so repeated LoggedOn calls never create a duplicate. The new tab is
     * appended last.
     */
    private void updateMobileTopUpTab(int pState)
    {
        DialogFactory.FeatureResult result = new DialogFactory.FeatureResult();

        // All three checks are evaluated before the branch, although only the logged-on branch
        // uses the first two.
        boolean isAllowed = getApp().notificationHelper.isEnabled(FeatureGate.Feature.show_mobile_top_up);
        boolean IsUserPermitted = getApp().userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.MobileTopUp, result);
        boolean isTabAvailable = containsTabFragment(TabFragmentType.MobileTopUp);

        if (IUserAccount.UserState.parse(pState) == IUserAccount.UserState.LoggedOn)
        {
            Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] > receive() < LOGGED ON, show MobileTopUp");

            if (isAllowed && IsUserPermitted && !isTabAvailable)
            {
                Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] > receive() < Add MobileTopUp Tab");

                mAdapter.addTab(TabFragmentType.MobileTopUp);
                // notifyDataSetChanged must run before setViewPager so the strip rebuilds its tabs
                // from the already-updated count and titles.
                mAdapter.notifyDataSetChanged();

                mSlidingTabLayout.setViewPager(mPager);
            }
        }
        else
        {
            Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] > receive() < LOGGED OFF, hide MobileTopUp (" + mAdapter.getCount() + ")");

            if (isTabAvailable)
            {
                // The fragment is looked up by the tab's position in the pager, so it must be
                // destroyed through the adapter before removeTab drops its TabPage; once the page
                // is gone, that index no longer leads to this fragment.
                int topupPos = indexOfTabFragment(TabFragmentType.MobileTopUp);
                Fragment mobileTopupFragment = mAdapter.getItem(topupPos);

                if (mobileTopupFragment != null)
                    mAdapter.destroyItem(mPager, topupPos, mobileTopupFragment);

                mAdapter.removeTab(TabFragmentType.MobileTopUp);

                // The removed page's position is compared with mVisiblePage; if it or a later page
                // was selected, selection moves one page left so setCurrentItem below gets an index
                // that still exists.
                if (mAdapter.mVisiblePage >= topupPos)
                    --mAdapter.mVisiblePage;

                // Because getItemPosition returns POSITION_NONE, this call makes the pager drop
                // and re-request every page. The removed tab's fragment therefore no longer shows.
                mAdapter.notifyDataSetChanged();

                mSlidingTabLayout.setViewPager(mPager);

                // Worked example with Call, Message, MobileTopUp: if the top-up page (2) was
                // visible, mVisiblePage becomes 1 and the pager lands on Message. If Call (0) was
                // visible, 0 is less than 2, so the selection stays on Call.
                mPager.setCurrentItem(mAdapter.mVisiblePage);

                Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] > receive() -> REMOVED from tabs (" + mAdapter.getCount() + ")");
            }
        }
    }

    public TabFragmentType getCurrentFragmentType()
    {
        // Reads the tab type from the fragment at the pager's current position, cast to
        // BaseFragment.
        TabFragmentType pType = ((BaseFragment) mAdapter.getItem(mPager.getCurrentItem())).m_eTabFragmentType;
        return pType;
    }

    public BaseFragment getCurrentTabFragment()
    {
        return (BaseFragment) mAdapter.getItem(mPager.getCurrentItem());
    }

    /**
     * index counts every list entry, null ones included, so it stays equal to the pager position.
     * A page is selected and counted as found only when mPager exists; otherwise the loop runs on
     * and the miss is logged. Nothing happens at all when mAdapter is null.
     */
    public void goToTab(TabFragmentType type)
    {
        if (mAdapter != null)
        {
            boolean foundTabPage = false;
            int index = 0;
            List<TabPage> list = mAdapter.getItems();
            for (TabPage page : list)
            {
                if (page != null)
                {
                    if (page.getType() == type)
                    {
                        Fragment fr = page.getFragment();
                        if (fr == null)
                            fr = mAdapter.getItem(index);

                        if (mPager != null)
                        {
                            mPager.setCurrentItem(index);
                            foundTabPage = true;
                            break;
                        }
                    }
                }

                ++index;
            }

            if (!foundTabPage)
                Logger.error("TABCTRL", "TabPage NOT found! (" + type.toString() + ")");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");

        return inflater.inflate(getLayoutIds(), container, false);
    }

    @Override
    public void onPause()
    {
        // The pager position and title are written into the arguments bundle, which outlives the
        // view. onResume reads them back under the same keys.
        super.onPause();

        Bundle data = getArguments();
        if (data != null)
        {
            int seletctedTab = mPager.getCurrentItem();

            data.putInt("SelectedTab", seletctedTab);
            data.putCharSequence("Title", mTitle);
            Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>>  onPause() > seletctedTab: " + seletctedTab);
        }
        else
            Logger.warn("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >  onPause() > No bundle available!!");
    }

    @Override
    public void onResume()
    {
        // The top-up tab is refreshed first because the login state may have changed while the
        // fragment was paused. The stored selection is applied afterwards, so it overrides any
        // setCurrentItem that the refresh made.
        super.onResume();

        MobileVoipApplication pApp = (MobileVoipApplication) getBaseActivity().getApplication();
        int userState = pApp.userAccountHandler.getCurrentUserState().getId();
        updateMobileTopUpTab(userState);

        Bundle data = getArguments();
        if (data != null)
        {
            // -1 means no tab was stored, and in that case the pager keeps its current page.
            int seletctedTab = data.getInt("SelectedTab", -1);
            mTitle = data.getCharSequence("Title");

            if (seletctedTab >= 0)
            {
                mPager.setCurrentItem(seletctedTab);
                Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>>  onResume() > seletctedTab: " + seletctedTab);
            }
        }

        // Asks the activity to rebuild its options menu after the tab selection may have changed.
        getBaseActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the same keys as onPause into the outgoing state. The mPager check skips the
        // position when no view was ever created.
        super.onSaveInstanceState(outState);

        if (mPager != null)
        {
            int seletctedTab = mPager.getCurrentItem();
            outState.putInt("SelectedTab", seletctedTab);
        }

        outState.putCharSequence("Title", mTitle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Get a FragmentManager > pass here the childFragment manager.
        FragmentManager fm = getChildFragmentManager();
        // The tab fragments are managed by the child fragment manager, so they are nested inside
        // this fragment. The feature flags and permission are read once here for the initial tab
        // set.
        DialogFactory.FeatureResult result = new DialogFactory.FeatureResult();

        boolean isSMSFeatureAllowed = getApp().notificationHelper.isEnabled(FeatureGate.Feature.sms);
        boolean isTopupFeatureAllowed = getApp().notificationHelper.isEnabled(FeatureGate.Feature.show_mobile_top_up);
        boolean IsUserPermitted = getApp().userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.MobileTopUp, result);

        mTitle = getResources().getString(R.string.tabcontrol_fragment_title);

        Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>>  onViewCreated() <<<<<<<<<<");

        mPager = (ViewPager) view.findViewById(R.id.pager);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>> onViewCreated() -> Create mAdapter <<<<<<<<<<");

        mAdapter = new TabPagerAdapter(fm);
        mPager.setAdapter(mAdapter);
        // A limit of two keeps up to two pages on each side of the current one alive. With at most
        // three tabs, every tab stays loaded.
        mPager.setOffscreenPageLimit(2);

        // Tab order follows the order of addTab calls: Call always first, then Message, then
        // MobileTopUp.
        mAdapter.addTab(TabFragmentType.Call);

        if (isSMSFeatureAllowed)
            mAdapter.addTab(TabFragmentType.Message);

        // The adapter was just created and no top-up tab has been added yet at this point, so this
        // value is only logged.
        boolean isMobileTopupTabAvailable = containsTabFragment(TabFragmentType.MobileTopUp);
        Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>> onViewCreated() < No MobileTopUp permission?? " +
                 "-> isAllowed: " + isTopupFeatureAllowed + " IsUserPermitted: " + IsUserPermitted + " isTabAvailable: " + isMobileTopupTabAvailable);

        // Same rule as updateMobileTopUpTab, but without a duplicate check, because the list here
        // holds at most Call and Message.
        if (getApp().userAccountHandler.getCurrentUserState() == IUserAccount.UserState.LoggedOn)
        {
            Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>> onViewCreated() -> SHOW MobileTopUp Tabpage");

            if (isTopupFeatureAllowed && IsUserPermitted)
                mAdapter.addTab(TabFragmentType.MobileTopUp);
        }
        else
        {
            Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() +
                    "] >>>>>>>> onViewCreated() -> current state: " + getApp().userAccountHandler.getCurrentUserState().toUserFriendlyString() + " HIDE MobileTopUp TabPage");

            Fragment mobileTopupFragment = mAdapter.getItem(TabFragmentType.MobileTopUp.getValue());
            if (mobileTopupFragment != null)
                mAdapter.destroyItem(mPager, TabFragmentType.MobileTopUp.getValue(), mobileTopupFragment);

            // removeTab leaves the list unchanged when no page of that type exists.
            mAdapter.removeTab(TabFragmentType.MobileTopUp);
        }

        // When both SMS and top-up features are off, only the Call tab can be present, so the
        // strip is hidden.
        if (!isSMSFeatureAllowed && !isTopupFeatureAllowed)
            mSlidingTabLayout.setVisibility(View.GONE);

        Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>> onViewCreated() -> setViewPager(mPager) <<<<<<<<<<");

        mSlidingTabLayout.setViewPager(mPager);

        Logger.info("TABCONTROL", "[" + TabControlFragment.class.getName() + "] >>>>>>>> onViewCreated() -> setOnPageChangeListener for mAdapter <<<<<<<<<<");

        // Registering the adapter through the strip routes page selections to onPageSelected and
        // then setVisiblePage, which keeps mVisiblePage current.
        mSlidingTabLayout.setOnPageChangeListener(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        super.registerBroadcastReceivers(subscription);

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent data)
            {
                // A missing extra yields -1, which is passed on like any other state id.
                int userState = data.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);

                updateMobileTopUpTab(userState);
            }
        });
    }

    @Override
    public void removeDetailFragment(Intent data)
    {
        // Forwards the request to the fragment on the current page, cast to ContainerFragment. The
        // null check covers getItem returning null for a position past the end of the list.
        ContainerFragment fr = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
        if (fr != null)
            fr.removeDetailFragment(data);
    }

    public void setDetailFragment(BaseFragment detailFragment)
    {
        // Same lookup as removeDetailFragment, applied to the detail pane of the current page.
        ContainerFragment fr = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
        if (fr != null)
            fr.setDetailFragment(detailFragment);
    }

    public void setMainFragment(BaseFragment fr, Intent data)
    {
        // Same lookup, but it replaces the body fragment of the current page's container.
        ContainerFragment container = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
        if (container != null)
            container.showBodyFragment(fr, data);
    }

    /**
     * Positions used by the pager are indexes into mTabPages. The adapter also acts as the
     * page-change listener, so one object both supplies the pages and tracks which one is visible.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
    {
        FragmentManager mFragmentManager;
        /**
         * Holds -1 until a page is first selected. After that it is the index of the page last
         * made visible. It is updated by setVisiblePage and shifted down by updateMobileTopUpTab
         * when a tab before or at it is removed.
         */
        private int mVisiblePage;

        private List<TabPage> mTabPages;

        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
            mFragmentManager = fm;
            if (mTabPages == null)
                mTabPages = new ArrayList<TabPage>();
            else
                mTabPages.clear();

            mVisiblePage = -1;
        }

        /**
         * If the child fragment manager already holds a fragment with the same tab type, that
         * fragment is reused, for example after a restore, so no second copy is created. Otherwise
         * one is created per type. Every managed fragment is cast to BaseFragment during the
         * search.
         */
        public void addTab(TabFragmentType type)
        {
            Fragment frag = null;
            String title = "";

            // Find already existing fragment by tab type
            List<Fragment> fragments = mFragmentManager.getFragments();

            if (fragments != null)
            {
                for (Fragment fragemnt : fragments)
                {
                    if (fragemnt != null)
                    {
                        if (((BaseFragment) fragemnt).getTabFragmentType() == type)
                        {
                            frag = fragemnt;
                            break;
                        }
                    }
                }
            }

            switch (type)
            {
                case Call:
                    title = getBaseResources().getString(R.string.tab_title_call);

                    if (frag == null)
                        frag = CallTabControlFragment.newInstance(type);
                    break;
                case Message:
                    title = getBaseResources().getString(R.string.tab_title_message);

                    if (frag == null)
                        frag = ContainerFragment.newInstance(type, false);
                    break;
                case MobileTopUp:
                    title = getBaseResources().getString(R.string.tab_title_topup);

                    if (frag == null)
                        frag = ContainerFragment.newInstance(type, false);
                    break;
            }

            TabPage tabPage = TabPage.newInstance(frag, title, type);

            try
            {
                // The new page always goes at the end of the list, which fixes its pager position.
                mTabPages.add(tabPage);
            }
            catch (Exception e)
            {
                Logger.error("ADAPTER", "[" + TabPagerAdapter.class.getName() + "] addTab > Exception: " + e.getMessage());
            }
        }

        @Override
        public int getCount()
        {
            return mTabPages.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment frag = null;
            String name = null;

            if (mTabPages != null && position < getCount())
            {
                frag = mTabPages.get(position).getFragment();
                name = mTabPages.get(position).getName();
            }

            if (frag != null)
                Logger.info("ADAPTER", "[" + TabPagerAdapter.class.getName() + "] >>>>>>>>  getItem > pos: " + position + " fragment: " + frag.getClass().getName() + " name: " + name);
            return frag;
        }

        public List<TabPage> getItems()
        {
            return mTabPages;
        }

        @Override
        public int getItemPosition(Object object)
        {
            return PagerAdapter.POSITION_NONE;      // child fragment must be reloaded when notifyDataChanged is called - Important in order to force the ViewPager to call getItem
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles are the resource strings captured when the tab was added, so they do not
            // change afterwards.
            String name = mTabPages.get(position).getName();
            Logger.info("ADAPTER", "[" + TabPagerAdapter.class.getName() + "] >>>>>>>>  getPageTitle > pos: " + position + " name: " + name);
            return name;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2)
        {

        }

        @Override
        public void onPageSelected(int newPage)
        {
            Logger.info("ADAPTER", "[" + TabPagerAdapter.class.getName() + "] >>>>>>>>  onPageSelected(" + Integer.toString(newPage) + ") <<<<<<<<<<");
            // Each selection goes to setVisiblePage, which hides the old page and shows the new
            // one.
            setVisiblePage(newPage);
        }

        @Override
        public void onPageScrollStateChanged(int i)
        {

        }

        /**
         * Only the first page of the matching type is removed. The loop breaks right after
         * removing it, so the for-each never advances over the changed list, which would otherwise
         * throw ConcurrentModificationException.
         */
        public void removeTab(TabFragmentType type)
        {
            for (TabPage Page : mTabPages)
            {
                if (Page.getType() == type)
                {
                    mTabPages.remove(Page);
                    break;
                }
            }
        }

        /**
         * Marks the previous page's fragment invisible and the selected one visible, then records
         * the index. Example: moving from 0 to 1 hides Call, shows Message and sets mVisiblePage
         * to 1. It then sends a tab-click event whose action is the tab type and whose value is 1.
         */
        public void setVisiblePage(int selectedPage)
        {
            BaseFragment prevVisibleFragment = null;
            BaseFragment currentSelectedFragment;

            if (mVisiblePage >= 0)
            {
                prevVisibleFragment = (BaseFragment) getItem(mVisiblePage);

                Logger.info("ADAPTER", "[" + TabPagerAdapter.class.getName() + "] >>>>>>>>  setVisiblePage(" + Integer.toString(selectedPage) + "), old visible page: " + mVisiblePage + " fragment: " + prevVisibleFragment.getClass().getName());
                prevVisibleFragment.setVisibility(false);
            }

            currentSelectedFragment = (BaseFragment) getItem(selectedPage);

            Logger.info("ADAPTER", "[" + TabPagerAdapter.class.getName() + "] >>>>>>>>  setVisiblePage(" + Integer.toString(selectedPage) + "), set visible page: " + selectedPage + " fragment: " + currentSelectedFragment.getClass().getName());

            currentSelectedFragment.setVisibility(true);

            mVisiblePage = selectedPage;

            Logger.info("FRAGMENT", "[" + TabPagerAdapter.class.getName() + "], Current fragment name: " + currentSelectedFragment.getFragmentTag());

            // A container page reports its body fragment's tag as the screen name; any other page
            // reports its own fragment tag.
            String scrName = (currentSelectedFragment instanceof ContainerFragment) ? ((ContainerFragment) currentSelectedFragment).getBodyFragmentTag() : currentSelectedFragment.getFragmentTag();

            mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_TabControl), currentSelectedFragment.getTabFragmentType().toString(), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            mTracker.sendScreenView(scrName);
        }
    }

    /**
     * A plain holder for one tab's fragment, title and type. The adapter's list order gives each
     * tab its position.
     */
    public static class TabPage
    {
        private Fragment fragment = null;
        private String name = null;
        private TabFragmentType type = null;

        public TabPage()
        {

        }

        public TabPage(Fragment fr, String nam, TabFragmentType typ)
        {
            fragment = fr;
            name = nam;
            type = typ;
        }

        public static final TabPage newInstance(Fragment frag, String nam, TabFragmentType typ)
        {
            TabPage tabPage = new TabPage(frag, nam, typ);

            // The log call reads frag's class, so frag must not be null here.
            Logger.info("ADAPTER", "[" + TabPage.class.getName() + "] >>>>>>>>  newInstance > fragment: " + frag.getClass().getName() + " name: " + nam);
            return tabPage;
        }

        public Fragment getFragment()
        {
            // If no fragment was set, a ContainerFragment is created for this page's type on first
            // access and kept for later calls.
            if (fragment == null)
            {
                fragment = ContainerFragment.newInstance(type, false);
            }

            return fragment;
        }

        public String getName()
        {
            return name;
        }

        public TabFragmentType getType()
        {
            return type;
        }

        public void setFragment(Fragment fragment)
        {
            this.fragment = fragment;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setType(TabFragmentType type)
        {
            this.type = type;
        }
    }

    /**
     * Layout inflated in onCreateView. It must contain the pager and sliding_tabs views that
     * onViewCreated looks up.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_tabcontrol;
    }
}
