/*
 * Creates a synchronizer from a factory class named in the settings, then passes sync calls on to
 * it. The class is loaded by reflection and built with its no-argument constructor. That factory
 * builds the remote and local entity stores, and both are given to a SynchronizationManager. If
 * the class name is unset or fails to load, or either store comes back null, synchronize does
 * nothing and hasDistantChanges returns false.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;

import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;

public class AnnotationSynchronizationService {
	
	protected SynchronizationServiceFactory _factory;
	protected SynchronizationManager _annotationSynchronizer;

	public AnnotationSynchronizationService(Context context, AnnotationsSettings settings) {	
		
		// Any reflection failure, such as an unknown class, a missing constructor or a class that
		// is not a SynchronizationServiceFactory, is caught and printed. _factory then stays null
		// instead of the exception escaping the constructor.
		try {
			
			if (settings.getSynchServiceClassName() != null) {
				Class<?> cls = Class.forName(settings.getSynchServiceClassName());
				
				_factory = (SynchronizationServiceFactory) cls.getDeclaredConstructor().newInstance();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if (_factory != null) {
			IAnnotationsEntities distantAET = _factory.createDistantAnnotationsEntities(context, settings.getDistantSettings());
			IAnnotationsEntities localAET = _factory.createLocalAnnotationsEntities(context, settings.getLocalSettings());
			
			// Synchronizing needs both sides, so a single null store leaves
			// _annotationSynchronizer null.
			if (distantAET  != null && localAET != null) {
				_annotationSynchronizer = new SynchronizationManager(distantAET, localAET);
			}
		}		
	}
	
	public void synchronize(String userId, String applicationId) {
		if (_annotationSynchronizer != null) {
			_annotationSynchronizer.synchronize(userId, applicationId);
		}
		
	}
	
	public boolean hasDistantChanges(String userId, String applicationId) {
		return (_annotationSynchronizer != null) ? _annotationSynchronizer.hasDistantChanges(userId, applicationId) : false;
	}
	
}
