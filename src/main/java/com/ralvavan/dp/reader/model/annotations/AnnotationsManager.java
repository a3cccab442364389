package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.dao.ObjectCriteria;
import com.googlecode.cqengine.CQEngine;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.index.compound.CompoundIndex;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.logical.And;
import com.googlecode.cqengine.query.logical.Not;
import com.googlecode.cqengine.query.option.QueryOption;
import com.googlecode.cqengine.query.simple.Equal;
import com.googlecode.cqengine.resultset.ResultSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps an indexed in-memory collection of one user's annotations for one issue. It is null until
 * the background load finishes, and callers should check isInitialized() first.
 */
public class AnnotationsManager
{
	public enum ModificationType
	{
		New,
		Updated,
		Deleted
	}

	protected CopyOnWriteArrayList<AnnotationsModificationListener> _annotationsModificationListeners = new CopyOnWriteArrayList<AnnotationsModificationListener>();
	protected String _issueId = "";
	protected String _userId = "";
	protected String _appId;

	protected Handler _handler = SafeHandler.getInstance().createHandler();
	protected AsyncTask<Object, Object, IndexedCollection<IAnnotation>> _loadingTask;
	protected AnnotationsSettings _annotationsSettings;
	protected IAnnotationsEntities _annotationsEntities;
	protected AnnotationSynchronizationService _synchClient;
	protected String _currentPage;

	public AnnotationsManager(Context context, AnnotationsSettings settings, String issueId, String userId, IAnnotationsEntities entities)
	{
		_annotationsSettings = settings;
		_annotationsEntities = entities;

		_issueId = issueId;
		_userId = userId;

		// Null or empty ids become "" so that the query parameters and the stored annotations
		// never carry null.
		_userId = (TextUtils.isEmpty(_userId)) ? "" : _userId;
		_issueId = (TextUtils.isEmpty(_issueId)) ? "" : _issueId;
		_appId = context.getApplicationContext().getPackageName();

		// Replaces the list from the field initializer, so listeners can only be added after
		// construction.
		_annotationsModificationListeners = new CopyOnWriteArrayList<AnnotationsModificationListener>();

		// Default synchronization manager 
		if (_annotationsSettings != null)
		{
			_synchClient = new AnnotationSynchronizationService(context, _annotationsSettings);
		}

		// load
		load();
	}

	public boolean isInitialized()
	{
		return (_annotations != null);
	}

	StringBuilder _stringBuilder = new StringBuilder();
	private IndexedCollection<IAnnotation> _annotations;

	protected void load()
	{
		// A load that is already running is not restarted, and a request made during it is
		// dropped. The field is cleared in onPostExecute, which runs on the main thread.
		if (_loadingTask == null)
		{
			_loadingTask = new AsyncTask<Object, Object, IndexedCollection<IAnnotation>>()
			{
				@Override
				protected IndexedCollection<IAnnotation> doInBackground(Object... params)
				{
					IndexedCollection<IAnnotation> annotations = CQEngine.newInstance();

					// Index on type + reference
					annotations.addIndex(CompoundIndex.onAttributes(IAnnotationAttributes.ANNOTATION_TYPE,
							IAnnotationAttributes.ANNOTATION_REFERENCE));

					// Index on id
					annotations.addIndex(HashIndex.onAttribute(IAnnotationAttributes.ANNOTATION_ID));

					// With an empty issue id nothing is queried, and the loaded collection is
					// empty but not null.
					if (!TextUtils.isEmpty(_issueId))
					{
						annotations.addAll(_annotationsEntities.getAnnotationRepository().find(new ObjectCriteria()
						{
							@Override
							public String getStringConditions()
							{
								// Rows flagged as deleted are never loaded, so delete() only needs
								// to drop the object from memory.
								return "ref_id=? and user_id=? and deleted=0";
							}

							@Override
							public String[] getParams()
							{
								return new String[] { _issueId, _userId };
							}
						}));
					}

					return annotations;
				}

				@Override
				protected void onPostExecute(IndexedCollection<IAnnotation> result)
				{
					// The loaded collection replaces the whole set, so unsaved in-memory additions
					// made during a reload are lost.
					_annotations = result;
					_loadingTask = null;
					performLoaded();
				}
			};

			_loadingTask.execute();
		}
	}

	/**
	 * 
	 * @param criteria
	 * @return List of annotations corresponding to criteria, or an empty list otherwise
	 */
	public List<IAnnotation> getAnnotations(Query<IAnnotation> criteria)
	{
		List<IAnnotation> result = new ArrayList<IAnnotation>();
		if (criteria != null)
		{
			// Throws a NullPointerException if called before loading completes; only the criteria
			// are null-checked.
			ResultSet<IAnnotation> search = _annotations.retrieve(criteria);

			for (IAnnotation iAnnotation : search)
			{
				result.add(iAnnotation);
			}
		}

		return result;
	}

