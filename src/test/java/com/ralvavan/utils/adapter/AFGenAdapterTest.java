/*
 * Checks that AFGenAdapter builds a row of the given AFItem class for a position, binds it through
 * updateModel, and reuses a passed convertView. The adapter reads the list the test later appends
 * to, so the added item shows after notifyDataSetChanged.
 */
package com.ralvavan.utils.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AFGenAdapterTest {

    /**
     * Only the class is passed to the adapter, which builds rows itself through the Context
     * constructor; updateModel casts its model to String, so the list must hold strings.
     */
    static class TitleItem extends AFItem {
        final TextView title;

        public TitleItem(Context context) {
            super(context);
            title = new TextView(context);
            addView(title);
        }

        @Override
        public void updateModel(Object model) {
            title.setText((String) model);
        }
    }

    @Test
    public void buildsOneItemPerRowAndRebindsRecycledViews() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> titles = new ArrayList<String>(Arrays.asList("Spring", "Summer"));
        AFGenAdapter<String> adapter = new AFGenAdapter<String>(context, titles, TitleItem.class);
        ListView list = new ListView(context);

        // No convertView is given, so a new TitleItem is built and bound to "Spring".
        View first = adapter.getView(0, null, list);
        assertEquals("Spring", ((TitleItem) first).title.getText().toString());

        // a recycled row is the same view, bound to its new item; a change of the list shows
        titles.add("Autumn");
        adapter.notifyDataSetChanged();
        // The row built for position 0 is passed back for position 2 and must be rebound to
        // "Autumn" rather than replaced.
        View recycled = adapter.getView(2, first, list);
        assertSame(first, recycled);
        assertEquals("Autumn", ((TitleItem) recycled).title.getText().toString());
        assertEquals(3, adapter.getCount());
        assertEquals("Summer", adapter.getItem(1));
    }
}
