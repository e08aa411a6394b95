/*
 * Checks that AlAdapter inflates item views from a layout resource, binds each item through a
 * holder given by its Class object, and reuses a view passed back as convertView. The holder is a
 * private nested class, and the test shows the adapter still creates and uses it.
 */
package com.mivaria.operate.support.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlAdapterTest {

    private static class Holder extends AlViewHolder<String> {
        TextView text;

        @Override
        public void initViews(View itemView) {
            text = itemView.findViewById(android.R.id.text1);
        }

        @Override
        public void bindData(int position, String item) {
            // The position prefix shows which call bound the view, e.g. item "b" at position 1
            // gives "1:b".
            text.setText(position + ":" + item);
        }
    }

    @Test
    public void bindsItemsThroughAPrivateHolderAndReusesViews() {
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        AlAdapter<String> adapter = new AlAdapter<>(grid, Arrays.asList("a", "b"), Holder.class,
                android.R.layout.simple_list_item_1);

        View first = adapter.getView(0, null, grid);
        assertEquals("0:a", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        // Passing the first view back as convertView must return that same view, rebound to the
        // new item.
        View reused = adapter.getView(1, first, grid);
        assertSame(first, reused);
        assertEquals("1:b", ((TextView) reused.findViewById(android.R.id.text1)).getText().toString());
    }
}
