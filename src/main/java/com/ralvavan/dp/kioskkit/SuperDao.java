/*
 * Wraps an ORMLite Dao for one entity type with helpers for querying, counting, updating and
 * deleting rows; most of them catch errors, print them and return an empty list, -1, 0 or null
 * instead of throwing. Each helper gets a QueryBuilder, UpdateBuilder or DeleteBuilder from the
 * shared dao field, turns the given maps or lists into where clauses, prepares the statement and
 * runs it. Most public methods first call checkNotMainThread, which only logs when called on the
 * thread named main. List writes share one thread connection and savepoint, and the Deleter inner
 * class gathers keys to delete in one batch against a statement that buildDeleter prepares.
 */
package com.ralvavan.dp.kioskkit;

import android.text.TextUtils;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

class SuperDao<T, V> {

	/**
	 * Set once by the constructor and used by every method; if DaoManager fails, it stays null.
	 */
	private Dao<T, V> dao;

	public SuperDao(ConnectionSource connectionSource, Class<T> clazz) {
		try {
			dao = DaoManager.createDao(connectionSource, clazz);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the dao throws an SQLException.
	 */
	public ForeignCollection<?> getEmptyForeignCollection(String childField) {
		ForeignCollection<?> result = null;
		try {
			result = dao.getEmptyForeignCollection(childField);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void assignEmptyForeignCollection(T data, String field) {
		try {
			dao.assignEmptyForeignCollection(data, field);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void create(T data) {
		try {
			dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createOrUpdate(T data) {
		checkNotMainThread();
		try {
			dao.createOrUpdate(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with a null trigger, so no raw trigger SQL runs.
	 */
	public void createOrUpdate(List<T> data) {
		checkNotMainThread();
		createOrUpdate(data, null);
	}

	/**
	 * Writes the whole list on one thread connection so that all rows go through the same
	 * savepoint. When a trigger is given, it is dropped and recreated before the rows are written
	 * and dropped again afterwards. The caller never sees an exception, because the outer catch
	 * prints it.
	 */
	public void createOrUpdate(List<T> data, Trigger trigger) {
		checkNotMainThread();
		try {
			DatabaseConnection conn = dao.startThreadConnection();
			Savepoint savepoint = null;
			try {
				// Passing null gives an unnamed savepoint. It is committed only if every
				// createOrUpdate succeeds. On an SQLException the savepoint is rolled back and the
				// error is logged.
				savepoint = conn.setSavePoint(null);
				if (trigger != null) {
					dao.executeRawNoArgs(trigger.getTriggerDrop());
					dao.executeRawNoArgs(trigger.getTriggerCreate());
				}

				Iterator<T> iterator = data.iterator();
				while (iterator.hasNext()) {
					T entity = iterator.next();
					dao.createOrUpdate(entity);
				}
				if (trigger != null)
					dao.executeRawNoArgs(trigger.getTriggerDrop());

				conn.commit(savepoint);
			} catch (SQLException e) {
				if (savepoint != null)
					conn.rollback(savepoint);
				// Rethrown so the outer handler prints it once the connection has been released in
				// the finally block.
				throw e;
			} finally {
				// Releases the thread connection whether the commit succeeded or the savepoint was
				// rolled back.
				dao.endThreadConnection(conn);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<T> queryEqual(String col, Object obj) {
		checkNotMainThread();

		List<T> result = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq(col, obj);
			PreparedQuery<T> preparedQuery = queryBuilder.prepare();

			CloseableIterator<T> iterator = dao.iterator(preparedQuery);
			while (iterator.hasNext()) {
				T item = iterator.next();
				result.add(item);
			}
			iterator.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the row count from a COUNT query, or -1 on any exception. Equal pairs and not-equal
	 * pairs are all joined with AND. For example, {a=1} and {b=2} give a = 1 AND b <> 2. If both
	 * maps are null or empty, no where clause is added and every row is counted.
	 */
	public long countQuery(HashMap<String, Object> whereEqualMap, HashMap<String, Object> whereNotEqualMap) {
		checkNotMainThread();
		long result = -1;
		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			queryBuilder.setCountOf(true);

			if ((whereEqualMap != null && !whereEqualMap.isEmpty()) || (whereNotEqualMap != null && !whereNotEqualMap.isEmpty())) {
				Where<T, V> where = queryBuilder.where();
				if (whereEqualMap != null && !whereEqualMap.isEmpty()) {
					Iterator<String> iterator = whereEqualMap.keySet().iterator();
					while (iterator.hasNext()) {
						String column = iterator.next();
						Object caseColumn = whereEqualMap.get(column);
						where.eq(column, caseColumn);
						// An AND is added after every equal clause except the last one. The last
						// one also gets an AND when not-equal clauses follow, so the two groups
						// join into one AND chain.
						if (iterator.hasNext() || (whereNotEqualMap != null && !whereNotEqualMap.isEmpty()))
							where.and();
					}
				}

				if (whereNotEqualMap != null && !whereNotEqualMap.isEmpty()) {
					Iterator<String> iterator = whereNotEqualMap.keySet().iterator();
					while (iterator.hasNext()) {
						String column = iterator.next();
						Object caseColumn = whereNotEqualMap.get(column);
						where.ne(column, caseColumn);
						if (iterator.hasNext())
							where.and();
					}
				}
			}

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();

			result = dao.countOf(preparedQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same as the general query, with no not-equal conditions.
	 */
	public List<T> query(HashMap<String, Object> whereEqual, String orderBy, boolean ascending, Long limit) {
		checkNotMainThread();
		return query(whereEqual, null, orderBy, ascending, limit);
	}

	/**
	 * Builds the same AND chain as countQuery, then applies an optional single-column ordering. A
	 * limit is applied only when it is positive, so null or 0 means unlimited.
	 */
	public List<T> query(HashMap<String, Object> whereEqualMap, HashMap<String, Object> whereNotEqualMap, String orderBy, boolean ascending, Long limit) {
		checkNotMainThread();
		List<T> result = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();

			if ((whereEqualMap != null && !whereEqualMap.isEmpty()) || (whereNotEqualMap != null && !whereNotEqualMap.isEmpty())) {
				Where<T, V> where = queryBuilder.where();

				if (whereEqualMap != null && !whereEqualMap.isEmpty()) {
					Iterator<String> iterator = whereEqualMap.keySet().iterator();
					while (iterator.hasNext()) {
						String column = iterator.next();
						Object caseColumn = whereEqualMap.get(column);
						where.eq(column, caseColumn);
						if (iterator.hasNext() || (whereNotEqualMap != null && !whereNotEqualMap.isEmpty()))
							where.and();
					}
				}

				if (whereNotEqualMap != null && !whereNotEqualMap.isEmpty()) {
					Iterator<String> iterator = whereNotEqualMap.keySet().iterator();
					while (iterator.hasNext()) {
						String column = iterator.next();
						Object caseColumn = whereNotEqualMap.get(column);
						where.ne(column, caseColumn);
						if (iterator.hasNext())
							where.and();
					}
				}
			}

			if (orderBy != null)
				queryBuilder.orderBy(orderBy, ascending);

			if (limit != null && limit > 0)
				queryBuilder.limit(limit);

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			CloseableIterator<T> iterator = dao.iterator(preparedQuery);
			while (iterator.hasNext()) {
				T item = iterator.next();
				result.add(item);
			}
			iterator.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Wraps the single ordering column in a one-entry map and splits the values into batches the
	 * same way as the next overload.
	 */
	public List<T> query(String col, List<Object> objects, String orderBy, boolean ascending, Long limit) {
		checkNotMainThread();
		HashMap<String, Boolean> orderByHmap = new HashMap<String, Boolean>();
		orderByHmap.put(orderBy, ascending);
		ArrayList<T> temp = new ArrayList<>();
		ArrayList<Object> objects_50 = new ArrayList<>();

		for (int i = 0; i < objects.size(); i++) {
			objects_50.add(objects.get(i));

			// A batch is sent when i is a nonzero multiple of 25 or is the last index. For 60
			// values, the batches are indices 0 to 25 (26 values), 26 to 50 (25 values) and 51 to
			// 59 (9 values). An empty list sends no query and returns an empty list.
			if ((i != 0 && i % 25 == 0) || i == objects.size() - 1) {
				temp.addAll(queryIn(col, objects_50, orderByHmap, limit));
				objects_50 = new ArrayList<>();
			}
		}

		return temp;
	}

	/**
	 * Results are concatenated batch by batch. Ordering and limit therefore apply within each
	 * batch, not across the whole result.
	 */
	public List<T> query(String col, List<Object> objects, HashMap<String, Boolean> orderBy, Long limit) {
		checkNotMainThread();
		ArrayList<T> temp = new ArrayList<>();
		ArrayList<Object> objects_50 = new ArrayList<>();

		for (int i = 0; i < objects.size(); i++) {
			objects_50.add(objects.get(i));

			if ((i != 0 && i % 25 == 0) || i == objects.size() - 1) {
				temp.addAll(queryIn(col, objects_50, orderBy, limit));
				objects_50 = new ArrayList<>();
			}
		}

		return temp;
	}

	/**
	 * Matches rows whose column equals any of the values, joined with OR. With an empty list there
	 * is no where clause and all rows match. Ordering columns are added in HashMap iteration
	 * order.
	 */
	private List<T> queryIn(String col, List<Object> objects, HashMap<String, Boolean> orderBy, Long limit) {
		checkNotMainThread();
		List<T> result = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();

			if (!objects.isEmpty()) {
				Where<T, V> where = queryBuilder.where();
				for (int i = 0; i < objects.size(); i++) {
					where.eq(col, objects.get(i));

					if (i < objects.size() - 1)
						where.or();
				}
			}

			if (orderBy != null) {
				for (String key : orderBy.keySet()) {
					queryBuilder.orderBy(key, orderBy.get(key));
				}
			}

			if (limit != null && limit > 0)
				queryBuilder.limit(limit);

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			CloseableIterator<T> iterator = dao.iterator(preparedQuery);
			while (iterator.hasNext()) {
				T item = iterator.next();
				result.add(item);
			}
			iterator.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The where clause is BETWEEN low AND high, which includes both bounds.
	 */
	public List<T> queryBetween(String columnName, Object low, Object high, String orderBy, boolean ascending, Long limit) {
		checkNotMainThread();
		List<T> result = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			queryBuilder.where().between(columnName, low, high);

			if (orderBy != null)
				queryBuilder.orderBy(orderBy, ascending);
			if (limit != null && limit > 0)
				queryBuilder.limit(limit);

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			CloseableIterator<T> iterator = dao.iterator(preparedQuery);
			while (iterator.hasNext()) {
				T item = iterator.next();
				result.add(item);
			}
			iterator.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public List<T> fetchAll() {
		checkNotMainThread();
		List<T> result = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			PreparedQuery<T> prepare = queryBuilder.prepare();
			// Replaces the empty list, so on an exception the caller gets an empty list rather
			// than null.
			result = dao.query(prepare);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sets each column in updateMap on every row that matches any pair in whereMap, because the
	 * conditions are joined with OR rather than AND. Returns the number of rows updated, or -1 on
	 * an SQLException. A null map throws a NullPointerException, which this catch does not handle.
	 */
	public int updateAll(HashMap<String, Object> updateMap, HashMap<String, Object> whereMap) {
		checkNotMainThread();
		try {
			UpdateBuilder<T, V> updateBuilder = dao.updateBuilder();

			if (!updateMap.isEmpty())
				for (String key : updateMap.keySet())
					updateBuilder.updateColumnValue(key, updateMap.get(key));

			// An empty whereMap adds no where clause, so the update applies to every row.
			if (!whereMap.isEmpty()) {
				Where<T, V> where = updateBuilder.where();
				Iterator<String> iterator = whereMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					where.eq(key, whereMap.get(key));
					if (iterator.hasNext())
						where.or();
				}
			}

			int updated_rows = updateBuilder.update();
			return updated_rows;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Uses LIKE, not equality, so % and _ in the value act as SQL wildcards. Returns the number of
	 * rows deleted, or -1 on an exception.
	 */
	public int delete(String col, Object obj) {
		checkNotMainThread();
		int deleted = -1;

		try {
			DeleteBuilder<T, V> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().like(col, obj);
			deleted = dao.delete(deleteBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deleted;
	}

	/**
	 * Gathers key values and deletes them later in a single batch task. Its two statement fields
	 * are set only by buildDeleter, so an instance created any other way has null fields.
	 */
	public class Deleter {
		PreparedDelete<T> preparedDelete;
		SelectArg selectArg;
		List<V> pendingItems = new ArrayList<V>();

		/**
		 * Only queues the value; nothing reaches the database until commit.
		 */
		public void delete(V value) {
			pendingItems.add(value);
		}

		/**
		 * For each queued value, binds it into the shared SelectArg and runs the one prepared
		 * delete inside callBatchTasks. The pending list is not cleared, so calling commit again
		 * repeats the same deletes.
		 */
		public void commit() throws Exception {
			dao.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					for (V item : pendingItems) {
						selectArg.setValue(item);
						dao.delete(preparedDelete);
					}
					return null;
				}
			});
		}

	}

	/**
	 * Prepares DELETE WHERE col = ? once, with the SelectArg as the placeholder that commit binds
	 * for each value. Returns null if preparing the statement fails.
	 */
	public Deleter buildDeleter(String col) {
		checkNotMainThread();
		Deleter deleter = null;

		try {
			deleter = new Deleter();
			DeleteBuilder<T, V> deleteBuilder = dao.deleteBuilder();
			deleter.selectArg = new SelectArg();
			deleteBuilder.where().eq(col, deleter.selectArg);
			deleter.preparedDelete = deleteBuilder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			deleter = null;
		}

		return deleter;
	}

	/**
	 * Values in valueLIKE are joined with OR; a value whose text contains % is matched with LIKE,
	 * and any other value is matched with equality. Values in valueNOT are joined with AND using
	 * not-equal. Returns the number of rows deleted, or -1 on an exception.
	 */
	public int delete(String columnLIKE, List<Object> valueLIKE, String columnNOT, List<Object> valueNOT) {
		checkNotMainThread();
		int deleted = -1;

		try {
			DeleteBuilder<T, V> deleteBuilder = dao.deleteBuilder();

			// If both column names are empty, no where clause is built and the prepared delete
			// removes every row.
			if (!TextUtils.isEmpty(columnLIKE) || !TextUtils.isEmpty(columnNOT)) {
				Where<T, V> where = deleteBuilder.where();

				if (!TextUtils.isEmpty(columnLIKE) && valueLIKE != null && !valueLIKE.isEmpty()) {
					Iterator<Object> iterator = valueLIKE.iterator();
					while (iterator.hasNext()) {
						Object caseColumn = iterator.next();
						if (String.valueOf(caseColumn).contains("%"))
							where.like(columnLIKE, caseColumn);
						else
							where.eq(columnLIKE, caseColumn);
						if (iterator.hasNext())
							where.or();
					}
				}

				if (!TextUtils.isEmpty(columnNOT) && valueNOT != null && !valueNOT.isEmpty()) {
					Iterator<Object> iterator = valueNOT.iterator();
					while (iterator.hasNext()) {
						Object caseColumn = iterator.next();
						where.ne(columnNOT, caseColumn);
						if (iterator.hasNext())
							where.and();
					}
				}

				if (!TextUtils.isEmpty(columnLIKE) && valueLIKE != null && !valueLIKE.isEmpty() && !TextUtils.isEmpty(columnNOT) && valueNOT != null
						&& !valueNOT.isEmpty()) {
					where.and(where, where);
				}
			}

			deleted = dao.delete(deleteBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deleted;
	}

	/**
	 * Appending % turns the LIKE delete into a prefix match. For example, "abc" becomes "abc%" and
	 * deletes rows whose column starts with abc.
	 */
	public int deleteBeginWith(String col, String obj) {
		checkNotMainThread();
		obj += "%";
		return delete(col, obj);
	}

	/**
	 * Runs the statement without arguments and returns the count from executeRawNoArgs, or 0 on an
	 * SQLException.
	 */
	public int execRaw(String req) {
		checkNotMainThread();
		int nb = 0;
		try {
			nb = dao.executeRawNoArgs(req);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return nb;
	}

	/**
	 * Detects the main thread by its name. It prints a stack trace for a RuntimeException but does
	 * not throw it, so the database call still runs.
	 */
	private void checkNotMainThread() {
		if (Thread.currentThread().getName().contentEquals("main")) {
			RuntimeException runtimeException = new RuntimeException("DataBase request on UI Thread !");
			runtimeException.printStackTrace();
		}
	}

}
