/*
 * Wraps an ORMLite Dao for one entity type, created in the constructor from a connection source.
 * Any exception in queryAll, including when Dao creation failed and dao stayed null, is printed
 * and an empty list is returned.
 */
package com.ralvavan.dp.reader.annotations.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BookmarkDao<T, V> {

    private Dao<T, V> dao;

    @SuppressWarnings("unchecked")
    public BookmarkDao(ConnectionSource connectionSource, Class<T> type) {
        try {
            dao = DaoManager.createDao(connectionSource, type);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<T> queryAll() {
        List<T> articleList = new ArrayList<T>();
        try {
            articleList = dao.queryForAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return articleList;
    }

}
