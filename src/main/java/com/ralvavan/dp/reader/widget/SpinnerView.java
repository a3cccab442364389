/*
 * Extends Spinner so that every setSelection call notifies an ItemSelectedListener, even when the
 * position does not change. The overridden setSelection selects the item and then passes the view,
 * position and adapter id to notifyItemSelected, which calls the listener if one is set.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerView extends Spinner {

    private ItemSelectedListener listener;

    public interface ItemSelectedListener {

        public void onEachItemSelected(AdapterView<?> adapterView, View view, int position, long id);
    }

    public SpinnerView(Context context) {
        super(context);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // An adapter must already be set, since the item id is read through getAdapter().
        notifyItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
    }



    public void setOnEachItemSelectedListener(ItemSelectedListener listener) {
        this.listener = listener;
    }



    public void notifyItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Setting no listener is allowed; the notification is then dropped.
        if (listener != null) {
            listener.onEachItemSelected(adapterView, view, position, id);
        }
    }
}
