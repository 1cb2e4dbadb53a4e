/*
 * Keeps one shared manager over a greenDAO SQLite database of the current user, tribes, nearby
 * users, per-user tribe data, messages and contacts, and copies the app settings from
 * SharedPreferences into static fields. init reads the settings, opens the database and session,
 * then loads or creates the single current user. It then loads the tribes and rebuilds the links
 * between tribes, nearby users and their tribe data, first dropping users last seen more than a
 * week ago. The add, update and remove methods write through the DAOs and report most changes with
 * alertUpdate, naming a table, a row id and an action. A scheduled runnable lowers the scan counts
 * of in-range users and marks a user out of range once that user counts as dead. cleanUp marks
 * every user out of range, closes the session and database and clears the singleton, so
 * getInstance(Context) must be called again before further use.
 */
package com.velroto.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import com.velroto.android.UserDetailActivity;
import com.velroto.android.database.UpgradeHelper;
import com.velroto.android.http.NetworkTask;

import greendao.Contact;
import greendao.ContactDao;
import greendao.CurrentUser;
import greendao.CurrentUserDao;
import greendao.CurrentUserTribeData;
import greendao.CurrentUserTribeDataDao;
import greendao.DaoMaster;
import greendao.DaoSession;
import greendao.NearbyUser;
import greendao.NearbyUserDao;
import greendao.NearbyUserTribeData;
import greendao.NearbyUserTribeDataDao;
import greendao.Tribe;
import greendao.TribeDao;
import greendao.UserMessage;
import greendao.UserMessageDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
This class manages all database objects
 */
public class DBStorageManager extends UpdateManager {
    /**
     * Log tag passed to every BluetoothConstants.dbLog call in this class.
     */
    static final String TAG          = DBStorageManager.class.getSimpleName();
    /**
     * Database file name handed to UpgradeHelper; a different name would open a separate, empty
     * database.
     */
    static final String DB_NAME      = "zoku-db.android";

    /**
     * These strings are stored keys, so renaming one makes any value already saved under the old
     * name unreadable.
     */
    public static final String KEY_VERSION      = "version";
    public static final String KEY_USER         = "username";
    public static final String KEY_HASH         = "hash";
    public static final String KEY_CERT         = "cerificate";
    public static final String KEY_LOGGEDIN     = "logged_in";
    public static final String KEY_EXIT         = "exit";
    public static final String KEY_ENDPOINT     = "endPoint";
    public static final String KEY_REGISTRATION = "complete";
    public static final String KEY_TRIBES       = "tribes";
    public static final String KEY_UNIQUEACTIVATEDTRIBE = "uniqueActivatedTribe";

    //settings keys
    public static final String KEY_PREFS                    = "com.zoku.androidapp";
    /**
     * Keys inside the KEY_PREFS file; initPrefs reads them with hard-coded defaults, so an unset
     * key takes that default rather than failing.
     */
    public static final String KEY_RUNINBACKGROUND          = "RunInBackground";
    public static final String KEY_FORCE_INVITE_TRIBES      = "forceInviteTribes";
    public static final String KEY_NOTIFY_TRIBEINTERSECTIONS         = "notifyTribeIntersections";
    public static final String KEY_NOTIFY_MESSAGES          = "notifyMessages";
    public static final String KEY_HELPBUTTONVISIBLE        = "helpButtonVisible";
    public static final String KEY_MAXADVERTISERS           = "maxAdvertisers";
    public static final String KEY_LOOPADVERTISERS          = "loopAdvertisers";
    public static final String KEY_MULTIPLEADVERTISERS      = "multipleAdvertisers";
    public static final String KEY_TRIBEDECAY               = "tribeDecay";
    public static final String KEY_SCANIOS                  = "scanIos";
    public static final String KEY_FORCEINTERNETMESSAGING   = "forceInternetMessaging";
    public static final String KEY_ENCRYPTION               = "encryption";
    public static final String KEY_SUPPORTADVERTISING       = "advertising";
    public static final String KEY_REFRESHDEVICECACHE       = "refreshDeviceCache";
    public static final String KEY_SHAKANUMBERS             = "shakaNumbers";
    public static final String KEY_INITIATECONNECTIONS      = "initiateConnections";
    public static final String KEY_ADVERTISEMESSAGES        = "advertiseMessages";
    public static final String KEY_SHOWGHOSTS               = "showGhosts";
    public static final String KEY_BYPASSINVITE             = "bypassInvite";

    /* default settings vals */
    public static boolean forceInviteTribes;
    /**
     * These statics are process-wide and hold whatever initPrefs last read; until init has run
     * they keep Java defaults (false, 0), not the defaults shown in initPrefs.
     */
    public static boolean notifyTribeIntersections;
    public static boolean notifyMessages;
    public static boolean runInBackground;
    /**
     * Holds a View visibility constant (VISIBLE or GONE), not a boolean, so it can go straight
     * into setVisibility.
     */
    public static int helpButtonVisibility;
    public static boolean uniqueActivatedTribe;
    public static boolean tribeDecay;
    public static int maxAdvertisers;
    public static boolean loopAdvertisers;
    public static boolean multipleAdvertisers;
    public static boolean scanIos;
    public static boolean forceInternetMessaging;
    public static boolean encryption;
    public static boolean supportAdvertising;
    public static boolean refreshDeviceCache;
    public static boolean shakaNumbers;
    public static boolean initiateConnections;
    public static boolean advertiseMessages;
    public static boolean showGhosts;
    public static boolean bypassInvite;


    /**
     * 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int; four weeks (2,419,200,000)
     * would overflow int arithmetic before widening to long.
     */
    public static final int NEARBY_USER_DELETE_TIME = 1000 * 60 * 60 * 24 * 7; //1 week

    /**
     * Set by getInstance and cleared by cleanUp; a manager built by the no-argument constructor
     * has no database until init(Context) runs.
     */
    protected static DBStorageManager instance;

    /**
     * Replaced on every initPrefs call; an edit takes effect only once the caller commits or
     * applies it.
     */
    public static SharedPreferences.Editor prefsEditor;

    /**
     * Kept by init so findUserByHandle can re-run init with the same context after a failed query.
     */
    Context context;
    SQLiteDatabase db;
    DaoMaster.DevOpenHelper dbHelper;
    DaoMaster daoMaster;
    DaoSession daoSession;
    /**
     * Drives the decayScanCounts runnable; init builds a fresh one each time but does not start it
     * unless decay was running before.
     */
    ScheduleManager scanDecayManager;

