/*
 * Shows the member's shopping cart held in a Cart object and lets the user remove lines, change
 * quantities, open a product or go on to the WindUp screen. onCreateView inflates the layout, and
 * onActivityCreated runs setupViews, which binds the list, attaches click handling and calls
 * initCart to build the Cart for the stored member and fill the adapter. Each edit changes the
 * Cart, saves it, and updates the row only when the save succeeds. onResume reloads the cart and
 * clears the list if that load fails. The WindUp button reloads the cart and then passes its JSON
 * and the member id to WindUp, or opens Login when no member id above 0 is stored.
 */
package com.cynorio.car.controllers.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.eltanix.Listener.ItemClickSupport;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.core.PrefStore;

import com.cynorio.car.R;
import com.cynorio.car.adapter.CartAdapter;
import com.cynorio.car.api.Cart;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Product.WindUp;
import com.cynorio.car.controllers.fragments.BaseFragment;
import com.cynorio.car.views.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends BaseFragment {

    View rootView;
    private TextView titleView;
    private CartAdapter cartAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    public Cart cart;
    private View windUpButton;

    /**
     * Starts at 0 and is set by initCart from the stored member; it is 0 when the member JSON has
     * no usable id.
     */
    int memberId = 0;

    public static CartFragment newInstance(Context context, PrefStore preferences) {
        CartFragment fragment = new CartFragment();
        fragment.setContext(context);
        fragment.setLocalStore(preferences);
        return fragment;
    }

    public CartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_gouwuche, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initCart normally builds the cart first; this fallback uses whatever memberId holds.
        if(cart == null){
            cart = new Cart(memberId);
        }
        // Only the failure path touches the adapter, by clearing every row; a successful load
        // leaves the displayed rows as they are.
        cart.load(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {

                return null;
            }

            @Override
            public ApiResponse parseError() {
                cartAdapter.clearItems();
                return null;
            }
        });
    }

    private void setupViews() {
        windUpButton = rootView.findViewById(R.id.wind_up);
        titleView = (TextView) rootView.findViewById(R.id.partial_title);
        titleView.setText("购物车");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(context, 10f, LinearLayoutManager.VERTICAL));

        // Clicks on remove_item, cutOne and addOne arrive with that child as v; any other click on
        // a row falls through to the default case.
        ItemClickSupport.attach(recyclerView, R.id.remove_item, R.id.cutOne,
                R.id.addOne).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, final int position, View v) {
                final JSONObject item = cartAdapter.getItem(position);
                int pid = 0;
                try {
                    // A row without an id leaves pid at 0, and that 0 is what the cart operations
                    // then receive.
                    pid = item.getInt("id");
                } catch (JSONException e) {
                    ConsoleLog.log(e.getMessage());
                }
                // pid is reassigned inside the try block, so it is not effectively final; itemKey
                // is the final copy the anonymous callbacks can capture.
                final int itemKey;
                Intent intent = null;
                switch (v.getId()) {
                    case R.id.remove_item:
                        cart.remove(pid).save(new ApiResponse() {
                            @Override
                            public ApiResponse parse() throws JSONException {
                                // The row is removed only after the save succeeds; a failed save
                                // leaves the list as it was.
                                cartAdapter.removeAt(position);
                                return null;
                            }

                            @Override
                            public ApiResponse parseError() {
                                return null;
                            }
                        });
                        break;
                    case R.id.cutOne:
                        try {
                            itemKey = pid;
                            cart.cut(pid, 1).save(new ApiResponse() {
                                @Override
                                public ApiResponse parse() throws JSONException {
                                    // A line cut below 1 is gone from the cart: its row shows 0 and
                                    // updateNumber drops it.
                                    JSONObject line = cart.getItem(itemKey);
                                    cartAdapter.replaceItem(line != null ? line : item.put("number", 0), position);
                                    cartAdapter.updateNumber(position);
                                    return null;
                                }

                                @Override
                                public ApiResponse parseError() {
                                    return null;
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.addOne:
                        try {
                            itemKey = pid;
                            cart.increment(pid, 1).save(new ApiResponse() {
                                @Override
                                public ApiResponse parse() throws JSONException {
                                    // Replaces the row with the cart's updated line so the new
                                    // quantity is shown, then refreshes the number at that
                                    // position.
                                    cartAdapter.replaceItem(cart.getItem(itemKey), position);
                                    cartAdapter.updateNumber(position);
                                    return null;
                                }

                                @Override
                                public ApiResponse parseError() {
                                    return null;
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        // Opens the product page for the row's id; NO_HISTORY keeps that page off
                        // the back stack once the user leaves it.
                        intent = new Intent(context, Goods.class);
                        try {
                            intent.putExtra("id", item.getInt("id"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                        // The host activity is finished after starting the product page, so going
                        // back does not return to this cart.
                        getActivity().finish();
                }
            }
        });
        initCart();

        windUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cart is reloaded before checking the member, so WindUp receives the freshly
                // loaded cart JSON; if the load fails, nothing opens.
                cart.load(new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        if(localStore.contains("member")){
                            JSONObject member = localStore.getJson("member");
                            // Only a stored member with an id above 0 goes on to WindUp; a missing
                            // member or an id of 0 or below opens Login instead.
                            if(member != null && member.has("id") && member.getInt("id") > 0){
                                Intent intent = new Intent(context, WindUp.class);
                                intent.putExtra("member",member.getInt("id"));
                                intent.putExtra("fromCart",true);
                                // The whole cart is passed as a JSON string along with
                                // fromCart=true, and this activity finishes afterwards.
                                intent.putExtra("data",cart.getCart().toString());
                                startActivity(intent);
                                getActivity().finish();
                            }else{
                                Intent loginIntent = new Intent(context, Login.class);
                                startActivity(loginIntent);
                            }
                        }else{
                            Intent loginIntent = new Intent(context, Login.class);
                            startActivity(loginIntent);
                        }
                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        return null;
                    }
                });
            }
        });
    }

    private void initCart() {
        try {
            // A member JSON without an id throws JSONException, which falls back to memberId 0.
            memberId = localStore.getJson("member").getInt("id");
        } catch (JSONException e) {
            memberId = 0;
        }
        // A new Cart and adapter are built each time, so rows from any earlier adapter are
        // discarded.
        cart = new Cart(memberId);
        cartAdapter = new CartAdapter(context);
        recyclerView.setAdapter(cartAdapter);
        loadCartItems();
    }

    private void loadCartItems() {
        cart.load(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // The cart JSON holds one JSON object per line under its own key; the values are
                // collected in key-iteration order, and an empty cart adds no rows.
                JSONObject json = cart.getCart();
                List<JSONObject> jsonObjects = new ArrayList<>();
                Iterator iterator = json.keys();
                while (iterator.hasNext()) {
                    jsonObjects.add(json.getJSONObject(iterator.next().toString()));
                }
                if (jsonObjects.size() > 0)
                    cartAdapter.addItems(jsonObjects);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }
}
