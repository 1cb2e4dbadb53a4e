/*
 * Maps NearbyUserTribeData objects to rows of the NEARBY_USER_TRIBE_DATA table through greenDAO's
 * AbstractDao. Each Properties ordinal fixes where a column appears in the CREATE statement, which
 * bind index bindValues uses (ordinal + 1) and which cursor column readEntity reads (offset +
 * ordinal). attachEntity gives each loaded or inserted entity this DAO's session, which its
 * getTribe and its delete, update and refresh methods need. Two cached, parameterized queries
 * return the rows for one nearby user or for one tribe. Tribe.getNearbyUserTribeData calls the
 * tribe query to fill its list.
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
import java.util.List;

/** 
 * DAO for table "NEARBY_USER_TRIBE_DATA".
*/
public class NearbyUserTribeDataDao extends AbstractDao<NearbyUserTribeData, Long> {

    public static final String TABLENAME = "NEARBY_USER_TRIBE_DATA";

    /**
     * Properties of entity NearbyUserTribeData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id is flagged as the primary key. Its "_id" column autoincrements, so an entity
         * inserted with a null id receives its key from SQLite.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TribeId = new Property(1, Long.class, "tribeId", false, "TRIBE_ID");
        public final static Property NearbyUserId = new Property(2, Long.class, "nearbyUserId", false, "NEARBY_USER_ID");
        /**
         * Both like flags are nullable Booleans stored as INTEGER 1/0, and NULL when unset.
         */
        public final static Property IsLiked = new Property(3, Boolean.class, "isLiked", false, "IS_LIKED");
        public final static Property IsLikedByCurrentUser = new Property(4, Boolean.class, "isLikedByCurrentUser", false, "IS_LIKED_BY_CURRENT_USER");
        /**
         * Free JSON text stored as-is; this DAO never parses it.
         */
        public final static Property StatusArray = new Property(5, String.class, "statusArray", false, "STATUS_ARRAY");
    };

    /**
     * Given to every attached entity. It stays null when the one-argument constructor is used.
     */
    private DaoSession daoSession;

    /**
     * Built on first use under synchronized(this), then reused for every later lookup.
     */
    private Query<NearbyUserTribeData> nearbyUser_UserTribeDataQuery;
    private Query<NearbyUserTribeData> tribe_NearbyUserTribeDataQuery;

    public NearbyUserTribeDataDao(DaoConfig config) {
        super(config);
    }
    
    public NearbyUserTribeDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id is nullable, so a row can exist with only its key set.
        db.execSQL("CREATE TABLE " + constraint + "'NEARBY_USER_TRIBE_DATA' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TRIBE_ID' INTEGER," + // 1: tribeId
                "'NEARBY_USER_ID' INTEGER," + // 2: nearbyUserId
                "'IS_LIKED' INTEGER," + // 3: isLiked
                "'IS_LIKED_BY_CURRENT_USER' INTEGER," + // 4: isLikedByCurrentUser
                "'STATUS_ARRAY' TEXT);"); // 5: statusArray
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NEARBY_USER_TRIBE_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NearbyUserTribeData entity) {
        // Needed because the statement is reused: a null field below is left unbound, and without
        // the clear it would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Leaving a null id unbound lets AUTOINCREMENT pick the key on insert.
            stmt.bindLong(1, id);
        }
 
        Long tribeId = entity.getTribeId();
        if (tribeId != null) {
            stmt.bindLong(2, tribeId);
        }
 
        Long nearbyUserId = entity.getNearbyUserId();
        if (nearbyUserId != null) {
            stmt.bindLong(3, nearbyUserId);
        }
 
        Boolean isLiked = entity.getIsLiked();
        if (isLiked != null) {
            // true is written as 1 and false as 0; on read, any nonzero value becomes true.
            stmt.bindLong(4, isLiked ? 1l: 0l);
        }
 
        Boolean isLikedByCurrentUser = entity.getIsLikedByCurrentUser();
        if (isLikedByCurrentUser != null) {
            stmt.bindLong(5, isLikedByCurrentUser ? 1l: 0l);
        }
 
        String statusArray = entity.getStatusArray();
        if (statusArray != null) {
            // Written as the exact text held by the entity.
            stmt.bindString(6, statusArray);
        }
    }

    @Override
    protected void attachEntity(NearbyUserTribeData entity) {
        super.attachEntity(entity);
        // Without this step the entity's myDao stays null, and its delete, update and refresh
        // throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns in the cursor, at offset; an SQL NULL
        // there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NearbyUserTribeData readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward, so with offset 6 in a joined row, tribeId comes
        // from column 7. Each isNull check keeps an SQL NULL as Java null instead of 0 or false.
        NearbyUserTribeData entity = new NearbyUserTribeData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // tribeId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // nearbyUserId
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isLiked
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isLikedByCurrentUser
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // statusArray
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NearbyUserTribeData entity, int offset) {
        // Refills an existing object in place, using the same column mapping as the constructor
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTribeId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setNearbyUserId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setIsLiked(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setIsLikedByCurrentUser(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setStatusArray(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NearbyUserTribeData entity, long rowId) {
        // Writes the new rowid back into the entity; because _id is an INTEGER PRIMARY KEY, the
        // rowid equals _id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NearbyUserTribeData entity) {
        // Returns null for a null entity, and also for one that has not been inserted yet.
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
    protected List<NearbyUserTribeData> loadAllFromCursor(Cursor cursor) {
        List<NearbyUserTribeData> list = super.loadAllFromCursor(cursor);
        // Only an empty result is replaced, with a new ArrayList; other lists pass through
        // unchanged.
        return list.isEmpty() ? new ArrayList<NearbyUserTribeData>() : list;
    }
    
    /** Internal query to resolve the "userTribeData" to-many relationship of NearbyUser. */
    public List<NearbyUserTribeData> _queryNearbyUser_UserTribeData(Long nearbyUserId) {
        // Only the one-time creation of the shared query is locked. eq(null) leaves a placeholder
        // for the key.
        synchronized (this) {
            if (nearbyUser_UserTribeDataQuery == null) {
                QueryBuilder<NearbyUserTribeData> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.NearbyUserId.eq(null));
                nearbyUser_UserTribeDataQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query copy for this thread, so the parameter set next affects
        // only this call.
        Query<NearbyUserTribeData> query = nearbyUser_UserTribeDataQuery.forCurrentThread();
        query.setParameter(0, nearbyUserId);
        // Returns every row whose NEARBY_USER_ID equals the argument.
        return query.list();
    }

    /** Internal query to resolve the "nearbyUserTribeData" to-many relationship of Tribe. */
    public List<NearbyUserTribeData> _queryTribe_NearbyUserTribeData(Long tribeId) {
        // Same pattern as the nearby-user query, filtering on TRIBE_ID.
        synchronized (this) {
            if (tribe_NearbyUserTribeDataQuery == null) {
                QueryBuilder<NearbyUserTribeData> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TribeId.eq(null));
                tribe_NearbyUserTribeDataQuery = queryBuilder.build();
            }
        }
        // The per-thread copy keeps parallel calls with different tribe ids from overwriting each
        // other's parameter.
        Query<NearbyUserTribeData> query = tribe_NearbyUserTribeDataQuery.forCurrentThread();
        query.setParameter(0, tribeId);
        // This is the list Tribe.getNearbyUserTribeData caches until resetNearbyUserTribeData is
        // called.
        return query.list();
    }
 
}
