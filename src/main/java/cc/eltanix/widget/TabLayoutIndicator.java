/*
 * Reaches the private tab container inside a support-library TabLayout by reflection. It then
 * gives every existing tab an equal width share and the requested left and right margins. It must
 * run after the tabs are added, because only children present at that moment are changed.
 */
package cc.eltanix.widget;

import android.content.res.Resources;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/**
 *
 * <p>Customized indicator's width and margin for the moving element</p>
 *
 * <p>Make it possible to change the default width to match TabTitle</p>
 */
public class TabLayoutIndicator {

    /**
     * Set indicator
     * @param tabs the tab layout to adjust
     * @param leftDip left margin of each tab in dp
     * @param rightDip right margin of each tab in dp
     */
    public static void setIndicator(TabLayout tabs, int leftDip, int rightDip) {
        // If the private field is not found, the stack trace is printed and the method returns
        // without changing anything.
        Class<?> tabLayout = TabLayout.class;
        Field tabStrip = null;
        try {
            tabStrip = tabLayout.getDeclaredField("slidingTabIndicator");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (tabStrip != null)
            tabStrip.setAccessible(true);

        LinearLayout llTab = null;
        try {
            llTab = tabStrip == null ? null : (LinearLayout) tabStrip.get(tabs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The dp values are converted with the system display metrics and truncated to int. For
        // example, 10 dp at density 3.0 gives 30 px.
        int left = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDip, Resources.getSystem().getDisplayMetrics()));
        int right = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDip, Resources.getSystem().getDisplayMetrics()));

        if (llTab != null) {
            for (int i = 0; i < llTab.getChildCount(); i++) {
                View child = llTab.getChildAt(i);
                child.setPadding(0, 0, 0, 0);
                // New LayoutParams replace whatever the tab had. Width 0 with weight 1 gives every
                // tab the same share of the row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                params.leftMargin = left;
                params.rightMargin = right;
                child.setLayoutParams(params);
                child.invalidate();
            }
        }
    }
}
