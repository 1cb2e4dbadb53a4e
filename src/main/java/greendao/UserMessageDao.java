/*
 * Maps UserMessage objects to rows of the USER_MESSAGE table for greenDAO, and rows back to
 * objects. Column positions are fixed by the Properties ordinals: createTable lays the columns out
 * in that order, bindValues fills statement slots at ordinal plus one, and both readEntity methods
 * read cursor columns at offset plus ordinal, so all four must change together. After an insert
 * with no id, updateKeyAfterInsert copies the new row id into the entity.
 * _queryNearbyUser_Messages lazily builds one shared query that lists a nearby user's messages by
 * their foreign key.
 */
package greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 * DAO for table "USER_MESSAGE".
*/
public class UserMessageDao extends AbstractDao<UserMessage, Long> {

    public static final String TABLENAME = "USER_MESSAGE";

    /**
     * Properties of entity UserMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column _id; each property's ordinal is also its zero-based
         * column index when reading and one less than its bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Properties with primitive types (messageId, sentByCurrentUser, type) map to NOT NULL
         * columns and are bound unconditionally; wrapper and reference types may be null and map
         * to nullable columns.
         */
        public final static Property MessageId = new Property(1, int.class, "messageId", false, "MESSAGE_ID");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        public final static Property Date = new Property(3, Date.class, "date", false, "DATE");
        public final static Property SentByCurrentUser = new Property(4, boolean.class, "sentByCurrentUser", false, "SENT_BY_CURRENT_USER");
        public final static Property IsImage = new Property(5, Boolean.class, "isImage", false, "IS_IMAGE");
        public final static Property ImageId = new Property(6, String.class, "imageId", false, "IMAGE_ID");
        public final static Property Type = new Property(7, int.class, "type", false, "TYPE");
        public final static Property ImageData = new Property(8, byte[].class, "imageData", false, "IMAGE_DATA");
        public final static Property LastMessageInRow = new Property(9, Boolean.class, "lastMessageInRow", false, "LAST_MESSAGE_IN_ROW");
        public final static Property HasBeenSent = new Property(10, Boolean.class, "hasBeenSent", false, "HAS_BEEN_SENT");
        public final static Property ErrorCode = new Property(11, Integer.class, "errorCode", false, "ERROR_CODE");
        public final static Property NearbyUserId = new Property(12, Long.class, "nearbyUserId", false, "NEARBY_USER_ID");
    };

    /**
     * Cached query for a nearby user's messages, null until the first call to
     * _queryNearbyUser_Messages builds it under this DAO's monitor.
     */
    private Query<UserMessage> nearbyUser_MessagesQuery;

    public UserMessageDao(DaoConfig config) {
        super(config);
    }
    
    public UserMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'USER_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MESSAGE_ID' INTEGER NOT NULL ," + // 1: messageId
                "'TEXT' TEXT," + // 2: text
                "'DATE' INTEGER," + // 3: date
                "'SENT_BY_CURRENT_USER' INTEGER NOT NULL ," + // 4: sentByCurrentUser
                "'IS_IMAGE' INTEGER," + // 5: isImage
                "'IMAGE_ID' TEXT," + // 6: imageId
                "'TYPE' INTEGER NOT NULL ," + // 7: type
                "'IMAGE_DATA' BLOB," + // 8: imageData
                "'LAST_MESSAGE_IN_ROW' INTEGER," + // 9: lastMessageInRow
                "'HAS_BEEN_SENT' INTEGER," + // 10: hasBeenSent
                "'ERROR_CODE' INTEGER," + // 11: errorCode
                "'NEARBY_USER_ID' INTEGER);"); // 12: nearbyUserId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserMessage entity) {
        // The compiled statement is reused across entities, so earlier values are cleared first;
        // any field skipped below because it is null then goes in as SQL NULL rather than the
        // previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so it is NULL and the AUTOINCREMENT key picks the
            // next row id.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMessageId());
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(3, text);
        }
 
        Date date = entity.getDate();
        if (date != null) {
            // Dates are stored as milliseconds since the epoch: a Date 1500 ms after the epoch is
            // stored as 1500.
            stmt.bindLong(4, date.getTime());
        }
        // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(5, entity.getSentByCurrentUser() ? 1l: 0l);
 
        Boolean isImage = entity.getIsImage();
        if (isImage != null) {
            stmt.bindLong(6, isImage ? 1l: 0l);
        }
 
        String imageId = entity.getImageId();
        if (imageId != null) {
            stmt.bindString(7, imageId);
        }
        stmt.bindLong(8, entity.getType());
 
        byte[] imageData = entity.getImageData();
        if (imageData != null) {
            stmt.bindBlob(9, imageData);
        }
 
        Boolean lastMessageInRow = entity.getLastMessageInRow();
        if (lastMessageInRow != null) {
            stmt.bindLong(10, lastMessageInRow ? 1l: 0l);
        }
 
        Boolean hasBeenSent = entity.getHasBeenSent();
        if (hasBeenSent != null) {
            stmt.bindLong(11, hasBeenSent ? 1l: 0l);
        }
 
        Integer errorCode = entity.getErrorCode();
        if (errorCode != null) {
            stmt.bindLong(12, errorCode);
        }
 
        Long nearbyUserId = entity.getNearbyUserId();
        if (nearbyUserId != null) {
            stmt.bindLong(13, nearbyUserId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column holding _id, so rows from a query with other columns in
        // front can still be read.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserMessage readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull before reading, so a NULL comes back as null
        // rather than a number; the three NOT NULL columns are read directly.
        UserMessage entity = new UserMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // text
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // date
            cursor.getShort(offset + 4) != 0, // sentByCurrentUser
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isImage
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // imageId
            cursor.getInt(offset + 7), // type
            cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8), // imageData
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // lastMessageInRow
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // hasBeenSent
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // errorCode
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // nearbyUserId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserMessage entity, int offset) {
        // Refreshes an existing entity in place, using the same column mapping as the constructor
        // path above; the two must stay in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.getInt(offset + 1));
        entity.setText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setSentByCurrentUser(cursor.getShort(offset + 4) != 0);
        entity.setIsImage(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setImageId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.getInt(offset + 7));
        entity.setImageData(cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8));
        entity.setLastMessageInRow(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setHasBeenSent(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setErrorCode(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setNearbyUserId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UserMessage entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so an entity inserted with a
        // null id carries its key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserMessage entity) {
        // A null entity has no key, so null is returned instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update existing rows of this entity.
        return true;
    }
    
    /** greenDAO 2.1 answers no rows with an immutable list; callers cast results to ArrayList and add to them. */
    @Override
    protected List<UserMessage> loadAllFromCursor(Cursor cursor) {
        List<UserMessage> list = super.loadAllFromCursor(cursor);
        // Each empty result gets its own new ArrayList, so rows one caller adds never appear in
        // another caller's list.
        return list.isEmpty() ? new ArrayList<UserMessage>() : list;
    }
    
    /** Internal query to resolve the "messages" to-many relationship of NearbyUser. */
    public List<UserMessage> _queryNearbyUser_Messages(Long nearbyUserId) {
        // Only building the query is synchronized; two threads arriving at once still end up
        // sharing a single Query.
        synchronized (this) {
            if (nearbyUser_MessagesQuery == null) {
                QueryBuilder<UserMessage> queryBuilder = queryBuilder();
                // eq(null) puts a parameter placeholder into the WHERE clause; setParameter(0,
                // ...) fills it on each call.
                queryBuilder.where(Properties.NearbyUserId.eq(null));
                // Ordering by the autoincrement _id returns a user's messages in insertion order.
                queryBuilder.orderRaw("T.'_id' ASC");
                nearbyUser_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy of the shared query, so setting the
        // parameter here cannot change another thread's pending query.
        Query<UserMessage> query = nearbyUser_MessagesQuery.forCurrentThread();
        query.setParameter(0, nearbyUserId);
        return query.list();
    }

}
