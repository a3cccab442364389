/*
 * Hands out the on-device repositories for application caches, reference caches and annotations.
 * Each is created on first request from databaseManager.getDatabase(), paired with its mapper, and
 * cached for later calls. Unlike the cloud variant, there is no null guard, so the DatabaseManager
 * must be non-null before any getter is called.
 */
package com.ralvavan.dp.cache;

import com.ralvavan.dp.reader.layoutelements.pdf.data.DatabaseManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.IAnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.dp.reader.model.annotations.IReferenceCaches;
import com.ralvavan.dp.reader.model.annotations.data.Repository;
import com.ralvavan.utils.dao.IRepository;

/**
 * Local repositories for model
 *
 */
public class LocalAnnotationsEntities implements IAnnotationsEntities {

	private DatabaseManager databaseManager;

	private IRepository<IApplicationCaches> applicationCachesRepository;
    private IRepository<IReferenceCaches> referenceCachesRepository;
    private IRepository<IAnnotation> annotationRepository;

    public LocalAnnotationsEntities(DatabaseManager databaseManager) {
    	this.databaseManager = databaseManager;
    }
    
    @Override
    public IRepository<IApplicationCaches> getApplicationCachesRepository() {
		if (applicationCachesRepository == null) {
			// The database is fetched only when a repository is first created. Later calls return
			// the cached repository without touching databaseManager.
			applicationCachesRepository = new Repository.ApplicationCachesRepository(databaseManager.getDatabase(), new ApplicationCachesSqlMapper());
		}
    	return applicationCachesRepository;
    }
    
    @Override
    public IRepository<IReferenceCaches> getReferenceCachesRepository() {
		if (referenceCachesRepository == null) {
			// Same lazy pattern as above, with the mapper for reference caches.
			referenceCachesRepository = new Repository.ReferenceCachesRepository(databaseManager.getDatabase(), new ReferenceCachesSqlMapper());
		}
    	return referenceCachesRepository;
    }
    
	@Override
    public IRepository<IAnnotation> getAnnotationRepository() {
		if (annotationRepository == null) {
			// Annotations also get their own mapper, and the repository is cached after the first
			// call.
			annotationRepository = new Repository.AnnotationRepository(databaseManager.getDatabase(), new ReferenceAnnotationMapper());
		}
    	return annotationRepository;
    }
    
}
