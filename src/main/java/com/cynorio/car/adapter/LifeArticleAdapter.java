package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.ArticleViewHolder;

/**
 * Supplies only the row factory to its JsonListAdapter base: each row is an ArticleViewHolder
 * inflated from item_life_article with the parent's context.
 */
public class LifeArticleAdapter extends JsonListAdapter<ArticleViewHolder>{
	
	public LifeArticleAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public ArticleViewHolder createJsonViewHolder(ViewGroup viewgroup, int viewType) {
        View v = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.item_life_article, viewgroup, false);
        return new ArticleViewHolder(v);
	}

}
