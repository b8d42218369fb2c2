package solredor.MobileVoip.ui.widgets.drawer.model;

import android.view.View;

/**
 * One row of the navigation drawer: the screen it opens (fragment class) and/or the action it
 * runs (click listener) when it is selected.
 */
public class HamburgerMenuItem
{
    private String tag;
    private String title;
    private String subtitle = null;
    private int iconResId;
    private int badgeCount = 0;
    private Class<?> fragmentClass;
    private View.OnClickListener listener;

    /**
     * @param tag the action bar title of the screen the row opens
     */
    public HamburgerMenuItem (String tag, String title, int iconResId, Class<?> fragmentClass, View.OnClickListener listener)
    {
        this.tag = tag;
        this.title = title;
        this.iconResId = iconResId;
        this.fragmentClass = fragmentClass;
        this.listener = listener;
    }

    public String getTag()
    {
        return tag;
    }

    /**
     * The row text: the title, followed by the subtitle (a setting's state) when one is set.
     */
    public String getTitle()
    {
        // A null or empty subtitle gives the bare title; otherwise the result reads like "Title:
        // On".
        if (subtitle != null && !subtitle.isEmpty())
            return title + ": " + subtitle;
        return title;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public int getIconResId()
    {
        return iconResId;
    }

    public void setIconResId(int iconResId)
    {
        this.iconResId = iconResId;
    }

    public int getBadgeCount()
    {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount)
    {
        this.badgeCount = badgeCount;
    }

    public Class<?> getFragmentClass()
    {
        return fragmentClass;
    }

    /**
     * The row was selected: runs its action, if it has one.
     */
    public void setSelected(View view)
    {
        // A row with only a fragment class does nothing here.
        if (listener != null)
            listener.onClick(view);
    }
}
