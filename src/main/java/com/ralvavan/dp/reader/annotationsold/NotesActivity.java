/*
 * Shows the annotations and notes of an AnnotationsManager as a list in a dimmed floating window
 * of 300 by 300 dp, with a contextual multi-selection action mode. onCreate sets up the window and
 * fetches the manager from ActivityExtraReference, keyed by this class. It then fills the ListView
 * through an AFGenAdapter and installs a listener that counts checked rows for the action mode
 * title.
 */
package com.ralvavan.dp.reader.annotationsold;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.annotations.AnnotationItemView;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;

public class NotesActivity extends Activity {
	private AnnotationsManager _annotationsManager;
	private ListView _listView;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		// The options menu reuses the multi-selection contextual menu resource.
		inflater.inflate(AppResources.MenuResources.multi_selection_contextual_menu,
				menu);
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Fetched with this class as the key; it is used unchecked when the adapter is built
		// below.
		_annotationsManager =(AnnotationsManager)ActivityExtraReference.getInstance().getExtra(NotesActivity.class);
		
		LayoutParams params = getWindow().getAttributes();
		// Width and height both come from Pixels.convertDipsToPixels for 300, cast down to int.
		params.height = ((int) Pixels.convertDipsToPixels(this, 300));
		params.width = ((int) Pixels.convertDipsToPixels(this, 300));
		params.alpha = 1.0f;
		// A dimAmount of 0.5 dims what lies behind by half, which takes effect because
		// FLAG_DIM_BEHIND was set above; alpha 1 keeps this window fully opaque.
		params.dimAmount = 0.5f;
		getActionBar().show();
		// The edited attributes only apply once they are written back with setAttributes.
		getWindow().setAttributes(params);

		setTitle("Notes");

		View contentView = getLayoutInflater().inflate(AppResources.LayoutResources.afdpreader_gen_list_view,
				null);
		setContentView(contentView);
		
		_listView = (ListView) contentView.findViewById(AppResources.IdResources.gen_recycler_view);
		AFGenAdapter<IAnnotation> adapter = new AFGenAdapter<IAnnotation>(this, _annotationsManager.getAnnotationsAndNotes(), AnnotationItemView.class);
		
		_listView.setAdapter(adapter);

		//-------------------
		// Multi selection
		//-------------------
		_listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Number of checked rows, kept by hand from check events and shown in the action mode
            // title.
            private int selectedCount = 0;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Reset for each new action mode so that counts from an earlier selection do not
                // carry over.
                selectedCount = 0;
                mode.getMenuInflater().inflate(
                    AppResources.MenuResources.multi_selection_contextual_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Delete resets the counter and ends the mode; false is returned for every item.
                if(item.getItemId() == AppResources.IdResources.item_delete){
                	selectedCount = 0;
                	mode.finish();
                }

                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Example: checking three rows and then unchecking one gives the title "2
                // selected".
                if(checked){
                    selectedCount++;
                }else{
                    selectedCount--;
                }

                mode.setTitle(selectedCount + " selected");
            }
        });
	}
}
