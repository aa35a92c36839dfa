/*
 * Holds the single TextView of a letter row. Its text is set by the caller.
 */
package com.cynorio.car.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cynorio.car.R;

public class LetterViewHolder extends RecyclerView.ViewHolder {
    public TextView letterText;
    public LetterViewHolder(View itemView) {
        super(itemView);
        letterText = (TextView) itemView.findViewById(R.id.letter_item);
    }
}
