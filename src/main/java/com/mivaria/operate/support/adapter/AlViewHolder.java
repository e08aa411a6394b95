package com.mivaria.operate.support.adapter;

import android.view.View;

/**
 * Holds the views of one list item: {@link #initViews(View)} once per item view, then
 * {@link #bindData(int, Object)} for each item shown in it.
 */
public abstract class AlViewHolder<T> {

    public abstract void initViews(View itemView);

    /**
     * Called for every position shown in a reused view, so it must reset any view state an earlier
     * item left.
     */
    public abstract void bindData(int position, T item);
}