	/**
	 * 
	 * @param criteria
	 * @param comparator
	 * @return List of annotations corresponding to criteria, or an empty list otherwise
	 */
	public List<IAnnotation> getAnnotations(Query<IAnnotation> criteria, QueryOption<IAnnotation> comparator)
	{
		List<IAnnotation> result = new ArrayList<IAnnotation>();
		if (criteria != null)
		{
			for (IAnnotation iAnnotation : _annotations.retrieve(criteria, QueryFactory.queryOptions(comparator)))
			{
				result.add(iAnnotation);
			}
		}

		return result;
	}

	public void addModificationListener(AnnotationsModificationListener listener)
	{
		if (_annotationsModificationListeners != null)
		{
			_annotationsModificationListeners.add(listener);
		}
	}

	public void removeModificationListener(AnnotationsModificationListener listener)
	{
		if (_annotationsModificationListeners != null)
		{
			_annotationsModificationListeners.remove(listener);
		}
	}

	private void performAnnotationUpdated(IAnnotation annotation, ModificationType modificationType)
	{
		for (AnnotationsModificationListener listener : _annotationsModificationListeners)
			listener.onAnnotationUpdated(annotation, modificationType);
	}

	private void performLoaded()
	{
		for (AnnotationsModificationListener listener : _annotationsModificationListeners)
			listener.onLoaded();
	}

	/**
	 * Shares one builder, so it is not safe to call from several threads at once. For example, (3,
	 * 7, 2) gives "3/7/2".
	 */
	private String getPageReference(int nodeIndex, int elementIndex, int counter)
	{
		_stringBuilder.setLength(0);
		_stringBuilder.append(nodeIndex);
		_stringBuilder.append("/");
		_stringBuilder.append(elementIndex);
		_stringBuilder.append("/");
		_stringBuilder.append(counter);

		return _stringBuilder.toString();
	}

	/**	
	 * Get a bookmark by the given path of the issue.
	 * 
	 * @param nodeIndex Index of the node used to locate the bookmark.
	 * @param elementIndex Index of the element used to locate the bookmark.
	 * @param counter Counter of the content used to locate the bookmark.
	 * @return
	 */
	public IAnnotation getBookmark(int nodeIndex, int elementIndex, int counter)
	{
		return getBookmark(getPageReference(nodeIndex, elementIndex, counter));
	}

	/**
	 * Get the bookmark corresponding to <paramref name="path"/> 
	 * @param path The path of the article to test.
	 * @return The bookmark if it exists, null otherwise
	 */
	public IAnnotation getBookmark(String path)
	{
		IAnnotation result = null;

		if (_annotations != null && !TextUtils.isEmpty(path))
		{
			IAnnotation found = null;
			// Bookmarks are found by their synthetic id "BOOKMARK#" + path, the same id
			// createBookmark assigns, so each path has at most one bookmark.
			And<IAnnotation> condition = QueryFactory.and(QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue()),
					QueryFactory.equal(IAnnotationAttributes.ANNOTATION_ID, "BOOKMARK#" + path));

			ResultSet<IAnnotation> select = _annotations.retrieve(condition);

			if (select.size() > 0)
			{
				found = select.uniqueResult();
			}

			result = found;
		}

