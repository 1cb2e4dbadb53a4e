/*
 * Holds one NEARBY_USER_TRIBE_DATA row linking a nearby user to a tribe, with two like flags and a
 * status list kept as JSON text. When the DAO attaches a session through __setDaoSession, getTribe
 * can load the linked Tribe on demand, and delete, update and refresh can pass the object to its
 * DAO; while detached, each of these throws DaoException. The extra methods read one status out of
 * the JSON text and, while tribe-intersection notifications are switched on, look up the nearby
 * user and show an in-app notice with a sound.
 */
package greendao;

import android.view.View;
import android.widget.LinearLayout;

import com.velroto.android.MainActivity;
import com.velroto.android.UserDetailActivity;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.NotificationManager;

import de.greenrobot.dao.DaoException;

import org.json.JSONArray;
import org.json.JSONException;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "NEARBY_USER_TRIBE_DATA".
 */
public class NearbyUserTribeData {

    /**
     * Null until the row is inserted; the DAO then sets it from the new rowid.
     */
    private Long id;
    private Long tribeId;
    private Long nearbyUserId;
    private Boolean isLiked;
    private Boolean isLikedByCurrentUser;
    /**
     * JSON array text. It is parsed again on every getStatusAtIndex call, never cached.
     */
    private String statusArray;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NearbyUserTribeDataDao myDao;

    /**
     * Cached Tribe paired with the tribeId it was loaded for. getTribe reloads whenever the
     * current tribeId differs from tribe__resolvedKey.
     */
    private Tribe tribe;
    private Long tribe__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    public transient boolean isRead;
    /**
     * Public flags with no column behind them, so every object read from the database starts with
     * both false.
     */
    public transient boolean isReading;
    // KEEP FIELDS END

    public NearbyUserTribeData() {
    }

    public NearbyUserTribeData(Long id) {
        this.id = id;
    }

    /**
     * Full constructor, with arguments in column order; NearbyUserTribeDataDao.readEntity builds
     * rows through it.
     */
    public NearbyUserTribeData(Long id, Long tribeId, Long nearbyUserId, Boolean isLiked, Boolean isLikedByCurrentUser, String statusArray) {
        this.id = id;
        this.tribeId = tribeId;
        this.nearbyUserId = nearbyUserId;
        this.isLiked = isLiked;
        this.isLikedByCurrentUser = isLikedByCurrentUser;
        this.statusArray = statusArray;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which makes delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getNearbyUserTribeDataDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTribeId() {
        return tribeId;
    }

    public void setTribeId(Long tribeId) {
        this.tribeId = tribeId;
    }

    public Long getNearbyUserId() {
        return nearbyUserId;
    }

    public void setNearbyUserId(Long nearbyUserId) {
        this.nearbyUserId = nearbyUserId;
    }

    public Boolean getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(Boolean isLiked) {
        this.isLiked = isLiked;
    }

    public Boolean getIsLikedByCurrentUser() {
        return isLikedByCurrentUser;
    }

    public void setIsLikedByCurrentUser(Boolean isLikedByCurrentUser) {
        this.isLikedByCurrentUser = isLikedByCurrentUser;
    }

    public String getStatusArray() {
        return statusArray;
    }

    public void setStatusArray(String statusArray) {
        this.statusArray = statusArray;
    }

    /** To-one relationship, resolved on first access. */
    public Tribe getTribe() {
        Long __key = this.tribeId;
        // A load happens when nothing has been resolved yet or when tribeId changed after the last
        // load. For example, after setTribeId(7) on an object that cached tribe 5, the next call
        // loads tribe 7. A null tribeId leaves the resolved key null, so every such call runs the
        // load again.
        if (tribe__resolvedKey == null || !tribe__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TribeDao targetDao = daoSession.getTribeDao();
            // The load runs outside the lock; the lock only makes the cached object and its key
            // change together.
            Tribe tribeNew = targetDao.load(__key);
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
            // Keeps the foreign key and the resolved key in step with the passed object, so
            // getTribe returns it without a query. Passing null clears all three.
            tribeId = tribe == null ? null : tribe.getId();
            tribe__resolvedKey = tribeId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Requires a prior attach through __setDaoSession; update and refresh below check the same
        // thing.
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

    public String getStatusAtIndex (int idx)
    {
        // Returns null when statusArray is null, when it is not a JSON array, or when idx is out
        // of range, since getString then throws and the exception is caught. For example, with
        // ["a","b"], idx 1 yields "b" and idx 2 yields null.
        String result = null;
        if (statusArray != null)
        {
            try {
                JSONArray mStatusArray = new JSONArray(statusArray);
                result = mStatusArray.getString(idx);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    public String getName() {
        // Goes through getTribe, so it needs an attached session and a tribeId that resolves to a
        // tribe.
        return getTribe().getName();
    }

    public void showNotification(View animationSource, LinearLayout ll, String newPageName) {
        // Convenience overload that passes no UserDetailActivity.
        showNotification(animationSource, ll, null, newPageName);
    }

    public void showNotification(View animationSource, LinearLayout ll, UserDetailActivity udActivity, String newPageName) {
        // A static switch on DBStorageManager gates everything; when it is false this method does
        // nothing.
        if (DBStorageManager.notifyTribeIntersections) {
            DBStorageManager dbManager = DBStorageManager.getInstance(ll.getContext());
            NearbyUser nearbyUser = dbManager.findUserById(nearbyUserId);
            // The notice text combines the nearby user's display name with the tribe name from
            // getName.
            MainActivity.showNotification(animationSource, ll, nearbyUser, nearbyUser.getDisplayName() + " of the " + getName() + " tribe is nearby!", udActivity, newPageName);
            // The discovery sound plays after the notice has been handed to MainActivity.
            NotificationManager.getInstance().play(NotificationManager.SoundType.USER_DISCOVERY);
        }
    }

    // KEEP METHODS END

}
