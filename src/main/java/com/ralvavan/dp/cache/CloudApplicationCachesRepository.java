/*
 * Stores per-application, per-user synchronization dates in the DynamoDB table
 * "ApplicationCaches", whose only key is the hash key app_cache_id, formed as appId#userId. The
 * interface methods delegate to the item methods. find builds a query from criteria, and getAll
 * scans the whole table. ApplicationCacheMapper turns foreign IApplicationCaches into
 * ApplicationCacheItem before each save or delete.
 */
package com.ralvavan.dp.cache;

import android.text.TextUtils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.utils.dao.IMapper;
import com.ralvavan.utils.dao.IQueryCondition;
import com.ralvavan.utils.dao.IRepository;
import com.ralvavan.utils.dao.ObjectCriteria;
import com.ralvavan.utils.dao.QueryCondition;

import java.util.ArrayList;
import java.util.List;

public class CloudApplicationCachesRepository implements IRepository<IApplicationCaches> {

    /**
     * Passes ApplicationCacheItem instances through unchanged and copies any other implementation.
     */
    ApplicationCacheMapper mapper = new ApplicationCacheMapper();
    DynamoDBMapper dynamoMapper;
    @Override
    public IApplicationCaches create() {
        return newItem();
    }
    @Override
    public boolean delete(IApplicationCaches object) {
        return deleteItem(object);
    }
    @Override
    public IApplicationCaches findOneById(String id) {
        return findItemById(id);
    }
    @Override
    public List<IApplicationCaches> getAll() {
        return scanAll();
    }
    @Override
    public boolean save(IApplicationCaches object) {
        return saveItem(object);
    }

    public CloudApplicationCachesRepository(AmazonDynamoDBClient dynamoDBClient) {
        dynamoMapper = new DynamoDBMapper(dynamoDBClient);
    }
    @Override
    public List<IApplicationCaches> find(ObjectCriteria objectCriteria) {

        // objectCriteria must not be null here, or this throws NullPointerException. There is no
        // fallback to a scan as in the annotation repository.
        List<IQueryCondition> conditions = objectCriteria.getConditions();
        DynamoDBQueryExpression<ApplicationCacheItem> queryExpression = new DynamoDBQueryExpression<ApplicationCacheItem>();
        for (IQueryCondition condition: conditions) {
            ApplicationCacheItem hashKeyValues = new ApplicationCacheItem();
            Condition rangeKeyCondition = new Condition();
            // app_cache_id sets the hash key. Every other condition becomes a filter with a
            // numeric value. For example, ("synchronization_date", "GT", 1000) filters on N
            // "1000", and a non-numeric value would not fit that N attribute.
            if (condition.getAttributeName().equals("app_cache_id")) {
                hashKeyValues.parseCompositeId(condition.getValue().toString());
                queryExpression.withHashKeyValues(hashKeyValues);
            }
            else {
                rangeKeyCondition.withComparisonOperator(condition.getComparator()).withAttributeValueList(new AttributeValue().withN(condition.getValue().toString()));
                queryExpression.withQueryFilterEntry(condition.getAttributeName(), rangeKeyCondition);
            }
        }

        // Service errors from the query propagate to the caller. The paginated result is copied
        // into a plain list.
        PaginatedQueryList<ApplicationCacheItem> queryList = dynamoMapper.query(ApplicationCacheItem.class, queryExpression);
        return new ArrayList<IApplicationCaches>(queryList);
    }

    public boolean saveItem(IApplicationCaches applicationCaches) {
        ApplicationCacheItem item = mapper.toItem(applicationCaches);
        dynamoMapper.save(item);
        return true;
    }


    public boolean deleteItem(IApplicationCaches applicationCaches) {
        ApplicationCacheItem item = mapper.toItem(applicationCaches);
        dynamoMapper.delete(item);
        return true;

    }

