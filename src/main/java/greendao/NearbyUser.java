package greendao;

import com.velroto.android.utilities.BluetoothConstants;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "NEARBY_USER".
 */
public class NearbyUser extends User {

    private Long id;
    private String handle;
    private String deviceId;
    private Boolean isIOS;
    private Boolean inRange;
    private java.util.Date inRangeDate;
    private java.util.Date discoveryDate;
    private Integer rssi;
    private Boolean contacted;
    private int messagesUnreadCount;
    private Long contactId;
    private Long currentUserId;
    private Long tribeId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NearbyUserDao myDao;

    private Contact contact;
    private Long contact__resolvedKey;

    private List<NearbyUserTribeData> userTribeData;
    private List<Tribe> tribes;
    private List<UserMessage> messages;

    // KEEP FIELDS - put your custom fields here
    private static final int RSSI_CLOSE = -60;
    // KEEP FIELDS END

    public NearbyUser() {
    }

    public NearbyUser(Long id) {
        this.id = id;
    }

    public NearbyUser(Long id, String handle, String deviceId, Boolean isIOS, Boolean inRange, java.util.Date inRangeDate, java.util.Date discoveryDate, Integer rssi, Boolean contacted, int messagesUnreadCount, Long contactId, Long currentUserId, Long tribeId) {
        this.id = id;
        this.handle = handle;
        this.deviceId = deviceId;
        this.isIOS = isIOS;
        this.inRange = inRange;
        this.inRangeDate = inRangeDate;
        this.discoveryDate = discoveryDate;
        this.rssi = rssi;
        this.contacted = contacted;
        this.messagesUnreadCount = messagesUnreadCount;
        this.contactId = contactId;
        this.currentUserId = currentUserId;
        this.tribeId = tribeId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNearbyUserDao() : null;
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

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Boolean getIsIOS() {
        return isIOS;
    }

    public void setIsIOS(Boolean isIOS) {
        this.isIOS = isIOS;
    }

    public Boolean getInRange() {
        return inRange;
    }

    public void setInRange(Boolean inRange) {
        this.inRange = inRange;
    }

    public java.util.Date getInRangeDate() {
        return inRangeDate;
    }

    public void setInRangeDate(java.util.Date inRangeDate) {
        this.inRangeDate = inRangeDate;
    }

    public java.util.Date getDiscoveryDate() {
        return discoveryDate;
    }

    public void setDiscoveryDate(java.util.Date discoveryDate) {
        this.discoveryDate = discoveryDate;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public Boolean getContacted() {
        return contacted;
    }

    public void setContacted(Boolean contacted) {
        this.contacted = contacted;
    }

    public int getMessagesUnreadCount() {
        return messagesUnreadCount;
    }

    public void setMessagesUnreadCount(int messagesUnreadCount) {
        this.messagesUnreadCount = messagesUnreadCount;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(Long currentUserId) {
        this.currentUserId = currentUserId;
    }

    public Long getTribeId() {
        return tribeId;
    }

    public void setTribeId(Long tribeId) {
        this.tribeId = tribeId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        Long __key = this.contactId;
        if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.load(__key);
            synchronized (this) {
                contact = contactNew;
                contact__resolvedKey = __key;
            }
        }
        return contact;
    }

    public void setContact(Contact contact) {
        synchronized (this) {
            this.contact = contact;
            contactId = contact == null ? null : contact.getId();
            contact__resolvedKey = contactId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<NearbyUserTribeData> getUserTribeData() {
        if (userTribeData == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NearbyUserTribeDataDao targetDao = daoSession.getNearbyUserTribeDataDao();
            List<NearbyUserTribeData> userTribeDataNew = targetDao._queryNearbyUser_UserTribeData(id);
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Tribe> getTribes() {
        if (tribes == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TribeDao targetDao = daoSession.getTribeDao();
            List<Tribe> tribesNew = targetDao._queryNearbyUser_Tribes(id);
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
    public List<UserMessage> getMessages() {
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserMessageDao targetDao = daoSession.getUserMessageDao();
            List<UserMessage> messagesNew = targetDao._queryNearbyUser_Messages(id);
            synchronized (this) {
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        messages = null;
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

    public void setDates() {
        inRangeDate = new Date();
        if (discoveryDate == null)
            discoveryDate = inRangeDate;
    }

    /** 0 close, 1 medium, 2 far, 3 out of range */
    public int getProximity() {
        if (inRange == null || !inRange)
            return 3;
        if (rssi == null)
            return 2;
        if (rssi >= RSSI_CLOSE)
            return 0;
        return rssi >= BluetoothConstants.RSSI_THRESHOLD_TO_INITIATE_CONNECTIONS ? 1 : 2;
    }

    public boolean isGhost() {
        return handle != null && handle.startsWith("*") && "".equals(deviceId);
    }

    public boolean isContacted() {
        return contacted != null && contacted;
    }

    public void incrementUnreadCount() {
        messagesUnreadCount++;
    }

    public String getDisplayName() {
        Contact c = contactId == null ? null : getContact();
        if (c != null && c.getLongName() != null && !c.getLongName().isEmpty())
            return c.getLongName();
        return handle;
    }

    public String getUserDetailDisplayName() {
        return getDisplayName();
    }

    public String getIntersectionsDisplayName() {
        return getDisplayName();
    }

    public String getNotificationServiceDisplayName() {
        return getDisplayName();
    }

    public String getInitials ()
    {
        // assume first letter and first capital letter after that

        String name = this.handle;
        if (name == null || name.length() < 2) {
            return name == null ? "" : name;
        }

        int counter = 0;
        do {
            counter++;

        } while (counter < (name.length() - 1) && name.charAt(counter) >= 'a');//must be capital letter

        return name.substring(0, 1) + name.substring(counter, counter + 1);
    }

    // KEEP METHODS END

}
