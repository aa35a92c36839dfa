/*
 * Intercepts touches on a RecyclerView and reports single taps and long presses on items to a
 * TapCallback, always passing the whole item view and its adapter position. A GestureDetector fed
 * from onInterceptTouchEvent decides when a tap has completed, and the triggering MotionEvent is
 * stored on the callback before each call.
 */
package cc.eltanix.Listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONException;

public class SimpleTouchListener implements RecyclerView.OnItemTouchListener {

    public TapCallback callback;

    /**
     * 定义一部手势
     */
    GestureDetector gestureDetector;

    public SimpleTouchListener(Context context, final RecyclerView recyclerView, TapCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && SimpleTouchListener.this.callback != null) {
                    SimpleTouchListener.this.callback.setEvent(e);
                    SimpleTouchListener.this.callback.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    /**
     * 手势点击时执行代码
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());

        // Events that are not over an item, or that arrive with no callback set, never reach the
        // detector. True is returned only on the up event of a single tap, which consumes it so
        // the item view does not also handle it.
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            try {
                callback.setEvent(e);
                callback.onItemClick(child, rv.getChildAdapterPosition(child));
            } catch (Exception ex) {
                // Callback failures, including a JSONException from onItemClick, are printed, and
                // the tap still counts as handled.
                ex.printStackTrace();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * The event is overwritten before every callback call, so getEvent returns the event that
     * triggered the current call.
     */
    public static abstract class TapCallback {
        public MotionEvent event;

        public void setEvent(MotionEvent e) {
            this.event = e;
        }

        public MotionEvent getEvent() {
            return this.event;
        }

        public abstract void onItemClick(View view, int position) throws JSONException;

        public abstract void onItemLongPress(View view, int position);
    }
}
