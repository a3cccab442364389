/*
 * Hands out the cloud repositories for application caches, reference caches and annotations. Each
 * is created lazily on first request and then cached. All of them draw their DynamoDB client from
 * the one CognitoClientFactory, so they share whatever client it built.
 */
package com.ralvavan.dp.cache;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.IAnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.dp.reader.model.annotations.IReferenceCaches;
import com.ralvavan.utils.dao.IRepository;

public class CloudAnnotationsEntities implements IAnnotationsEntities {

    IRepository<IApplicationCaches> applicationCachesRepository;
    IRepository<IReferenceCaches> referenceCachesRepository;
    IRepository<IAnnotation> annotationRepository;
    CognitoClientFactory clientFactory;

    public CloudAnnotationsEntities(CognitoClientFactory factory) {
        clientFactory = factory;
    }

    @Override
    public IRepository<IApplicationCaches> getApplicationCachesRepository() {
        // With a null factory, every getter returns null. Once a repository is created, the same
        // instance is returned on each later call.
        if (applicationCachesRepository == null && clientFactory != null) {
            applicationCachesRepository = new CloudApplicationCachesRepository(clientFactory.getClient());
        }
        return applicationCachesRepository;
    }
    @Override
    public IRepository<IReferenceCaches> getReferenceCachesRepository() {
        if (referenceCachesRepository == null && clientFactory != null) {
            referenceCachesRepository = new ReferenceCacheRepository(clientFactory.getClient());
        }
        return referenceCachesRepository;
    }
    @Override
    public IRepository<IAnnotation> getAnnotationRepository() {
        if (annotationRepository == null && clientFactory != null) {
            annotationRepository = new CloudAnnotationRepository(clientFactory.getClient());
        }
        return annotationRepository;
    }

}
