// Stand-in for the AWS SDK for Android's DynamoDB client (not served by Maven Central). The
// service is in memory: each region holds named tables of items (attribute name -> value), shared
// by every client of the process, so what one device's client saves another's finds. Tables are
// made on first use. getTable is the stand-in's own door for the mapper stand-in.
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonDynamoDBClient {

    private static final Map<String, Map<String, List<Map<String, Object>>>> REGIONS =
            new HashMap<String, Map<String, List<Map<String, Object>>>>();

    private String regionName = Regions.US_EAST_1.getName();

    /**
     * The credentials provider is ignored; the SDK signs each request with its credentials.
     */
    public AmazonDynamoDBClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
        regionName = region.getName();
    }

    /**
     * @return the live item list of the table; callers synchronize on it
     */
    public List<Map<String, Object>> getTable(String tableName) {
        synchronized (REGIONS) {
            Map<String, List<Map<String, Object>>> tables = REGIONS.get(regionName);
            if (tables == null) {
                tables = new HashMap<String, List<Map<String, Object>>>();
                REGIONS.put(regionName, tables);
            }
            List<Map<String, Object>> table = tables.get(tableName);
            if (table == null) {
                table = new ArrayList<Map<String, Object>>();
                tables.put(tableName, table);
            }
            return table;
        }
    }
}
