/*
 * Shows a list of strings, one per row, each drawn by a LetterViewHolder inflated from
 * letter_item. The list can be passed to the constructor or swapped later with setLetters, which
 * redraws every row.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.LetterViewHolder;

import java.util.ArrayList;
import java.util.List;

public class LetterAdapter extends RecyclerView.Adapter {
    /**
     * May be set to null through the constructor or setLetters; getItemCount then reports zero
     * rows.
     */
    public List<String> letters = new ArrayList<>();
    public final Context context;

    public LetterAdapter(Context context) {
        this.context = context;
    }

    public LetterAdapter(Context context, List<String> letters) {
        this.context = context;
        this.letters = letters;
    }

    /**
     * Returns null instead of throwing when the position is outside 0 to getItemCount() - 1.
     */
    public String getLetter(int position) {
        if (position > -1 && position < getItemCount()) {
            return letters.get(position);
        }
        return null;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show only after another notify call.
     * Returns this so calls can be chained.
     */
    public LetterAdapter setLetters(List<String> letters) {
        this.letters = letters;
        notifyDataSetChanged();
        return this;
    }

    public LetterViewHolder createLetterHolder(ViewGroup parent, int viewType) {
        return new LetterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.letter_item, parent, false));
    }

    public void bindLetterHolder(LetterViewHolder holder, int position) {
        holder.letterText.setText(letters.get(position).toString());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLetterHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLetterHolder((LetterViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return letters == null ? 0 : letters.size();
    }
}
