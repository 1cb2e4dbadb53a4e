package greendao;

import de.greenrobot.dao.DaoException;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "CONTACT".
 */
public class Contact {

    private Long id;
    private String handle;
    private String longName;
    private byte[] imageData;
    private Boolean blocked;
    private Boolean ringMe;
    private Long userId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContactDao myDao;

    private NearbyUser nearbyUser;
    private Long nearbyUser__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Contact() {
    }

    public Contact(Long id) {
        this.id = id;
    }

    public Contact(Long id, String handle, String longName, byte[] imageData, Boolean blocked, Boolean ringMe, Long userId) {
        this.id = id;
        this.handle = handle;
        this.longName = longName;
        this.imageData = imageData;
        this.blocked = blocked;
        this.ringMe = ringMe;
        this.userId = userId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public Boolean getRingMe() {
        return ringMe;
    }

    public void setRingMe(Boolean ringMe) {
        this.ringMe = ringMe;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** To-one relationship, resolved on first access. */
    public NearbyUser getNearbyUser() {
        Long __key = this.userId;
        if (nearbyUser__resolvedKey == null || !nearbyUser__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NearbyUserDao targetDao = daoSession.getNearbyUserDao();
            NearbyUser nearbyUserNew = targetDao.load(__key);
            synchronized (this) {
                nearbyUser = nearbyUserNew;
                nearbyUser__resolvedKey = __key;
            }
        }
        return nearbyUser;
    }

    public void setNearbyUser(NearbyUser nearbyUser) {
        synchronized (this) {
            this.nearbyUser = nearbyUser;
            userId = nearbyUser == null ? null : nearbyUser.getId();
            nearbyUser__resolvedKey = userId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
