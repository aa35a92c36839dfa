/*
 * Reuses MyInsuranceFragment's list, paging, pull-to-refresh and error handling, and swaps in the
 * quote rows, the quote call and a detail screen that returns a result. setupList calls
 * createAdapter before the first load, so the IoBookApi it creates is ready when loadOrders runs.
 * The parent's createAdapter, and with it FeedbackApi and ItemClickSupport, is not used here.
 * handleActivityResult receives GetOfferDetail's result from outside and takes the returned row
 * out of the adapter.
 */
package com.cynorio.car.controllers.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.PrefStore;

import com.cynorio.car.adapter.JsonListAdapter;
import com.cynorio.car.adapter.MyInsuranceAdapter;
import com.cynorio.car.api.IoBookApi;
import com.cynorio.car.controllers.activities.GetOfferDetail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报价获取: the member's unpaid quotes, paged, with pull-to-refresh. Any tap on a row opens
 * GetOfferDetail, where the quote is paid or refused; either result takes the row out of this list.
 */
public class InsuranceOfferFragment extends MyInsuranceFragment {

    /**
     * Request code of GetOfferDetail. MyInsuranceActivity switches to the order tab when it comes
     * back with RESULT_OK (paid).
     */
    public static final int REQUEST_DETAIL = 1001;

    public IoBookApi ioBookApi;

    public static InsuranceOfferFragment newInstance(Activity activity, PrefStore localStore) {
        InsuranceOfferFragment fragment = new InsuranceOfferFragment();
        fragment.activity = activity;
        fragment.setContext(activity);
        fragment.setLocalStore(localStore);
        return fragment;
    }

    @Override
    public JsonListAdapter createAdapter() {
        ioBookApi = new IoBookApi(context);
        // Taps reach openDetail through SimpleTouchListener on the RecyclerView instead of the
        // parent's click support; long presses do nothing.
        return new MyInsuranceAdapter(context, new SimpleTouchListener(context, items, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                openDetail(position);
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));
    }

    @Override
    public void loadOrders() {
        // Uses the same listResponse as the orders tab, so page 0 clears the rows and later pages
        // append.
        ioBookApi.loadIoBooks(paging, listResponse());
    }

    /**
     * GetOfferDetail reads the quote id as a string, the tab (1 shows the payment block) and the
     * row position, which it hands back with its result.
     */
    @Override
    public void openDetail(int position) {
        JSONObject quote = adapter.getItem(position);
        if (quote != null) {
            Intent intent = new Intent(activity, GetOfferDetail.class);
            intent.putExtra("id", quote.optString("id"));
            intent.putExtra("tab", 1);
            intent.putExtra("position", position);
            // Started for a result, unlike the order tab's detail, so a payment or refusal comes
            // back to handleActivityResult.
            activity.startActivityForResult(intent, REQUEST_DETAIL);
        }
    }

    /**
     * Relayed by MyInsuranceActivity. A paid (RESULT_OK) or refused (RESULT_CHANGED) quote leaves
     * the list at the position GetOfferDetail gives back.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DETAIL && data != null && adapter != null
                && (resultCode == Activity.RESULT_OK || resultCode == GetOfferDetail.RESULT_CHANGED)) {
            adapter.removeItem(data.getIntExtra("position", -1));
            // The empty message shows again once the last quote has left.
            noData.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }
}
