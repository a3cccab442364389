/*
 * Reads Cognito settings from the config map once, in the constructor, and lazily builds a single
 * DynamoDB client in US_EAST_1 the first time getClient is called. If the account id is missing or
 * building the client throws, getClient returns null, and the next call tries again.
 */
package com.ralvavan.dp.cache;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

public class CognitoClientFactory {
    private String authRole;
    private String unauthRole;
    private String accountId;
    private String poolId;
    private AmazonDynamoDBClient dynamoClient = null;
    private Map<String, Object> config;
    private Context context;

    public CognitoClientFactory(Context context, Map<String, Object> config) {
        this.context = context;
        this.config = config;
        readConfig(this.config);
    }

    private void readConfig(Map<String, Object> config) {
        // A null or empty config leaves every setting null. createClient then skips building, and
        // getClient returns null.
        if (config != null && config.isEmpty() == false) {
            authRole = CollectionsUtils.optStringFromMap(config, "cognitoRoleAuth", "");
            unauthRole = CollectionsUtils.optStringFromMap(config, "cognitoRoleUnauth", "");
            accountId = CollectionsUtils.optStringFromMap(config, "AWSAccountID", "");
            poolId = CollectionsUtils.optStringFromMap(config, "cognitoPoolID", "");
        }
    }

    public AmazonDynamoDBClient getClient() {
        ensureClient();
        return dynamoClient;
    }

    public void ensureClient() {
        // The client is built once and reused by every later getClient call.
        if (dynamoClient == null) {
            createClient();
        }
    }

    private void createClient() {
        // Only the account id is checked. An empty pool id or role is still passed to the
        // credentials provider.
        if (accountId != null && accountId.isEmpty() == false) {
            try {
                CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(context,accountId, poolId, unauthRole, authRole, Regions.US_EAST_1);

                dynamoClient = new AmazonDynamoDBClient(provider);
                // The region is set explicitly to match the region given to the credentials
                // provider.
                dynamoClient.setRegion(Region.getRegion(Regions.US_EAST_1));
            } catch (Exception ex) {
                // Any failure is printed and swallowed. dynamoClient stays null, so the next
                // ensureClient call retries.
                ex.printStackTrace();
            }
        }
    }
}
