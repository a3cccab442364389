/*
 * Single-method conversion contract; which way it converts is up to each implementation.
 */
package com.ralvavan.utils.dao;

/**
 * Turns an object of a storage into the model object, or back.
 */
public interface IMapper {

    Object convert(Object object);
}
