package greendao;

import android.widget.ImageView;
import de.greenrobot.dao.DaoException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

// KEEP INCLUDES - put your custom includes here

// KEEP INCLUDES END
/**
 * Entity mapped to table "TRIBE".
 */
public class Tribe {

    private long currentUserId;
    private Long id;
    private Boolean enable;
    private Boolean alert;
    private String fields;
    private byte[] iconData;
    private String globalId;
    private String name;
    private String uuidString;
    private long type;
    private String fields2;
    private String sideA;
    private String sideB;
    private Boolean sideBSelected;
    private String uuidString2;
    private String urlAlias;
    private String statusSuggestion;
    private Long currentUserTribeDataId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TribeDao myDao;

    private CurrentUserTribeData currentUserTribeData;
    private Long currentUserTribeData__resolvedKey;

    private List<NearbyUser> nearbyUsers;
    private List<NearbyUserTribeData> nearbyUserTribeData;

    // KEEP FIELDS - put your custom fields here
    public static int iconSize;

    // KEEP FIELDS END

    public Tribe() {
    }

    public Tribe(Long id) {
        this.id = id;
    }

    public Tribe(long currentUserId, Long id, Boolean enable, Boolean alert, String fields, byte[] iconData, String globalId, String name, String uuidString, long type, String fields2, String sideA, String sideB, Boolean sideBSelected, String uuidString2, String urlAlias, String statusSuggestion, Long currentUserTribeDataId) {
        this.currentUserId = currentUserId;
        this.id = id;
        this.enable = enable;
        this.alert = alert;
        this.fields = fields;
        this.iconData = iconData;
        this.globalId = globalId;
        this.name = name;
        this.uuidString = uuidString;
        this.type = type;
        this.fields2 = fields2;
        this.sideA = sideA;
        this.sideB = sideB;
        this.sideBSelected = sideBSelected;
        this.uuidString2 = uuidString2;
        this.urlAlias = urlAlias;
        this.statusSuggestion = statusSuggestion;
        this.currentUserTribeDataId = currentUserTribeDataId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getTribeDao() : null;
    }

    public long getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(long currentUserId) {
        this.currentUserId = currentUserId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getAlert() {
        return alert;
    }

    public void setAlert(Boolean alert) {
        this.alert = alert;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public byte[] getIconData() {
        return iconData;
    }

    public void setIconData(byte[] iconData) {
        this.iconData = iconData;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public String getFields2() {
        return fields2;
    }

    public void setFields2(String fields2) {
        this.fields2 = fields2;
    }

    public String getSideA() {
        return sideA;
    }

    public void setSideA(String sideA) {
        this.sideA = sideA;
    }

    public String getSideB() {
        return sideB;
    }

    public void setSideB(String sideB) {
        this.sideB = sideB;
    }

    public Boolean getSideBSelected() {
        return sideBSelected;
    }

    public void setSideBSelected(Boolean sideBSelected) {
        this.sideBSelected = sideBSelected;
    }

    public String getUuidString2() {
        return uuidString2;
    }

    public void setUuidString2(String uuidString2) {
        this.uuidString2 = uuidString2;
    }

    public String getUrlAlias() {
        return urlAlias;
    }

    public void setUrlAlias(String urlAlias) {
        this.urlAlias = urlAlias;
    }

    public String getStatusSuggestion() {
        return statusSuggestion;
    }

    public void setStatusSuggestion(String statusSuggestion) {
        this.statusSuggestion = statusSuggestion;
    }

    public Long getCurrentUserTribeDataId() {
        return currentUserTribeDataId;
    }

    public void setCurrentUserTribeDataId(Long currentUserTribeDataId) {
        this.currentUserTribeDataId = currentUserTribeDataId;
    }

    /** To-one relationship, resolved on first access. */
    public CurrentUserTribeData getCurrentUserTribeData() {
        Long __key = this.currentUserTribeDataId;
        if (currentUserTribeData__resolvedKey == null || !currentUserTribeData__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CurrentUserTribeDataDao targetDao = daoSession.getCurrentUserTribeDataDao();
            CurrentUserTribeData currentUserTribeDataNew = targetDao.load(__key);
            synchronized (this) {
                currentUserTribeData = currentUserTribeDataNew;
            	currentUserTribeData__resolvedKey = __key;
            }
        }
        return currentUserTribeData;
    }

    public void setCurrentUserTribeData(CurrentUserTribeData currentUserTribeData) {
        synchronized (this) {
            this.currentUserTribeData = currentUserTribeData;
            currentUserTribeDataId = currentUserTribeData == null ? null : currentUserTribeData.getId();
            currentUserTribeData__resolvedKey = currentUserTribeDataId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<NearbyUser> getNearbyUsers() {
        if (nearbyUsers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NearbyUserDao targetDao = daoSession.getNearbyUserDao();
            List<NearbyUser> nearbyUsersNew = targetDao._queryTribe_NearbyUsers(id);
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
        nearbyUsers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<NearbyUserTribeData> getNearbyUserTribeData() {
        if (nearbyUserTribeData == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NearbyUserTribeDataDao targetDao = daoSession.getNearbyUserTribeDataDao();
            List<NearbyUserTribeData> nearbyUserTribeDataNew = targetDao._queryTribe_NearbyUserTribeData(id);
            synchronized (this) {
                if(nearbyUserTribeData == null) {
                    nearbyUserTribeData = nearbyUserTribeDataNew;
                }
            }
        }
        return nearbyUserTribeData;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNearbyUserTribeData() {
        nearbyUserTribeData = null;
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
    public Tribe(JSONObject json) {
    }

    public Tribe(JSONObject json, boolean enable) {
    }

    public static String getSafeString(JSONObject json, String key) {
        return null;
    }

    public void setFields(JSONArray fields) {
    }

    public JSONArray getFieldsJSON() {
        return null;
    }

    public int getFields2Count() {
        return 0;
    }

    public String getField2ByIndex(int index) {
        return null;
    }

    public String getAdvertiseUuidString() {
        return null;
    }

    public String getScanUuidString() {
        return null;
    }

    public void setViewDrawableToIcon(ImageView view, boolean ghost) {
    }

    public void setViewDrawableToLayerDrawable(ImageView view, int layerRes) {
    }

    // KEEP METHODS END

}
