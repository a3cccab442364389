package com.ralvavan.utils.widgets.galleryview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryAbsSpinnerTest {

    /** Five items 100 px wide. */
    static class Thumbs extends BaseAdapter {
        final Context context;

        Thumbs(Context context) {
            this.context = context;
        }

        public int getCount() {
            return 5;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = new View(context);
            view.setLayoutParams(new GalleryAbsSpinner.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }

    private static boolean touch(GalleryAbsSpinnerNoInteraction gallery, int action, long time, float x) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 50, 0);
        boolean handled = gallery.simulateTouchEvent(event);
        event.recycle();
        return handled;
    }

    @Test
    public void draggingSelectsTheCenteredItemAndValidatesItWhereItSettles() {
        Context context = RuntimeEnvironment.getApplication();
        GalleryAbsSpinnerNoInteraction gallery = new GalleryAbsSpinnerNoInteraction(context);
        gallery.setCenterItemSelected(true);
        gallery.setWaitForConfirmation(false);
        gallery.setAdapter(new Thumbs(context));
        final List<String> heard = new ArrayList<String>();
        gallery.addItemSelectedListener(new GalleryAbsSpinner.OnItemSelectedChangeListener() {
            public void onItemSelectedChange(int position) {
                heard.add("change " + position);
            }

            public void onItemSelectedChangeInLayout(int position) {
                heard.add("layout " + position);
            }

            public void onItemValidated(int position) {
                heard.add("valid " + position);
            }
        });
        gallery.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 300, 100);
        assertEquals(0, gallery.getSelectedItemPosition());

        // real touches are ignored; a slow drag of two items to the left moves the selection along
        assertEquals(false, gallery.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0)));
        touch(gallery, MotionEvent.ACTION_DOWN, 0, 250);
        touch(gallery, MotionEvent.ACTION_MOVE, 1000, 150);
        touch(gallery, MotionEvent.ACTION_MOVE, 2000, 50);
        touch(gallery, MotionEvent.ACTION_UP, 3000, 50);

        assertEquals(2, gallery.getSelectedItemPosition());
        assertEquals("[change 1, change 2, valid 2]", heard.toString());
        // the selected item sits in the middle of the gallery
        View selected = gallery.getSelectedView();
        assertEquals(150, (selected.getLeft() + selected.getRight()) / 2);

        gallery.setSelection(4);
        assertEquals("layout 4", heard.get(heard.size() - 1));
    }
}
