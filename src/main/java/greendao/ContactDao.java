/*
 * Maps Contact objects to rows of the CONTACT SQLite table and back, for the AbstractDao base
 * class that runs the actual queries. One fixed column order links the parts: the Properties
 * indexes, the column list in createTable, the 1-based bind positions in bindValues and the
 * 0-based cursor offsets in both readEntity methods must all agree, so adding or moving a column
 * means changing all of them together. Entities passed to attachEntity receive the session held
 * here, which their lazy relation, delete, update and refresh calls need.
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
 * DAO for table "CONTACT".
*/
public class ContactDao extends AbstractDao<Contact, Long> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks Id as the primary key, and its column is named _id, unlike the
         * upper-case names of the rest.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Handle = new Property(1, String.class, "handle", false, "HANDLE");
        public final static Property LongName = new Property(2, String.class, "longName", false, "LONG_NAME");
        public final static Property ImageData = new Property(3, byte[].class, "imageData", false, "IMAGE_DATA");
        public final static Property Blocked = new Property(4, Boolean.class, "blocked", false, "BLOCKED");
        public final static Property RingMe = new Property(5, Boolean.class, "ringMe", false, "RING_ME");
        public final static Property UserId = new Property(6, Long.class, "userId", false, "USER_ID");
    };

    /**
     * Stays null when built with the one-argument constructor; attached entities then get a null
     * session, and their session-based calls throw DaoException.
     */
    private DaoSession daoSession;

    public ContactDao(DaoConfig config) {
        super(config);
    }
    
    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, CREATE TABLE fails on a table that already exists;
        // OpenHelper.onCreate passes false because it runs on a newly created database.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTACT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'HANDLE' TEXT," + // 1: handle
                "'LONG_NAME' TEXT," + // 2: longName
                "'IMAGE_DATA' BLOB," + // 3: imageData
                "'BLOCKED' INTEGER," + // 4: blocked
                "'RING_ME' INTEGER," + // 5: ringMe
                "'USER_ID' INTEGER);"); // 6: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTACT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        // The statement is reused across entities, and a null field is skipped below, so without
        // this it would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves the key unbound, so on insert SQLite picks the row id and
            // updateKeyAfterInsert copies it back.
            stmt.bindLong(1, id);
        }
 
        String handle = entity.getHandle();
        if (handle != null) {
            stmt.bindString(2, handle);
        }
 
        String longName = entity.getLongName();
        if (longName != null) {
            stmt.bindString(3, longName);
        }
 
        byte[] imageData = entity.getImageData();
        if (imageData != null) {
            stmt.bindBlob(4, imageData);
        }
 
        Boolean blocked = entity.getBlocked();
        if (blocked != null) {
            // Booleans are stored as INTEGER 1 or 0: blocked true binds 1 at position 5, and
            // readEntity turns getShort 1 back into true, while NULL stays null.
            stmt.bindLong(5, blocked ? 1l: 0l);
        }
 
        Boolean ringMe = entity.getRingMe();
        if (ringMe != null) {
            stmt.bindLong(6, ringMe ? 1l: 0l);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(7, userId);
        }
    }

    @Override
    protected void attachEntity(Contact entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session so Contact.getNearbyUser can load the related row by
        // userId.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // Each column index is offset plus the property index, so the same code reads a row whose
        // Contact columns start later; with offset 3, id comes from column 3 and userId from
        // column 9.
        Contact entity = new Contact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // handle
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // longName
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // imageData
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // blocked
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // ringMe
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Overwrites every field of an existing instance, setting null for NULL columns, instead
        // of creating a new object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHandle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLongName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImageData(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setBlocked(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setRingMe(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Contact entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Contact entity) {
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
    protected List<Contact> loadAllFromCursor(Cursor cursor) {
        List<Contact> list = super.loadAllFromCursor(cursor);
        // Empty results become a fresh ArrayList; non-empty lists pass through unchanged.
        return list.isEmpty() ? new ArrayList<Contact>() : list;
    }
 
}
