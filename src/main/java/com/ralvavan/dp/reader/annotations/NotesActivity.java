/*
 * Dialog-style activity that lists the notes of the current page or opens one note for editing.
 * Its inputs arrive by position through ActivityExtraReference rather than the Intent: annotations
 * manager, page reference, mode, annotation to open, and page metadata. In listing mode it starts
 * with an AnnotationsListFragment and pushes an AnnotationDetailsFragment onto the back stack when
 * a note is picked or create is tapped. In create mode it goes straight to the details fragment.
 * Back returns to the list only in listing mode and otherwise closes the activity.
 */
package com.ralvavan.dp.reader.annotations;

import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.AppResources.IdResources;
import com.ralvavan.dp.reader.AppResources.LayoutResources;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

public class NotesActivity extends ActionBarActivity implements AnnotationsListFragment.OnFragmentInteractionListener {
    /**
     * Mode values are read from the third extra; 0 also results when no extras arrive, because
     * _mode then keeps its default.
     */
    public static final int LISTING_NOTES = 0x1;
    public static final int CREATE_NOTE = 0x0;

    protected AnnotationsManager _manager;
    protected String _currentPageReference;
    protected int _mode;

    private String _metadata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and size are set before super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        // 20 dp is subtracted as a margin. On a non-phone screen of 1280x800 px at one pixel per
        // dp, the limits are 1260x780, so the desired 480x550 window fits and is used; a screen
        // 500 px high gives a limit of 480, below 550, so the height becomes MATCH_PARENT.
        final int screenWidth = size.x - Pixels.convertDipsToPixels(this, 20);
        final int screenHeight = size.y - Pixels.convertDipsToPixels(this, 20);
        final int desiredWidth = Pixels.convertDipsToPixels(this, 480);
        final int desiredHeight = Pixels.convertDipsToPixels(this, 550);

        // Phones always get full width and height.
        lp.height = (desiredHeight >= screenHeight || DeviceUtils.isPhone(this)) ? WindowManager.LayoutParams.MATCH_PARENT : desiredHeight;
        lp.width = (desiredWidth < screenWidth && !DeviceUtils.isPhone(this)) ? desiredWidth : WindowManager.LayoutParams.MATCH_PARENT;
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;

        IAnnotation openAnnotation = null;
        final Object[] extras = ActivityExtraReference.getInstance().getExtras(NotesActivity.class);
        // Extras are used only when exactly five are present, in the order NotesController puts
        // them; otherwise every field keeps null or 0.
        if (null != extras && 5 == extras.length) {
            _manager = (AnnotationsManager) extras[0];
            _currentPageReference = (String) extras[1];
            _mode = (Integer) extras[2];
            openAnnotation = (IAnnotation) extras[3];
            _metadata = (String) extras[4];
        }


        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.afdpreader_activity_notes);

        // On recreation the fragment manager restores the earlier fragments, so new ones are added
        // only on a first start.
        if (null == savedInstanceState) {
            AnnotationsListFragment notesFragment = AnnotationsListFragment.newInstance();
            notesFragment.setAnnotationsManager(_manager);
            notesFragment.setPath(_currentPageReference);

            if (LISTING_NOTES == _mode) {
                getFragmentManager().beginTransaction()
                        .replace(IdResources.annotations_fragment_container, notesFragment)
                        .commit();
            } else {
                // Create mode opens the details view with the annotation from the extras, which is
                // null when the panel's create button started the activity.
                showDetailsView(openAnnotation);
            }
        }
        getSupportActionBar().setIcon((Drawable) null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getSupportActionBar().setTitle(getResources().getString(AppResources.StringResources.afdpreader_reader));
    }

    @Override
    public void onFragmentInteraction(IAnnotation annotation) {
        showDetailsView(annotation);
    }

    /**
     * Each call builds a new details fragment and pushes it onto the back stack, with slide
     * animations for entering, leaving and popping back.
     */
    private void showDetailsView(final IAnnotation annotation) {
        AnnotationDetailsFragment detailsFragment = AnnotationDetailsFragment.newInstance();
        detailsFragment.setPath(_currentPageReference);
        detailsFragment.setIssueId(_metadata);
        detailsFragment.setAnnotationsManager(_manager);
        detailsFragment.setAnnotation(annotation);


        getSupportActionBar().setTitle(getResources().getString(AppResources.StringResources.afdpreader_list_of_notes));
        getFragmentManager().beginTransaction()
                .setCustomAnimations(AppResources.AnimResources.fragment_slide_left_enter, AppResources.AnimResources.fragment_slide_left_exit, AppResources.AnimResources.fragment_slide_right_enter,
                        AppResources.AnimResources.fragment_slide_right_exit)
                .addToBackStack(null)
                .replace(IdResources.annotations_fragment_container, detailsFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == IdResources.action_create) {
            // The create action opens the details view with a null annotation.
            showDetailsView(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view has focus, because that view's window token
        // is needed.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        getSupportActionBar().setTitle(getResources().getString(AppResources.StringResources.afdpreader_reader));
        // Only listing mode pops back to the list. In create mode the details fragment is also on
        // the back stack, so the count is 1, yet back closes the whole activity.
        if (getFragmentManager().getBackStackEntryCount() > 0 && LISTING_NOTES == _mode) {
            getFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }
}
