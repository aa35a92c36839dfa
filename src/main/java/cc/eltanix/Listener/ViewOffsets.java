/*
 * Static helpers that give the distance between a scrolling view's scroll position and a child's
 * edge, and shift a MotionEvent by it; any null argument yields 0 or no change.
 */
package cc.eltanix.Listener;

import android.view.MotionEvent;
import android.view.View;

public final class ViewOffsets {

	public static int horizontalOffset(View scrollingView, View scrolledView) {
		return scrollingView != null && scrolledView != null 
				? scrollingView.getScrollX() - scrolledView.getLeft() : 0;
	}
	
	public static int verticalOffset(View scrollingView, View scrolledView) {
		return scrollingView != null && scrolledView != null 
				? scrollingView.getScrollY() - scrolledView.getTop() : 0;
	}
	
	/**
	 * Example: scrollY 300 and a child top of 100 give an offset of 200, so an event at y=50 moves
	 * to y=250.
	 */
	public static void offsetEvent(View scrollingView, View scrolledView, MotionEvent e) {
		if (scrollingView != null && scrolledView != null && e != null) {
			e.offsetLocation(horizontalOffset(scrollingView, scrolledView), 
					verticalOffset(scrollingView, scrolledView));
		}
	}

}
