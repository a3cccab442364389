/*
 * Flattens a sorted map of sections into one ListView through a private adapter. Each section adds
 * a header row, then one row per item of its own AFGenAdapter, and the private adapter hands those
 * rows' views and items to that adapter. Headers are drawn here as bold text views and are
 * disabled, so only subscription rows can be tapped. setSubscriptionSections must be called again
 * to show new data.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.subscriptions;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.grupovox.cbo.R;

/**
 * The subscriptions' list: one section per subscribed product (its name as header), with its
 * subscriptions as rows; a tap on a row goes to the item click listener with the row's view.
 */
public class SubscriptionLayout extends FrameLayout {

    private final ListView listView;
    private final SectionsAdapter sectionsAdapter = new SectionsAdapter();

    public SubscriptionLayout(Context context) {
        super(context);
        setBackgroundResource(R.drawable.afdptek_app_background_repeat);
        listView = new ListView(context);
        listView.setAdapter(sectionsAdapter);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Disables taps on every row at once.
     */
    public void setListEnabled(boolean enabled) {
        listView.setEnabled(enabled);
    }

    /**
     * @param subscriptionsByProduct the subscriptions of each section's product, in the sections' order
     * @param adaptersByProduct      the adapter of each section's rows
     */
    public void setSubscriptionSections(TreeMap<Product, List<Product>> subscriptionsByProduct,
            TreeMap<Product, AFGenAdapter<Product>> adaptersByProduct) {
        // Example: a section whose adapter holds 2 items adds {P, null, -1}, {P, adapter, 0} and
        // {P, adapter, 1}. A section with no adapter adds only its header. Sections follow the
        // map's iteration order.
        sectionsAdapter.rows.clear();
        for (Map.Entry<Product, List<Product>> section : subscriptionsByProduct.entrySet()) {
            sectionsAdapter.rows.add(new Object[] { section.getKey(), null, -1 });
            AFGenAdapter<Product> adapter = adaptersByProduct.get(section.getKey());
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                sectionsAdapter.rows.add(new Object[] { section.getKey(), adapter, i });
            }
        }
        // Tells the ListView to rebuild its rows from the replaced list.
        sectionsAdapter.notifyDataSetChanged();
    }

    /**
     * Each row is {section's product, its adapter or null for the header, the row's position}.
     */
    private class SectionsAdapter extends BaseAdapter {

        final List<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            Object[] row = rows.get(position);
            // Headers give their section's Product. Other rows give the section adapter's item at
            // the row's index, so listView.getItemAtPosition on a clicked position returns the
            // subscription, even though positions count headers.
            return row[1] == null ? row[0] : ((AFGenAdapter<?>) row[1]).getItem((Integer) row[2]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types keep header views and subscription rows in separate recycle pools: type 0
            // for headers, type 1 for rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position)[1] == null ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers return false, so they can't be clicked or selected and never reach the item
            // click listener.
            return rows.get(position)[1] != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object[] row = rows.get(position);
            if (row[1] != null) {
                // The section's adapter builds the row from the row's index within that section.
                return ((AFGenAdapter<?>) row[1]).getView((Integer) row[2], convertView, parent);
            }
            // Only a recycled TextView is reused, and the header's text and style are set again
            // each time.
            TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            int padding = Pixels.convertDipsToPixels(getContext(), 16);
            // 16dp on three sides and half that, 8dp, at the bottom.
            header.setPadding(padding, padding, padding, padding / 2);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextColor(getResources().getColor(R.color.afdptek_public_issue_panel_button_text_color));
            Product product = (Product) row[0];
            header.setText(product.getLabel());
            return header;
        }
    }
}
