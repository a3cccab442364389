// Stand-in for the AWS SDK for Android's DynamoDBMapper (not served by Maven Central). It maps the
// bean properties of an annotated model class (a public getter with its setter, unless
// @DynamoDBIgnore) to the attributes of an item, and saves, deletes, queries and scans them in the
// in-memory tables of the AmazonDynamoDBClient stand-in. Items are keyed by the @DynamoDBHashKey
// and @DynamoDBRangeKey attributes; a query needs the hash key, and its range key conditions must
// name the table's range key or the range key of the index it names.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.Condition;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamoDBMapper {

    private final AmazonDynamoDBClient client;

    public DynamoDBMapper(AmazonDynamoDBClient client) {
        this.client = client;
    }

    public void save(Object object) {
        Map<String, Object> item = toItem(object);
        Model model = Model.of(object.getClass());
        if (item.get(model.hashKey) == null) {
            throw new AmazonServiceException("The hash key " + model.hashKey + " has no value");
        }
        List<Map<String, Object>> table = client.getTable(model.tableName);
        synchronized (table) {
            removeItem(table, model, item);
            table.add(item);
        }
    }

    public void delete(Object object) {
        Model model = Model.of(object.getClass());
        List<Map<String, Object>> table = client.getTable(model.tableName);
        synchronized (table) {
            removeItem(table, model, toItem(object));
        }
    }

    public <T> PaginatedQueryList<T> query(Class<T> clazz, DynamoDBQueryExpression<T> queryExpression) {
        Model model = Model.of(clazz);
        if (queryExpression.getHashKeyValues() == null) {
            throw new AmazonServiceException("Query condition missed key schema element: " + model.hashKey);
        }
        Object hashKey = toItem(queryExpression.getHashKeyValues()).get(model.hashKey);
        // An index name the class does not declare gives a null range key here, so the query runs
        // with no range key conditions, where the service refuses an unknown index.
        final String rangeKey = queryExpression.getIndexName() == null ? model.rangeKey
                : model.indexRangeKeys.get(queryExpression.getIndexName());
        for (String attribute : queryExpression.getRangeKeyConditions().keySet()) {
            if (!attribute.equals(rangeKey)) {
                throw new AmazonServiceException("Query key condition not supported: " + attribute);
            }
        }
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : items(model)) {
            if (hashKey != null && hashKey.equals(item.get(model.hashKey))
                    && matches(item, queryExpression.getRangeKeyConditions())
                    && matches(item, queryExpression.getQueryFilter())) {
                found.add(item);
            }
        }
        // Items that lack the index's range key stay in the result here and sort first; DynamoDB
        // leaves such items out of a local secondary index.
        if (rangeKey != null) {
            Collections.sort(found, new Comparator<Map<String, Object>>() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                public int compare(Map<String, Object> left, Map<String, Object> right) {
                    Comparable l = (Comparable) left.get(rangeKey);
                    Comparable r = (Comparable) right.get(rangeKey);
                    return l == null ? (r == null ? 0 : -1) : (r == null ? 1 : l.compareTo(r));
                }
            });
        }
        return new PaginatedQueryList<T>(toObjects(clazz, model, found));
    }

    public <T> PaginatedScanList<T> scan(Class<T> clazz, DynamoDBScanExpression scanExpression) {
        Model model = Model.of(clazz);
        // The scan expression is ignored: every item of the table is returned.
        return new PaginatedScanList<T>(toObjects(clazz, model, items(model)));
    }

    private List<Map<String, Object>> items(Model model) {
        List<Map<String, Object>> table = client.getTable(model.tableName);
        synchronized (table) {
            return new ArrayList<Map<String, Object>>(table);
        }
    }

    private static void removeItem(List<Map<String, Object>> table, Model model, Map<String, Object> item) {
        for (Iterator<Map<String, Object>> it = table.iterator(); it.hasNext(); ) {
            Map<String, Object> stored = it.next();
            if (equal(stored.get(model.hashKey), item.get(model.hashKey))
                    && (model.rangeKey == null || equal(stored.get(model.rangeKey), item.get(model.rangeKey)))) {
                it.remove();
            }
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean matches(Map<String, Object> item, Map<String, Condition> conditions) {
        for (Map.Entry<String, Condition> entry : conditions.entrySet()) {
            Object value = item.get(entry.getKey());
            AttributeValue compared = entry.getValue().getAttributeValueList().get(0);
            if (value == null) {
                return false;
            }
            // Strings compare in Java's UTF-16 order here, while DynamoDB orders them by their
            // UTF-8 bytes, which can differ when characters outside the Basic Multilingual Plane
            // are compared.
            int order = compared.getN() != null
                    ? new BigDecimal(value.toString()).compareTo(new BigDecimal(compared.getN()))
                    : value.toString().compareTo(compared.getS());
            String operator = entry.getValue().getComparisonOperator();
            boolean match;
            if ("EQ".equals(operator)) {
                match = order == 0;
            } else if ("NE".equals(operator)) {
                match = order != 0;
            } else if ("LT".equals(operator)) {
                match = order < 0;
            } else if ("LE".equals(operator)) {
                match = order <= 0;
            } else if ("GT".equals(operator)) {
                match = order > 0;
            } else if ("GE".equals(operator)) {
                match = order >= 0;
            } else {
                // Operators that DynamoDB accepts beyond these six, such as BETWEEN, BEGINS_WITH
                // or IN, are refused here.
                throw new AmazonServiceException("Unsupported comparison operator: " + operator);
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> toItem(Object object) {
        Map<String, Object> item = new HashMap<String, Object>();
        for (Map.Entry<String, Method[]> property : Model.of(object.getClass()).properties.entrySet()) {
            try {
                Object value = property.getValue()[0].invoke(object);
                if (value instanceof byte[]) {
                    value = ((byte[]) value).clone();
                }
                if (value != null) {
                    item.put(property.getKey(), value);
                }
            } catch (Exception e) {
                throw new AmazonServiceException("Cannot read " + property.getKey() + ": " + e);
            }
        }
        return item;
    }

    private static <T> List<T> toObjects(Class<T> clazz, Model model, List<Map<String, Object>> items) {
        List<T> objects = new ArrayList<T>();
        for (Map<String, Object> item : items) {
            try {
                T object = clazz.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, Method[]> property : model.properties.entrySet()) {
                    Object value = item.get(property.getKey());
                    if (value != null) {
                        property.getValue()[1].invoke(object, value instanceof byte[] ? ((byte[]) value).clone() : value);
                    }
                }
                objects.add(object);
            } catch (Exception e) {
                throw new AmazonServiceException("Cannot build a " + clazz.getName() + ": " + e);
            }
        }
        return objects;
    }

    /**
     * The table, keys and properties (attribute name -> getter, setter) of a model class.
     */
    private static class Model {
        String tableName;
        String hashKey;
        String rangeKey;
        final Map<String, String> indexRangeKeys = new HashMap<String, String>();
        final Map<String, Method[]> properties = new HashMap<String, Method[]>();

        static Model of(Class<?> clazz) {
            Model model = new Model();
            for (Class<?> c = clazz; c != null && model.tableName == null; c = c.getSuperclass()) {
                DynamoDBTable table = c.getAnnotation(DynamoDBTable.class);
                model.tableName = table == null ? null : table.tableName();
            }
            if (model.tableName == null) {
                throw new AmazonServiceException("Class " + clazz.getName() + " has no @DynamoDBTable");
            }
            for (Method getter : clazz.getMethods()) {
                String name = getter.getName();
                if (getter.getParameterTypes().length != 0 || getter.getDeclaringClass() == Object.class
                        || !name.startsWith("get") || getter.isAnnotationPresent(DynamoDBIgnore.class)) {
                    continue;
                }
                String property = name.substring(3);
                Method setter;
                try {
                    setter = clazz.getMethod("set" + property, getter.getReturnType());
                } catch (NoSuchMethodException e) {
                    continue;
                }
                String attribute = Character.toLowerCase(property.charAt(0)) + property.substring(1);
                DynamoDBHashKey hashKey = getter.getAnnotation(DynamoDBHashKey.class);
                DynamoDBRangeKey rangeKey = getter.getAnnotation(DynamoDBRangeKey.class);
                DynamoDBIndexRangeKey indexRangeKey = getter.getAnnotation(DynamoDBIndexRangeKey.class);
                DynamoDBAttribute named = getter.getAnnotation(DynamoDBAttribute.class);
                if (hashKey != null) {
                    attribute = hashKey.attributeName().isEmpty() ? attribute : hashKey.attributeName();
                    model.hashKey = attribute;
                } else if (rangeKey != null) {
                    attribute = rangeKey.attributeName().isEmpty() ? attribute : rangeKey.attributeName();
                    model.rangeKey = attribute;
                } else if (indexRangeKey != null) {
                    attribute = indexRangeKey.attributeName().isEmpty() ? attribute : indexRangeKey.attributeName();
                    model.indexRangeKeys.put(indexRangeKey.localSecondaryIndexName(), attribute);
                } else if (named != null && !named.attributeName().isEmpty()) {
                    attribute = named.attributeName();
                }
                model.properties.put(attribute, new Method[]{getter, setter});
            }
            if (model.hashKey == null) {
                throw new AmazonServiceException("Class " + clazz.getName() + " has no @DynamoDBHashKey");
            }
            return model;
        }
    }
}
