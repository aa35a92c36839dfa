/*
 * Intercepts touches on a RecyclerView and reports single taps and long presses on its items to a
 * NestedTapCallback. A GestureDetector fed from onInterceptTouchEvent recognises the gestures. For
 * a tap, findChildViewUnder descends into the item to the innermost view under the finger, and
 * that view is reported with the item's adapter position; a long press reports the item view
 * itself. The triggering MotionEvent is stored on the callback just before each call.
 */
package cc.eltanix.Listener;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;

/**
 * 嵌套式 view 点击事件
 */
public class NestedTouchListener implements RecyclerView.OnItemTouchListener {
    public NestedTapCallback callback;

    /**
     * 定义一部手势
     */
    GestureDetector gestureDetector;

    public NestedTouchListener(Context context, final RecyclerView recyclerView, NestedTapCallback callback) {
        this.callback = callback;
        // Because onSingleTapUp returns true, the detector's onTouchEvent returns true on the up
        // event that completes a tap. onLongPress is called by the detector itself once the press
        // is held.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && NestedTouchListener.this.callback != null) {
                    NestedTouchListener.this.callback.setEvent(e);
                    NestedTouchListener.this.callback.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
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

        // The short-circuit order means the detector only sees events that land on an item while a
        // callback is set. Returning true consumes the tap, so the item views do not also receive
        // it.
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            try {
                callback.setEvent(e);
                View subChild = findChildViewUnder(rv, e.getX(), e.getY());
                callback.onItemClick(subChild, rv.getChildAdapterPosition(child));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        return false;
    }

    /**
     * Searches children from last to first, so the child drawn on top wins, and tests bounds
     * shifted by translation. A hit ViewGroup is searched recursively with the point made relative
     * to it: a tap at y=250 inside an item whose top is 200 is searched among the item's children
     * at y=50. Returns the hit group itself when none of its children contain the point, and null
     * when no child of root does.
     */
    public View findChildViewUnder(ViewGroup root, float x, float y) {
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            final View child = root.getChildAt(i);
            final float translationX = ViewCompat.getTranslationX(child);
            final float translationY = ViewCompat.getTranslationY(child);
            if (x >= child.getLeft() + translationX &&
                    x <= child.getRight() + translationX &&
                    y >= child.getTop() + translationY &&
                    y <= child.getBottom() + translationY) {
                View result = child;
                while (result != null && result instanceof  ViewGroup) {

                    x -= result.getLeft() + translationX;
                    y -= result.getTop() + translationY;

                    View tmp = findChildViewUnder((ViewGroup)result, x, y);
                    if (tmp == null || !(result instanceof ViewGroup)) {
                        break;
                    }

                    result = tmp;
                    break;
                }
                return result;
            }
        }

        return null;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public static abstract class NestedTapCallback {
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
