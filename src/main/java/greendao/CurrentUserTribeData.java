/*
 * Stores one current user's data for one tribe as a greenDAO entity, including two parallel status
 * lists kept as JSON array text in statusArray and statusArray2. The index helpers parse the
 * stored text each time they run, read or replace one entry, and write the serialized array back,
 * so the string fields are the only status state. getStatusAtIndexSelected picks between the two
 * lists using the side-B flag of the Tribe loaded through getTribe. Relation loading and delete,
 * update and refresh need a session attached by __setDaoSession, otherwise they throw
 * DaoException.
 */
package greendao;

import com.velroto.android.utilities.DBStorageManager;

import de.greenrobot.dao.DaoException;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "CURRENT_USER_TRIBE_DATA".
 */
public class CurrentUserTribeData {

    private Long id;
    private Integer credCount;
    private java.util.Date lastUpdated;
    /**
     * JSON array text with one string per index; written by initStatusArray, setStatusArrayJSON
     * and setStatusAtIndex.
     */
    private String statusArray;
    /**
     * Second status list in the same JSON form, read when the linked tribe has side B selected.
     */
    private String statusArray2;
    private String updateUUIDString;
    private byte[] imageData;
    private Boolean shareIdentity;
    private Boolean hasInvited;
    private Long tribeId;
    /**
     * A primitive, so it is 0 unless set, unlike the nullable tribeId.
     */
    private long currentUserId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CurrentUserTribeDataDao myDao;

    /**
     * Cached tribe together with the tribeId it was loaded for; getTribe compares the two to
     * decide whether to reload.
     */
    private Tribe tribe;
    private Long tribe__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public CurrentUserTribeData() {
    }

    public CurrentUserTribeData(Long id) {
        this.id = id;
    }

