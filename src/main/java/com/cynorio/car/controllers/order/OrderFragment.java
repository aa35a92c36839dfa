/*
 * Shows a titled screen whose tab strip and pager hold one OrderListFragment per tab title, and
 * relays order changes made in one list to the others. onActivityCreated runs initViews on the
 * layout inflated in onCreateView. initViews drives the nested PagerBuilder: setters fill the
 * context, fragment manager and store, bindViews finds the tab strip and pager, createAdapter
 * builds the list fragments, and attachAdapter links them. updateOrders and notifyTab then reach
 * those list fragments by tab index through getFragment.
 */
package com.cynorio.car.controllers.order;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.eltanix.core.PrefStore;
import cc.eltanix.tabs.TabPagerAdapter;

import com.cynorio.car.R;
import com.cynorio.car.controllers.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OrderFragment extends BaseFragment {
    View rootView;

    TextView titleView;

    /**
     * Kept for the fragment's lifetime so updateOrders and notifyTab can reach the list fragments
     * it built.
     */
    public OrderFragment.PagerBuilder pagerBuilder = new OrderFragment.PagerBuilder();

    public static OrderFragment newInstance(Context context, PrefStore source) {
        OrderFragment fragment = new OrderFragment();
        fragment.setContext(context);
        fragment.setLocalStore(source);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // rootView is set in onCreateView, which runs before onActivityCreated, so this lookup
        // finds the inflated layout.
        titleView = (TextView)rootView.findViewById(R.id.partial_title);
        titleView.setText("商品订单");
        // The receiver chain is evaluated before the createAdapter argument, so context, fragment
        // manager and store are set and the views bound first; four titles give four list
        // fragments with list types 0 to 3 in tab order.
        pagerBuilder.setContext(context)
            .setFragmentManager(getActivity())
            .setSource(localStore)
            .bindViews(rootView)
            .attachAdapter(
                pagerBuilder.createAdapter("全部", "待付款", "待收货", "待提货")
            );
    }

    public static class PagerBuilder {
        Context context;

        TabLayout tabLayout;

        ViewPager viewPager;

        PrefStore source;

        FragmentActivity fragmentManager;

        /**
         * Filled by createAdapter in title order and never cleared, so index i holds the tab with
         * list type i only after a single createAdapter call.
         */
        List<OrderListFragment> fragments = new ArrayList<>();


        public PagerBuilder setFragmentManager(FragmentActivity fm) {
            this.fragmentManager = fm;
            return this;
        }

        public PagerBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public PagerBuilder setSource(PrefStore source) {
            this.source = source;
            return this;
        }

        public PagerBuilder bindViews(View rootView) {
            this.tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
            this.viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            return this;
        }

        /**
         * Returns null for null or empty titles; otherwise each title's index becomes the new
         * fragment's list type, so the second title yields list type 1.
         */
        public TabPagerAdapter createAdapter(String ...titles) {
            TabPagerAdapter adapter = null;
            if (titles != null && titles.length > 0) {
                adapter = new TabPagerAdapter(this.fragmentManager.getSupportFragmentManager());
                for (int i = 0; i < titles.length; i++) {
                    OrderListFragment f = OrderListFragment.newInstance(this.context, this.source, i);
                    this.fragments.add(f);
                    adapter.addTab(titles[i], f);
                }
            }
            return adapter;
        }

        /**
         * bindViews must come first because viewPager is used without a check; without a tab strip
         * no tab is selected.
         */
        public PagerBuilder attachAdapter(TabPagerAdapter adapter) {
            this.viewPager.setAdapter(adapter);

            if (this.tabLayout != null) {
                this.tabLayout.setupWithViewPager(this.viewPager);
                TabLayout.Tab tab = this.tabLayout.getTabAt(0);
                if (tab != null) {
                    tab.select();
                }
            }

            return this;
        }

        /**
         * Returns null for any index outside 0 to size minus 1, such as -1 or 4 with four tabs.
         */
        public OrderListFragment getFragment(int position) {
            return (position > -1 && position < fragments.size())
                ? fragments.get(position):null;
        }
    }

    /**
     * Only the tabs at index 0 and 1 are told, and an absent one is skipped; each chooses position
     * or order-number removal from listType, and a JSONException is only printed.
     */
    public void updateOrders(String orderNo, int position, int listType) {
        try {
            if (this.pagerBuilder.getFragment(0) != null) {
                this.pagerBuilder.getFragment(0).removeOrderItem(orderNo, position, listType);
            }
            if (this.pagerBuilder.getFragment(1) != null) {
                this.pagerBuilder.getFragment(1).removeOrderItem(orderNo, position, listType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * List type 0 removes the order from the tab at index 2, list type 2 removes it from the tab
     * at index 0, and any other type changes nothing.
     */
    public void notifyTab(String orderNo, int listType) {
        if (listType == 0) {
            pagerBuilder.getFragment(2).removeOrder(orderNo);
        } else if (listType == 2) {
            pagerBuilder.getFragment(0).removeOrder(orderNo);
        }

    }
}