    /**
     * id must be the whole composite key, for example "app1#user9". The result is the first match,
     * or null when nothing matches.
     */
    public IApplicationCaches findItemById(String id) {
        ObjectCriteria criteria = new ObjectCriteria(){
            {
                add(new QueryCondition("app_cache_id", "EQ", id));
            }
        };

        List<IApplicationCaches> annotations = find(criteria);
        return (annotations.size() > 0)?annotations.get(0):null;
    }

    public IApplicationCaches newItem() {
        return new ApplicationCacheItem();
    }

    /**
     * Returns null after printing an AmazonServiceException. Other exceptions propagate.
     */
    public ArrayList<IApplicationCaches> scanAll() {
        DynamoDBScanExpression  expression = new DynamoDBScanExpression();
        ArrayList<IApplicationCaches> result = null;
        try {
            PaginatedScanList<ApplicationCacheItem> queryList = dynamoMapper.scan(ApplicationCacheItem.class, expression);
            result = new ArrayList<IApplicationCaches>(queryList);
        }catch (AmazonServiceException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @DynamoDBTable(tableName = "ApplicationCaches")
    public static class ApplicationCacheItem implements IApplicationCaches {
        private String userId;
        private String appId;
        private Long synchronizationDate = 0L;

        public void parseCompositeId(String compositeId) {
            if (TextUtils.isEmpty(compositeId) == false) {
                // The -1 limit keeps trailing empty parts, so "app1#" sets userId to the empty
                // string. Only exactly two parts are accepted, so "a#b#c" leaves both fields
                // unchanged.
                String[] ids = compositeId.split("#", -1);
                if (ids.length == 2) {
                    appId = ids[0];
                    userId = ids[1];
                }
            }
        }
        /**
         * The hash key, "appId#userId".
         */
        @DynamoDBHashKey(attributeName = "app_cache_id")
        public String getCompositeId() {
            // The application id comes first here, unlike the user-first parent key of annotation
            // items.
            return appId + "#" + userId;
        }
        public void setCompositeId(String compositeId) {
            parseCompositeId(compositeId);
        }
        @Override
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
        @Override
        public String getAppId() {
            return appId;
        }
        @Override
        @DynamoDBAttribute(attributeName = "synchronization_date")
        public Long getSynchronizationDate() {
            return synchronizationDate;
        }
        @Override
        public void setSynchronizationDate(Long date) {
            synchronizationDate = date;
        }
        /**
         * Any object that is not an ApplicationCacheItem, including null, is unequal. Mismatched
         * ids fall back to identity, so two distinct instances with different ids are unequal.
         */
        @Override
        public boolean equals(Object o) {
            // Two items are equal when both their app ids and their user ids match.
            if (o != null && o instanceof  ApplicationCacheItem) {
                ApplicationCacheItem other = (ApplicationCacheItem) o;
                if(TextUtils.equals(other.getUserId(), getUserId()) && TextUtils.equals(other.getAppId(), getAppId())) {
                    return true;
                }
            } else {
                return false;
            }
            return super.equals(o);
        }
        @Override
        public int hashCode() {
            // Hashes the same composite key that equality compares. For example, app "a" with user
            // "u" hashes "a#u", so equal items share a hash.
            return getCompositeId().hashCode();
        }
    }

    static class ApplicationCacheMapper implements IMapper {
        @Override
        public Object convert(Object obj) {
            return toItem(((IApplicationCaches) obj));
        }

        /**
         * An ApplicationCacheItem is returned as the same instance. Other implementations are
         * copied field by field.
         */
        public ApplicationCacheItem toItem(IApplicationCaches entry) {
            if (entry instanceof ApplicationCacheItem) {
                return (ApplicationCacheItem) entry;
            }
            ApplicationCacheItem item = new ApplicationCacheItem();
            item.setAppId(entry.getAppId());
            item.setUserId(entry.getUserId());
            item.setSynchronizationDate(entry.getSynchronizationDate());
            return item;
        }
    }
}
