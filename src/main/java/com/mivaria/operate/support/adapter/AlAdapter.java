/*
 * Shows a list in an AbsListView by recycling item views: getView inflates layoutId only when no
 * view is offered for reuse, gives that view a fresh holder that finds its subviews once and is
 * kept in the view's tag, then binds the item at each position through it.
 */
package com.mivaria.operate.support.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * A list adapter that inflates one layout per item and binds it through a new instance of the
 * holder class (which needs a no-arg constructor; it may be package-private).
 */
public class AlAdapter<T> extends BaseAdapter {
    public final AbsListView view;
    public final List<T> items;
    public final Class<? extends AlViewHolder<T>> holderClass;
    public final int layoutId;

    public AlAdapter(AbsListView view, List<T> items, Class<? extends AlViewHolder<T>> holderClass, int layoutId) {
        this.view = view;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow list order rather than item identity.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        AlViewHolder<T> holder;
        if (convertView == null) {
            // Passing parent with attach false gives the root its layout params while the list
            // view adds it itself.
            convertView = LayoutInflater.from(view.getContext()).inflate(layoutId, parent, false);
            holder = newHolder();
            holder.initViews(convertView);
            convertView.setTag(holder);
        } else {
            // The cast relies on the reused view having been made here, with its holder left in
            // the tag.
            holder = (AlViewHolder<T>) convertView.getTag();
        }
        holder.bindData(position, getItem(position));
        return convertView;
    }

    public final AlViewHolder<T> newHolder() {
        try {
            Constructor<? extends AlViewHolder<T>> constructor = holderClass.getDeclaredConstructor();
            // setAccessible allows a private or package-private no-arg constructor; any failure,
            // such as a missing constructor, becomes an IllegalStateException on the first
            // getView.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create view holder " + holderClass.getName(), e);
        }
    }
}
