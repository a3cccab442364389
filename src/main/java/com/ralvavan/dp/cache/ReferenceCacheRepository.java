/*
 * Stores and looks up reference cache records in a DynamoDB table through DynamoDBMapper, behind
 * the generic IRepository calls. Before a save or delete, ReferenceCacheMapper turns any
 * IReferenceCaches into the annotated ReferenceCache entity. Lookups go through find, which turns
 * ObjectCriteria conditions into a query. An "id" condition fills the appId#userId hash key,
 * "issueId" constrains the ref_id range key, and any other attribute becomes a numeric query
 * filter. findByKey builds those conditions from one three-part id string, while scanAll reads the
 * whole table.
 */
package com.ralvavan.dp.cache;

import android.text.TextUtils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.ralvavan.dp.reader.model.annotations.IReferenceCaches;
import com.ralvavan.utils.dao.IMapper;
import com.ralvavan.utils.dao.IQueryCondition;
import com.ralvavan.utils.dao.IRepository;
import com.ralvavan.utils.dao.ObjectCriteria;
import com.ralvavan.utils.dao.QueryCondition;

import java.util.ArrayList;
import java.util.List;

public class ReferenceCacheRepository implements IRepository {

    DynamoDBMapper dynamoMapper;
    ReferenceCacheMapper mapper = new ReferenceCacheMapper();

    public ReferenceCacheRepository(AmazonDynamoDBClient dynamoDbClient) {
        dynamoMapper = new DynamoDBMapper(dynamoDbClient);
    }

    @Override
    public List<IReferenceCaches> find(ObjectCriteria objectCriteria) {
        List<IQueryCondition> conditions = objectCriteria.getConditions();

        DynamoDBQueryExpression<ReferenceCache> queryExpression = new DynamoDBQueryExpression<>();

            // Each condition gets its own entity and Condition. A second "id" or "issueId"
            // condition replaces the earlier hash key or range condition, while other attributes
            // each add a separate filter entry.
            for (IQueryCondition condition : conditions){
                ReferenceCache hashKey = new ReferenceCache();
                Condition rangeKeyCondition = new Condition();

                // The value must look like appId#userId. Otherwise parseKey leaves both fields
                // null and the hash key becomes "null#null".
                if(condition.getAttributeName().equals("id")){
                    hashKey.parseKey(condition.getValue().toString());
                    queryExpression.withHashKeyValues(hashKey);
                }else if(condition.getAttributeName().equals("issueId")){
                    // The range key is compared as a string attribute using the condition's
                    // comparator, for example "EQ".
                    rangeKeyCondition.withComparisonOperator(condition.getComparator())
                            .withAttributeValueList(new AttributeValue().withS(condition.getValue().toString()));
                    queryExpression.withRangeKeyCondition("ref_id",rangeKeyCondition);
                }
                else{
                    // Non-key attributes are sent as numbers through withN, so the value's
                    // toString must be numeric text such as "0".
                    rangeKeyCondition.withComparisonOperator(condition.getComparator())
                            .withAttributeValueList(new AttributeValue().withN(condition.getValue().toString()));
                    queryExpression.withQueryFilterEntry(condition.getAttributeName(),rangeKeyCondition);
                }
            }

        // Copying the paginated list into an ArrayList walks every page, so all matching items are
        // fetched before find returns.
        PaginatedQueryList<ReferenceCache> result = dynamoMapper.query(ReferenceCache.class, queryExpression);

        return new ArrayList<>(result);
    }

    @Override
    public boolean save(Object objectToSave) {
        return saveCache((IReferenceCaches) objectToSave);
    }

    @Override
    public boolean delete(Object objectToDelete) {
        return deleteCache((IReferenceCaches) objectToDelete);
    }

    @Override
    public Object findOneById(String id) {
        return findByKey(id);
    }

    @Override
    public List getAll() {
        return scanAll();
    }

    @Override
    public Object create() {
        return newReferenceCache();
    }

    /**
     * Returns true whenever it returns at all; a failed save surfaces only as an exception thrown
     * by dynamoMapper.save.
     */
    public boolean saveCache(IReferenceCaches cachesToSave){
        ReferenceCache cache = mapper.toEntity(cachesToSave);
        dynamoMapper.save(cache);

        return true;
    }

    /**
     * DynamoDBMapper deletes by the entity's hash and range key, so appId, userId and refId must
     * all be set on the object passed in.
     */
    public boolean deleteCache(IReferenceCaches cachesToDelete){
        ReferenceCache userToDelete = mapper.toEntity(cachesToDelete);
        dynamoMapper.delete(userToDelete);
        return true;
    }