    /**
     * The single CurrentUser row; loadData inserts an empty one when the table has none.
     */
    public CurrentUser currentUser;
    public CurrentUserDao currentUserDao;
    /**
     * In-memory copy of the current user's tribe data, filled by loadTribes, extended by addTribe
     * and shrunk by removeTribeData.
     */
    public ArrayList<CurrentUserTribeData> currentUserTribeData;
    public CurrentUserTribeDataDao currentUserTribeDataDao;
    /**
     * Cache of every Tribe row, refreshed by updateTribes; getTribes reads from the current user
     * instead of this list.
     */
    public ArrayList<Tribe> tribes;
    public TribeDao tribeDao;
    public NearbyUserDao nearbyUserDao;
    /**
     * Reset to empty by init and refilled by loadTribeData and addTribeData.
     */
    public ArrayList<NearbyUserTribeData> nearbyUserTribeData;
    public NearbyUserTribeDataDao nearbyUserTribeDataDao;
    public UserMessageDao userMessageDao;
    public ContactDao contactDao;

    /**
     * getInstance
     *
     * Returns the shared manager, creating it if needed
     *
     * @param c: context from which to access database
     */
    public static DBStorageManager getInstance(Context c) {
        // Once an instance exists, the context argument is ignored and the existing manager is
        // returned as is.
        if (instance == null) {
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "No "+DBStorageManager.class.getSimpleName()+" Instance found, creating new instance");
            instance = new DBStorageManager(c);
        } else {
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, DBStorageManager.class.getSimpleName() + " Instance loaded");
        }
        return instance;
    }

    /**
     * Creates the manager without a context, so none of its DAOs or sessions exist until
     * init(Context) is called on it.
     */
    public static DBStorageManager getInstance() {
        if (instance == null) {
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "No "+DBStorageManager.class.getSimpleName()+" Instance found, creating new instance");
            instance = new DBStorageManager();
        } else {
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, DBStorageManager.class.getSimpleName() + " Instance loaded");
        }
        return instance;
    }

    public DBStorageManager() {}

    public DBStorageManager(Context c)
    {
        // Opens the database and loads all data at once, so building the manager does disk I/O on
        // the calling thread.
        init(c);
    }

    public void initPrefs(){
        // Uses the application context, so the same preferences file is read whatever component
        // passed the context.
        SharedPreferences sprefs = this.context.getApplicationContext().getSharedPreferences(KEY_PREFS, this.context.MODE_PRIVATE);

        forceInviteTribes = sprefs.getBoolean(KEY_FORCE_INVITE_TRIBES, true);
        notifyTribeIntersections = sprefs.getBoolean(KEY_NOTIFY_TRIBEINTERSECTIONS, true);
        notifyMessages = sprefs.getBoolean(KEY_NOTIFY_MESSAGES, true);
        runInBackground = sprefs.getBoolean(KEY_RUNINBACKGROUND, true);
        // The stored boolean becomes a visibility constant: true gives VISIBLE and false gives
        // GONE.
        helpButtonVisibility = sprefs.getBoolean(KEY_HELPBUTTONVISIBLE, true)? Button.VISIBLE :Button.GONE;
        uniqueActivatedTribe = sprefs.getBoolean(KEY_UNIQUEACTIVATEDTRIBE, false);
        tribeDecay = sprefs.getBoolean(KEY_TRIBEDECAY, true);
        multipleAdvertisers = sprefs.getBoolean(KEY_MULTIPLEADVERTISERS, false);
        loopAdvertisers = sprefs.getBoolean(KEY_LOOPADVERTISERS, true);
        // Default of 4 applies only when the key has never been written.
        maxAdvertisers = sprefs.getInt(KEY_MAXADVERTISERS, 4);
        scanIos = sprefs.getBoolean(KEY_SCANIOS, true);
        // Set to true on every call, whatever is stored under KEY_FORCEINTERNETMESSAGING.
        forceInternetMessaging = true;
        encryption = sprefs.getBoolean(KEY_ENCRYPTION, true);
        supportAdvertising = sprefs.getBoolean(KEY_SUPPORTADVERTISING, true);
        refreshDeviceCache = sprefs.getBoolean(KEY_REFRESHDEVICECACHE, false);
        shakaNumbers = sprefs.getBoolean(KEY_SHAKANUMBERS, false);
        initiateConnections = sprefs.getBoolean(KEY_INITIATECONNECTIONS, true);
        advertiseMessages = sprefs.getBoolean(KEY_ADVERTISEMESSAGES, true);
        showGhosts = sprefs.getBoolean(KEY_SHOWGHOSTS, false);
        bypassInvite = sprefs.getBoolean(KEY_BYPASSINVITE, true);
        // The current endpoint serves as the default, so an unset key leaves NetworkTask.endpoint
        // unchanged.
        NetworkTask.endpoint = sprefs.getString(KEY_ENDPOINT, NetworkTask.endpoint);
        prefsEditor = sprefs.edit();
    }

    /**
     * init
     *
     * Should be called on constructor or resume
     *
     * @param context Android context to load database from
     */
    public void init(Context context)
    {
        // Must be set before initPrefs, which reads this.context.
        this.context = context;

        /**
         *  Init user prefs info
         */
        initPrefs();

        /**
         * Init scan count manager; one left by an earlier init is shut down, and its decay goes on
         * in the new one below
         */
        boolean decaying = scanDecayManager != null && scanDecayManager.isRunning();
        // The running state is captured before cleanUp so decay can be restarted on the new
        // manager below.
        if (scanDecayManager != null) scanDecayManager.cleanUp();
        scanDecayManager = new ScheduleManager(decayScanCounts);

        /**
         * Init database components
         */
        dbHelper = new UpgradeHelper(context, DB_NAME, null);
        // Opens or creates the database file, running the helper's create or upgrade steps on the
        // way.
        db = dbHelper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        // Each init makes a new session; entities loaded through an earlier session are not the
        // objects this one returns.
        daoSession = daoMaster.newSession();

        /**
         *  Load data
         */
        nearbyUserTribeData = new ArrayList<>();
        // Must follow the session setup and the reset of nearbyUserTribeData, because loadData
        // queries through the session and appends to that list.
        loadData();
        // Decay resumes only if it was running before this init; a first init leaves it stopped.
        if (decaying) startScanCountDecay();
    }

    /**
     * hardResetDB
     *
     * drops and recreates all tables, removes all app data
     */
    public void hardResetDB()
    {
        // Dropping and creating with their flags set to true works on any table state; cached
        // lists such as tribes and currentUser still hold the old objects afterward.
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, true);
    }

    public void softResetDB()
    {
        // Clears every table but CurrentUser, so the user's row survives; the cached lists in this
        // manager are not refreshed.
        daoSession.getCurrentUserTribeDataDao().deleteAll();
        daoSession.getNearbyUserDao().deleteAll();
        daoSession.getNearbyUserTribeDataDao().deleteAll();
        daoSession.getTribeDao().deleteAll();
        daoSession.getUserMessageDao().deleteAll();
        daoSession.getContactDao().deleteAll();

    }

    /**
     * verifyDB
     *
     * Checks that every tribe in the database has its current user tribe data
     *
     * @return  true if db verified to be in correct state, false otherwise
     */
    public boolean verifyDB(){
        // An empty tribe table verifies as true; the check stops at the first tribe without
        // current user tribe data.
        List<Tribe> vTribes = tribeDao.queryBuilder().list();
        for (Tribe t : vTribes)
        {
            if (t.getCurrentUserTribeData() == null) {
                BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "Error in DB Verification: Tribe: "+t.getName() +" has no currentUserTribeData");
                return false;
            }
        }
        return true;
    }

    /**
     * printTribes
     *
     * debugging function, prints out tribe data and id
     */
    public void printTribes(){
        // Reads the cached tribes list, not the database; the per-tribe try lets one tribe with
        // null tribe data print a stack trace without stopping the rest.
        if (tribes != null) {
            for (Tribe t : tribes) {
                try {
                    BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, t.getName() + t.getUuidString() + t.getId());
                    BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, t.getCurrentUserTribeData().getId().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * printDB
     *
     * Debugging method, prints out tribes, nearby users and current user tribe data
     */
    public void printDB(){
        // Builds one report string and logs it once at the end, with tribes, nearby users and
        // current user tribe data in that order.
        String report = "\n";
        report+="--------------------------------------\n";
        report+="Tribes:\n";
        int i;
        List<Tribe> tList = tribeDao.queryBuilder().list();
        for (i=0; i<tList.size(); i++){
            report+=">"+i+": "+tList.get(i).getName()+": "+tList.get(i).getUuidString()+"\n";
            // A tribe without data is logged separately while the report goes on to its nearby
            // users.
            if (tList.get(i).getCurrentUserTribeData() != null) {
                report+="-->" +tList.get(i).getCurrentUserTribeData().toString();
            } else {
                BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "Error no tribe data found for tribe");
            }
            List<NearbyUser> tnList = tList.get(i).getNearbyUsers();
            for (int j=0; j<tnList.size(); j++){
                report+="--->"+j+": "+tnList.get(j).getHandle()+": "+tnList.get(j).getDeviceId()+"\n";
            }
        }
        report+="Nearby Users:\n";
        List<NearbyUser> nList = nearbyUserDao.queryBuilder().list();
        for (i=0; i<nList.size(); i++){
            report+=">"+i+": "+nList.get(i).getHandle()+": "+nList.get(i).getDeviceId()+"\n";
            List<Tribe> ntList = nList.get(i).getTribes();
            for (int j=0; j<ntList.size(); j++){
                report+="--->"+j+": "+ntList.get(j).getName()+": "+ntList.get(j).getUuidString()+"\n";
            }
        }
        report+="Current User Tribe Data:\n";
        List<CurrentUserTribeData> cdList = currentUserTribeDataDao.queryBuilder().list();
        for (i=0; i<cdList.size(); i++){
            report+=">[]"+cdList.get(i).getTribe().getUuidString()+"\n";
        }
        report+="--------------------------------------\n";
        BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, report);
    }

    /**
     * removeAll
     *
     * WARNING, SIDE EFFECTS: removes all data stored on device
     */
    public void removeAll(){
        // Also deletes the CurrentUser row; the currentUser field still points at the deleted
        // entity until loadData inserts a new one.
        this.daoSession.getCurrentUserDao().deleteAll();
        this.daoSession.getCurrentUserTribeDataDao().deleteAll();
        this.daoSession.getNearbyUserDao().deleteAll();
        this.daoSession.getNearbyUserTribeDataDao().deleteAll();
        this.daoSession.getTribeDao().deleteAll();
        this.daoSession.getUserMessageDao().deleteAll();
        this.daoSession.getContactDao().deleteAll();
    }

    public void removeTribes(){
        // Nearby user tribe data rows that pointed at these tribes stay; the next loadTribeData
        // deletes them because their tribe is gone.
        this.daoSession.getCurrentUserTribeDataDao().deleteAll();
        this.daoSession.getTribeDao().deleteAll();
    }

    /**
     * startScanCountDecay
     *
     *  Once nearby user decay is on, will gradually decrease the scan count of nearby users in range
     */

    public void startScanCountDecay(){
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Starting scan Count Decay");
        // The isRunning guard keeps a second call from scheduling the runnable twice; it repeats
        // every NearbyUser.DECREMENT_DELAY.
        if (scanDecayManager != null && !scanDecayManager.isRunning()) {
            scanDecayManager.start(NearbyUser.DECREMENT_DELAY);
        }
    }

    public void stopScanCountDecay(){
        // Stops only a running manager; the manager object stays so decay can be started again.
        if (scanDecayManager != null && scanDecayManager.isRunning()) {
            scanDecayManager.stop();
        }
    }

    public void loadData(){
        // Assigned here because initData inserts through this DAO.
        this.currentUserDao = daoSession.getCurrentUserDao();
        // unique() expects at most one CurrentUser row and throws if there are more.
        this.currentUser = currentUserDao.queryBuilder().unique();
        if (currentUser == null){
            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "Error: no current user found on database");
            // With no stored user, an empty one is inserted so the rest of the load has a user to
            // attach tribes to.
            initData();
        } else {
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Returning Current User: " + currentUser);
            if (currentUser.getLongName()!=null)
                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "name: "+currentUser.getLongName());
            if (currentUser.getImageData()!=null)
                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "image data: " + currentUser.getImageData().toString());
        }
        // These DAOs must be set before loadTribeData, which queries nearby users and their tribe
        // data through them.
        this.nearbyUserDao = daoSession.getNearbyUserDao();
        this.nearbyUserTribeDataDao = daoSession.getNearbyUserTribeDataDao();
        this.userMessageDao = daoSession.getUserMessageDao();
        this.contactDao = daoSession.getContactDao();
        // loadTribes sets tribeDao, which loadTribeData needs for findTribeById, so this order
        // must be kept.
        loadTribes();
        loadTribeData();
    }

    public void initData(){
        currentUser = new CurrentUser();
        // insert assigns the row id, which addTribe later copies into each tribe as its current
        // user id.
        currentUserDao.insert(currentUser);
        // Re-queries rather than logging the object, so the log shows what the database now holds.
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "New Current User: " + currentUserDao.queryBuilder().unique());
    }

    public void loadTribes(){
        // Both DAOs are taken from the session here; addTribe and removeTribe rely on them being
        // set.
        this.tribeDao = daoSession.getTribeDao();
        this.currentUserTribeDataDao = daoSession.getCurrentUserTribeDataDao();
        updateTribes(); //loads tribes into this array
        // Loads every current user tribe data row, not just those linked to an existing tribe.
        currentUserTribeData = (ArrayList<CurrentUserTribeData>) currentUserTribeDataDao.queryBuilder().list();
        if (tribes!=null)
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Loaded Tribes: " + tribes);
    }

    public void loadTribeData(){

        /**
         * Remove nearby users not seen within NEARBY_USER_DELETE_TIME
         */
        Date now = new Date();
        // Users with a null in-range date are kept; for example, one last seen 8 days ago
        // (691,200,000 ms) is removed and one seen 6 days ago is kept.
        for (NearbyUser nearbyUser : getNearbyUsers()){
            Date d = nearbyUser.getInRangeDate();
            if (d!=null &&
                (now.getTime() - d.getTime()) > NEARBY_USER_DELETE_TIME){
                // removeNearbyUser also deletes that user's tribe data, which is why the list
                // below is queried only after this loop.
                removeNearbyUser(nearbyUser);
            }
        }

        List<NearbyUserTribeData> tribeDatas = getNearbyUserTribeData();
        for (NearbyUserTribeData tribeData : tribeDatas){
            // Each tribe data row costs two queries here, one for its tribe and one for its user.
            Tribe tribe = findTribeById(tribeData.getTribeId());
            NearbyUser nearbyUser = findUserById(tribeData.getNearbyUserId());
            if (tribe!=null && nearbyUser!=null) {
                tribeData.setTribe(tribe);
                // The contains checks stop a second loadTribeData run, such as after a repeated
                // init, from adding the same links twice.
                if (!tribe.getNearbyUserTribeData().contains(tribeData)) {
                    tribe.getNearbyUserTribeData().add(tribeData);
                }
                if (!nearbyUser.getUserTribeData().contains(tribeData)){
                    nearbyUser.getUserTribeData().add(tribeData);
                }
                if (!nearbyUser.getTribes().contains(tribe)) {
                    BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "Adding Tribe to: "+nearbyUser.getHandle());
                    nearbyUser.getTribes().add(tribe);
                }
                // All three sides are written back so the rebuilt links are stored, not only held
                // in memory.
                nearbyUserTribeDataDao.update(tribeData);
                tribeDao.update(tribe);
                nearbyUserDao.update(nearbyUser);
            } else {
                // Tribe data whose tribe or user no longer exists is deleted from the database
                // and is not cached.
                nearbyUserTribeDataDao.delete(tribeData);
                // Skips the caching step below, so orphan rows never reach nearbyUserTribeData.
                continue;
            }
            // Only rows whose tribe and user both exist reach this point.
            if (!nearbyUserTribeData.contains(tribeData)){
                nearbyUserTribeData.add(tribeData);
            }
        }
    }

    public ArrayList<Tribe> updateTribes(){
        // Replaces the cached list with all tribe rows and returns that same list.
        tribes = (ArrayList<Tribe>) tribeDao.queryBuilder().list();
        return tribes;
    }

    public List<Tribe> getTribes(){
        List<Tribe> tribes;
        try {
            // Dropping the user's cached relation makes the next getTribes read the tribes afresh;
            // any exception, such as when no current user is loaded, yields an empty list.
            currentUser.resetTribes();
            tribes = currentUser.getTribes();
        } catch (Exception e){
            e.printStackTrace();
            tribes = new ArrayList<Tribe>();
        }
        return tribes;
    }

    public List<String> getTribeIds()
    {
        // Tribes without a global id are left out, and a failure returns whatever ids were
        // gathered before it.
        ArrayList<String> ids = new ArrayList<>();
        try {
            for (Tribe t : this.getTribes()) {
                if (t.getGlobalId()!=null)
                    ids.add(t.getGlobalId());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return ids;
    }

    public List<NearbyUserTribeData> getNearbyUserTribeData(){
        // No exception handling here, unlike the in-range queries below.
        return nearbyUserTribeDataDao.queryBuilder().list();
    }

    public List<NearbyUser> getNearbyUsers(){
        return nearbyUserDao.queryBuilder().list();
    }
    public List<NearbyUser> getNearbyUsersInRange(){
        List<NearbyUser> nearbyUserList;
        try {
            // Selects on the stored InRange flag; a failed query returns an empty list instead of
            // throwing.
            nearbyUserList = nearbyUserDao.queryBuilder().where(NearbyUserDao.Properties.InRange.eq(true)).list();
        } catch (Exception e){
            e.printStackTrace();
            nearbyUserList = new ArrayList<NearbyUser>();
        }
        return nearbyUserList;
    }
    public List<NearbyUser> getNearbyUsersInRangeWithinMemory(){
        List<NearbyUser> nearbyUserList;
        try {
            // Selects on the last in-range date, not the InRange flag: users seen within the past
            // week match even when out of range, and rows with a null date never match the
            // comparison.
            nearbyUserList = nearbyUserDao.queryBuilder().where(
                    NearbyUserDao.Properties.InRangeDate.gt(System.currentTimeMillis() - NEARBY_USER_DELETE_TIME)
            ).list();
        } catch (Exception e){
            e.printStackTrace();
            nearbyUserList = new ArrayList<NearbyUser>();
        }
        return nearbyUserList;
    }


    public List<Contact> getContacts(){
        List<Contact> contacts;
        try {
            // A failed query returns an empty list, so addNearbyUser's contact scan simply finds
            // nothing.
            contacts = contactDao.queryBuilder().list();
        } catch (Exception e){
            e.printStackTrace();
            contacts = new ArrayList<Contact>();
        }
        return contacts;
    }

    public void setCurrentUserHandle(String handle)
    {
        // Written to the database at once; update(CurrentUser) sends no alertUpdate, unlike the
        // other update overloads.
        currentUser.setHandle( handle);
        update(currentUser);
    }

    public void setCurrentUserImage(byte[] img, boolean persist)
    {
        if (currentUser!=null)
        {
            currentUser.setImageData( img);
            Random rnd = new Random(System.currentTimeMillis());
            // nextInt(900) gives 0 to 899, so the key is a three-digit string from "100" to "999";
            // a new key may repeat the old one by chance.
            String imageKey = new Integer((rnd.nextInt(900) + 100)).toString();
            currentUser.setImageKey( imageKey);
        }
        // With persist false the new image stays in memory until some later update(currentUser).
        if (persist)
        {
            update(currentUser);
        }
    }

    public void update(CurrentUser currentUser){
        currentUserDao.update(currentUser);
    }

    public void update(Tribe tribe)
    {
        tribeDao.update(tribe);
        // Each typed update writes first and then alerts with the row id, so listeners that
        // re-read the row see the new values.
        alertUpdate(Table.TRIBE, tribe.getId(), Action.UPDATE);
    }

    public void update(NearbyUser nearbyUser){

        if (nearbyUser == null){
            // A null user still raises an alert, with id 0, rather than being ignored.
            alertUpdate(Table.NEARBYUSER, 0L, Action.UPDATE);
        } else {
            nearbyUserDao.update(nearbyUser);
            alertUpdate(Table.NEARBYUSER, nearbyUser.getId(), Action.UPDATE);
        }
    }

    public void update(CurrentUserTribeData tribeData)
    {
        currentUserTribeDataDao.update(tribeData);
        alertUpdate(Table.CURRENTUSERTRIBEDATA, tribeData.getId(), Action.UPDATE);
    }

    public void update(NearbyUserTribeData tribeData)
    {
        nearbyUserTribeDataDao.update(tribeData);
        alertUpdate(Table.NEARBYUSERTRIBEDATA, tribeData.getId(), Action.UPDATE);
    }

    public void update(UserMessage userMessage)
    {
        userMessageDao.update(userMessage);
        alertUpdate(Table.USERMESSAGE, userMessage.getId(), Action.UPDATE);
    }

    public void update(Contact contact)
    {
        contactDao.update(contact);
        // Reported under the NEARBYUSER table with the contact's userId, which addContact sets to
        // the nearby user's id.
        alertUpdate(Table.NEARBYUSER, contact.getUserId(), Action.UPDATE);
    }

    public void enableTribe(Tribe tribe, boolean enable){
        tribe.setEnable(enable);
        tribeDao.update(tribe);
        // Uses TRIBE_ENABLE rather than UPDATE, so listeners can tell an enable change from other
        // tribe edits.
        alertUpdate(Table.TRIBE, tribe.getId(), Action.TRIBE_ENABLE);
    }

    public void clearNearbyUsers(boolean persist) {
        List<NearbyUser> nearbyUsers = getNearbyUsers();
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Disabling all NearbyUsers: "+nearbyUsers.size());
        for (NearbyUser nearbyUser : nearbyUsers){
            // Only users currently in range are touched; with persist false the flag changes in
            // memory alone and no alert is sent.
            if (nearbyUser.getInRange()) {
                nearbyUser.setInRange(false);
                if (persist) {
                    update(nearbyUser);
                }
            }
        }
    }

    /**
     * Removes all stored nearby user tribe data
     */

    public void cleanUpNearbyUserTribeData()
    {
        // The row list is queried once up front; rows whose nearby user no longer exists are left
        // in place by removeTribeData.
        for(NearbyUserTribeData tribeData : getNearbyUserTribeData()){
            removeTribeData(tribeData);
        }
    }



//    INSERTING AND REMOVING NEW OBJECTS FROM TABLES

    /**

     * Adds tribe to user's list of tribes and to the general tribe table
     * @param tribe     //Tribe to be added to db
     */
    public void addTribe(Tribe tribe){
        // Duplicates are checked against the in-memory tribes list, not the database.
        if (tribes.contains(tribe)) {
            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "Tribe already exists");
        } else {
            //Can add tribe
            tribes.add(tribe);
            // Links the tribe row to the current user's id before it is stored.
            tribe.setCurrentUserId(currentUser.getId());
            // The insert assigns the tribe id that the tribe data below needs.
            tribeDao.insertOrReplace(tribe);

            /**
             * Current user tribe data is added for every new tribe that they are added to
             */
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "New Tribe Data being added for tribe: " + tribe.getName());
            // The data row starts unshared and uninvited, with one status entry per tribe field.
            CurrentUserTribeData tribeData = new CurrentUserTribeData();
            tribeData.setLastUpdated(Calendar.getInstance().getTime());
            tribeData.initStatusArray(tribe.getFields());
            tribeData.setShareIdentity(false);
            tribeData.setHasInvited(false);
            // Inserted before it is linked so it gets an id for the tribe to point at.
            currentUserTribeDataDao.insertOrReplace(tribeData);
            // The tribe points at its data and the data points back at its tribe.
            tribe.setCurrentUserTribeData(tribeData);
            tribe.setCurrentUserTribeDataId(tribeData.getId());
            tribeData.setTribeId(tribe.getId());
            tribeData.setTribe(tribe);
            currentUserTribeData.add(tribeData);

            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Adding tribe data to database");
            // The tribe and its data were both inserted before their cross ids were set, so these
            // updates store the ids; without them those links would be missing from the database.
            tribeDao.update(tribe);
            currentUserTribeDataDao.update(tribeData);
            currentUserDao.update(currentUser);

            // Alerts go out only after every row is written, one for the tribe and one for its
            // data.
            alertUpdate(Table.TRIBE, tribe.getId(), Action.INSERT);
            alertUpdate(Table.CURRENTUSERTRIBEDATA, tribeData.getId(), Action.INSERT);
        }
    }

    /**
     * Returns the existing data when the user already has data for this tribe, a new row
     * otherwise, and null for a null user.
     */
    public NearbyUserTribeData addTribe(NearbyUser nearbyUser, Tribe tribe){
        NearbyUserTribeData tribeData;
        if (nearbyUser == null){
            //Can't add tribe to null
            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "nearbyUser found null in addTribe");
            tribeData = null;
        } else {
            BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Tribe found");

            //Check user's tribe data for the tribe
            tribeData = findTribeDataByTribe(nearbyUser, tribe);

            if (tribeData != null){
                //Tribe Data already found in user
                BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Tribe data already found");
            } else {
                //Data not found create new one
                nearbyUser.getTribes().add(tribe);
                // Both sides of the user-tribe relation are extended in memory before the tribe is
                // saved.
                tribe.getNearbyUsers().add(nearbyUser);
                tribeDao.update(tribe);

                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Adding nearby tribe data");
                // addTribeData also queries the database, so a row missed by the in-memory search
                // above is reused rather than duplicated.
                tribeData = addTribeData(nearbyUser, tribe);
            }

            // These alerts are sent even when the data already existed and nothing changed.
            alertUpdate(Table.NEARBYUSER, nearbyUser.getId(), Action.UPDATE);
            alertUpdate(Table.TRIBE, tribe.getId(), Action.UPDATE);
        }
        return tribeData;
    }

    public NearbyUserTribeData addTribeData(NearbyUser nearbyUser, Tribe tribe){
        NearbyUserTribeData tribeData;
        if (nearbyUser!=null){
            // Searches stored rows by user and tribe id; a failed or ambiguous query returns null
            // and a new row is created.
            tribeData = findTribeData(nearbyUser, tribe);
            if (tribeData != null){
                BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "NearbyUserTribeData already exists");
            } else {
                //Stored tribe data not found, create a new one
                tribeData = new NearbyUserTribeData();

                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Adding Tribe data for user: "+nearbyUser.getHandle());


                // Links are set both ways in memory before the insert.
                nearbyUser.getUserTribeData().add(tribeData);
                tribe.getNearbyUserTribeData().add(tribeData);
                tribeData.setNearbyUserId(nearbyUser.getId());
                tribeData.setTribe(tribe);
                tribeData.setTribeId(tribe.getId());
                // New data starts with neither side liking the other.
                tribeData.setIsLiked(false);
                tribeData.setIsLikedByCurrentUser(false);
                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Adding new nearby tribe data");
                if (!nearbyUserTribeData.contains(tribeData))
                    nearbyUserTribeData.add(tribeData);
                try {
                    // A failed insert returns null, but the in-memory links made above are kept.
                    nearbyUserTribeDataDao.insert(tribeData);
                    // Gaining tribe data puts the user back in range and refreshes its dates.
                    if (!nearbyUser.getInRange()) {
                        nearbyUser.setInRange(true);
                    }
                    nearbyUser.setDates();
                    BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Set user "+nearbyUser.getHandle()+" in range.");

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // Saved after the insert so the new links and the in-range state are stored.
                tribeDao.update(tribe);
                nearbyUserDao.update(nearbyUser);
                alertUpdate(Table.NEARBYUSERTRIBEDATA, tribeData.getId(), Action.INSERT);
                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Done adding tribe");
            }
        } else {
            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "nearbyUser found null in addTribeData");
            tribeData = null;
        }

        return tribeData;
    }

    public void removeTribe(Tribe tribe, boolean persist){
        //NOTE: the tribe and its current user tribe data are only deleted from the db when persist is true
        if (persist) {
            try {
                // An IllegalStateException from the delete is logged, and the in-memory removal
                // and data cleanup below still run.
                tribeDao.delete(tribe);
            } catch (IllegalStateException e){
                BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "IllegalStateException in removeTribe:"+e);
                e.printStackTrace();
                e.printStackTrace();
            }
        }
        // The cached list and the alert change whether or not the row was deleted.
        tribes.remove(tribe);
        alertUpdate(Table.TRIBE, tribe.getId(), Action.DELETE);

        //remove the tribe data associated with the tribe
        removeTribeData(tribe.getCurrentUserTribeData(), persist);
        // Nearby users' data for this tribe is removed whatever persist is, since removeTribeData
        // deletes rows while a session is open; that call does not change this list, so the loop
        // visits every entry.
        for (NearbyUserTribeData td : tribe.getNearbyUserTribeData()){
            removeTribeData(td);
        }
    }

    public void removeTribeData(CurrentUserTribeData tribeData, boolean persist){
        // A null tribe data is tolerated: it is logged, no row is touched and no alert is sent.
        if (persist) {
            if (tribeData == null) {
                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Tribe data is null");
            } else {
                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Tribe data not null");
                currentUserTribeDataDao.delete(tribeData);
            }
        }
        // The cached list is updated even when the row is kept.
        currentUserTribeData.remove(tribeData);
        if (tribeData != null) {
            alertUpdate(Table.CURRENTUSERTRIBEDATA, tribeData.getId(), Action.DELETE);
        }
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "end of removal");
    }

    public void removeTribeData(NearbyUserTribeData tribeData){
        // When the user row is gone, nothing is changed and the tribe data row stays in the
        // database.
        NearbyUser nearbyUser = findUserById(tribeData.getNearbyUserId());
        if (nearbyUser == null){
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "NearbyUser not found for tribe data");
        } else {
            nearbyUser.getUserTribeData().remove(tribeData);
            Tribe tribe = tribeData.getTribe();
            nearbyUser.getTribes().remove(tribe);
            try{
                // A failure here returns before any database write, with the user's lists already
                // changed in memory.
                tribe.getNearbyUsers().remove(nearbyUser);
            } catch (Exception e){
                e.printStackTrace();
                return;
            }

            // Losing its last tribe data puts the user out of range.
            if(nearbyUser.getUserTribeData().isEmpty()) {
                nearbyUser.setInRange(false);
                BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Set user "+nearbyUser.getHandle()+" out of range.");
            }

            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Removing " + tribe.getName() + " from user " + nearbyUser.getHandle());

            // After cleanUp has set daoSession to null, database writes are skipped but the
            // in-memory changes and alerts below still happen.
            if (daoSession != null) {
                tribeDao.update(tribe);
                nearbyUserDao.update(nearbyUser);
                nearbyUserTribeDataDao.delete(tribeData);
            }
            nearbyUserTribeData.remove(tribeData);
            // Three alerts cover the deleted data, the changed tribe and the changed user.
            alertUpdate(Table.NEARBYUSERTRIBEDATA, tribeData.getId(), Action.DELETE);
            alertUpdate(Table.TRIBE, tribe.getId(), Action.UPDATE);
            alertUpdate(Table.NEARBYUSER, nearbyUser.getId(), Action.UPDATE);
        }
    }

    public NearbyUser addNearbyUser(String handle, String deviceId, int rssi, boolean isIos){
        NearbyUser nearbyUser;

        // Queries every nearby user just to log the count.
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Number of NearbyUsers: "+getNearbyUsers().size());

        //Search to see if user is already loaded in DB
        nearbyUser = findUserByHandle(handle);

        if (nearbyUser == null){
            nearbyUser = new NearbyUser();
            nearbyUser.setHandle(handle);
            nearbyUser.setDeviceId(deviceId);
            nearbyUser.setIsIOS(isIos);
            nearbyUser.setInRange(true);
            nearbyUser.setDates();
            // An RSSI of 0 is treated as no reading and leaves the field unset.
            if (rssi != 0) {
                nearbyUser.setRssi(rssi);
            }
            try {
                // A failed insert returns null without sending an alert.
                nearbyUserDao.insertOrReplace(nearbyUser);
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
            alertUpdate(Table.NEARBYUSER, nearbyUser.getId(), Action.INSERT);

            //scan through user's contacts and see if handle matches any
            for (Contact contact : this.getContacts()) {
                String  cHandle = contact.getHandle();
                if (cHandle != null && cHandle.equals(handle)) {
                    //this user's contact found associate with nearby user
                    nearbyUser.setContactId(contact.getId());
                    nearbyUser.setContact(contact);
                    contact.setNearbyUser(nearbyUser);

                    // Both sides are saved, and each update sends its own NEARBYUSER alert.
                    update(contact);
                    update(nearbyUser);
                    break;
                }
            }
        }
        return nearbyUser;
    }

    public void removeNearbyUser(NearbyUser nearbyUser){
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Removing old user from db: "+nearbyUser.getHandle());
        List<NearbyUserTribeData> tribeDatas = nearbyUser.getUserTribeData();
        // Each entry is removed through the iterator before removeTribeData runs, so that method's
        // own removal from this list finds nothing and the iteration is not disturbed if
        // findUserById returns this same object.
        Iterator<NearbyUserTribeData> itr = tribeDatas.iterator();
        while(itr.hasNext()){
            NearbyUserTribeData tribeData = itr.next();
            itr.remove();
            removeTribeData(tribeData);
        }
        List<UserMessage> messages = nearbyUser.getMessages();
        // Messages are deleted row by row through the iterator, emptying the user's message list
        // as well.
        Iterator<UserMessage> itr1 = messages.iterator();
        while(itr1.hasNext()){
            UserMessage message = itr1.next();
            itr1.remove();
            userMessageDao.delete(message);
        }
        // removeTribeData has already dropped the tribes it handled from this list, so this loop
        // covers only tribes still listed.
        for (Tribe tribe: nearbyUser.getTribes())
        {
            tribe.getNearbyUsers().remove(nearbyUser);
            tribeDao.update(tribe);
        }
        Contact contact = nearbyUser.getContact();
        // The contact outlives the user but loses its link, saved through the entity's own update.
        if (contact != null) {
            contact.setNearbyUser(null);
            contact.update();
        }
        // The user row is deleted last, after everything that pointed at it.
        nearbyUserDao.delete(nearbyUser);
        alertUpdate(Table.NEARBYUSER, nearbyUser.getId(), Action.DELETE);
    }

    public Contact addContact(NearbyUser nearbyUser, String name, byte[] image){
        // An existing contact is deleted outright, not updated, before the new one is built.
        if (nearbyUser.getContact()!=null) {
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Overwriting old contact info");
            contactDao.delete(nearbyUser.getContact());
            nearbyUser.setContact( null);
            nearbyUser.setContactId( null);
        }

        Contact contact = new Contact();
        if (name!=null)
            contact.setLongName(name);
        contact.setHandle(nearbyUser.getHandle());
        if (image!=null)
            contact.setImageData(image);
        contact.setBlocked(false);
        contact.setRingMe(true);
        // The contact keeps the nearby user's id, which update(Contact) uses for its alert.
        contact.setUserId(nearbyUser.getId());
        contact.setNearbyUser(nearbyUser);
        // The insert assigns the id stored on the nearby user next.
        contactDao.insert(contact);
        nearbyUser.setContactId(contact.getId());
        nearbyUser.setContact(contact);
        // Saves the user's new contact link and sends a NEARBYUSER alert.
        update(nearbyUser);
        return contact;
    }

    public UserMessage addUserMessage(NearbyUser nearbyUser, String text, boolean sentByCurrentUser, boolean hasBeenSent, int type){
        // Text message: no image id and no image bytes.
        return addUserMessage(nearbyUser, text, null, null, sentByCurrentUser, hasBeenSent, type);
    }

    public UserMessage addUserMessage(NearbyUser nearbyUser, byte[] imageData, boolean sentByCurrentUser, boolean hasBeenSent, int type)
    {
        // Image message carried as bytes.
        return addUserMessage(nearbyUser, null, null, imageData, sentByCurrentUser, hasBeenSent, type);
    }

    public UserMessage addReceivedImageMessage(NearbyUser nearbyUser, String imageId)
    {
        // A received image known only by id: not from the current user, already sent, and typed as
        // Bluetooth.
        return addUserMessage(nearbyUser, null, imageId, null, false, true, UserMessage.TYPE_BLUETOOTH);
    }

    /**
     * Adds a message to a user's inbox of messages
     * @param nearbyUser    User who message comes from/goes to
     * @param text          String of message text
     * @param imageId       id of a received image, used when no image data is given
     * @param imageData     image bytes of the message, if any
     * @param sentByCurrentUser    boolean to indicate if message came from current user or not
     * @param hasBeenSent   Only valid if this message is from this user, boolean indicating whether it has
     *                      been sent or not
     * @param type          Type of message, e.g. internet or Bluetooth
     */
    public UserMessage addUserMessage(NearbyUser nearbyUser, String text, String imageId, byte[] imageData, boolean sentByCurrentUser, boolean hasBeenSent, int type){
        try {
            // A null nearbyUser fails here and the method returns null.
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Adding new message to db for user: " + nearbyUser.getHandle());
            List<UserMessage> messages = nearbyUser.getMessages();
            UserMessage userMessage = new UserMessage();
            // The message id is the user's current message count, so a user with 3 messages gets
            // id 3; once messages are deleted, an id can repeat.
            userMessage.setMessageId(messages.size());
            userMessage.setDate(Calendar.getInstance().getTime());
            userMessage.setNearbyUserId(nearbyUser.getId());
            if (text!=null)
                userMessage.setText(text);
            userMessage.setSentByCurrentUser(sentByCurrentUser);
            // The new message starts as last in the row, and the previous message loses that flag
            // below whoever sent either one.
            userMessage.setLastMessageInRow(true);
            userMessage.setHasBeenSent(hasBeenSent);
            userMessage.setType(type);
            // Image bytes take precedence over an image id; with neither, the message is plain
            // text.
            if (imageData != null){
                userMessage.setImageData( imageData);
                userMessage.setIsImage( true);
            }else if (imageId != null){
                userMessage.setImageId( imageId);
                userMessage.setIsImage( true);
            }else{
                userMessage.setIsImage( false);
            }
            if (messages.size()>0) {
                UserMessage previousMessage = messages.get(messages.size()-1);
                previousMessage.setLastMessageInRow( false);
                userMessageDao.update(previousMessage);
            }
            messages.add(userMessage);
            // The unread count goes up for every added message, including those sent by the
            // current user.
            nearbyUser.incrementUnreadCount();
            // If a later step throws, the method returns null, but writes made before it, such as
            // the previous message's update, stay.
            userMessageDao.insert(userMessage);
            nearbyUserDao.update(nearbyUser);
            alertUpdate(Table.NEARBYUSER, nearbyUser.getId(), Action.UPDATE);
            alertUpdate(Table.USERMESSAGE, userMessage.getId(), Action.INSERT);
            return userMessage;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

//    QUERYING OBJECTS

    public Tribe findTribeByUuid(String uuid){
        // Logs every stored UUID before searching; only that listing is inside the try.
        try {
            BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Searched UUID: "+uuid);
            ArrayList<Tribe> list = (ArrayList<Tribe>) tribeDao.queryBuilder().list();

            for(int i = 0; i<list.size(); i++){
                BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, list.get(i).getUuidString());
            }
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // Outside the try, so a lookup that finds more than one match throws to the caller instead
        // of returning null.
        return tribeDao.queryBuilder().where(TribeDao.Properties.UuidString.eq(uuid)).unique();
    }

    /**
     * Same scheme as findTribeByUuid, matching on the second UUID and skipping null UUIDs in the
     * log.
     */
    public Tribe findTribeByUuid2(String uuid2){
        try {
            BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Searched UUID2: "+uuid2);
            ArrayList<Tribe> list = (ArrayList<Tribe>) tribeDao.queryBuilder().list();
            for(int i = 0; i<list.size(); i++){
                if (list.get(i).getUuidString2() != null) {
                    BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, list.get(i).getUuidString2());
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return tribeDao.queryBuilder().where(TribeDao.Properties.UuidString2.eq(uuid2)).unique();
    }

    public Tribe findTribeById(Long id){
        BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Searched ID: "+id);
        // Returns null when no tribe has this id.
        return tribeDao.queryBuilder().where(TribeDao.Properties.Id.eq(id)).unique();
    }

    public Tribe findTribeByGlobalId(String globalId){
        BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Searched Global ID: "+globalId);
        return tribeDao.queryBuilder().where(TribeDao.Properties.GlobalId.eq(globalId)).unique();
    }

    public Tribe findTribeByUrlSuffix(String urlSuffix){
        BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Searched URL suffix: "+urlSuffix);
        // The stored alias is a full URL, so the suffix is appended to the fixed base prefix
        // before an exact match.
        return tribeDao.queryBuilder().where(TribeDao.Properties.UrlAlias.eq("http://app.example/z/"+urlSuffix)).unique();
    }

    public List<Tribe> findEnabledTribes(){
        // Reads the database, not the cached tribes list.
        return tribeDao.queryBuilder().where(TribeDao.Properties.Enable.eq(true)).list();
    }

    /**
     * Searches user's list of tribe data to find one for the given tribe
     * @param nearbyUser    user to search
     * @param tribe         tribe to look for
     * @return tribeData instance of tribeData if tribe found in user's list, null otherwise
     */
    public NearbyUserTribeData findTribeDataByTribe(NearbyUser nearbyUser, Tribe tribe){
        // A null user yields null at once without checking the tribe.
        if (nearbyUser!=null) {
            List<NearbyUserTribeData> list = nearbyUser.getUserTribeData();
            for (NearbyUserTribeData tribeData : list) {
                // Compares by reference, so a Tribe object loaded apart from the one in the user's
                // data does not match.
                if (tribeData.getTribe() == tribe) {
                    return tribeData;
                }
            }
        } else {
            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "nearbyUser found null in findTribeDataByTribe");
            return null;
        }
        // Reached only when nothing matched, and tribe must be non-null here for its name to be
        // logged.
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "No tribe " + tribe.getName() + " found searching nearby user's tribe data");
        return null;
    }

    public NearbyUser findUserByHandle(String handle){
        BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Searching for user with handle: "+ handle +"...");
        NearbyUser user;
        // A null handle returns null without querying.
        if (handle == null) {
            user = null;
        } else {
            try {
                // Users stored twice under one handle give the first, as unique() alone would throw.
                user = nearbyUserDao.queryBuilder().where(NearbyUserDao.Properties.Handle.eq(handle)).limit(1).unique();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed query re-runs init with the stored context, reopening the database and
                // reloading all data, and the lookup then returns null.
                init(context);
                user = null;
            }
        }
        return user;
    }

    public NearbyUser findUserById(Long id){
        // Returns null when no user has this id.
        return nearbyUserDao.queryBuilder().where(NearbyUserDao.Properties.Id.eq(id)).unique();
    }

    /**
     * findTribeData
     * @param nearbyUser nearby user tribe data associated with
     * @param tribe tribe associated with tribe data
     * @return NearbyUserTribeData with associated nearbyUser and tribe
     */
    public NearbyUserTribeData findTribeData(NearbyUser nearbyUser, Tribe tribe){
        NearbyUserTribeData data;
        try {
            // Both the user id and the tribe id must match.
            data = nearbyUserTribeDataDao.queryBuilder().where(
                    NearbyUserTribeDataDao.Properties.NearbyUserId.eq(nearbyUser.getId()),
                    NearbyUserTribeDataDao.Properties.TribeId.eq(tribe.getId())
            ).unique();
        } catch (Exception e){
            // A failure, such as a null argument or duplicate rows, returns null, which callers
            // treat as no data.
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    public NearbyUserTribeData findTribeDataById(Long id){
        // Returns null when no row has this id.
        return nearbyUserTribeDataDao.queryBuilder().where(NearbyUserTribeDataDao.Properties.Id.eq(id)).unique();
    }

    public UserMessage findMessageById(Long id){
        // Returns null when no message has this id.
        return userMessageDao.queryBuilder().where(UserMessageDao.Properties.Id.eq(id)).unique();
    }

//    CLEANING UP

    /**
     * Marks all nearby users out of range and closes all open database objects
     */
    @Override
    public void cleanUp(){
        // The parent's cleanup runs first, before any database object is closed.
        super.cleanUp();
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Closing Database");
        // Decay is stopped before its manager is cleaned up and the database closed, so the
        // runnable does not query closed objects.
        stopScanCountDecay();
        if (scanDecayManager != null) {
            scanDecayManager.cleanUp();
        }
        if (daoSession != null) {
            // Out-of-range flags are written while the session is still open, so the next launch
            // starts with no user in range.
            for (NearbyUser nearbyUser : this.getNearbyUsers()) {
                if (nearbyUser.getInRange()) {
                    nearbyUser.setInRange(false);
                    nearbyUserDao.update(nearbyUser);
                }
            }
            // The session is cleared and set to null; removeTribeData checks for null and skips
            // its database writes.
            daoSession.clear();
            daoSession = null;
        }
        if (db != null)
            db.close();
        if (dbHelper != null)
            dbHelper.close();
        // Clearing the singleton makes the next getInstance build a fresh manager.
        instance = null;
    }

//    TIMING

    protected static final int TRIBE_REMOVE_DELAY = 5000;
    protected static int MAX_SCAN_COUNT = 20;

    /**
     * Decrements the scan count of every nearby user in range and marks dead users out of range
     */
    private Runnable decayScanCounts = new Runnable() {
        // Runs on the decay schedule started by startScanCountDecay.
        @Override
        public void run() {
            // Queries in-range users once for the log and again for the loop.
            BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "Decay Manager running, size: " + getNearbyUsersInRange().size());
            for (final NearbyUser nearbyUser : getNearbyUsersInRange()) {
                // iOS users are skipped while UserDetailActivity is open, so their counts do not
                // fall then.
                if (nearbyUser.getIsIOS() && UserDetailActivity.isOpen){
                    continue;
                }

                // Every in-range user not skipped loses one from its count on each run, whether or
                // not the decay setting is on.
                nearbyUser.decrementScanCount();
                BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "User: " + nearbyUser.getHandle() + " Count: " + nearbyUser.getScanCount());
                // A user is dropped only when decay is on, its count makes it dead, it has a
                // device id and it is not the user shown in UserDetailActivity; users with an
                // empty device id stay in range.
                if (tribeDecay && nearbyUser.isDead() && !nearbyUser.getDeviceId().isEmpty() &&
                        nearbyUser != UserDetailActivity.nearbyUser) {
                    //User hasn't been found in a while make them lost
                    BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "User: " + nearbyUser.getHandle() + " lost, removing");
                    nearbyUser.setInRange(false);
                    // Saves the change and sends a NEARBYUSER alert.
                    update(nearbyUser);
                    // Dumps the whole database to the log for each lost user.
                    printDB();
                }
            }

        }
    };
}
