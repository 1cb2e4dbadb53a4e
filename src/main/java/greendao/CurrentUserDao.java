/*
 * Maps CurrentUser objects to rows of the CURRENT_USER SQLite table and back, for the AbstractDao
 * base class that runs the queries. The same column order ties together the Properties indexes,
 * the createTable column list, the 1-based positions in bindValues and the 0-based cursor offsets
 * in the readEntity methods, so a column change has to be made in all of them. Two BLOB columns
 * sit side by side at indexes 2 and 3 with the same Java type, so swapping them would compile and
 * silently mix up identicon and image data.
 */
package greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "CURRENT_USER".
*/
public class CurrentUserDao extends AbstractDao<CurrentUser, Long> {

    public static final String TABLENAME = "CURRENT_USER";

    /**
     * Properties of entity CurrentUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key, mapped to column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Handle = new Property(1, String.class, "handle", false, "HANDLE");
        public final static Property IdenticonData = new Property(2, byte[].class, "identiconData", false, "IDENTICON_DATA");
        public final static Property ImageData = new Property(3, byte[].class, "imageData", false, "IMAGE_DATA");
        public final static Property LongName = new Property(4, String.class, "longName", false, "LONG_NAME");
        public final static Property ImageKey = new Property(5, String.class, "imageKey", false, "IMAGE_KEY");
    };

    /**
     * Null when the one-argument constructor is used; attachEntity then passes null on to each
     * entity.
     */
    private DaoSession daoSession;

    public CurrentUserDao(DaoConfig config) {
        super(config);
    }
    
    public CurrentUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS lets the call be repeated on a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CURRENT_USER' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'HANDLE' TEXT," + // 1: handle
                "'IDENTICON_DATA' BLOB," + // 2: identiconData
                "'IMAGE_DATA' BLOB," + // 3: imageData
                "'LONG_NAME' TEXT," + // 4: longName
                "'IMAGE_KEY' TEXT);"); // 5: imageKey
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CURRENT_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CurrentUser entity) {
        // Reused statements keep earlier bindings, so clearing first is what makes a null field
        // below end up as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Leaving a null id unbound lets SQLite assign the row id on insert.
            stmt.bindLong(1, id);
        }
 
        String handle = entity.getHandle();
        if (handle != null) {
            stmt.bindString(2, handle);
        }
 
        byte[] identiconData = entity.getIdenticonData();
        if (identiconData != null) {
            // Bind positions run one above the Properties indexes: identicon data is index 2 but
            // position 3, image data index 3 but position 4.
            stmt.bindBlob(3, identiconData);
        }
 
        byte[] imageData = entity.getImageData();
        if (imageData != null) {
            stmt.bindBlob(4, imageData);
        }
 
        String longName = entity.getLongName();
        if (longName != null) {
            stmt.bindString(5, longName);
        }
 
        String imageKey = entity.getImageKey();
        if (imageKey != null) {
            stmt.bindString(6, imageKey);
        }
    }

    @Override
    protected void attachEntity(CurrentUser entity) {
        super.attachEntity(entity);
        // Passes the session to the entity after the base class has attached it.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CurrentUser readEntity(Cursor cursor, int offset) {
        // Reads column offset plus index for each property; a NULL column gives null, so a row
        // holding only an id comes back with every other field null.
        CurrentUser entity = new CurrentUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // handle
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // identiconData
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // imageData
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // longName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // imageKey
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CurrentUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHandle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIdenticonData(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setImageData(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setLongName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImageKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CurrentUser entity, long rowId) {
        // Stores the row id SQLite assigned so the caller's object now carries its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CurrentUser entity) {
        // A null entity answers null rather than throwing.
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
    protected List<CurrentUser> loadAllFromCursor(Cursor cursor) {
        List<CurrentUser> list = super.loadAllFromCursor(cursor);
        // Empty results are replaced by a new ArrayList; non-empty ones are returned as they are.
        return list.isEmpty() ? new ArrayList<CurrentUser>() : list;
    }
    
}
