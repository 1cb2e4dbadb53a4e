/*
 * Maps Tribe objects to rows of the TRIBE SQLite table for greenDAO's AbstractDao: it creates and
 * drops the table, binds an entity's fields into a statement by column position, and reads cursor
 * rows back into new or existing entities. Column positions are fixed by the Properties ordinals 0
 * to 18, so bindValues uses ordinal + 1 because statement binding is 1-based, and readEntity reads
 * offset + ordinal; the schema, the binder and both readers must stay in step. Two lazily built
 * queries fetch tribes by CURRENT_USER_ID or by TRIBE_ID. The "deep" loaders join
 * CURRENT_USER_TRIBE_DATA so the linked CurrentUserTribeData is filled from the same row, and they
 * reach that table's DAO through the stored DaoSession.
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
import java.util.List;

/** 
 * DAO for table "TRIBE".
*/
public class TribeDao extends AbstractDao<Tribe, Long> {

    /**
     * createTable, dropTable and getSelectDeep write the name 'TRIBE' literally instead of using
     * this constant, so renaming the table means editing those strings as well.
     */
    public static final String TABLENAME = "TRIBE";

    /**
     * Properties of entity Tribe.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Primitive long with a NOT NULL column, so bindValues always binds it and the readers
         * read it without a null check.
         */
        public final static Property CurrentUserId = new Property(0, long.class, "currentUserId", false, "CURRENT_USER_ID");
        /**
         * The only property flagged as primary key; it maps to _id, which readKey reads at offset
         * + 1.
         */
        public final static Property Id = new Property(1, Long.class, "id", true, "_id");
        public final static Property Enable = new Property(2, Boolean.class, "enable", false, "ENABLE");
        public final static Property Alert = new Property(3, Boolean.class, "alert", false, "ALERT");
        public final static Property Fields = new Property(4, String.class, "fields", false, "FIELDS");
        public final static Property IconData = new Property(5, byte[].class, "iconData", false, "ICON_DATA");
        public final static Property GlobalId = new Property(6, String.class, "globalId", false, "GLOBAL_ID");
        public final static Property Name = new Property(7, String.class, "name", false, "NAME");
        /**
         * UNIQUE in the schema: inserting a second row with the same non-null value fails with a
         * constraint error, while any number of rows may leave it NULL.
         */
        public final static Property UuidString = new Property(8, String.class, "uuidString", false, "UUID_STRING");
        /**
         * Like CurrentUserId, a primitive long on a NOT NULL column, always bound and read without
         * a null check.
         */
        public final static Property Type = new Property(9, long.class, "type", false, "TYPE");
        public final static Property Fields2 = new Property(10, String.class, "fields2", false, "FIELDS2");
        public final static Property SideA = new Property(11, String.class, "sideA", false, "SIDE_A");
        public final static Property SideB = new Property(12, String.class, "sideB", false, "SIDE_B");
        public final static Property SideBSelected = new Property(13, Boolean.class, "sideBSelected", false, "SIDE_BSELECTED");
        public final static Property UuidString2 = new Property(14, String.class, "uuidString2", false, "UUID_STRING2");
        public final static Property UrlAlias = new Property(15, String.class, "urlAlias", false, "URL_ALIAS");
        public final static Property StatusSuggestion = new Property(16, String.class, "statusSuggestion", false, "STATUS_SUGGESTION");
        /**
         * Matched against CURRENT_USER_TRIBE_DATA._id in the LEFT JOIN built by getSelectDeep.
         */
        public final static Property CurrentUserTribeDataId = new Property(17, Long.class, "currentUserTribeDataId", false, "CURRENT_USER_TRIBE_DATA_ID");
        /**
         * The column that _queryNearbyUser_Tribes filters on.
         */
        public final static Property TribeId = new Property(18, Long.class, "tribeId", false, "TRIBE_ID");
    };

    /**
     * Set only by the two-argument constructor; the deep loaders call
     * daoSession.getCurrentUserTribeDataDao(), so they need a DAO built with a session.
     */
    private DaoSession daoSession;

    /**
     * Built on first use inside a block synchronized on this DAO, then reused for every later
     * call.
     */
    private Query<Tribe> currentUser_TribesQuery;
    private Query<Tribe> nearbyUser_TribesQuery;

    /**
     * The deep SELECT prefix, built once by getSelectDeep and cached here.
     */
    private String selectDeep;

    public TribeDao(DaoConfig config) {
        super(config);
    }
    
    public TribeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Booleans are stored as INTEGER 0/1 and iconData as a BLOB; AUTOINCREMENT makes SQLite
        // hand out a new _id on insert when none is bound and never reuse one.
        db.execSQL("CREATE TABLE " + constraint + "'TRIBE' (" + //
                "'CURRENT_USER_ID' INTEGER NOT NULL ," + // 0: currentUserId
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 1: id
                "'ENABLE' INTEGER," + // 2: enable
                "'ALERT' INTEGER," + // 3: alert
                "'FIELDS' TEXT," + // 4: fields
                "'ICON_DATA' BLOB," + // 5: iconData
                "'GLOBAL_ID' TEXT," + // 6: globalId
                "'NAME' TEXT," + // 7: name
                "'UUID_STRING' TEXT UNIQUE ," + // 8: uuidString
                "'TYPE' INTEGER NOT NULL ," + // 9: type
                "'FIELDS2' TEXT," + // 10: fields2
                "'SIDE_A' TEXT," + // 11: sideA
                "'SIDE_B' TEXT," + // 12: sideB
                "'SIDE_BSELECTED' INTEGER," + // 13: sideBSelected
                "'UUID_STRING2' TEXT UNIQUE ," + // 14: uuidString2
                "'URL_ALIAS' TEXT," + // 15: urlAlias
                "'STATUS_SUGGESTION' TEXT," + // 16: statusSuggestion
                "'CURRENT_USER_TRIBE_DATA_ID' INTEGER," + // 17: currentUserTribeDataId
                "'TRIBE_ID' INTEGER);"); // 18: tribeId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRIBE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Tribe entity) {
        // The statement is reused between entities and null fields skip their bind call, so
        // without clearing, a previous entity's value would stay in that slot; a cleared slot is
        // written as NULL.
        stmt.clearBindings();
        // Bind index is ordinal + 1: currentUserId has ordinal 0, so it goes to index 1.
        stmt.bindLong(1, entity.getCurrentUserId());
 
        Long id = entity.getId();
        // A null id leaves index 2 as NULL, so on insert SQLite assigns the _id itself.
        if (id != null) {
            stmt.bindLong(2, id);
        }
 
        Boolean enable = entity.getEnable();
        if (enable != null) {
            // A Boolean becomes 1 or 0, for example true binds 1 and false binds 0; a null Boolean
            // leaves the column NULL.
            stmt.bindLong(3, enable ? 1l: 0l);
        }
 
        Boolean alert = entity.getAlert();
        if (alert != null) {
            stmt.bindLong(4, alert ? 1l: 0l);
        }
 
        String fields = entity.getFields();
        if (fields != null) {
            stmt.bindString(5, fields);
        }
 
        byte[] iconData = entity.getIconData();
        if (iconData != null) {
            stmt.bindBlob(6, iconData);
        }
 
        String globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindString(7, globalId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }
 
        String uuidString = entity.getUuidString();
        if (uuidString != null) {
            stmt.bindString(9, uuidString);
        }
        // Primitive type is always bound, so this column is never NULL.
        stmt.bindLong(10, entity.getType());
 
        String fields2 = entity.getFields2();
        if (fields2 != null) {
            stmt.bindString(11, fields2);
        }
 
        String sideA = entity.getSideA();
        if (sideA != null) {
            stmt.bindString(12, sideA);
        }
 
        String sideB = entity.getSideB();
        if (sideB != null) {
            stmt.bindString(13, sideB);
        }
 
        Boolean sideBSelected = entity.getSideBSelected();
        if (sideBSelected != null) {
            stmt.bindLong(14, sideBSelected ? 1l: 0l);
        }
 
        String uuidString2 = entity.getUuidString2();
        if (uuidString2 != null) {
            stmt.bindString(15, uuidString2);
        }
 
        String urlAlias = entity.getUrlAlias();
        if (urlAlias != null) {
            stmt.bindString(16, urlAlias);
        }
 
        String statusSuggestion = entity.getStatusSuggestion();
        if (statusSuggestion != null) {
            stmt.bindString(17, statusSuggestion);
        }
 
        Long currentUserTribeDataId = entity.getCurrentUserTribeDataId();
        if (currentUserTribeDataId != null) {
            stmt.bindLong(18, currentUserTribeDataId);
        }

        Long tribeId = entity.getTribeId();
        if (tribeId != null) {
            stmt.bindLong(19, tribeId);
        }
    }

    @Override
    protected void attachEntity(Tribe entity) {
        super.attachEntity(entity);
        // Hands the entity the session this DAO holds, which is null when the one-argument
        // constructor was used.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset is where this entity's first column sits in the cursor, so _id is at offset + 1;
        // in a plain select offset is 0 and _id is column 1.
        return cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public Tribe readEntity(Cursor cursor, int offset) {
        // Reads offset + ordinal for each column; booleans are read as shorts and any non-zero
        // value is true, for example 1 gives true and 0 gives false, while SQL NULL stays null.
        Tribe entity = new Tribe( //
            cursor.getLong(offset + 0), // currentUserId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // enable
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // alert
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fields
            cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5), // iconData
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // globalId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // uuidString
            cursor.getLong(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // fields2
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // sideA
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // sideB
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // sideBSelected
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // uuidString2
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // urlAlias
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // statusSuggestion
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // currentUserTribeDataId
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18) // tribeId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Tribe entity, int offset) {
        // Overwrites every field of an existing entity in place from the same column layout as the
        // constructor-based reader above.
        entity.setCurrentUserId(cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setEnable(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setAlert(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setFields(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIconData(cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5));
        entity.setGlobalId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUuidString(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setType(cursor.getLong(offset + 9));
        entity.setFields2(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSideA(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSideB(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSideBSelected(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setUuidString2(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setUrlAlias(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setStatusSuggestion(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setCurrentUserTribeDataId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setTribeId(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Tribe entity, long rowId) {
        // The new SQLite row id becomes the entity's id, so later update or delete calls find the
        // row by this key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Tribe entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets entities of this DAO be updated and refreshed, not only inserted and
        // read.
        return true;
    }

    /** greenDAO 2.1 answers no rows with an immutable list; callers cast results to ArrayList and add to them. */
    @Override
    protected List<Tribe> loadAllFromCursor(Cursor cursor) {
        List<Tribe> list = super.loadAllFromCursor(cursor);
        // An empty result is swapped for a new mutable ArrayList; a non-empty list is passed
        // through exactly as super returned it.
        return list.isEmpty() ? new ArrayList<Tribe>() : list;
    }
    
    /** Internal query to resolve the "tribes" to-many relationship of CurrentUser. */
    public List<Tribe> _queryCurrentUser_Tribes(long currentUserId) {
        // Locking this DAO keeps two threads from both building the query at once; the built Query
        // is shared, and forCurrentThread below gives each thread its own copy so setParameter
        // calls do not collide.
        synchronized (this) {
            if (currentUser_TribesQuery == null) {
                QueryBuilder<Tribe> queryBuilder = queryBuilder();
                // eq(null) only creates parameter slot 0; the real value is set on each call
                // before listing.
                queryBuilder.where(Properties.CurrentUserId.eq(null));
                currentUser_TribesQuery = queryBuilder.build();
            }
        }
        Query<Tribe> query = currentUser_TribesQuery.forCurrentThread();
        // Fills the single slot created above, for example 7 selects rows with CURRENT_USER_ID =
        // 7.
        query.setParameter(0, currentUserId);
        return query.list();
    }

    /** Internal query to resolve the "tribes" to-many relationship of NearbyUser. */
    public List<Tribe> _queryNearbyUser_Tribes(Long tribeId) {
        synchronized (this) {
            if (nearbyUser_TribesQuery == null) {
                QueryBuilder<Tribe> queryBuilder = queryBuilder();
                // Same pattern as the current-user query: slot 0 is filled per call with the
                // tribeId.
                queryBuilder.where(Properties.TribeId.eq(null));
                nearbyUser_TribesQuery = queryBuilder.build();
            }
        }
        Query<Tribe> query = nearbyUser_TribesQuery.forCurrentThread();
        query.setParameter(0, tribeId);
        return query.list();
    }

    protected String getSelectDeep() {
        // Built once and then reused, since the column lists of both tables do not change while
        // the DAO exists.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Columns of TRIBE are prefixed with alias T and those of CURRENT_USER_TRIBE_DATA with
            // T0, because both tables have an _id column.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getCurrentUserTribeDataDao().getAllColumns());
            builder.append(" FROM TRIBE T");
            // A LEFT JOIN keeps tribes with no matching data row; their T0 columns then come back
            // NULL.
            builder.append(" LEFT JOIN CURRENT_USER_TRIBE_DATA T0 ON T.'CURRENT_USER_TRIBE_DATA_ID'=T0.'_id'");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Tribe loadCurrentDeep(Cursor cursor, boolean lock) {
        // Tribe columns come first in the deep SELECT, so it is read at offset 0; getAllColumns()
        // has 19 entries, so the related entity's columns start at index 19.
        Tribe entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        CurrentUserTribeData currentUserTribeData = loadCurrentOther(daoSession.getCurrentUserTribeDataDao(), cursor, offset);
        entity.setCurrentUserTribeData(currentUserTribeData);

        return entity;    
    }

    public Tribe loadDeep(Long key) {
        // The WHERE built below compares a single key column, so a multi-column key is rejected
        // first.
        assertSinglePk();
        // A null key returns null without querying.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T._id equal to a single placeholder, which is filled from keyArray as the key's
        // string form.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row throws with the actual count, for example
            // "count was 2".
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passing true makes loadCurrent take the identity-scope lock for this single row.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Tribe objects. */
    public List<Tribe> loadAllDeepFromCursor(Cursor cursor) {
        // Sizing the list to the row count avoids regrowth while filling it.
        int count = cursor.getCount();
        List<Tribe> list = new ArrayList<Tribe>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The lock is taken once for the whole loop and room reserved for count entries,
                // so each row is read with lock false instead of locking per row.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocked in finally so a failing row read cannot leave the identity scope
                // locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty, mutable ArrayList.
        return list;
    }
    
    protected List<Tribe> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed even when reading a row throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Tribe> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the trailing space of the deep SELECT, so it must
        // start with its own keyword (for example "WHERE T.NAME = ?") and name columns through the
        // T or T0 aliases.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
