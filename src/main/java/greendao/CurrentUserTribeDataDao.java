/*
 * Maps CurrentUserTribeData entities to and from rows of one SQLite table through greenDAO.
 * createTable and dropTable manage the schema, bindValues writes an entity into an insert or
 * update statement, and readKey and the two readEntity methods turn cursor rows back into
 * entities, all using the eleven-column order given by Properties. Rows can also be fetched by
 * current-user id through a cached query, or loaded deep with a LEFT JOIN to the TRIBE table so
 * each entity comes back with its Tribe set. Deep loads and entity attachment use the DaoSession
 * passed to the two-argument constructor.
 */
package greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 * DAO for table "CURRENT_USER_TRIBE_DATA".
*/
public class CurrentUserTribeDataDao extends AbstractDao<CurrentUserTribeData, Long> {

    public static final String TABLENAME = "CURRENT_USER_TRIBE_DATA";

    /**
     * Properties of entity CurrentUserTribeData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 10 are the column positions read by readEntity, and plus one they are the
         * bind positions in bindValues; the _id key sits at ordinal 1, not 0, which is why key
         * reads use offset + 1.
         */
        public final static Property CurrentUserId = new Property(0, long.class, "currentUserId", false, "CURRENT_USER_ID");
        public final static Property Id = new Property(1, Long.class, "id", true, "_id");
        public final static Property CredCount = new Property(2, Integer.class, "credCount", false, "CRED_COUNT");
        public final static Property LastUpdated = new Property(3, Date.class, "lastUpdated", false, "LAST_UPDATED");
        public final static Property StatusArray = new Property(4, String.class, "statusArray", false, "STATUS_ARRAY");
        public final static Property StatusArray2 = new Property(5, String.class, "statusArray2", false, "STATUS_ARRAY2");
        public final static Property UpdateUUIDString = new Property(6, String.class, "updateUUIDString", false, "UPDATE_UUIDSTRING");
        public final static Property ImageData = new Property(7, byte[].class, "imageData", false, "IMAGE_DATA");
        public final static Property ShareIdentity = new Property(8, Boolean.class, "shareIdentity", false, "SHARE_IDENTITY");
        public final static Property HasInvited = new Property(9, Boolean.class, "hasInvited", false, "HAS_INVITED");
        public final static Property TribeId = new Property(10, Long.class, "tribeId", false, "TRIBE_ID");
    };

    /**
     * Set only by the two-argument constructor; attachEntity, getSelectDeep and loadCurrentDeep
     * all use it, so a DAO built from a config alone leaves it null for those paths.
     */
    private DaoSession daoSession;

    /**
     * Built on the first call to _queryCurrentUser_UserTribeData and reused by every later call.
     */
    private Query<CurrentUserTribeData> currentUser_UserTribeDataQuery;

    public CurrentUserTribeDataDao(DaoConfig config) {
        super(config);
    }
    
    public CurrentUserTribeDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false SQLite raises an error in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals and the bindValues positions;
        // AUTOINCREMENT lets SQLite assign _id when no id is bound.
        db.execSQL("CREATE TABLE " + constraint + "'CURRENT_USER_TRIBE_DATA' (" + //
                "'CURRENT_USER_ID' INTEGER NOT NULL ," + // 0: currentUserId
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 1: id
                "'CRED_COUNT' INTEGER," + // 2: credCount
                "'LAST_UPDATED' INTEGER," + // 3: lastUpdated
                "'STATUS_ARRAY' TEXT," + // 4: statusArray
                "'STATUS_ARRAY2' TEXT," + // 5: statusArray2
                "'UPDATE_UUIDSTRING' TEXT," + // 6: updateUUIDString
                "'IMAGE_DATA' BLOB," + // 7: imageData
                "'SHARE_IDENTITY' INTEGER," + // 8: shareIdentity
                "'HAS_INVITED' INTEGER," + // 9: hasInvited
                "'TRIBE_ID' INTEGER);"); // 10: tribeId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CURRENT_USER_TRIBE_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CurrentUserTribeData entity) {
        // The statement is reused across entities, so it is cleared first: a column skipped below
        // for a null value would otherwise keep the previous entity's binding, while an unbound
        // parameter is written as NULL.
        stmt.clearBindings();
        // Bind positions are one-based, so the column with ordinal n binds at n + 1; currentUserId
        // is a primitive and is bound for every entity.
        stmt.bindLong(1, entity.getCurrentUserId());
 
        Long id = entity.getId();
        // A null id leaves _id unbound so SQLite picks the next row id, which updateKeyAfterInsert
        // then copies back into the entity.
        if (id != null) {
            stmt.bindLong(2, id);
        }
 
        Integer credCount = entity.getCredCount();
        if (credCount != null) {
            stmt.bindLong(3, credCount);
        }
 
        Date lastUpdated = entity.getLastUpdated();
        if (lastUpdated != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from that long.
            stmt.bindLong(4, lastUpdated.getTime());
        }
 
        String statusArray = entity.getStatusArray();
        if (statusArray != null) {
            stmt.bindString(5, statusArray);
        }
 
        String statusArray2 = entity.getStatusArray2();
        if (statusArray2 != null) {
            stmt.bindString(6, statusArray2);
        }
 
        String updateUUIDString = entity.getUpdateUUIDString();
        if (updateUUIDString != null) {
            stmt.bindString(7, updateUUIDString);
        }
 
        byte[] imageData = entity.getImageData();
        if (imageData != null) {
            stmt.bindBlob(8, imageData);
        }
 
        Boolean shareIdentity = entity.getShareIdentity();
        if (shareIdentity != null) {
            // Booleans are stored as 1 or 0; on reading, any non-zero value is taken as true.
            stmt.bindLong(9, shareIdentity ? 1L: 0L);
        }
 
        Boolean hasInvited = entity.getHasInvited();
        if (hasInvited != null) {
            stmt.bindLong(10, hasInvited ? 1L: 0L);
        }
 
        Long tribeId = entity.getTribeId();
        if (tribeId != null) {
            stmt.bindLong(11, tribeId);
        }
    }

    @Override
    protected void attachEntity(CurrentUserTribeData entity) {
        super.attachEntity(entity);
        // Hands the entity this DAO's session after the base class has attached it.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the second column (_id), so it is read at offset + 1; a NULL key gives null.
        return cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public CurrentUserTribeData readEntity(Cursor cursor, int offset) {
        // offset lets this code read this table's columns out of a wider row, as in deep loads
        // where they start at 0; each wrapper-typed field becomes null when its column is NULL.
        CurrentUserTribeData entity = new CurrentUserTribeData( //
            cursor.getLong(offset + 0), // currentUserId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // credCount
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // lastUpdated
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // statusArray
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // statusArray2
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // updateUUIDString
            cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7), // imageData
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // shareIdentity
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // hasInvited
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // tribeId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CurrentUserTribeData entity, int offset) {
        // Same column mapping as the readEntity above, but it overwrites an existing instance in
        // place.
        entity.setCurrentUserId(cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCredCount(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setLastUpdated(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setStatusArray(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatusArray2(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUpdateUUIDString(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImageData(cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7));
        entity.setShareIdentity(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setHasInvited(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setTribeId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CurrentUserTribeData entity, long rowId) {
        // Copies the SQLite row id into the entity so later updates and deletes find the row by
        // _id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CurrentUserTribeData entity) {
        // A null entity gives a null key rather than an exception.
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
    protected List<CurrentUserTribeData> loadAllFromCursor(Cursor cursor) {
        List<CurrentUserTribeData> list = super.loadAllFromCursor(cursor);
        // A non-empty result is returned as the base class built it; only the empty case is
        // replaced with a new ArrayList.
        return list.isEmpty() ? new ArrayList<CurrentUserTribeData>() : list;
    }
    
    /** Internal query to resolve the UserTribeData to-many relationship of CurrentUser. */
    public List<CurrentUserTribeData> _queryCurrentUser_UserTribeData(long currentUserId) {
        // The synchronized block lets only one thread build the shared query, and only when it is
        // still null.
        synchronized (this) {
            if (currentUser_UserTribeDataQuery == null) {
                QueryBuilder<CurrentUserTribeData> queryBuilder = queryBuilder();
                // The condition carries one parameter, at index 0, whose value is set on each call
                // below.
                queryBuilder.where(Properties.CurrentUserId.eq(null));
                currentUser_UserTribeDataQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not
        // affect other threads using the cached query.
        Query<CurrentUserTribeData> query = currentUser_UserTribeDataQuery.forCurrentThread();
        query.setParameter(0, currentUserId);
        // Returns every row whose CURRENT_USER_ID equals the argument.
        return query.list();
    }

    /**
     * Cached text of the joined SELECT, built once by getSelectDeep.
     */
    private String selectDeep;

    /**
     * Lists all of this table's columns under alias T, then all Tribe columns under T0;
     * loadCurrentDeep depends on exactly this order.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getTribeDao().getAllColumns());
            builder.append(" FROM CURRENT_USER_TRIBE_DATA T");
            // A LEFT JOIN keeps rows whose TRIBE_ID is NULL or matches no Tribe; their Tribe
            // columns then come back NULL.
            builder.append(" LEFT JOIN TRIBE T0 ON T.'TRIBE_ID'=T0.'_id'");
            // The trailing space lets callers append a WHERE or other clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected CurrentUserTribeData loadCurrentDeep(Cursor cursor, boolean lock) {
        CurrentUserTribeData entity = loadCurrent(cursor, 0, lock);
        // The Tribe columns start right after this table's columns: with 11 own columns, the Tribe
        // read begins at index 11.
        int offset = getAllColumns().length;

        Tribe tribe = loadCurrentOther(daoSession.getTribeDao(), cursor, offset);
        entity.setTribe(tribe);

        return entity;    
    }

    public CurrentUserTribeData loadDeep(Long key) {
        // Deep loading by key needs a single-column primary key, checked before any SQL is built.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test on the primary-key column of alias T with a ? marker, filled by
        // keyArray; a key of 42 is passed as the string "42".
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; a second row makes the method throw IllegalStateException with
            // the row count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load does not already hold the identity-scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed in finally, so the cursor is released on the return, the null and the throw
            // paths.
            cursor.close();
        }
    }
    

    /** Reads all available rows from the given cursor and returns a list of new CurrentUserTribeData objects. */
    public List<CurrentUserTribeData> loadAllDeepFromCursor(Cursor cursor) {
        // count sizes both the list and the room reserved in the identity scope.
        int count = cursor.getCount();
        List<CurrentUserTribeData> list = new ArrayList<CurrentUserTribeData>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole batch, so each row is loaded with lock false,
            // and the finally unlocks it even if a row throws.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty, modifiable ArrayList.
        return list;
    }
    
    /**
     * Closes the cursor whether loading succeeds or throws.
     */
    protected List<CurrentUserTribeData> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<CurrentUserTribeData> queryDeep(String where, String... selectionArg) {
        // where is appended as-is after the deep SELECT, so it must supply its own keyword such as
        // WHERE and refer to columns through the T and T0 aliases; selectionArg fills its ?
        // markers in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
}
