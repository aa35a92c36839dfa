/*
 * Filters touch dispatch by layout position: the list takes touches only when its first and last
 * visible positions coincide, and then it consumes move events without passing them on. A
 * LinearLayoutManager must be set before any touch arrives, because dispatchTouchEvent casts
 * getLayoutManager() to it.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollRecycleView extends RecyclerView {
    public NoScrollRecycleView(Context context) {
        super(context);
    }

    public NoScrollRecycleView(Context context, @android.support.annotation.Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollRecycleView(Context context, @android.support.annotation.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();

        // The positions are equal when one item is visible, e.g. both are 2, or when the list is
        // empty and both are NO_POSITION.
        if (lm.findFirstVisibleItemPosition() == lm.findLastVisibleItemPosition()) {
            //两个位置一致时：移动事件直接消费，其余事件照常分发
            return (ev.getAction() == MotionEvent.ACTION_MOVE) || super.dispatchTouchEvent(ev);
        }
        //位置不一致时不处理任何事件
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
