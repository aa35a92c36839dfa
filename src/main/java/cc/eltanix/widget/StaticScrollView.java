/*
 * A ScrollView that does not scroll itself to follow focus, can switch off fling, and reports
 * every scroll change to a ScrollListener. Focus handling is cut off by two overrides. Fling is
 * gated by the abortFling flag. onScrollChanged forwards each change as a direction-specific
 * callback followed by a general one.
 */
package cc.eltanix.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 *
 *
 * Customized ScrollView
 * <p>Disable scroll when request focus  </p>
 * <p>Detect scroll events</p>
 * <p>Allow disable fling to make scroll more precise</p>
 */
public class StaticScrollView extends ScrollView {

    public StaticScrollView(Context context) {
        super(context);
    }

    public StaticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true without delegating tells the framework that focus was handled, so no
     * descendant gets focus through this request.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return true;
    }

    /**
     * A zero delta means the view never scrolls to bring a focused or requested child rectangle on
     * screen.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

    public ScrollListener listener;

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Package-private, so classes in this package can toggle it directly as well as through
     * setAbortfling.
     */
    boolean abortFling = false;

    /**
     * While abortFling is true, the fling is dropped and scrolling stops when the finger lifts.
     */
    @Override
    public void fling(int velocityY) {
        if (!abortFling) {
            super.fling(velocityY);
        }
    }

    public boolean isAbortFling() {
        return abortFling;
    }

    public void setAbortfling(boolean abort) {
        this.abortFling = abort;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (listener != null) {
            // A smaller new top offset is reported as onScrollDown. For example, oldt 120 and t
            // 100 give onScrollDown(100, 20), then onScrolled(l, 100, l - oldl, -20). An unchanged
            // t, as in a horizontal-only change, goes to onScrollUp with distance 0.
            if (oldt > t) {
                listener.onScrollDown(t, oldt - t);
            } else {
                listener.onScrollUp(t, t - oldt);
            }
            listener.onScrolled(l, t, l - oldl, t - oldt);
        }
    }

    public interface ScrollListener {

        /**
         * Callback when scroll down event is triggered
         *
         * @param t the top offset
         * @param verticalDistance the distance scrolled vertically
         */
        public void onScrollDown(int t, int verticalDistance);

        /**
         * Callback when scroll up event is triggered
         * @param t the top offset
         * @param verticalDistance the distance scrolled vertically
         */
        public void onScrollUp(int t, int verticalDistance);

        /**
         * Callback when scroll something happened.
         *
         * @param l the left offset
         * @param t the top offset
         * @param horizontalDistance the distance scrolled horizontally
         * @param verticalDistance the distance scrolled vertically
         */
        public void onScrolled(int l, int t, int horizontalDistance, int verticalDistance);
    }
}