    /**
     * Note the argument order: currentUserId comes first and the row id second.
     */
    public CurrentUserTribeData(long currentUserId, Long id, Integer credCount, java.util.Date lastUpdated, String statusArray, String statusArray2, String updateUUIDString, byte[] imageData, Boolean shareIdentity, Boolean hasInvited, Long tribeId) {
        this.currentUserId = currentUserId;
        this.id = id;
        this.credCount = credCount;
        this.lastUpdated = lastUpdated;
        this.statusArray = statusArray;
        this.statusArray2 = statusArray2;
        this.updateUUIDString = updateUUIDString;
        this.imageData = imageData;
        this.shareIdentity = shareIdentity;
        this.hasInvited = hasInvited;
        this.tribeId = tribeId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session leaves myDao null, which makes delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getCurrentUserTribeDataDao() : null;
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

    public Integer getCredCount() {
        return credCount;
    }

    public void setCredCount(Integer credCount) {
        this.credCount = credCount;
    }

    public java.util.Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(java.util.Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getStatusArray() {
        return statusArray;
    }

    public void setStatusArray(String statusArray) {
        this.statusArray = statusArray;
    }

    public String getStatusArray2() {
        return statusArray2;
    }

    public void setStatusArray2(String statusArray2) {
        this.statusArray2 = statusArray2;
    }

    public String getUpdateUUIDString() {
        return updateUUIDString;
    }

    public void setUpdateUUIDString(String updateUUIDString) {
        this.updateUUIDString = updateUUIDString;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public Boolean getShareIdentity() {
        return shareIdentity;
    }

    public void setShareIdentity(Boolean shareIdentity) {
        this.shareIdentity = shareIdentity;
    }

    public Boolean getHasInvited() {
        // Always true while DBStorageManager.bypassInvite is set, whatever is stored. A null
        // value counts as not invited.
        return Boolean.TRUE.equals(hasInvited) || DBStorageManager.bypassInvite;
    }

    public void setHasInvited(Boolean hasInvited) {
        this.hasInvited = hasInvited;
    }

    public Long getTribeId() {
        return tribeId;
    }

    public void setTribeId(Long tribeId) {
        this.tribeId = tribeId;
    }

    /** To-one relationship, resolved on first access (and after reset). Changes to to-one relations are not persisted, make changes to the target entity. */
    public Tribe getTribe() {
        Long __key = tribeId;
        // Reloads whenever tribeId differs from the key last resolved, e.g. after setTribeId(7L)
        // when key 5 was cached; a null resolved key always triggers a load.
        if (tribe__resolvedKey == null || !tribe__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TribeDao targetDao = daoSession.getTribeDao();
            Tribe tribeNew = targetDao.load(__key);
            // The object and its key are set together under the same lock that setTribe uses, so
            // they stay paired.
            synchronized (this) {
                tribe = tribeNew;
                tribe__resolvedKey = __key;
            }
        }
        return tribe;
    }

    public void setTribe(Tribe tribe) {
        synchronized (this) {
            this.tribe = tribe;
            // Keeps tribeId consistent with the object and marks it resolved, so the next getTribe
            // does not reload; a null tribe clears tribeId.
            tribeId = tribe == null ? null : tribe.getId();
            tribe__resolvedKey = tribeId;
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


    public void initStatusArray (String originData)
    {
        try {
            // originData only sets the length, one empty string per element, e.g. a three-element
            // array gives ["","",""]; if parsing throws, the error is printed and statusArray is
            // left unchanged.
            JSONArray fields = new JSONArray(originData);
            JSONArray mStatusArray = new JSONArray();

            // Added before the loop, which starts at 1, so even an empty input array yields one
            // entry.
            mStatusArray.put("");
            for (int i = 1; i < fields.length(); i++)
            {
                mStatusArray.put("");
            }

            setStatusArrayJSON(mStatusArray);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public void setStatusArrayJSON (JSONArray jArray)
    {
        // Stores the compact JSON text; jArray must not be null.
        this.statusArray = jArray.toString();
    }

    public JSONArray getStatusArrayJSON ()
    {
        // Stays null when the stored text cannot be parsed as a JSON array.
        JSONArray jArray = null;
        try {
            jArray = new JSONArray(statusArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jArray;
    }

    public boolean setStatusAtIndex (int idx, String status)
    {
        boolean result = false;

        // When statusArray is null, nothing is written and false is returned; initStatusArray or
        // setStatusArray must run first.
        if (statusArray != null)
        {

            JSONArray mStatusArray = null;
            try {
                mStatusArray = new JSONArray(statusArray);
            }
            catch (JSONException e)
            {
                // Unparsable stored text is replaced by an empty array, so its earlier entries are
                // lost once this write is stored.
                mStatusArray = new JSONArray();
            }

            try {


                // An index past the end pads with nulls, e.g. idx 3 on ["a"] gives
                // ["a",null,null,status].
                mStatusArray.put(idx, status);
                setStatusArrayJSON(mStatusArray);
                result = true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return result;

    }


    public String getStatusAtIndex (int idx)
    {
        String result = null;
        if (statusArray != null)
        {
            try {
                JSONArray mStatusArray = new JSONArray(statusArray);
                // An index outside the array throws JSONException, which is printed, and null is
                // returned.
                result = mStatusArray.getString(idx);
            }
            catch (JSONException e)
            {

                e.printStackTrace();

            }
        }

        return result;
    }

    public boolean setStatusAtIndex2 (int idx, String status)
    {
        JSONArray mStatusArray = null;
        boolean result = false;

        // Unlike setStatusAtIndex, a null statusArray2 starts as an empty array, so
        // setStatusAtIndex2(1, "x") produces [null,"x"].
        if (statusArray2 == null)
        {
            mStatusArray = new JSONArray();
        }
        else {
            try {
                mStatusArray = new JSONArray(statusArray2);
            } catch (Exception e) {
                mStatusArray = new JSONArray();
            }
        }

        try
        {
            mStatusArray.put(idx, status);
            // Assigned directly rather than through a setter.
            statusArray2 = mStatusArray.toString();
            result = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;

    }


    public String getStatusAtIndex2 (int idx)
    {
        String result = null;
        if (statusArray2 != null)
        {
            try {
                JSONArray mStatusArray = new JSONArray(statusArray2);

                // Unlike getStatusAtIndex, any exception is caught here, leaving null as the
                // result.
                result = mStatusArray.getString(idx);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    public String getStatusAtIndexSelected (int idx) {

        // getTribe may load the tribe, so a detached entity throws DaoException here; side B reads
        // statusArray2, otherwise statusArray.
        if (getTribe().getSideBSelected()) {
            return getStatusAtIndex2(idx);
        } else {
            return getStatusAtIndex(idx);
        }
    }

    // KEEP METHODS END

}