		return result;
	}

	/**
	 * Get the list of Annotations corresponding to the list of Bookmarks 
	 * @return The list of bookmarks.
	 */
	public List<IAnnotation> getBookmarks()
	{
		List<IAnnotation> result = new ArrayList<IAnnotation>();

		if (_annotations != null)
		{
			Equal<IAnnotation, Integer> condition = QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue());

			for (IAnnotation annotation : _annotations.retrieve(condition, QueryFactory.queryOptions(QueryFactory.orderBy(QueryFactory.ascending(IAnnotationAttributes.ANNOTATION_LOCATION)))))
				result.add(annotation);
		}

		return result;
	}

	/**
	 * Get the list of Annotations corresponding to the list of Notes
	 * @return The list of notes
	 */
	public List<IAnnotation> getNotes()
	{
		List<IAnnotation> result = new ArrayList<IAnnotation>();

		if (_annotations != null)
		{
			Equal<IAnnotation, Integer> condition = QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.NOTE.getValue());

			for (IAnnotation annotation : _annotations.retrieve(condition, QueryFactory.queryOptions(QueryFactory.orderBy(QueryFactory.ascending(IAnnotationAttributes.ANNOTATION_LOCATION)))))
				result.add(annotation);
		}

		return result;
	}

	/**
	 * Force the synchronization of the annotations with the server.
	 */
	public void synchronize()
	{
		// The remote-change check happens before synchronizing, because after the sync the distant
		// side would no longer report the changes that require a reload.
		if (_synchClient != null)
		{
			final boolean hasChanges = _synchClient.hasDistantChanges(_userId, _appId);

			_synchClient.synchronize(_userId, _appId);

			// if we have some changes, reload the annotations, which notifies all listeners (doesn't known yet what has changed on server side)
			if (hasChanges)
			{
				// Posted through the handler because load() creates an AsyncTask; this method also
				// runs from internalSave's background thread.
				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						load();
					}
				});
			}
		}
	}

	/**
	 * Create a new bookmark. This must be saved using the save method.
	 * 
	 * @param path The path of the article to bookmark.
	 * @param title The title that will be displayed in the bookmark list.
	 * @param metadata Some additional metadata.
	 * @return The newly created bookmark.
	 */
	public IAnnotation createBookmark(String path, String title, String metadata)
	{
		IAnnotation bookmark = new Annotation(AnnotationTypeEnum.BOOKMARK);
		bookmark.setPath(path);
		// The id comes from the path, so saving a second bookmark for the same path replaces the
		// first in memory.
		bookmark.setId("BOOKMARK#" + path);
		bookmark.setModificationDate(System.currentTimeMillis());
		bookmark.setCreationDate(System.currentTimeMillis());
		bookmark.setIssueId(_issueId);
		bookmark.setUserId(_userId);
		bookmark.setTitle(title);
		bookmark.setMetadata(metadata);

		return bookmark;
	}

	/**
	 * Create a new note. This must be saved using the save method.
	 * 
	 * @param path The path of the article.
	 * @param title The title that will be displayed in the bookmark list.
	 * @param noteText The text of the note.
	 * @param metadata Some additional metadata. 
	 * @return The newly created note.
	 */
	public IAnnotation createNote(String path, String title, String noteText, String metadata)
	{
		IAnnotation result = new Annotation(AnnotationTypeEnum.NOTE);

		result.setPath(path);
		// Notes get random ids, so each call creates a distinct note, even for the same path.
		result.setId(UUID.randomUUID().toString());
		result.setIssueId(_issueId);
		result.setUserId(_userId);
		result.setTitle(title);
		result.setModificationDate(System.currentTimeMillis());
		result.setCreationDate(System.currentTimeMillis());
		result.setNote(noteText);
		result.setMetadata(metadata);

		return result;
	}

	/**
	 * 
	 * @param nodeIndex Index of the node used to locate the notes.
	 * @param elementIndex Index of the element used to locate the notes.
	 * @param counter Counter of the content used to locate the notes.
	 * @return
	 */
	public List<IAnnotation> getNotes(int nodeIndex, int elementIndex, int counter)
	{
		return getNotes(getPageReference(nodeIndex, elementIndex, counter));
	}

	/**
	 * Get the titled annotations other than bookmarks corresponding to <paramref name="path"/> 
	 * @param path The path of the article to test.
	 * @return The list of annotations, null if the path is empty or the annotations are not loaded
	 */
	public List<IAnnotation> getNotes(String path)
	{
		List<IAnnotation> result = null;

		if (_annotations != null && !TextUtils.isEmpty(path))
		{
			result = new ArrayList<IAnnotation>();
			// Matches annotations that are not bookmarks, have this path as their reference, and
			// have a title, sorted by location.
			And<IAnnotation> condition = QueryFactory.and(QueryFactory.and(QueryFactory.not(QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue())), QueryFactory.equal(
					IAnnotationAttributes.ANNOTATION_REFERENCE, path)), QueryFactory.has(IAnnotationAttributes.ANNOTATION_TITLE));

			for (IAnnotation annotation : _annotations.retrieve(condition, QueryFactory.queryOptions(QueryFactory.orderBy(QueryFactory.ascending(IAnnotationAttributes.ANNOTATION_LOCATION)))))
			{
				result.add(annotation);
			}
		}

		return result;
	}

	public List<IAnnotation> getAnnotationsAndNotes()
	{
		List<IAnnotation> result = new ArrayList<IAnnotation>();

		if (_annotations != null)
		{
			// Everything except bookmarks, that is notes and markup types, sorted by location.
			Not<IAnnotation> condition = QueryFactory.not(QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue()));

			for (IAnnotation annotation : _annotations.retrieve(condition, QueryFactory.queryOptions(QueryFactory.orderBy(QueryFactory.ascending(IAnnotationAttributes.ANNOTATION_LOCATION)))))
			{
				result.add(annotation);
			}
		}

		return result;
	}

	public IndexedCollection<IAnnotation> getAnnotations()
	{
		return _annotations;
	}

	/**
	 * Persists the annotation on a background thread, records the modification time in a
	 * ReferenceCaches entry for this app, user and issue, and then synchronizes. Errors are only
	 * printed, so the in-memory state may run ahead of storage.
	 */
	private void internalSave(final IAnnotation model)
	{
		new AsyncTask<IAnnotation, Object, Object>()
		{
			@Override
			protected Object doInBackground(IAnnotation... params)
			{
				try
				{
					final IAnnotation model = params[0];

					if (model != null)
					{
						// The modification date is set at save time, so the one assigned by
						// createBookmark or createNote is overwritten.
						model.setModificationDate(System.currentTimeMillis());
						_annotationsEntities.getAnnotationRepository().save(model);

						ReferenceCaches cache = new ReferenceCaches();
						cache.setAppId(_appId);
						cache.setUserId(_userId);
						cache.setRefId(_issueId);
						cache.setModificationDate(model.getModificationDate());

						_annotationsEntities.getReferenceCachesRepository().save(cache);

					}

					synchronize();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return null;
			}
		}.execute(model);
	}

	/**
	 * Get the annotation defined by the given id from the loaded annotations
	 * 
	 * @param id The id of the annotation
	 * @return The annotation if it exists, null otherwise
	 */
	public IAnnotation getAnnotation(String id)
	{
		IAnnotation result = null;
		Equal<IAnnotation, String> condition = QueryFactory.equal(IAnnotationAttributes.ANNOTATION_ID, id);
		// Throws a NullPointerException before loading completes.
		ResultSet<IAnnotation> annotations = _annotations.retrieve(condition);

		if (annotations.size() > 0)
		{
			result = annotations.uniqueResult();
		}

		return result;
	}

	/**
	 * Does nothing before loading completes, and the annotation is neither persisted nor reported
	 * to listeners.
	 */
	public void save(IAnnotation data)
	{
		if (_annotations != null)
		{
			ModificationType modificationType = ModificationType.Updated;
			IAnnotation previousAnnotation = getAnnotation(data.getId());

			// if there is no previous annotation, it's a new one; otherwise it's an update so we need to remove the previous object first
			if (previousAnnotation == null)
			{
				modificationType = ModificationType.New;
				_annotations.add(data);
			}
			else if (previousAnnotation != data)
			{
				modificationType = ModificationType.Updated;
				_annotations.remove(previousAnnotation);
				_annotations.add(data);
			}

			// Clears the flag so that re-saving a previously deleted annotation brings it back.
			data.isDeleted(false);
			internalSave(data);
			performAnnotationUpdated(data, modificationType);
		}

	}

	/**
	 * Set the deleted flag to true and the annotation located by its id will be removed.
	 * 
	 * @param annotation The annotation that needs to be removed.
	 */
	public void delete(IAnnotation annotation)
	{
		if (annotation != null)
		{
			// The loaded instance is the one flagged and persisted, not the argument, so a stale
			// copy with the same id still deletes the current one.
			IAnnotation previousAnnotation = getAnnotation(annotation.getId());
			if (previousAnnotation != null)
			{
				// Deletion is soft: the row is saved with deleted set, and the load query filters
				// it out.
				previousAnnotation.isDeleted(true);
				_annotations.remove(previousAnnotation);
				performAnnotationUpdated(previousAnnotation, ModificationType.Deleted);
				internalSave(previousAnnotation);
			}
		}
	}

	/**
	 * Toggle the bookmark of the given path. If a bookmark exists, it will be removed. If it doesn't exists, it will be added.
	 * 
	 * @param path The path of the article to bookmark/un-bookmark.
	 * @param title The title that will be displayed in the bookmark list.
	 * @param metadata Some additional metadata.
	 */
	public void toggleBookmark(String path, String title, String metadata)
	{
		IAnnotation annotation = getBookmark(path);

		if (annotation == null)
			save(createBookmark(path, title, metadata));
		else
			delete(annotation);
	}

	public String getIssueId()
	{
		return _issueId;
	}

	/**
	 * Changing the ids does not reload; annotations already loaded stay those of the old issue or
	 * user until load() runs again.
	 */
	public void setIssueId(String issueId)
	{
		this._issueId = issueId;
	}

	public String getUserId()
	{
		return _userId;
	}

	public void setUserId(String userId)
	{
		this._userId = userId;
	}

	public String getAppId()
	{
		return _appId;
	}

	public void setAppId(String appId)
	{
		this._appId = appId;
	}

	public interface AnnotationsModificationListener
	{
		void onAnnotationUpdated(IAnnotation value, ModificationType type);

		void onLoaded();
	}
}
