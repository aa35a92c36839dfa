/*
 * Routes clicks and long clicks on RecyclerView items, and optionally on chosen child views inside
 * each item, to the two listener interfaces declared at the bottom. One instance per RecyclerView
 * is kept in that view's tag under R.id.item_click_support; get or attach creates it and detach
 * removes it. Handlers are installed by the child-attach listener as each item view is attached,
 * so a listener set while items are already on screen reaches those items only once they are
 * attached again.
 */
package cc.eltanix.Listener;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cynorio.car.R;

public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Ids of the child views to look up inside each item. The field is null until attach is
     * called, and calling attach with no ids leaves an empty array, so no child handlers are
     * installed.
     */
    private int[] childIds;

    /**
     * Resolves the position at click time from the item view's holder; the value can be
     * RecyclerView.NO_POSITION while adapter updates are pending.
     */
    private View.OnClickListener itemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnClickListener childClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the position written into the tag when the item was attached instead of looking
            // it up again, so it reflects the adapter position at that moment.
            int position = (int)v.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(recyclerView, position, v);
            }
        }
    };

    private View.OnLongClickListener childLongClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A child view has no holder of its own, so the containing item view is found first
            // and its holder supplies the current position.
            View parent = recyclerView.findContainingItemView(v);
            boolean result = false;

            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(parent);
                result = itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }

            return result;
        }
    };

    private View.OnLongClickListener itemLongClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
            // Returns false when no listener is set, so the long click is not consumed.
            return itemLongClickListener != null && itemLongClickListener.onItemLongClick(recyclerView, position, v);
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener
            = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            int position = recyclerView.getChildViewHolder(view).getAdapterPosition();

            if (itemClickListener != null) {
                view.setOnClickListener(itemClickHandler);
                // Child ids missing from an item's layout are skipped. A child matched for both
                // click and long click gets the same position tag twice.
                if (childIds != null && childIds.length > 0) {
                    for (int id: childIds) {
                        View child = view.findViewById(id);
                        if (child != null) {
                            child.setTag(position);
                            child.setOnClickListener(childClickHandler);
                        }
                    }
                }
            }

            if (itemLongClickListener != null) {
                view.setOnLongClickListener(itemLongClickHandler);
                if (childIds != null && childIds.length > 0) {
                    for (int id: childIds) {
                        View child = view.findViewById(id);
                        if (child != null) {
                            child.setTag(position);
                            child.setOnLongClickListener(childLongClickHandler);
                        }
                    }
                }
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    /**
     * Private so that instances come only from get or attach, which reuse the instance stored in
     * the tag.
     */
    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Unlike attach, this leaves childIds unchanged, so a newly created instance handles whole
     * items only.
     */
    public static ItemClickSupport get(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public static ItemClickSupport attach(RecyclerView view, int... childIds) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }

        // Replaces any ids from an earlier attach; items that are already attached keep their old
        // handlers until they are reattached.
        support.childIds = childIds;
        return support;
    }

    public static ItemClickSupport detach(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support != null) {
            support.unregister(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
        return this;
    }

    /**
     * Handlers already set on item and child views stay in place; only future attaches stop
     * installing them, and a later get or attach builds a fresh instance.
     */
    private void unregister(RecyclerView view) {
        view.removeOnChildAttachStateChangeListener(attachListener);
        view.setTag(R.id.item_click_support, null);
    }

    public interface OnItemClickListener {

        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {

        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }
}
