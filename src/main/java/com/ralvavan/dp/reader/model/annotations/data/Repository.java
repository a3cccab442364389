/*
 * Maps one SQLite table to objects through an ISqlMapper: save and delete turn objects into values
 * and ids, and every read goes through query, which converts each cursor row with the mapper. The
 * nested subclasses only bind the table name from AnnotationDataBridge.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.dp.reader.model.annotations.IReferenceCaches;
import com.ralvavan.utils.dao.IRepository;
import com.ralvavan.utils.dao.ISqlMapper;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of the local annotation database. Rows are keyed by the "id" column the mapper fills,
 * so saving an object again replaces its row.
 */
public class Repository<T> implements IRepository<T> {

	protected final SQLiteDatabase _database;
	protected final String _table;
	protected final ISqlMapper _mapper;

	public Repository(SQLiteDatabase database, String table, ISqlMapper mapper) {
		_database = database;
		_table = table;
		_mapper = mapper;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T create() {
		return (T) _mapper.create();
	}

	@Override
	public boolean save(T object) {
		// CONFLICT_REPLACE removes any row with the same id and inserts the new one, so columns
		// the mapper leaves out become null; a result of -1 means the insert failed.
		return _database.insertWithOnConflict(_table, null, _mapper.createSaveValues(object), SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	@Override
	public boolean delete(T object) {
		return _database.delete(_table, "id=?", new String[] { _mapper.getId(object) }) > 0;
	}

	@Override
	public T findOneById(String id) {
		List<T> result = query("id=?", new String[] { id });
		// Ids are primary keys, so at most one row matches; none gives null.
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public List<T> getAll() {
		return query(null, null);
	}

	/**
	 * Selects with the criteria's WHERE clause and parameters.
	 */
	@Override
	public List<T> find(ObjectCriteria criteria) {
		// Any QueryCondition list the criteria carries is not read here; only its clause and
		// parameters reach SQLite.
		return query(criteria.getStringConditions(), criteria.getParams());
	}

	@SuppressWarnings("unchecked")
	protected List<T> query(String selection, String[] selectionArgs) {
		List<T> result = new ArrayList<T>();
		// A null column list selects every column, which the mappers read by name.
		Cursor cursor = _database.query(_table, null, selection, selectionArgs, null, null, null);
		// Closing in finally frees the cursor even when the mapper throws on a row.
		try {
			while (cursor.moveToNext()) {
				result.add((T) _mapper.convert(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public static class AnnotationRepository extends Repository<IAnnotation> {
		public AnnotationRepository(SQLiteDatabase database, ISqlMapper mapper) {
			super(database, AnnotationDataBridge.TABLE_ANNOTATIONS, mapper);
		}
	}

	public static class ReferenceCachesRepository extends Repository<IReferenceCaches> {
		public ReferenceCachesRepository(SQLiteDatabase database, ISqlMapper mapper) {
			super(database, AnnotationDataBridge.TABLE_REFERENCE_CACHES, mapper);
		}
	}

	public static class ApplicationCachesRepository extends Repository<IApplicationCaches> {
		public ApplicationCachesRepository(SQLiteDatabase database, ISqlMapper mapper) {
			super(database, AnnotationDataBridge.TABLE_APPLICATION_CACHES, mapper);
		}
	}
}
