/*
 * SynchronizationManager takes two of these and reads and writes both through the same three
 * repositories, so to it the local and distant stores are interchangeable.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.utils.dao.IRepository;

/**
 * The repositories of one annotation store (the local database or the distant one).
 */
public interface IAnnotationsEntities {

	IRepository<IAnnotation> getAnnotationRepository();

	IRepository<IReferenceCaches> getReferenceCachesRepository();

	IRepository<IApplicationCaches> getApplicationCachesRepository();
}
