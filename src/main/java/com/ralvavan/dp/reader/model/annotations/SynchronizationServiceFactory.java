/*
 * Abstract source of the distant and local IAnnotationsEntities; a subclass builds each store from
 * a context and its own settings map, and the pair is what SynchronizationManager's constructor
 * takes.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;

import java.util.HashMap;

/**
 * Gives the two annotation stores a SynchronizationManager keeps in step. Subclasses are created
 * by name (AnnotationsSettings) and need a public no-argument constructor.
 */
public abstract class SynchronizationServiceFactory {

	protected abstract IAnnotationsEntities createDistantAnnotationsEntities(Context context, HashMap<String, Object> config);

	protected abstract IAnnotationsEntities createLocalAnnotationsEntities(Context context, HashMap<String, Object> config);
}
