/*
 * Forwards every scroll event of a RecyclerView to a single ApiResponse as JSON with status code
 * 0. A "type" of 0 carries the dx and dy deltas from onScrolled, and a "type" of 1 carries the new
 * scroll state; both include the RecyclerView object itself.
 */
package cc.eltanix.Listener;

import android.support.v7.widget.RecyclerView;

import cc.eltanix.core.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrollListener extends RecyclerView.OnScrollListener {
    public ApiResponse handler;

    public ScrollListener(ApiResponse handler) {
        this.handler = handler;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        JSONObject data = new JSONObject();
        try {
            data.put("type", 0);
            data.put("dx", dx);
            data.put("dy", dy);
            data.put("recyclerView", recyclerView);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Kept separate from the filling step, so the handler is still called with whatever fields
        // were added if a put fails.
        try {
            handler.setStatusCode(0)
                    .setData(data)
                    .parse();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        JSONObject data = new JSONObject();
        try {
            data.put("type", 1);
            data.put("state", newState);
            data.put("recyclerView", recyclerView);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        try {
            // The handler is called on every state change, including the return to idle.
            handler.setStatusCode(0)
                    .setData(data)
                    .parse();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
