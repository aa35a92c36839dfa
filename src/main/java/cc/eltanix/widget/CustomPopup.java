/*
 * Builds and shows a PopupWindow from a layout resource using a fluent Builder. build() inflates
 * the layout, wires the click listeners and dismiss behaviour, configures the window and copies
 * gravity and offsets into a CustomPopup. showAtGravity and showBelow then display the window, and
 * each does nothing if it is already showing. The context and layoutId must be set before build().
 */
package cc.eltanix.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.HashMap;
import java.util.Map;

public class CustomPopup {

    public static class Builder {

        /**
         * Used only by LayoutInflater.from in build(), so it must be non-null by then.
         */
        private Context context;
        private PopupWindow.OnDismissListener dismissListener;
        /**
         * Width and height both default to MATCH_PARENT, so without setters the popup covers the
         * whole parent window.
         */
        private int height = ViewGroup.LayoutParams.MATCH_PARENT;
        private int width = ViewGroup.LayoutParams.MATCH_PARENT;

        private int offsetX = 0;
        private int offsetY = 0;

        /**
         * Only positive values are applied in build(), so 0 keeps the PopupWindow's default
         * animation.
         */
        private int animationStyle = 0;

        private boolean focusable = false;

        /**
         * Keyed by view id inside the inflated layout. Registering the same id twice keeps only
         * the last listener.
         */
        private Map<Integer, View.OnClickListener> clickListeners = new HashMap<>();

        private int layoutId;

        private Handler handler;

        /**
         * Defaults to 0 when never set, and is passed unchanged to showAtLocation by both show
         * methods.
         */
        private int gravity;

        private View.OnTouchListener touchListener;

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setInflateListener(InflateListener inflateListener) {
            this.inflateListener = inflateListener;
            return this;
        }

        private InflateListener inflateListener;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setOffsetX(int offsetX) {
            this.offsetX = offsetX;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }


        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder setTouchListener(View.OnTouchListener touchListener) {
            this.touchListener = touchListener;
            return this;
        }

        public Builder setDismissListener(PopupWindow.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setClickListener(int id, View.OnClickListener onClickListener) {
            clickListeners.put(id, onClickListener);
            return this;
        }

        public CustomPopup build() {
            final PopupWindow window = new PopupWindow();
            final CustomPopup popup = new CustomPopup();
            // Inflated with a null root, so layout parameters on the layout's root element are not
            // applied from a parent. The window size comes from width and height instead.
            final View view = LayoutInflater.from(context).inflate(layoutId, null);

            // The callback is posted rather than called, so it runs on a later pass of the
            // handler's looper, after build() has returned. It falls back to the main looper when
            // no handler is set.
            if (inflateListener != null) {
                (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        inflateListener.onInflated(view);
                    }
                });
            }

            // 设置视图的View的事件
            for (Integer id : clickListeners.keySet()) {
                // Every registered id must exist in the layout, because the listener is set on the
                // result of findViewById without a null check.
                View btn = view.findViewById(id);
                btn.setOnClickListener(clickListeners.get(id));
            }

            // A click on the root view, meaning any area not consumed by a child, closes the
            // popup.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();
                }
            });

            view.setFocusable(true);
            // The back key dismisses the popup and reports the event as handled. Other keys return
            // false and pass through.
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean isDown = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        window.dismiss();
                        isDown = true;
                    }
                    return isDown;
                }
            });
            window.setContentView(view);
            window.setTouchable(true);
            window.setWidth(width);
            window.setHeight(height);
            window.setFocusable(focusable);

            if (animationStyle > 0)
                window.setAnimationStyle(animationStyle);
            if (dismissListener != null) {
                window.setOnDismissListener(dismissListener);
            }

            // A custom interceptor replaces the default one entirely. Only the default dismisses
            // on an outside touch, and it returns false so the touch still reaches the content.
            if (touchListener != null) {
                window.setTouchInterceptor(touchListener);
            } else {
                window.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            window.dismiss();
                        }
                        return false;
                    }
                });
            }

            // Only the window and the placement values are carried over. The Builder can be reused
            // to build another popup.
            popup.popupWindow = window;

            popup.offsetX = offsetX;
            popup.offsetY = offsetY;

            popup.gravity = gravity;
            return popup;
        }

        public static interface InflateListener {

            public void onInflated(View view);
        }
    }

    public PopupWindow popupWindow;
    public int gravity;
    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * 权重展示PopupWindow
     *
     * @param parent 父容器
     */
    public void showAtGravity(View parent) {
        // Shows the popup relative to the parent's window using the configured gravity and
        // offsets.
        if (popupWindow != null && !popupWindow.isShowing())
            popupWindow.showAtLocation(parent, gravity, offsetX, offsetY);
    }


    /**
     * 锚点展示PopupWindow
     *
     * @param anchor 锚点
     */
    public void showBelow(View anchor) {
        // The anchor's screen position and height are used as offsets in place of offsetX and
        // offsetY. For example, an anchor at (40, 300) with height 50 gives offsets (40, 350).
        // That lands directly below the anchor only when the gravity measures from the top-left
        // corner.
        if (popupWindow != null && !popupWindow.isShowing()) {
            int[] location = new int[2]; // 锚点位置
            // 获取需要显示的view在屏幕中的坐标
            anchor.getLocationOnScreen(location);
            // 显示视图
            popupWindow.showAtLocation(anchor,
                    gravity, location[0], location[1] + anchor.getHeight());
        }
    }


    /**
     * 关闭PopupWindow
     */
    public void dismiss() {
        // Safe to call when not showing; any OnDismissListener set in the builder fires through
        // PopupWindow.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
