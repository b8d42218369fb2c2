/*
 * Replaces the drawer toggle's arrow drawable with a subclass that paints a colored circle with
 * text over its top right corner. Each setter changes a field of that drawable and calls
 * invalidateSelf, so the next draw shows the change.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle whose hamburger icon carries a count badge (the unread push messages).
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private final BadgeDrawerArrowDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);

        badgeDrawable = new BadgeDrawerArrowDrawable(activity);
        // The color is read from the default drawable before it is replaced, so the icon keeps its
        // themed color.
        badgeDrawable.setColor(getDrawerArrowDrawable().getColor());
        setDrawerArrowDrawable(badgeDrawable);
    }

    public void setBadgeColor(int color) {
        badgeDrawable.badgePaint.setColor(color);
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeVisible(boolean visible) {
        badgeDrawable.badgeVisible = visible;
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeText(String text) {
        badgeDrawable.badgeText = text;
        badgeDrawable.invalidateSelf();
    }

    /**
     * The hamburger/arrow icon with a filled circle and the badge text in its top right corner.
     */
    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
        final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean badgeVisible = false;
        String badgeText = "";

        BadgeDrawerArrowDrawable(Context context) {
            super(context);
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            // A null text hides the badge, but an empty text still draws the circle with no text.
            if (!badgeVisible || badgeText == null) {
                return;
            }

            Rect bounds = getBounds();
            // Bounds 48 px wide give a radius of 12 and a center 12 px in from the right and top
            // edges, so the circle touches both edges; the text size is then 16.8.
            float radius = bounds.width() / 4f;
            float x = bounds.right - radius;
            float y = bounds.top + radius;
            canvas.drawCircle(x, y, radius, badgePaint);

            textPaint.setTextSize(radius * 1.4f);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centers the glyphs vertically on y.
            canvas.drawText(badgeText, x, y - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }
}
