/*
 * Shows one annotation's title and note in two editable text views and saves them when the
 * fragment is destroyed. The caller supplies the annotation, the annotations manager, the page
 * path and the issue id through the setters before the fragment is shown. In onDestroy,
 * saveAnnotation either creates a new note through the manager, when no annotation was set, or
 * updates the existing one, and then asks the manager to save it. The options menu is inflated
 * here, and the host activity must be an ActionBarActivity for the up arrow to be enabled.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources.IdResources;
import com.ralvavan.dp.reader.AppResources.LayoutResources;
import com.ralvavan.dp.reader.AppResources.MenuResources;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

/**
 * A {@link Fragment} subclass to display a note and save the changes made to it (or create a new one).
 */
public class AnnotationDetailsFragment extends Fragment {

    /**
     * Used only when saveAnnotation creates a new note, together with issueId.
     */
    private String path;
    private String issueId;
    /**
     * A null value means that saving creates a new note. After that creation it holds the note the
     * manager returned, so a second save updates that note.
     */
    private IAnnotation annotation;
    private TextView noteView;
    private View rootView;
    private TextView titleView;

    /**
	 * Set the {@link IAnnotation} to be displayed.
	 * 
	 * @param annotationToDisplay - the {@link IAnnotation} to be displayed.
	 */
    public void setAnnotation(IAnnotation annotationToDisplay) {
        // Must be called before onCreateView for the title and note to appear in the fields.
        annotation = annotationToDisplay;
    }

    /**
	 * Creates a new instance of {@link AnnotationDetailsFragment}.
	 * 
	 * @return a new instance of {@link AnnotationDetailsFragment}
	 */
    public static AnnotationDetailsFragment newInstance() {
        AnnotationDetailsFragment fragment = new AnnotationDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AnnotationDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(LayoutResources.afdpreader_fragment_annotation_details, container, false);
        titleView = (TextView) rootView.findViewById(IdResources.note_title);
        noteView = (TextView) rootView.findViewById(IdResources.note_text);

        // With no annotation the fields keep the layout's defaults, which is the case for a new
        // note.
        if (annotation == null || rootView == null) {
            return rootView;
        }

        titleView.setText(annotation.getTitle());
        noteView.setText(annotation.getNote());
        return rootView;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

    public void setPath(String path) {
        this.path = path;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuResources.menu_annotation_details, menu);
    }

    /**
     * Casts the host to ActionBarActivity, so any other host throws ClassCastException here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reads both fields and writes them into the annotation. It returns without saving if no
     * manager was set or if both fields are empty.
     */
    private void saveAnnotation() {
        if (annotationsManager == null)
            return;
        String title = titleView.getText().toString();
        String text = noteView.getText().toString();

        // When both fields are empty nothing is saved. An untouched new note leaves no record, and
        // an existing note that was cleared keeps its stored values.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text))
            return;

        if (title == null)
            title = "";

        // Without an annotation a note is created from the fragment's path and issueId. Otherwise
        // the existing one is stamped with the current time in milliseconds and its text and title
        // are overwritten.
        if (annotation == null)
            annotation = annotationsManager.createNote(path, title, text, issueId);
        else {
            annotation.setModificationDate(System.currentTimeMillis());
            annotation.setNote(text);
            annotation.setTitle(title);
        }
        annotationsManager.save(annotation);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving happens on destroy, so edits are stored when the fragment goes away and not on
        // each keystroke.
        saveAnnotation();
    }

    private AnnotationsManager annotationsManager;

    public void setAnnotationsManager(AnnotationsManager annotationsManager)
    {
        this.annotationsManager = annotationsManager;
    }
}
