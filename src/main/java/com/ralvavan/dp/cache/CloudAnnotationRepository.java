/*
 * Stores reader annotations in the DynamoDB table "Annotations" through a DynamoDBMapper, behind
 * the generic repository interface whose methods delegate to the item methods below. Any
 * IAnnotation is turned into an AnnotationItem by AnnotationMapper before it is saved or deleted.
 * On that item, the hash key "parent" is userId#issueId, the range key is "item_id", and
 * modification_date is the range key of a local secondary index. find translates criteria into a
 * query expression, and it falls back to a full table scan when no criteria are given. Type and
 * colour are persisted in encoded forms, a one-byte array and a hex string, which the setters keep
 * in step with the plain values.
 */
package com.ralvavan.dp.cache;

import android.graphics.PointF;
import android.text.TextUtils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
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
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.IItems;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.dao.IMapper;
import com.ralvavan.utils.dao.IQueryCondition;
import com.ralvavan.utils.dao.IRepository;
import com.ralvavan.utils.dao.ObjectCriteria;
import com.ralvavan.utils.dao.QueryCondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudAnnotationRepository implements IRepository<IAnnotation> {

    /**
     * Converts foreign IAnnotation implementations into AnnotationItem, or passes an
     * AnnotationItem through unchanged.
     */
    AnnotationMapper mapper = new AnnotationMapper();
    /**
     * Built once from the client given to the constructor, and used for every query, scan, save
     * and delete.
     */
    DynamoDBMapper dynamoMapper;
    @Override
    public IAnnotation create() {
        return newItem();
    }
    @Override
    public boolean delete(IAnnotation object) {
        return deleteItem(object);
    }
    @Override
    public IAnnotation findOneById(String id) {
        return findItemById(id);
    }
    @Override
    public boolean save(IAnnotation object) {
        return saveItem(object);
    }

    public CloudAnnotationRepository(AmazonDynamoDBClient dynamoDBClient) {
        dynamoMapper = new DynamoDBMapper(dynamoDBClient);
    }

    @Override
    public List<IAnnotation> find(ObjectCriteria objectCriteria) {
        List<IAnnotation> annotations;

        // Null or empty criteria trigger a scan of the whole table through getAll. In that case
        // the result can be null if the service call failed.
        if (objectCriteria == null || objectCriteria.getConditions().size() == 0) {
            annotations = getAll();
        }
        else {
            List<IQueryCondition> conditions = objectCriteria.getConditions();
            DynamoDBQueryExpression<AnnotationItem> queryExpression = new DynamoDBQueryExpression<AnnotationItem>();
            // Each condition gets a fresh hash-key holder and Condition. "parent" sets the hash
            // key, so with several such conditions the last one wins. "id" constrains item_id as a
            // string. "modification_date" switches the query to the local index and compares as a
            // number. Any other attribute becomes a post-query filter.
            for (IQueryCondition condition: conditions) {
                AnnotationItem hashKeyValues = new AnnotationItem();
                Condition rangeKeyCondition = new Condition();
                if (condition.getAttributeName().equals("parent")) {
                    // The parent value must split into exactly two parts. Otherwise both key
                    // fields stay null and the hash key reads "null#null".
                    hashKeyValues.parseCompositeId(condition.getValue().toString());
                    queryExpression.withHashKeyValues(hashKeyValues);
                }
                else if (condition.getAttributeName().equals("id")) {
                    rangeKeyCondition.withComparisonOperator(condition.getComparator()).withAttributeValueList(new AttributeValue().withS(condition.getValue().toString()));
                    queryExpression.withRangeKeyCondition("item_id", rangeKeyCondition);
                }
                else if (condition.getAttributeName().equals("modification_date")) {
                    rangeKeyCondition.withComparisonOperator(condition.getComparator()).withAttributeValueList(new AttributeValue().withN(condition.getValue().toString()));
                    // Selecting the index makes modification_date the range key of this query in
                    // place of item_id.
                    queryExpression.withIndexName("modification_date-index").withRangeKeyCondition(condition.getAttributeName(), rangeKeyCondition);
                }
                else {
                    // The Java type of the value picks the DynamoDB type. For example, the String
                    // "abc" is sent as S "abc", while the Integer 3 is sent as N "3".
                    if (condition.getValue() instanceof String) {
                        rangeKeyCondition.withComparisonOperator(condition.getComparator()).withAttributeValueList(new AttributeValue().withS(condition.getValue().toString()));
                    }
                    else {
                        rangeKeyCondition.withComparisonOperator(condition.getComparator()).withAttributeValueList(new AttributeValue().withN(condition.getValue().toString()));
                    }
                    queryExpression.withQueryFilterEntry(condition.getAttributeName(), rangeKeyCondition);
                }
            }

            // Unlike getAll, service errors from the query are not caught here and propagate to
            // the caller. Copying into an ArrayList iterates the paginated list, so every page is
            // fetched before returning.
            PaginatedQueryList<AnnotationItem> queryList = dynamoMapper.query(AnnotationItem.class, queryExpression);
            annotations = new ArrayList<IAnnotation>(queryList);
        }
        return annotations;
    }

    @Override
    public List<IAnnotation> getAll() {
        // A scan with no filter reads every item in the table. An AmazonServiceException is
        // printed and null is returned, and other exceptions propagate.
        DynamoDBScanExpression expression = new DynamoDBScanExpression();
        ArrayList<IAnnotation> result = null;
        try {
            PaginatedScanList<AnnotationItem> queryList = dynamoMapper.scan(AnnotationItem.class, expression);
            result = new ArrayList<IAnnotation>(queryList);
        }catch (AmazonServiceException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true whenever the mapper's save returns without throwing. Failures reach the caller
     * only as exceptions.
     */
    public boolean saveItem(IAnnotation annotation) {
        AnnotationItem item = mapper.toItem(annotation);
        dynamoMapper.save(item);
        return true;
    }


    /**
     * The delete is addressed by the item's parent and item_id keys, so those must be set on the
     * annotation.
     */
    public boolean deleteItem(IAnnotation annotation) {
        AnnotationItem item = mapper.toItem(annotation);
        dynamoMapper.delete(item);
        return true;

    }

    /**
     * The id is userId#issueId#itemId: the hash key, then the range key (which may hold '#').
     */
    public IAnnotation findItemById(String id) {
        // The limit of three keeps any further '#' in the range key. For example, "u1#i2#a#b"
        // gives parent "u1#i2" and id "a#b". An id with fewer than two '#' makes ids[2] throw
        // ArrayIndexOutOfBoundsException.
        final String[] ids = id.split("#", 3);
        // An anonymous ObjectCriteria subclass whose instance initializer adds the two equality
        // conditions. The query then returns the first match, or null when nothing matches.
        ObjectCriteria criteria = new ObjectCriteria(){
            {
                add(new QueryCondition("parent", "EQ", ids[0] + "#" + ids[1]));
                add(new QueryCondition("id", "EQ", ids[2]));
            }
        };

        List<IAnnotation> annotations = find(criteria);
        return (annotations.size() > 0)?annotations.get(0):null;
    }

    public IAnnotation newItem() {
        return new AnnotationItem();
    }


    /**
     * This table annotation, not the "Items" one on ItemBase, decides where annotation items are
     * stored.
     */
    @DynamoDBTable(tableName = "Annotations")
    public static class AnnotationItem extends ItemBase implements IAnnotation {

        /**
         * Kept only in memory. DynamoDB sees it through the typeBytes attribute, which setType
         * updates.
         */
        private AnnotationTypeEnum type;
        private String text;
        private int color;

        /**
         * Defaults of a zero type byte and fully transparent black, so an item never written
         * through the setters still has values for the "type" and "color" attributes.
         */
        private byte[] typeBytes = new byte[]{0};
        private String colorHex = "#00000000";
        private Set<String> tags = new HashSet<String>();
        /**
         * Always two points. setSelectionPoints copies into this array and never replaces it.
         */
        private PointF[] selectionPoints = new PointF[]{new PointF(), new PointF()};

        @Override
        @DynamoDBIgnore
        public AnnotationTypeEnum getType() {
            return type;
        }
        @Override
        public void setType(AnnotationTypeEnum type) {
            this.type = type;
            typeBytes[0] = (byte)type.getValue();
        }
        @Override
        @DynamoDBIgnore
        public int getColor() {
            return color;
        }
        @Override
        public void setColor(int color) {
            this.color = color;
            // %08X pads to eight hex digits, and a negative int prints as its unsigned 32-bit
            // form. For example, the int 0x0000FF00 becomes "#0000FF00".
            this.colorHex = String.format("#%08X", (ColorUtils.ARGToRGBA(this.color) & 0xFFFFFFFF));
        }
        @DynamoDBAttribute(attributeName = "type")
        public byte[] getTypeBytes() {
            return typeBytes;
        }
        public void setTypeBytes(byte[] typeBytes) {
            // The passed array is not kept. setType rewrites byte zero of the existing typeBytes
            // array.
            setType(AnnotationTypeEnum.fromInt(typeBytes[0]));
        }
        @DynamoDBAttribute(attributeName = "color")
        public String getColorHex() {
            return colorHex;
        }
        public void setColorHex(String colorHex) {
            // substring(1) drops the '#'. Long.parseLong accepts values above 0x7FFFFFFF, and the
            // int cast keeps the low 32 bits.
            int rgba = (int) Long.parseLong(colorHex.substring(1), 16);
            // Rotates the last byte to the front before handing the value to setColor. For
            // example, "#11223344" gives 0x44112233. setColor then recomputes colorHex from that
            // value.
            setColor((rgba >>> 8) | (rgba << 24));
        }
        @Override
        @DynamoDBIgnore
        public PointF[] getSelectionPoints() {
            return selectionPoints;
        }
        @Override
        public void setSelectionPoints(PointF[] selectionPoints) {
            // An array of any other length is ignored without error. The copy moves the PointF
            // references, not copies of the points.
            if (selectionPoints.length == 2) {
                System.arraycopy(selectionPoints, 0, this.selectionPoints, 0, this.selectionPoints.length);
            }
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }

        @Override
        @DynamoDBAttribute(attributeName = "selected_text")
        public String getText() {
            return text;
        }

    }

    /**
     * Carries the key, date and text fields shared by stored items. DynamoDB attributes are
     * declared on the getters. userId and issueId are ignored as attributes and persist only
     * through the composite "parent" key.
     */
    @DynamoDBTable(tableName = "Items")
    public static class ItemBase implements IItems {
        protected String userId;
        protected String issueId;
        protected String id;
        private String note;
        private String path;
        private String title;
        private String metadata;
        /**
         * A date of zero means unset. A deletedDate above zero marks the item as deleted.
         */
        private Long modificationDate = 0L;
        private Long creationDate = 0L;
        private Long deletedDate = 0L;
        private ReaderLocation location = null;

        /**
         * split without a limit drops trailing empty parts, and exactly two parts are required.
         * For example, "u1#i2" sets both fields, while "u1", "u1#i2#x" or an empty value leave
         * them unchanged.
         */
        public void parseCompositeId(String compositeId) {
            if (TextUtils.isEmpty(compositeId) == false) {
                String[] ids = compositeId.split("#");
                if (ids.length == 2) {
                    userId = ids[0];
                    issueId = ids[1];
                }
            }
        }

        /**
         * The hash key, "userId#issueId".
         */
        @DynamoDBHashKey(attributeName = "parent")
        public String getCompositeId() {
            // Fields that were never set render as "null", for example "null#i2".
            return userId + "#" + issueId;
        }
        /**
         * Called by the mapper when it loads an item, so the parent key is what fills userId and
         * issueId.
         */
        public void setCompositeId(String compositeId) {
            parseCompositeId(compositeId);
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
        @DynamoDBIgnore
        public String getIssueId() {
            return issueId;
        }
        @Override
        public void setIssueId(String issueId) {
            this.issueId = issueId;
        }
        @Override
        @DynamoDBRangeKey(attributeName = "item_id")
        public String getId() {
            return id;
        }
        @Override
        public void setId(String id) {
            this.id = id;
        }
        @Override
        @DynamoDBAttribute(attributeName = "creation_date")
        public Long getCreationDate() {
            return creationDate;
        }
        @Override
        public void setCreationDate(Long date) {
            this.creationDate = date;
        }
        @Override
        @DynamoDBIndexRangeKey(attributeName = "modification_date", localSecondaryIndexName = "modification_date-index")
        public Long getModificationDate() {
            return modificationDate;
        }
        @Override
        public void setModificationDate(Long date) {
            // While the item is deleted, the deletion date follows each new modification date.
            modificationDate = date;
            if (isDeleted()) {
                deletedDate = modificationDate;
            }
        }
        @Override
        @DynamoDBAttribute(attributeName = "note")
        public String getNote() {
            return note;
        }
        @Override
        public void setNote(String note) {
            this.note = note;
        }
        @Override
        @DynamoDBAttribute(attributeName = "reference")
        public String getPath() {
            return path;
        }
        @Override
        public void setPath(String path) {
            this.path = path;
        }
        @Override
        @DynamoDBAttribute(attributeName = "title")
        public String getTitle() {
            return title;
        }
        @Override
        public void setTitle(String title) {
            this.title = title;
        }
        @Override
        public boolean equals(Object o) {
            // Identity is checked first. Otherwise any IItems with the same id counts as equal,
            // whatever its parent key, and a null id here throws NullPointerException.
            boolean result = super.equals(o);
            if (!result) {
                if (o instanceof IItems) {
                    result = getId().equals(((IItems)o).getId());
                }
            }

            return result;
        }
        @DynamoDBAttribute(attributeName = "deleted_date")
        public Long getDeletedDate() {
            return deletedDate;
        }
        public void setDeletedDate(Long deletedDate) {
            this.deletedDate = deletedDate;
        }
        @Override
        @DynamoDBIgnore
        public boolean isDeleted() {
            // Null or zero means the item is not deleted.
            return deletedDate != null && deletedDate > 0;
        }
        @Override
        public void isDeleted(boolean deleted) {
            // Marking deleted copies the current modificationDate. If that date is still 0,
            // deletedDate stays 0 and the item still reads as not deleted.
            if (deleted) {
                deletedDate = modificationDate;
            }
            else {
                deletedDate = 0L;
            }
        }
        @Override
        public void setMetadata(String metadata) {
            this.metadata = metadata;
        }
        @Override
        @DynamoDBAttribute(attributeName = "metadata")
        public String getMetadata() {
            return metadata;
        }
        @Override
        @DynamoDBIgnore
        public ReaderLocation getLocation() {
            // Built once from path on first access. A later change to path does not rebuild it,
            // and an empty path gives null.
            if (location == null && !TextUtils.isEmpty(path)) {
                location = ReaderLocation.createReaderLocation(0);
                location.setLocation(path);
            }

            return location;
        }

    }

    /**
     * Maps any IAnnotation onto an AnnotationItem, for saving and deleting through DynamoDBMapper.
     */
    static class AnnotationMapper implements IMapper {
        @Override
        public Object convert(Object obj) {
            return toItem(((IAnnotation)obj));
        }

        public AnnotationItem toItem(IAnnotation entry) {
            // An AnnotationItem is returned as the same instance, not a copy, so later changes to
            // the argument affect what gets saved.
            if (entry instanceof AnnotationItem) {
                return (AnnotationItem) entry;
            }
            AnnotationItem item = new AnnotationItem();
            item.setId(entry.getId());
            // userId and issueId together form the "parent" hash key of the copy.
            item.setIssueId(entry.getIssueId());
            item.setText(entry.getText());
            item.setMetadata(entry.getMetadata());
            item.setUserId(entry.getUserId());
            item.setTitle(entry.getTitle());
            item.setNote(entry.getNote());
            item.setPath(entry.getPath());
            // Copied only when the source has exactly two points. Otherwise the default zero
            // points remain.
            item.setSelectionPoints(entry.getSelectionPoints());
            item.setType(entry.getType());
            item.setColor(entry.getColor());
            item.setCreationDate(entry.getCreationDate());
            item.setModificationDate(entry.getModificationDate());
            // After the modification date, which dates the deletion.
            item.isDeleted(entry.isDeleted());
            item.setNote(entry.getNote());
            item.setTitle(entry.getTitle());
            return item;
        }
    }

}
