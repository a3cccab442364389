/*
 * Connects the quick-action panel with the annotations model and the reader. It keeps the panel's
 * note count, bookmark state and visibility current by listening to annotation changes, page
 * jumps, container changes and bookmark-state events. It turns panel requests into opening
 * NotesActivity or toggling a bookmark. Outside portrait both pages of the spread count, while in
 * portrait only the current page does. loadNotes also caches the latest count in noteCount, which
 * decides whether the show-notes request opens the list or the create view.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.EngineListenerRegistry;
import com.ralvavan.dp.reader.layoutelements.pdf.customisation.SelectionCustomiser;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.persistence.ReaderStateManager;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ActivityExtraReference;

import java.util.ArrayList;
import java.util.List;

public class NotesController {
	/**
	 * Dispatched through DispatchListenersManager; true makes the panel visible and fades it in,
	 * false removes it from layout.
	 */
	public interface BookmarkStateListener {
		void onBookmarkChanged(boolean isBookmarked);
	}

	private AnnotationsManager annotationsManager;
	private AnnotationsPanelView actionButtons;
	/**
	 * Size of the last non-null list from loadNotes; 0 until one is loaded.
	 */
	private int noteCount;
	private Activity activity;
	private ReaderView readerView;

	public NotesController(final Activity activity, AnnotationsManager annotationManager, final ReaderView readerView, AnnotationsPanelView notesBar) {
		this.activity = activity;
		this.actionButtons = notesBar;
		this.readerView = readerView;
		this.annotationsManager = annotationManager;

		// The panel always fades in first and is then removed from layout when quick buttons are
		// disabled in the current reader state.
		actionButtons.show();

		if (!ReaderStateManager.getCurrent().isQuickActionButtonsEnabled()) {
			this.actionButtons.hide();
		}

		this.annotationsManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {
			@Override
            public void onLoaded() {
                final List<IAnnotation> annotations = loadNotes();
                // A null list leaves the counter unchanged; the bookmark state is refreshed either
                // way.
                if (null != annotations) {
                    actionButtons.setNumberOfNotes(annotations.size());
                }
                actionButtons.setEditable(isBookmarked());
            }

            @Override
            public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modificationType) {
                List<IAnnotation> notes = loadNotes();

                // A non-bookmark change updates the counter, and a bookmark change updates only
                // the bookmark toggle; both show the panel. A non-bookmark change with a null list
                // leaves the panel unchanged, although its toast can still appear.
                if (null != notes && annotation.getType() != AnnotationTypeEnum.BOOKMARK) {
                    actionButtons.setNumberOfNotes(notes.size());
                    actionButtons.show();
                } else if (annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
                    actionButtons.setEditable(isBookmarked());
                    actionButtons.show();
                }


                // -1 marks that no message applies, which holds for types other than note and
                // bookmark and for modification types other than New and Deleted.
                int resId = -1;

                if (annotation.getType() == AnnotationTypeEnum.NOTE) {
                    if (modificationType == AnnotationsManager.ModificationType.Deleted) {
                        resId = com.ralvavan.dp.reader.AppResources.StringResources.note_deleted;
                    } else if (modificationType == AnnotationsManager.ModificationType.New) {
                        resId = com.ralvavan.dp.reader.AppResources.StringResources.note_added;
                    }
                } else if (annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
                    if (modificationType == AnnotationsManager.ModificationType.Deleted) {
                        resId = com.ralvavan.dp.reader.AppResources.StringResources.afdpreader_unbookmark_this_page;
                    } else if (modificationType == AnnotationsManager.ModificationType.New) {
                        resId = com.ralvavan.dp.reader.AppResources.StringResources.afdpreader_bookmark_this_page;
                    }
                }
                if (resId != -1) {
                    Toast.makeText(readerView.getContext(), resId, Toast.LENGTH_SHORT).show();
                }
            }
        });

		final EngineListenerRegistry enr = readerView.getGlobalListener();

		enr.addGoToPageListener(new EngineListenerRegistry.GoToPageListener() {
			@Override
			public void onGoToPageInArticle(LayoutContainer layoutContainer, int artIndex, int pageIndex) {
				// Annotations might have changed,
				// let's reassess the number of notes
				final List<IAnnotation> annotations = loadNotes();
				// Outside portrait loadNotes never returns null, so the panel is always shown. In
				// portrait it is shown when the page has a notes list or a bookmark.
				boolean showPanel = false;
				if (null != annotations) {
					actionButtons.setNumberOfNotes(annotations.size());
					showPanel = true;
				}
				final boolean wasBookmarked = isBookmarked();
				actionButtons.setEditable(isBookmarked());

				if (wasBookmarked || showPanel) {
					actionButtons.show();
				}
			}
		});

		enr.addContainerListener(new EngineListenerRegistry.ContainerListener() {

			@Override
			public void onContainerChanged(final LayoutContainer container) {
				// Notes are counted on a background thread, with a null list counted as 0, and
				// onPostExecute applies the result to the panel on the main thread.
				new AsyncTask<Object, Void, Integer>() {

					@Override
					protected Integer doInBackground(Object... params) {
						return countNotes(params);
					}

					@Override
					protected void onPostExecute(Integer integer) {
						applyNoteCount(integer);
					}

					protected Integer countNotes(Object... params) {
						final List<IAnnotation> annotations = loadNotes();
						int count = 0;
						if (null != annotations) {
							count = annotations.size();
						}
						return count;
					}

					protected void applyNoteCount(Integer count) {
						actionButtons.setNumberOfNotes(count);
						actionButtons.setEditable(isBookmarked());
						actionButtons.show();
					}

				}.execute();

			}
		});

		actionButtons.addListener(new AnnotationsPanelView.AnnotationsPanelListener() {
			@Override
			public void onAddRequested() {
				// Zero notes sends the user to the create view instead of an empty list. The five
				// extras must match the positions NotesActivity reads: manager, page reference,
				// mode, annotation, page info.
				int mode = noteCount == 0 ? NotesActivity.CREATE_NOTE : NotesActivity.LISTING_NOTES;
				ActivityExtraReference.getInstance().putExtras(NotesActivity.class,
						annotationsManager,
						readerView.getCurrentPageReference(),
						mode,
						null,
						AnnotationPageInfo.getPageInfoJson(readerView));
				activity.startActivity(new Intent(activity, NotesActivity.class));
			}

			@Override
			public void onDeleteRequested() {
				// The panel's create-note button arrives here and always opens the create view
				// with no annotation.
				ActivityExtraReference.getInstance().putExtras(NotesActivity.class,
						annotationsManager,
						readerView.getCurrentPageReference(),
						NotesActivity.CREATE_NOTE,
						null,
						AnnotationPageInfo.getPageInfoJson(readerView));
				activity.startActivity(new Intent(activity, NotesActivity.class));
			}

			@Override
			public void onCancelRequested() {
				// The bookmark button toggles the current page's bookmark, passing its display
				// caption and page info.
				annotationsManager.toggleBookmark(readerView.getCurrentPageReference(),
						SpreadHelper.getPageCaptionForDisplay(readerView.getCurrentLayoutContainer().getPageModel()),
						AnnotationPageInfo.getPageInfoJson(readerView));
			}
		});

		DispatchListenersManager.getInstance().addListener(
				SelectionCustomiser.OnCreateNoteRequest.class,
				new SelectionCustomiser.OnCreateNoteRequest() {
					@Override
					public boolean onCreateNote(IAnnotation annotation) {
						// A note requested from a text selection opens the create view with the
						// selection's annotation as the fourth extra.
						ActivityExtraReference.getInstance().putExtras(NotesActivity.class,
								annotationsManager,
								readerView.getCurrentPageReference(),
								NotesActivity.CREATE_NOTE,
								annotation,
								AnnotationPageInfo.getPageInfoJson(readerView));
						activity.startActivity(new Intent(activity, NotesActivity.class));
						return true;
					}
				});

        DispatchListenersManager.getInstance().addListener(BookmarkStateListener.class, new BookmarkStateListener() {
            @Override
            public void onBookmarkChanged(boolean isBookmarked) {
                if (isBookmarked){
                    actionButtons.refresh();
                    actionButtons.show();
                }else{
                    actionButtons.hide();
                }
            }
        });
    }

	/**
	 * Outside portrait, notes of both spread pages are merged. When the left list is not null it
	 * is itself extended with the right notes; getNotes builds it anew, so the manager is unchanged.
	 * The result is never null in that branch. In portrait it can be null, and then noteCount keeps
	 * its previous value.
	 */
	private List<IAnnotation> loadNotes() {
		List<IAnnotation> notes;

		if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			notes = new ArrayList<IAnnotation>();
			final List<IAnnotation> leftNotes = annotationsManager.getNotes(readerView.getPageReferenceInSpread(0));
			if (null != leftNotes) {
				notes = leftNotes;
			}
			// Example: 2 notes on the left page and 3 on the right give a list of 5 and noteCount
			// 5; with no left list, a fresh empty list collects the right notes.
			final List<IAnnotation> rightNotes = annotationsManager.getNotes(readerView.getPageReferenceInSpread(1));
			if (null != rightNotes) {
				notes.addAll(rightNotes);
			}
		} else {
			final String pageReference = readerView.getCurrentPageReference();
			notes = annotationsManager.getNotes(pageReference);
		}
		if (null != notes) {
			noteCount = notes.size();
		}
		return notes;
	}

	private boolean isBookmarked() {
		boolean isBookmarked = false;

		// Outside portrait the spread counts as bookmarked when either page is. The right page is
		// queried only when the left has no bookmark, and in that branch the expression reduces to
		// the right page's result.
		if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			final boolean isLeftBookmarked = annotationsManager.getBookmark(readerView.getPageReferenceInSpread(0)) != null;
			isBookmarked = isLeftBookmarked;
			if (!isLeftBookmarked) {
				final boolean isRightBookmarked = annotationsManager.getBookmark(readerView.getPageReferenceInSpread(1)) != null;
				isBookmarked = !isLeftBookmarked && isRightBookmarked;
			}
		} else {
			// In portrait only the current page's bookmark counts.
			isBookmarked = annotationsManager.getBookmark(readerView.getCurrentPageReference()) != null;
		}
		return isBookmarked;
	}
}
