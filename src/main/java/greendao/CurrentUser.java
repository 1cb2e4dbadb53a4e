package greendao;

import de.greenrobot.dao.DaoException;

import java.util.List;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "CURRENT_USER".
 */
public class CurrentUser {

    private Long id;
    private String handle;
    private byte[] identiconData;
    private byte[] imageData;
    private String longName;
    private String imageKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CurrentUserDao myDao;

    private List<NearbyUser> nearbyUsers;
    private List<Tribe> tribes;
    private List<CurrentUserTribeData> userTribeData;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public CurrentUser() {
    }

    public CurrentUser(Long id) {
        this.id = id;
    }

    /**
     * Byte arrays are kept by reference, not copied; changing them later changes this entity.
     */
    public CurrentUser(Long id, String handle, byte[] identiconData, byte[] imageData, String longName, String imageKey) {
        this.id = id;
        this.handle = handle;
        this.identiconData = identiconData;
        this.imageData = imageData;
        this.longName = longName;
        this.imageKey = imageKey;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getCurrentUserDao() : null;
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

    public byte[] getIdenticonData() {
        return identiconData;
    }

    public void setIdenticonData(byte[] identiconData) {
        this.identiconData = identiconData;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<NearbyUser> getNearbyUsers() {
        // The list is cached until resetNearbyUsers, so later database changes are not seen before
        // then. A cached list is returned even once the entity is detached.
        if (nearbyUsers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NearbyUserDao targetDao = daoSession.getNearbyUserDao();
            // The query runs outside the lock; if two threads race, both query and the first list
            // stored is kept.
            List<NearbyUser> nearbyUsersNew = targetDao._queryCurrentUser_NearbyUsers(id);
            synchronized (this) {
                if(nearbyUsers == null) {
                    nearbyUsers = nearbyUsersNew;
                }
            }
        }
        return nearbyUsers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNearbyUsers() {
        // Synchronized to pair with the locked assignment in getNearbyUsers.
        nearbyUsers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Tribe> getTribes() {
        // Same caching as getNearbyUsers; cleared only by resetTribes.
        if (tribes == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TribeDao targetDao = daoSession.getTribeDao();
            List<Tribe> tribesNew = targetDao._queryCurrentUser_Tribes(id);
            synchronized (this) {
                if(tribes == null) {
                    tribes = tribesNew;
                }
            }
        }
        return tribes;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTribes() {
        tribes = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<CurrentUserTribeData> getUserTribeData() {
        // Same caching as getNearbyUsers; cleared only by resetUserTribeData.
        if (userTribeData == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CurrentUserTribeDataDao targetDao = daoSession.getCurrentUserTribeDataDao();
            List<CurrentUserTribeData> userTribeDataNew = targetDao._queryCurrentUser_UserTribeData(id);
            synchronized (this) {
                if(userTribeData == null) {
                    userTribeData = userTribeDataNew;
                }
            }
        }
        return userTribeData;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetUserTribeData() {
        userTribeData = null;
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

    public String getInitials ()
    {
        // assume first letter and first capital letter after that

        String name = this.handle;
        // A handle shorter than two characters is its own initials.
        if (name == null || name.length() < 2) {
            return name == null ? "" : name;
        }

        int counter = 0;
        // Scans from index 1 and stops at the first character below 'a' (capitals, digits,
        // punctuation) or at the last character. Example: "abCd" gives "aC"; with no such
        // character, "abc" gives "ac".
        do {
            counter++;

        } while (counter < (name.length() - 1) && name.charAt(counter) >= 'a');//must be capital letter

        return name.substring(0, 1) + name.substring(counter, counter + 1);


    }

    // KEEP METHODS END

}
