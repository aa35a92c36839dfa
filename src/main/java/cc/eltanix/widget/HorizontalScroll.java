/*
 * Watches the touch stream without changing it. When the finger goes down it cancels any pending
 * check and notes the start position. When the finger lifts or the gesture is cancelled, it looks
 * at the scroll position on the given handler every 50 ms until two looks agree, then reports
 * FLING with that resting offset. With no listener the looks still run but report nothing.
 */
package cc.eltanix.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells its listener where the content comes to rest once the finger
 * lifts after moving it, so the owner can snap the content to whole items. The rest check runs
 * on the handler given through setHandler; without one nothing is reported.
 */
public class HorizontalScroll extends HorizontalScrollView {

    /**
     * Milliseconds between two looks at the scroll position while the content still moves.
     */
    private static final int REST_CHECK_DELAY = 50;

    private Handler handler;
    private OnScrollStateChangedListener listener;
    /**
     * Position seen at the previous look; it is seeded on lift so the first look has something to
     * compare.
     */
    private int lastScrollX;
    /**
     * Where the content stood when the finger went down; a rest at the same spot, as after a plain
     * tap, reports nothing.
     */
    private int touchStartX;

    /**
     * Reports FLING once the position stays the same between two looks, unless the content ended
     * where the touch began.
     */
    private final Runnable restCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() != lastScrollX) {
                lastScrollX = getScrollX();
                handler.postDelayed(this, REST_CHECK_DELAY);
            } else if (listener != null && getScrollX() != touchStartX) {
                listener.onScrollStateChanged(ScrollState.FLING, getScrollX(), getScrollY());
            }
        }
    };

    public HorizontalScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (handler != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch during a glide stops the old check, so one gesture never yields
                    // two reports.
                    handler.removeCallbacks(restCheck);
                    touchStartX = getScrollX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    lastScrollX = getScrollX();
                    handler.postDelayed(restCheck, REST_CHECK_DELAY);
                    break;
            }
        }
        // Scrolling itself is left to HorizontalScrollView; this method only observes.
        return super.onTouchEvent(ev);
    }

    /**
     * FLING: the content has come to rest after the finger lifted.
     */
    public enum ScrollState {
        FLING
    }

    public interface OnScrollStateChangedListener {
        /**
         * @param event the state reached
         * @param l the left scroll offset
         * @param t the top scroll offset
         */
        void onScrollStateChanged(ScrollState event, int l, int t);
    }
}
