/*
 * Builds a row of equal-width text tabs from a ViewPager's adapter and keeps the highlighted tab
 * in step with the pager. setViewPager hooks an internal listener into the pager and fills the
 * strip. A tab tap calls setCurrentItem, and the pager's onPageSelected then reaches the internal
 * listener, which highlights and scrolls before passing the event on. The outside listener is read
 * at event time, so it may be set before or after setViewPager.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import solredor.VoipGain.R;

/**
 * Tab strip over a ViewPager: one tab per page titled by the adapter's getPageTitle. Tapping a tab
 * moves the pager; page events are passed on to the listener set with setOnPageChangeListener.
 * Calling setViewPager again rebuilds the tabs from the adapter's current pages.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
    /**
     * The single child of the scroll view. Each tab is one TextView in it, in page order, so a
     * child index equals a page position.
     */
    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * One instance for the layout's whole life, so the same object can later be removed from a
     * pager it was added to.
     */
    private final ViewPager.OnPageChangeListener mInternalListener = new InternalViewPagerListener();

    public SlidingTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to at least the visible width, which the weighted tabs then
        // share.
        setFillViewport(true);

        mTabStrip = new LinearLayout(context);
        mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager)
    {
        // Cleared on every call. Calling again with the same pager rebuilds the tabs without
        // adding the listener twice, and a null pager leaves the strip empty with the old pager
        // detached.
        mTabStrip.removeAllViews();

        if (mViewPager != viewPager)
        {
            if (mViewPager != null)
                mViewPager.removeOnPageChangeListener(mInternalListener);
            mViewPager = viewPager;
            if (viewPager != null)
                viewPager.addOnPageChangeListener(mInternalListener);
        }

        if (viewPager != null)
            populateTabStrip();
    }

    private void populateTabStrip()
    {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null)
            return;

        // 12dp converted to pixels, e.g. 24 px on a screen of density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        for (int i = 0; i < adapter.getCount(); i++)
        {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setTextColor(ContextCompat.getColor(getContext(), R.color.HeaderText));
            tabView.setAllCaps(true);
            tabView.setText(adapter.getPageTitle(i));

            // Copied per tab so that each click handler keeps its own page index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mViewPager.setCurrentItem(position);
                }
            });

            // Width 0 with weight 1 gives every tab an equal share of the strip.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        updateSelection(mViewPager.getCurrentItem());
    }

    private void updateSelection(int position)
    {
        for (int i = 0; i < mTabStrip.getChildCount(); i++)
        {
            View tab = mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            // Tabs that are not selected are dimmed to 60% opacity.
            tab.setAlpha(i == position ? 1f : 0.6f);
        }

        // A position with no tab, such as one past the last tab, gets null here, so nothing
        // scrolls.
        View selectedTab = mTabStrip.getChildAt(position);
        if (selectedTab != null)
            smoothScrollTo(selectedTab.getLeft(), 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position)
        {
            // The strip is updated before the outside listener hears of the change.
            updateSelection(position);

            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
