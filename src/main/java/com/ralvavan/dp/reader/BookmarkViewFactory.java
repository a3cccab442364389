/*
 * Supplies the reader menu bar with three views on request: a bookmark toggle for the visible
 * page, a button that opens NotesActivity for that page, and a button that broadcasts a request to
 * show or hide annotations. The constructor subscribes to annotation changes, page jumps and
 * container changes. Each callback recomputes whether the visible page or spread carries a
 * bookmark and sets the toggle to match. Only the toggle made through createView is kept in a
 * field, so only that one is refreshed, and until the menu bar asks for it the callbacks do
 * nothing.
 */
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.ralvavan.dp.reader.annotations.AnnotationPageInfo;
import com.ralvavan.dp.reader.annotations.NotesActivity;
import com.ralvavan.dp.reader.engine.EngineListenerRegistry;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.glasspane.OnAnnotationRequest;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ActivityExtraReference;

import java.util.ArrayList;
import java.util.List;

public class BookmarkViewFactory implements MenuBar.MenuViewProvider
{
  private static BookmarkViewFactory instance = null;

  private ReaderView              readerView     = null;
  private String                  documentId     = null;

  private EngineListenerRegistry  globalListener = null;
  private Activity                activity = null;

  private ToggleButton            bookmarkToggle  = null;
  private AnnotationsManager      annotationsManager = null;

  private List<View> createdViews = new ArrayList<View>();

  public BookmarkViewFactory(final Activity activity,
                             final ReaderView readerView,
                             final String documentId)
  {
    super();
    this.activity = activity;
    this.readerView = readerView;
    this.documentId = documentId;
    globalListener = readerView.getGlobalListener();
    annotationsManager = this.readerView.getAVEDocument().getAnnotationsManager();
    // Registered once per factory. Every callback asks the manager again instead of tracking
    // state, so the toggle ends up right whichever event arrives last.
    annotationsManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener()
    {
        @Override
        public void onLoaded()
        {
            // The toggle is built lazily by createView, which may happen after the manager
            // finishes loading, so the field can still be null here.
            if (bookmarkToggle != null)
                bookmarkToggle.setChecked(isCurrentPageBookmarked());
        }
        
        @Override
        public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modificationType)
        {
            // Other annotation types can't change the bookmark state, so only BOOKMARK updates
            // touch the toggle.
            if (annotation.getType() == AnnotationTypeEnum.BOOKMARK)
                if (bookmarkToggle != null)
                    bookmarkToggle.setChecked(isCurrentPageBookmarked());
        }
    });
    // A jump to another page changes which page references the check looks at, so the toggle is
    // recomputed.
    globalListener.addGoToPageListener(new EngineListenerRegistry.GoToPageListener()
    {
        @Override
        public void onGoToPageInArticle(LayoutContainer container, int currentIssueIndex, int currentContainerIndex)
        {
            if (bookmarkToggle != null)
                bookmarkToggle.setChecked(isCurrentPageBookmarked());
        }
    });
    readerView.getGlobalListener().addContainerListener(new EngineListenerRegistry.ContainerListener()
    {
        @Override
        public void onContainerChanged(LayoutContainer newLayoutContainer)
        {
            if (bookmarkToggle != null)
                bookmarkToggle.setChecked(isCurrentPageBookmarked());
        }
    });
  }

    /**
     * In portrait one page is shown and only its bookmark counts; otherwise both spread slots are
     * checked and either one is enough. Example: in landscape with a bookmark only on the right
     * page, slot 0 gives null and slot 1 gives a bookmark, so the result is true.
     */
    private boolean isCurrentPageBookmarked()
    {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return annotationsManager.getBookmark(readerView.getCurrentPageReference()) != null;
        boolean leftPage = annotationsManager.getBookmark(readerView.getPageReferenceInSpread(0)) != null;
        return leftPage || annotationsManager.getBookmark(readerView.getPageReferenceInSpread(1)) != null;
    }

  @Override
  public View createView(final int id)
  {
    // Ids other than 11, 12 and 13 get null, and nothing is recorded for them.
    if (id == 11 ||
        id == 12 ||
        id == 13)
    {
      return createViewForId(id);
    }
    return null;
  }

  // 11: bookmark toggle, 12: note view, 13: bookmarks list button
  private View createViewForId(final int id)
  {
      View view = null;
      // Storing the toggle in the field here is what lets the listeners set up in the constructor
      // update it.
      if(11 == id)
    	  view = bookmarkToggle = createBookmarkToggle();
      else if(12 == id)
    	  view = createNoteView();
      else if(13 == id)
          view = createShowBookmarksButton();
      createdViews.add(view);
      return view;
  }

  /**
   * Calling this directly returns a new toggle that the listeners never refresh; only
   * createViewForId stores it in the field.
   */
  public ToggleButton createBookmarkToggle()
  {
    LayoutInflater inflater = (LayoutInflater)readerView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ToggleButton bookmarkToggle = (ToggleButton)inflater.inflate(R.layout.afdpreader_bookmark_toggle, null);
    // The starting state looks only at spread slot 0. Later events set it through
    // isCurrentPageBookmarked, which also checks slot 1 outside portrait.
    bookmarkToggle.setChecked(annotationsManager.getBookmark(readerView.getPageReferenceInSpread(0)) != null);
    bookmarkToggle.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
          // Adds or removes the bookmark on the current page, labelled with its display caption
          // and page info JSON. The checked state is not set here; it follows the BOOKMARK update
          // callback if the manager reports the change.
          readerView.getAVEDocument().getAnnotationsManager().toggleBookmark(readerView.getCurrentPageReference(),
              SpreadHelper.getPageCaptionForDisplay(readerView.getCurrentLayoutContainer().getPageModel()),
              AnnotationPageInfo.getPageInfoJson(readerView));
      }
    });
    return bookmarkToggle;
  }

    public View createNoteView()
    {
        LayoutInflater inflater = (LayoutInflater)readerView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View noteView = inflater.inflate(R.layout.afdpreader_bookmarknote_toggle, null);
        
        noteView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The extras are stored before the activity starts so that NotesActivity can pick
                // them up for the current page.
                ActivityExtraReference.getInstance().
                    putExtras(NotesActivity.class,
                                annotationsManager,
                                readerView.getCurrentPageReference(),
                                0,
                                null,
                                AnnotationPageInfo.getPageInfoJson(readerView));
                  
                Intent intent = new Intent(activity, NotesActivity.class);
                activity.startActivity(intent);
            }
        });
        return noteView;
    }

    public Button createShowBookmarksButton()
    {
      LayoutInflater inflater = (LayoutInflater)readerView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      Button bookmarksButton = (Button)inflater.inflate(R.layout.afdpreader_show_bookmarks, null);
      bookmarksButton.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View v)
        {
            // No reference to an annotation panel is held here. The event goes to
            // DispatchListenersManager, and each object it is dispatched to is cast to
            // OnAnnotationRequest and told to toggleAnnotation.
            DispatchListenersManager.getInstance().perform(new DispatchEvent(OnAnnotationRequest.class) {
                
              @Override
              public void dispatch(Object obj)
              {
                  handleRequest((OnAnnotationRequest)obj);
              }
                
              public void handleRequest(OnAnnotationRequest listener)
              {
                  listener.toggleAnnotation();
              }
            });
        }
      });
      return bookmarksButton;
    }

    public static void resetInstance()
    {
    	instance  = null;
    }
}
