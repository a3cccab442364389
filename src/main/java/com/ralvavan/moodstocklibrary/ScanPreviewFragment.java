/*
 * Shows a preview image handed in through the arguments bundle and plays a scanning-cursor
 * sequence over it before telling the host activity which image to read. The sequence is a
 * one-second slide of the cursor across the parent, then a half-second slide back combined with a
 * fade-out. When the return slide ends, the cursor is hidden and the host's callback receives the
 * stored image name and location. The host activity must implement ScanPreviewFragmentCallBacks.
 * setArguments must run before onCreateView, because the preview bitmap is read there.
 */
package com.ralvavan.moodstocklibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class ScanPreviewFragment extends Fragment implements Animation.AnimationListener {

    /**
     * Despite its name, this key is read as a Parcelable and stored as the preview Bitmap.
     */
    public static final String ARG_IMAGE_URI = "ARG_IMAGE_URI";
    public static final String SCAN_PREVIEW_FRAGMENT_TAG = "ScanPreviewFragmentTag";
    public static final String ARG_IMAGE_NAME = "ARG_IMAGE_NAME";
    public static final String ARG_IMAGE_READERLOCATION = "ARG_IMAGE_READERLOCATION";

    private View _cursorView;
    private ImageView _selectedImagePreview;
    private ImageView _downloadButton;
    private Bitmap _previewBitmap;
    private String _imageName;

    private TranslateAnimation _rightToLeftAnim;
    private TranslateAnimation _leftToRightAnim;
    private Animation _fadeOutAnimationAnim;

    private ReaderLocation _location;
    private ScanPreviewFragmentCallBacks mListener;

    public ScanPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Animations are built first because onStart and the read button start _leftToRightAnim on
        // the cursor view. getActivity() is already available at this point in the lifecycle.
        buildInternalAnimations();

        View view = inflater.inflate(R.layout.fragment_scan_preview, container, false);

        _selectedImagePreview = (ImageView) view.findViewById(R.id.scanPreviewImageView);
        _selectedImagePreview.setImageBitmap(_previewBitmap);

        _cursorView = view.findViewById(R.id.scanCursor);

        _downloadButton = (ImageView) view.findViewById(R.id.readButton);

        // Pressing the read button restarts the whole scan sequence; the host callback fires only
        // after the return slide finishes.
        _downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _cursorView.setVisibility(View.VISIBLE);
                _cursorView.startAnimation(_leftToRightAnim);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the cursor here matters because onAnimationEnd ignores everything while the
        // fragment is not resumed, so the sequence would not continue anyway.
        _cursorView.clearAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the callback interface fails at attach time instead of
        // later, when the scan ends.
        try {
            mListener = (ScanPreviewFragmentCallBacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ScanPreviewInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each start replays the sweep; this relies on onCreateView having already assigned
     * _cursorView.
     */
    @Override
    public void onStart() {
        super.onStart();

        // play scanning animation
        _cursorView.startAnimation(_leftToRightAnim);
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);


        // A missing key yields null; a null preview bitmap leaves the image view empty.
        _previewBitmap = bundle.getParcelable(ARG_IMAGE_URI);
        _imageName = bundle.getString(ARG_IMAGE_NAME);
        _location = (ReaderLocation) bundle.getSerializable(ARG_IMAGE_READERLOCATION);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

            // The fragment transition is always a fade; transit and nextAnim are not consulted.
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            }
    }

    /**
     * Reports the back press as handled only while the fragment is resumed and attached; in that
     * case it takes no other action.
     */
    public boolean onBackPressed() {
        if(isResumed() && isAdded()){

            return true;
        }

        return false;
    }

    protected void buildInternalAnimations() {

        // RELATIVE_TO_PARENT factors move X from 0 to 1.0, meaning one full parent width to the
        // right. Y stays at 0. Fill-after keeps the cursor at the right edge until the next
        // animation starts.
        _leftToRightAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
                , TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

        _leftToRightAnim.setDuration(1000);
        _leftToRightAnim.setFillAfter(true);
        _leftToRightAnim.setAnimationListener(this);

        // This is the mirror slide from the right edge back to 0. It runs at half the duration and
        // is used only inside the fade-out group.
        _rightToLeftAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f
                , TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        _rightToLeftAnim.setDuration(500);
        _rightToLeftAnim.setFillAfter(true);
        _rightToLeftAnim.setAnimationListener(this);

        // No listener is set on the fade, so only the two slides drive onAnimationEnd.
        _fadeOutAnimationAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        _fadeOutAnimationAnim.setDuration(700);
        _fadeOutAnimationAnim.setFillAfter(true);

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        if (isResumed()) {

            // Branches compare by identity, so only the module's own slide instances advance the
            // sequence.
            if (_rightToLeftAnim == animation) {

                _cursorView.setVisibility(View.INVISIBLE);

                if (null != mListener) {

                    mListener.onReadIssuePressed(_imageName, _location);
                }

            } else if (_leftToRightAnim == animation) {

                // Both slides are reset so they can run again from their start after having ended.
                _rightToLeftAnim.reset();
                _leftToRightAnim.reset();

                // The group shares its interpolator with its children and fills after. The cursor
                // therefore ends up faded and at its left position.
                AnimationSet fadeOutRightToLeftGroupAnim = new AnimationSet(true);
                fadeOutRightToLeftGroupAnim.setFillAfter(true);

                fadeOutRightToLeftGroupAnim.addAnimation(_rightToLeftAnim);
                fadeOutRightToLeftGroupAnim.addAnimation(_fadeOutAnimationAnim);

                _cursorView.startAnimation(fadeOutRightToLeftGroupAnim);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public interface ScanPreviewFragmentCallBacks {

        void onReadIssuePressed(String imageName, ReaderLocation location);
    }

}
