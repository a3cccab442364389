/*
 * Lists the notes of one page path and lets the user open a note, swipe a note away, or check
 * several notes and delete them. setAnnotationsManager and setPath must be called before onCreate,
 * which loads the notes once and registers modificationListener with the manager. The adapter
 * wraps that same notes list. The listener keeps the list in step with manager changes until
 * onDestroy unregisters it. Taps are passed to the host activity, which must implement
 * OnFragmentInteractionListener. Swipe deletion only calls the manager. Multi-select deletion
 * removes items from the list itself as well.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralvavan.dp.reader.AppResources.IdResources;
import com.ralvavan.dp.reader.AppResources.LayoutResources;
import com.ralvavan.dp.reader.AppResources.MenuResources;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Fragment} subclass which displays the list of annotations and gives the ability to delete notes by swiping
 * them. Use the {@link AnnotationsListFragment#newInstance} factory method to create instance of this fragment.
 */
public class AnnotationsListFragment extends Fragment implements AbsListView.OnItemClickListener
{

    /**
     * Interface to implement by host activity to support callback when an {@link IAnnotation} object is selected.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * Receives the note the user tapped.
         */
        public void onFragmentInteraction(IAnnotation annotation);
    }

    /**
     * Null while the fragment is detached, so taps are then ignored.
     */
    private OnFragmentInteractionListener listener;
    /**
     * The same list instance the adapter displays. Adding or removing items here changes what the
     * list view shows after a notify call.
     */
    private List<IAnnotation> notes;
    private ArrayAdapter<IAnnotation> adapter;
    private AbsListView listView;
    private AnnotationsManager annotationsManager;
    private String path;

    public static AnnotationsListFragment newInstance()
    {
        AnnotationsListFragment fragment = new AnnotationsListFragment();
        return fragment;
    }

    /**
     * In portrait the notes come from the path as given. In landscape the path is turned into a
     * page location, and the notes for page 0 and page 1 of that location are concatenated. A null
     * result becomes an empty list.
     */
    private List<IAnnotation> loadNotes()
    {
        List<IAnnotation> notes;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            notes = annotationsManager.getNotes(path);
            if (notes == null)
                notes = new ArrayList<IAnnotation>();
        }
        else
        {
            List<IAnnotation> bothPages = new ArrayList<IAnnotation>();

            // Only the location's path is used: it is set from the fragment's path and read back
            // after each setNumPage call.
            PagePositionLocation location1 = (PagePositionLocation) ReaderLocation.createReaderLocation(-1);
            location1.setLocation(path);
            location1.setNumPage(0);

            notes = annotationsManager.getNotes(location1.getPath());
            if (notes == null)
                notes = bothPages;

            location1.setNumPage(1);
            List<IAnnotation> seconds = annotationsManager.getNotes(location1.getPath());
            // If the first page returned a list, the second page's notes are appended to the list
            // the manager returned.
            if (seconds != null)
                notes.addAll(seconds);
        }

        return notes;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The manager must already be set: getNotes is called on it, and a null manager throws
        // NullPointerException.
        notes = loadNotes();

        adapter = new AnnotationsAdapter(getActivity(), LayoutResources.afdpreader_layout_notes_item, notes);

        // Paired with removeModificationListener in onDestroy.
        annotationsManager.addModificationListener(modificationListener);
    }

    AnnotationsManager.AnnotationsModificationListener modificationListener = new AnnotationsManager.AnnotationsModificationListener()
    {

        @Override
        public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modificationType)
        {

            // Bookmark changes are ignored, so the list never gains or loses items through
            // bookmark events.
            if (annotation.getType() == AnnotationTypeEnum.BOOKMARK)
                return;

            // New appends and Deleted removes by equality, each followed by a data change. Any
            // other type only invalidates the list view.
            if (modificationType == AnnotationsManager.ModificationType.New)
            {
                notes.add(annotation);
                adapter.notifyDataSetChanged();
            } else if (modificationType == AnnotationsManager.ModificationType.Deleted)
            {
                notes.remove(annotation);
                adapter.notifyDataSetChanged();
            } else
                adapter.notifyDataSetInvalidated();

        }

        @Override
        public void onLoaded()
        {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view = inflater.inflate(LayoutResources.fragment_annotation, container, false);

        // The layout's list must be a ListView, because the swipe listener below casts it.
        listView = (AbsListView) view.findViewById(android.R.id.list);

        listView.setAdapter(adapter);

        // Set OnItemClickListener so we can be notified on item clicks
        listView.setOnItemClickListener(this);

        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        (ListView) listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks()
                        {
                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions)
                            {
                                // Uses the first reported position. The note is only deleted
                                // through the manager here; it leaves notes when the manager
                                // reports a Deleted change.
                                int position = reverseSortedPositions[0];

                                IAnnotation annotationToRemove = notes.get(position);
                                annotationsManager.delete(annotationToRemove);
                            }

                            @Override
                            public boolean canDismiss(int position)
                            {
                                // Every row may be swiped away.
                                return true;
                            }
                        });

        listView.setOnTouchListener(touchListener);

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
       {
           // A running count of checked rows that is shown as the action mode title.
           // onCreateActionMode resets it for each new selection.
           int checkedCount = 0;

           @Override
           public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked)
           {
               if (checked)
                   checkedCount++;
               else
                   checkedCount--;
               mode.setTitle(Integer.toString(checkedCount));
           }

           @Override
           public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu)
           {
               checkedCount = 0;
               mode.getMenuInflater().inflate(MenuResources.context_menu_annotations_multiselection, menu);
               return true;
           }

           @Override
           public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu)
           {
               // Returning false tells the framework that the menu was not changed.
               return false;
           }

           @Override
           public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item)
           {
               if (item.getItemId() == IdResources.action_delete) {
                   SparseBooleanArray positions = listView.getCheckedItemPositions();
                   // Walk the checked positions from the highest down so removals keep lower indices valid
                   for (int i = positions.size() -1; i >=0; i--)
                   {
                       if (positions.valueAt(i))
                       {
                           // Uses the int overload of remove, which removes by index and returns
                           // the removed note. The manager then deletes that note.
                           IAnnotation annotationToRemove = notes.remove(positions.keyAt(i));
                           annotationsManager.delete(annotationToRemove);

                       }
                   }
                   // Skips the refresh when no positions were ever checked.
                   if (positions.size()>0)
                      adapter.notifyDataSetChanged();
                   // Action mode's job is finished.
                   mode.finish();
                   // Deleting the last note closes the host activity.
                   if (notes.size() == 0)
                   {
                       getActivity().finish();
                   }
                   return true;
               }
               // Any other action is left to the framework.
               return false;
           }

           @Override
           public void onDestroyActionMode(android.view.ActionMode mode)
           {

           }
       });
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The host must implement the callback. Otherwise attaching fails with a message
            // naming the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (null != listener)
        {
            // The click position indexes notes directly, which matches the rows because the
            // adapter wraps the same list.
            IAnnotation annotation = notes.get(position);
            listener.onFragmentInteraction(annotation);
        }
    }


    public void setAnnotationsManager(AnnotationsManager annotationsManager)
    {
        this.annotationsManager = annotationsManager;
    }

    public void setPath(String path)
    {
        this.path = path;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(MenuResources.menu_annotations, menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the manager from calling back into this destroyed fragment.
        annotationsManager.removeModificationListener(modificationListener);
    }
}
