package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.CommentViewHolder;

/**
 * Comment list adapter that supplies only the row factory to its JsonListAdapter base. Each row is
 * a CommentViewHolder inflated from item_store_comment and given the parent's context, while
 * binding is left to the base.
 */
public class StoreCommentAdapter extends JsonListAdapter<CommentViewHolder> {
    public StoreCommentAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public CommentViewHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_store_comment, viewGroup, false);
        return new CommentViewHolder(view, viewGroup.getContext());
    }
}
