/*
 * Represents one TRIBE row, together with the parsing and drawing helpers built around it. Columns
 * are plain fields with getters and setters. Once the DAO attaches a session,
 * getCurrentUserTribeData loads the linked CurrentUserTribeData, while getNearbyUsers and
 * getNearbyUserTribeData each fill their list once from a query keyed by this tribe's id, until a
 * reset clears it. The JSON constructor builds an unsaved tribe from a JSON object, reading every
 * key through getSafeString so that absent keys become null. The UUID to advertise and the UUID to
 * scan for are chosen from type and sideBSelected, and the icon helpers draw either the stored
 * image bytes or a plain circle, sized by the shared static iconSize.
 */
package greendao;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.ImageView;

import com.velroto.android.R;
import com.velroto.android.utilities.Colors;
import com.velroto.android.utilities.ImageManager;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "TRIBE".
 */
public class Tribe {

    /**
     * A primitive field, so it is 0 on any tribe whose constructors never set it, including the
     * JSON constructors.
     */
    private long currentUserId;
    private Long id;
    private Boolean enable;
    private Boolean alert;
    private String fields;
    /**
     * Raw image bytes, which getIconDrawable turns into a Bitmap through ImageManager.
     */
    private byte[] iconData;
    private String globalId;
    private String name;
    private String uuidString;
    /**
     * The JSON constructor sets this to 1 for a two-sided tribe and 0 otherwise. isSideB and
     * getScanUuidString treat 0 as one-sided and any other value as two-sided.
     */
    private long type;
    private String fields2;
    private String sideA;
    private String sideB;
    /**
     * Only matters when type is nonzero; null is treated as side A.
     */
    private Boolean sideBSelected;
    private String uuidString2;
    private String urlAlias;
    private String statusSuggestion;
    /**
     * Foreign key behind getCurrentUserTribeData.
     */
    private Long currentUserTribeDataId;
    private Long tribeId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TribeDao myDao;

    /**
     * Cached CurrentUserTribeData paired with the key it was loaded for; a key mismatch triggers a
     * reload.
     */
    private CurrentUserTribeData currentUserTribeData;
    private Long currentUserTribeData__resolvedKey;

    /**
     * Both lists are null until first accessed and after a reset. Once filled, they are not
     * refreshed from the database on their own.
     */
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

