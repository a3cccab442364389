/*
 * Supplies the synchronization factory with its two annotation stores. The distant store is cloud
 * entities built on a Cognito-authenticated DynamoDB client read from config. The local store uses
 * the shared DatabaseManager for the context.
 */
package com.ralvavan.dp.cache;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.pdf.data.DatabaseManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.SynchronizationServiceFactory;

import java.util.HashMap;

public class CloudSynchronizationServiceFactory extends SynchronizationServiceFactory {

	@Override
	protected IAnnotationsEntities createDistantAnnotationsEntities(Context context, HashMap<String, Object> config) {
         // Each call builds a new CognitoClientFactory, so entities from separate calls do not
         // share a client.
         CognitoClientFactory clientFactory = new CognitoClientFactory(context, config);
        return new CloudAnnotationsEntities(clientFactory);
	}

	@Override
	protected IAnnotationsEntities createLocalAnnotationsEntities(Context context, HashMap<String, Object> config) {
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		return new LocalAnnotationsEntities(databaseManager);
	}

}
