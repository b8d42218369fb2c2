package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

/**
 * One entry of the contact filter list: its icon, its title and whether it is the selected one.
 */
public class ContactFilterItem {
    private final Drawable icon;
    private final String title;
    /**
     * Every item starts unselected; whoever builds the list marks the chosen one through
     * setSelected.
     */
    private boolean selected = false;

    public ContactFilterItem(Drawable icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