    /**
     * Full constructor, with arguments in column order.
     */
    public Tribe(long currentUserId, Long id, Boolean enable, Boolean alert, String fields, byte[] iconData, String globalId, String name, String uuidString, long type, String fields2, String sideA, String sideB, Boolean sideBSelected, String uuidString2, String urlAlias, String statusSuggestion, Long currentUserTribeDataId, Long tribeId) {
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
        this.tribeId = tribeId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw.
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

    public Long getTribeId() {
        return tribeId;
    }

    public void setTribeId(Long tribeId) {
        this.tribeId = tribeId;
    }

    /** To-one relationship, resolved on first access. */
    public CurrentUserTribeData getCurrentUserTribeData() {
        Long __key = this.currentUserTribeDataId;
        // Reloads only when nothing has been resolved yet or when currentUserTribeDataId changed
        // after the last load; a null id leaves the resolved key null, so that case loads again on
        // every call.
        if (currentUserTribeData__resolvedKey == null || !currentUserTribeData__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CurrentUserTribeDataDao targetDao = daoSession.getCurrentUserTribeDataDao();
            // The load happens outside the lock; the lock only keeps the cached object and its key
            // consistent with each other.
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
            // Keeps the foreign key and resolved key aligned with the passed object, so the getter
            // returns it without querying; null clears all three.
            currentUserTribeDataId = currentUserTribeData == null ? null : currentUserTribeData.getId();
            currentUserTribeData__resolvedKey = currentUserTribeDataId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<NearbyUser> getNearbyUsers() {
        // Queries only on first access or after resetNearbyUsers. A detached tribe throws instead
        // of returning an empty list.
        if (nearbyUsers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NearbyUserDao targetDao = daoSession.getNearbyUserDao();
            // Selects nearby users whose TRIBE_ID equals this tribe's id.
            List<NearbyUser> nearbyUsersNew = targetDao._queryTribe_NearbyUsers(id);
            synchronized (this) {
                // Checked again under the lock because another thread may have filled the list
                // while this one was querying; the first list stored is kept, so every caller sees
                // the same list object.
                if(nearbyUsers == null) {
                    nearbyUsers = nearbyUsersNew;
                }
            }
        }
        // Callers share this cached list, and adding to it does not change the database.
        return nearbyUsers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNearbyUsers() {
        // The next getNearbyUsers call will run the query again.
        nearbyUsers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<NearbyUserTribeData> getNearbyUserTribeData() {
        // Same lazy, once-only pattern as getNearbyUsers, here reading from
        // NearbyUserTribeDataDao.
        if (nearbyUserTribeData == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NearbyUserTribeDataDao targetDao = daoSession.getNearbyUserTribeDataDao();
            List<NearbyUserTribeData> nearbyUserTribeDataNew = targetDao._queryTribe_NearbyUserTribeData(id);
            synchronized (this) {
                // The first list stored wins if two threads query at the same time.
                if(nearbyUserTribeData == null) {
                    nearbyUserTribeData = nearbyUserTribeDataNew;
                }
            }
        }
        return nearbyUserTribeData;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNearbyUserTribeData() {
        // Forces the next getNearbyUserTribeData call to query again.
        nearbyUserTribeData = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // All three active operations need a prior __setDaoSession with a non-null session.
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
        // Parses the tribe as enabled, so alert also starts true.
        this(json, true);
    }

    public Tribe(JSONObject json, boolean enable) {
        // alert starts with the same value as enable. The tribe has no id until it is inserted,
        // and currentUserId stays 0.
        this.enable = enable;
        this.alert = enable;
        this.uuidString = getSafeString(json, "uuid");
        this.uuidString2 = getSafeString(json, "uuid2");
        // UUID_STRING2 is unique: one-sided tribes store none rather than ""
        if ("".equals(uuidString2))
            this.uuidString2 = null;
        this.name = getSafeString(json, "name");
        this.globalId = getSafeString(json, "_id");
        String alias = getSafeString(json, "url_alias");
        // urlAlias is built by prefixing a fixed base address only when the key is present;
        // otherwise it stays null.
        if (alias != null)
            this.urlAlias = "http://app.example/z/" + alias;
        this.sideA = getSafeString(json, "sideA");
        this.sideB = getSafeString(json, "sideB");
        this.fields = getSafeString(json, "fields");
        this.fields2 = getSafeString(json, "fields2");
        // Only the exact string "two-sided" gives type 1; any other value, or a missing key, gives
        // 0.
        this.type = "two-sided".equals(getSafeString(json, "type")) ? 1 : 0;
    }

    public static String getSafeString(JSONObject json, String key) {
        try {
            // isNull is true both for a missing key and for JSON null, so getString is reached
            // only for keys that are present, and it returns non-string values in their text form.
            // A JSONException from getString also yields null.
            return json.isNull(key) ? null : json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Catches any exception, so null text and malformed text both yield null instead of throwing.
     */
    private static JSONArray toJSONArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    public void setFields(JSONArray fields) {
        // Stores the array's text form, which getFieldsJSON parses back.
        this.fields = fields.toString();
    }

    public JSONArray getFieldsJSON() {
        // Parsed again on every call; null when fields is null or is not a JSON array.
        return toJSONArray(fields);
    }

    public int getFields2Count() {
        JSONArray array = toJSONArray(fields2);
        // For example, fields2 ["x","y"] gives 2, while a null or unparsable value gives 0.
        return array == null ? 0 : array.length();
    }

    public String getField2ByIndex(int index) {
        JSONArray array = toJSONArray(fields2);
        // optString with a null fallback returns null when index is out of range, for example
        // index 5 on a two-element array.
        return array == null ? null : array.optString(index, null);
    }

    private boolean isSideB() {
        // Side B applies only to a two-sided tribe whose sideBSelected is exactly TRUE; null
        // counts as false.
        return type != 0 && Boolean.TRUE.equals(sideBSelected);
    }

    public String getAdvertiseUuidString() {
        // A tribe advertises the UUID of its own side: uuidString2 on side B, uuidString
        // otherwise.
        return (isSideB() ? uuidString2 : uuidString).toLowerCase();
    }

    public String getScanUuidString() {
        // A two-sided tribe scans for the opposite side's UUID, and a one-sided tribe scans for
        // its own. For example, with type 1 and side A, it advertises uuidString and scans
        // uuidString2; with side B selected the two swap.
        return (type == 0 || isSideB() ? uuidString : uuidString2).toLowerCase();
    }

    private Drawable getIconDrawable(Resources res) {
        // Falls back to a dark purple circle when there are no bytes or when conversion gives no
        // bitmap.
        Bitmap icon = iconData == null ? null : ImageManager.ConvertToImage(iconData);
        if (icon == null) {
            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            shape.getPaint().setColor(Colors.DARK_PURPLE);
            // The circle's intrinsic size is set only when iconSize is positive.
            if (iconSize > 0) {
                shape.setIntrinsicWidth(iconSize);
                shape.setIntrinsicHeight(iconSize);
            }
            return shape;
        }
        // A positive iconSize scales the bitmap to an iconSize by iconSize square with filtering
        // on.
        if (iconSize > 0)
            icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
        // Passing Resources lets the drawable take the display's density into account.
        return new BitmapDrawable(res, icon);
    }

    public void setViewDrawableToIcon(ImageView view, boolean ghost) {
        view.setImageDrawable(getIconDrawable(view.getResources()));
        // A ghost icon is drawn at half opacity; otherwise opacity is reset to full.
        view.setAlpha(ghost ? 0.5f : 1f);
    }

    public void setViewDrawableToLayerDrawable(ImageView view, int layerRes) {
        // mutate() gives this view its own copy of the drawable's state, so replacing a layer does
        // not change other views that load the same resource. The cast requires layerRes to be a
        // layer-list.
        LayerDrawable layers = (LayerDrawable) view.getContext().getDrawable(layerRes).mutate();
        // Only the layer with id tribe_icon is replaced; the other layers keep their resource
        // images.
        layers.setDrawableByLayerId(R.id.tribe_icon, getIconDrawable(view.getResources()));
        view.setImageDrawable(layers);
    }

    // KEEP METHODS END

}