    public IReferenceCaches findByKey(String id){

        // The id is appId#userId#refId; fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        final String[] ids = id.split("#");
        List<IReferenceCaches> res =  find(new ObjectCriteria() {{
            // The first two parts are joined back into the hash key and the third is matched
            // exactly against ref_id. For "a1#u7#r2" this queries hash "a1#u7" with ref_id EQ
            // "r2", and any parts after the third are ignored.
            add(new QueryCondition("id", "EQ", ids[0] + "#" + ids[1]));
            add(new QueryCondition("issueId", "EQ", ids[2]));
        }});

        // Gives the first match, or null when the query finds nothing.
        return res.size() > 0 ? res.get(0) : null;
    }

    public IReferenceCaches newReferenceCache(){
        return new ReferenceCache();
    }

    /**
     * A scan reads the entire table. On an AmazonServiceException it returns null rather than an
     * empty list, so callers must check for null.
     */
    public ArrayList<IReferenceCaches> scanAll(){
        DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
        ArrayList<IReferenceCaches> cachesList;
        try {
            PaginatedScanList<ReferenceCache> result = dynamoMapper.scan(ReferenceCache.class, scanExpression);
            cachesList = new ArrayList<>(result);
        }catch(AmazonServiceException ase){
            ase.printStackTrace();
            cachesList = null;
        }

        return cachesList;
    }

    /**
     * appId and userId are not stored as separate attributes. They are packed into the
     * ref_cache_id hash key, and when DynamoDBMapper loads an item it restores them through
     * setKey.
     */
    @DynamoDBTable(tableName = "ReferenceCaches")
    public static class ReferenceCache implements IReferenceCaches {

        private String userId;
        private String appId;
        private String refId;
        /**
         * Defaults to 0 so a new entity never reports a null modification date.
         */
        private Long modificationDate = 0L;

        /**
         * Key format : appId#userId
         */
        public void parseKey(String key){
            // A null or empty key, or one that does not split into exactly two parts, leaves appId
            // and userId unchanged. The -1 limit keeps a trailing empty userId, as in "a1#".
            if(!TextUtils.isEmpty(key)){
                String[] ids = key.split("#", -1);
                if(ids.length == 2){
                    this.appId = ids[0];
                    this.userId = ids[1];
                }

            }
        }


        /**
         * The hash key, "appId#userId".
         */
        @DynamoDBHashKey(attributeName = "ref_cache_id")
        public String getKey() {
            // Null fields become the text "null", so a key is built even for an incomplete entity;
            // appId "a1" with userId "u7" gives "a1#u7".
            return appId + "#" + userId;
        }

        public void setKey(String key) {
            parseKey(key);
        }

        @Override
        @DynamoDBIgnore
        public String getUserId() {
            return userId;
        }

        @Override
        public void setUserId(String userId) {
            this.userId = userId;
        }

        @Override
        public void setAppId(String appId) {
            this.appId = appId;
        }

        @DynamoDBIgnore
        @Override
        public String getAppId() {
            return appId;
        }

        @DynamoDBRangeKey( attributeName = "ref_id")
        @Override
        public String getRefId() {
            return refId;
        }

        @Override
        public void setRefId(String refId) {
            this.refId = refId;
        }

        @DynamoDBAttribute( attributeName = "modification_date")
        @Override
        public Long getModificationDate() {
            return modificationDate;
        }

        @Override
        public void setModificationDate(Long modificationDate) {
            this.modificationDate = modificationDate;
        }

        @Override
        public boolean equals(Object o) {
            // Matches on appId, userId and refId, falling back to identity.
            return (o != null && o instanceof ReferenceCache) ? (TextUtils.equals(((ReferenceCache) o).getAppId(), this.getAppId()) && TextUtils.equals(((ReferenceCache) o).getUserId(), this.getUserId()) && TextUtils.equals(((ReferenceCache) o).getRefId(), this.getRefId()) ) ? true : super.equals(o) : false ;
        }
        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares; for example appId "a1", userId "u7"
            // and refId "r2" hash as "a1#u7#r2".
            return (getKey() + "#" + refId).hashCode();
        }
    }


    static class ReferenceCacheMapper implements IMapper {

        @Override
        public Object convert(Object objectToConvert) {
            IReferenceCaches cache = (IReferenceCaches) objectToConvert;
            return toEntity(cache);
        }

        /**
         * A ReferenceCache is returned as the same object, not copied, so save and delete act on
         * the caller's instance. Any other implementation is copied field by field into a new
         * entity.
         */
        public ReferenceCache toEntity(IReferenceCaches referenceCaches) {

            ReferenceCache cache;

            if(referenceCaches instanceof ReferenceCache){
                cache = ((ReferenceCache) referenceCaches);
            } else {
                cache = new ReferenceCache();
                cache.setRefId(referenceCaches.getRefId() );
                cache.setAppId( referenceCaches.getAppId() );
                cache.setUserId( referenceCaches.getUserId() );
                cache.setModificationDate( referenceCaches.getModificationDate() );
            }

            return cache;

        }

    }

}
