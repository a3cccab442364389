/*
 * Opens the local store's three repositories, all on the bridge's one writable database and each
 * paired with the mapper for its table. The getters hand out the same instances for the object's
 * whole life, so every caller shares them.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.cache.ApplicationCachesSqlMapper;
import com.ralvavan.dp.cache.ReferenceCachesSqlMapper;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.data.Repository;
import com.ralvavan.dp.reader.model.annotations.data.SqlAnnotationMapper;
import com.ralvavan.utils.dao.IRepository;

/**
 * The repositories of the local annotation database opened by the bridge.
 */
public class AnnotationsEntities implements IAnnotationsEntities {

	private final IRepository<IAnnotation> _annotationRepository;
	private final IRepository<IReferenceCaches> _referenceCachesRepository;
	private final IRepository<IApplicationCaches> _applicationCachesRepository;

	public AnnotationsEntities(AnnotationDataBridge bridge) {
		// The first getWritableDatabase call opens the database file and, on a new install, runs
		// the bridge's onCreate to build the tables; SQLiteOpenHelper returns the same open
		// database to the later calls.
		_annotationRepository = new Repository.AnnotationRepository(bridge.getWritableDatabase(), new SqlAnnotationMapper());
		_referenceCachesRepository = new Repository.ReferenceCachesRepository(bridge.getWritableDatabase(), new ReferenceCachesSqlMapper());
		_applicationCachesRepository = new Repository.ApplicationCachesRepository(bridge.getWritableDatabase(), new ApplicationCachesSqlMapper());
	}

	@Override
	public IRepository<IAnnotation> getAnnotationRepository() {
		return _annotationRepository;
	}

	@Override
	public IRepository<IReferenceCaches> getReferenceCachesRepository() {
		return _referenceCachesRepository;
	}

	@Override
	public IRepository<IApplicationCaches> getApplicationCachesRepository() {
		return _applicationCachesRepository;
	}
}
