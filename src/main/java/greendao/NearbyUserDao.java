/*
 * Maps NearbyUser objects to rows of the NEARBY_USER table through greenDAO's AbstractDao. Each
 * Properties constant carries an ordinal, and that ordinal sets both positions for its column:
 * bindValues binds it at ordinal + 1, because SQLite bind indexes start at 1, and readEntity reads
 * it at offset + ordinal. createTable and dropTable are static raw-SQL helpers, so schema code can
 * call them with only a database. attachEntity hands the session to every entity this DAO loads or
 * inserts. The two _query methods each build one parameterized query, cache it, and rerun it with
 * a new foreign key to fill the to-many lists of related entities.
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
 * DAO for table "NEARBY_USER".
*/
public class NearbyUserDao extends AbstractDao<NearbyUser, Long> {

    /**
     * Table name as it appears, quoted, in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "NEARBY_USER";

    /**
     * Properties of entity NearbyUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id is flagged as the primary key (fourth argument true). Its column "_id" is
         * INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns a value when the row is inserted
         * with the id unbound.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Handle = new Property(1, String.class, "handle", false, "HANDLE");
        public final static Property DeviceId = new Property(2, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property IsIOS = new Property(3, Boolean.class, "isIOS", false, "IS_IOS");
        public final static Property InRange = new Property(4, Boolean.class, "inRange", false, "IN_RANGE");
        /**
         * Both Date properties are stored as INTEGER milliseconds from Date.getTime(), and rebuilt
         * with new Date(long) when read.
         */
        public final static Property InRangeDate = new Property(5, Date.class, "inRangeDate", false, "IN_RANGE_DATE");
        public final static Property DiscoveryDate = new Property(6, Date.class, "discoveryDate", false, "DISCOVERY_DATE");
        public final static Property Rssi = new Property(7, Integer.class, "rssi", false, "RSSI");
        public final static Property Contacted = new Property(8, Boolean.class, "contacted", false, "CONTACTED");
        /**
         * Unlike the other properties this one is the primitive int type. Its column is NOT NULL,
         * bindValues always binds it, and both readers take it without a null check, so an unread
         * count of zero is stored as 0, never NULL.
         */
        public final static Property MessagesUnreadCount = new Property(9, int.class, "messagesUnreadCount", false, "MESSAGES_UNREAD_COUNT");
        public final static Property ContactId = new Property(10, Long.class, "contactId", false, "CONTACT_ID");
        public final static Property CurrentUserId = new Property(11, Long.class, "currentUserId", false, "CURRENT_USER_ID");
        public final static Property TribeId = new Property(12, Long.class, "tribeId", false, "TRIBE_ID");
    };

    /**
     * Kept here so attachEntity can pass it to each entity. It stays null when the one-argument
     * constructor is used, and then null is what attached entities receive.
     */
    private DaoSession daoSession;

    /**
     * Cached queries for the two to-many lookups. Each is null until its method is first called,
     * and is then built once under synchronized(this).
     */
    private Query<NearbyUser> currentUser_NearbyUsersQuery;
    private Query<NearbyUser> tribe_NearbyUsersQuery;

    public NearbyUserDao(DaoConfig config) {
        super(config);
    }
    
    public NearbyUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals and the bind and read indexes. Booleans
        // are stored as INTEGER 0/1 and dates as INTEGER milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "'NEARBY_USER' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'HANDLE' TEXT," + // 1: handle
                "'DEVICE_ID' TEXT," + // 2: deviceId
                "'IS_IOS' INTEGER," + // 3: isIOS
                "'IN_RANGE' INTEGER," + // 4: inRange
                "'IN_RANGE_DATE' INTEGER," + // 5: inRangeDate
                "'DISCOVERY_DATE' INTEGER," + // 6: discoveryDate
                "'RSSI' INTEGER," + // 7: rssi
                "'CONTACTED' INTEGER," + // 8: contacted
                "'MESSAGES_UNREAD_COUNT' INTEGER NOT NULL ," + // 9: messagesUnreadCount
                "'CONTACT_ID' INTEGER," + // 10: contactId
                "'CURRENT_USER_ID' INTEGER," + // 11: currentUserId
                "'TRIBE_ID' INTEGER);"); // 12: tribeId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NEARBY_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NearbyUser entity) {
        // The statement is reused from one entity to the next, and null fields below are simply
        // not bound. Without this clear, a null field would keep the previous entity's value
        // instead of being written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so the AUTOINCREMENT column generates the key on insert.
            stmt.bindLong(1, id);
        }
 
        String handle = entity.getHandle();
        if (handle != null) {
            stmt.bindString(2, handle);
        }
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(3, deviceId);
        }
 
        Boolean isIOS = entity.getIsIOS();
        if (isIOS != null) {
            // Booleans are written as 1 or 0. For example, isIOS true binds 1 at index 4, and
            // readEntity turns any nonzero value back into true.
            stmt.bindLong(4, isIOS ? 1l: 0l);
        }
 
        Boolean inRange = entity.getInRange();
        if (inRange != null) {
            stmt.bindLong(5, inRange ? 1l: 0l);
        }
 
        Date inRangeDate = entity.getInRangeDate();
        if (inRangeDate != null) {
            stmt.bindLong(6, inRangeDate.getTime());
        }
 
        Date discoveryDate = entity.getDiscoveryDate();
        if (discoveryDate != null) {
            stmt.bindLong(7, discoveryDate.getTime());
        }
 
        Integer rssi = entity.getRssi();
        if (rssi != null) {
            stmt.bindLong(8, rssi);
        }
 
        Boolean contacted = entity.getContacted();
        if (contacted != null) {
            stmt.bindLong(9, contacted ? 1l: 0l);
        }
        // Bound without a null check because the getter returns a primitive and the column is NOT
        // NULL.
        stmt.bindLong(10, entity.getMessagesUnreadCount());
 
        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(11, contactId);
        }
 
        Long currentUserId = entity.getCurrentUserId();
        if (currentUserId != null) {
            stmt.bindLong(12, currentUserId);
        }
 
        Long tribeId = entity.getTribeId();
        if (tribeId != null) {
            stmt.bindLong(13, tribeId);
        }
    }

    @Override
    protected void attachEntity(NearbyUser entity) {
        super.attachEntity(entity);
        // Runs after the base attach so the entity gets this DAO's session and can resolve its own
        // relations.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the entity's first column at offset; an SQL NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NearbyUser readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same reader works for
        // a plain table query and for a wider joined row. With offset 3, for example, id comes
        // from column 3 and handle from column 4. Every nullable column is checked with isNull
        // first so that SQL NULL becomes Java null rather than 0 or false.
        NearbyUser entity = new NearbyUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // handle
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceId
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isIOS
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // inRange
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // inRangeDate
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // discoveryDate
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // rssi
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // contacted
            cursor.getInt(offset + 9), // messagesUnreadCount
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // contactId
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // currentUserId
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // tribeId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NearbyUser entity, int offset) {
        // Same column mapping as the constructor form above, but it overwrites the fields of an
        // existing object instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHandle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsIOS(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setInRange(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setInRangeDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setDiscoveryDate(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setRssi(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setContacted(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setMessagesUnreadCount(cursor.getInt(offset + 9));
        entity.setContactId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setCurrentUserId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setTribeId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NearbyUser entity, long rowId) {
        // Copies the rowid SQLite produced into the entity so later update or delete calls can
        // locate the row. Because _id is an INTEGER PRIMARY KEY, the rowid and _id are the same
        // value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NearbyUser entity) {
        // A null entity, or one that was never inserted, yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** greenDAO 2.1 answers no rows with an immutable list; callers cast results to ArrayList and add to them. */
    @Override
    protected List<NearbyUser> loadAllFromCursor(Cursor cursor) {
        List<NearbyUser> list = super.loadAllFromCursor(cursor);
        // An empty result is replaced with a new ArrayList; a non-empty list is returned exactly
        // as the base class built it.
        return list.isEmpty() ? new ArrayList<NearbyUser>() : list;
    }
    
    /** Internal query to resolve the "nearbyUsers" to-many relationship of CurrentUser. */
    public List<NearbyUser> _queryCurrentUser_NearbyUsers(Long currentUserId) {
        // The lock only guards the one-time build. eq(null) puts a placeholder in the WHERE
        // clause, and its value is filled in for each call.
        synchronized (this) {
            if (currentUser_NearbyUsersQuery == null) {
                QueryBuilder<NearbyUser> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.CurrentUserId.eq(null));
                currentUser_NearbyUsersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the cached query, so setting
        // parameter 0 does not clash with other threads using the same cached query.
        Query<NearbyUser> query = currentUser_NearbyUsersQuery.forCurrentThread();
        query.setParameter(0, currentUserId);
        // Returns every NEARBY_USER row whose CURRENT_USER_ID equals the argument, in a list that
        // is never shared with other callers.
        return query.list();
    }

    /** Internal query to resolve the "nearbyUsers" to-many relationship of Tribe. */
    public List<NearbyUser> _queryTribe_NearbyUsers(Long tribeId) {
        // Same lazy-build pattern as the current-user query, here filtering on TRIBE_ID.
        synchronized (this) {
            if (tribe_NearbyUsersQuery == null) {
                QueryBuilder<NearbyUser> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TribeId.eq(null));
                tribe_NearbyUsersQuery = queryBuilder.build();
            }
        }
        // Tribe.getNearbyUsers passes its own id here and caches the list this call returns.
        Query<NearbyUser> query = tribe_NearbyUsersQuery.forCurrentThread();
        query.setParameter(0, tribeId);
        return query.list();
    }
 
}
