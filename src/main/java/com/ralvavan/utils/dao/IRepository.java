/*
 * Generic repository contract: create, save, delete, lookup by id, all items and criteria-based
 * find.
 */
package com.ralvavan.utils.dao;

import java.util.List;

/**
 * Stores objects of one kind.
 */
public interface IRepository<T> {

    T create();

    boolean save(T object);

    boolean delete(T object);

    T findOneById(String id);

    List<T> getAll();

    List<T> find(ObjectCriteria criteria);
}
