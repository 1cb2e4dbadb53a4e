/*
 * Builds one DAO for each of seven entity types from a shared config map, giving each its own
 * cloned config with an identity scope of the requested type, and registers each DAO under its
 * entity class. The DAOs hold this session, so they can reach one another through its getters, as
 * CurrentUserTribeDataDao does with getTribeDao for its joined loads. clear empties every identity
 * scope at once.
 */
package greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Session-local copies of the map's configs; each holds the identity scope this session's DAO
     * uses.
     */
    private final DaoConfig currentUserDaoConfig;
    private final DaoConfig nearbyUserDaoConfig;
    private final DaoConfig tribeDaoConfig;
    private final DaoConfig currentUserTribeDataDaoConfig;
    private final DaoConfig nearbyUserTribeDataDaoConfig;
    private final DaoConfig userMessageDaoConfig;
    private final DaoConfig contactDaoConfig;

    private final CurrentUserDao currentUserDao;
    private final NearbyUserDao nearbyUserDao;
    private final TribeDao tribeDao;
    private final CurrentUserTribeDataDao currentUserTribeDataDao;
    private final NearbyUserTribeDataDao nearbyUserTribeDataDao;
    private final UserMessageDao userMessageDao;
    private final ContactDao contactDao;

    /**
     * daoConfigMap needs an entry for each of the seven DAO classes; a missing one makes get
     * return null and the clone call throw NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The identity scope is set up on the clone, so the config in the shared map is left
        // unchanged.
        currentUserDaoConfig = daoConfigMap.get(CurrentUserDao.class).clone();
        currentUserDaoConfig.initIdentityScope(type);

        nearbyUserDaoConfig = daoConfigMap.get(NearbyUserDao.class).clone();
        nearbyUserDaoConfig.initIdentityScope(type);

        tribeDaoConfig = daoConfigMap.get(TribeDao.class).clone();
        tribeDaoConfig.initIdentityScope(type);

        currentUserTribeDataDaoConfig = daoConfigMap.get(CurrentUserTribeDataDao.class).clone();
        currentUserTribeDataDaoConfig.initIdentityScope(type);

        nearbyUserTribeDataDaoConfig = daoConfigMap.get(NearbyUserTribeDataDao.class).clone();
        nearbyUserTribeDataDaoConfig.initIdentityScope(type);

        userMessageDaoConfig = daoConfigMap.get(UserMessageDao.class).clone();
        userMessageDaoConfig.initIdentityScope(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config is ready, and each receives this session.
        currentUserDao = new CurrentUserDao(currentUserDaoConfig, this);
        nearbyUserDao = new NearbyUserDao(nearbyUserDaoConfig, this);
        tribeDao = new TribeDao(tribeDaoConfig, this);
        currentUserTribeDataDao = new CurrentUserTribeDataDao(currentUserTribeDataDaoConfig, this);
        nearbyUserTribeDataDao = new NearbyUserTribeDataDao(nearbyUserTribeDataDaoConfig, this);
        userMessageDao = new UserMessageDao(userMessageDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);

        // Registering maps each entity class to its DAO so the session's generic entity methods
        // can find the right DAO.
        registerDao(CurrentUser.class, currentUserDao);
        registerDao(NearbyUser.class, nearbyUserDao);
        registerDao(Tribe.class, tribeDao);
        registerDao(CurrentUserTribeData.class, currentUserTribeDataDao);
        registerDao(NearbyUserTribeData.class, nearbyUserTribeDataDao);
        registerDao(UserMessage.class, userMessageDao);
        registerDao(Contact.class, contactDao);
    }
    
    /**
     * Empties each DAO's identity-scope cache without touching database rows, so later loads build
     * fresh objects from the database.
     */
    public void clear() {
        currentUserDaoConfig.getIdentityScope().clear();
        nearbyUserDaoConfig.getIdentityScope().clear();
        tribeDaoConfig.getIdentityScope().clear();
        currentUserTribeDataDaoConfig.getIdentityScope().clear();
        nearbyUserTribeDataDaoConfig.getIdentityScope().clear();
        userMessageDaoConfig.getIdentityScope().clear();
        contactDaoConfig.getIdentityScope().clear();
    }

    public CurrentUserDao getCurrentUserDao() {
        return currentUserDao;
    }

    public NearbyUserDao getNearbyUserDao() {
        return nearbyUserDao;
    }

    public TribeDao getTribeDao() {
        return tribeDao;
    }

    public CurrentUserTribeDataDao getCurrentUserTribeDataDao() {
        return currentUserTribeDataDao;
    }

    public NearbyUserTribeDataDao getNearbyUserTribeDataDao() {
        return nearbyUserTribeDataDao;
    }

    public UserMessageDao getUserMessageDao() {
        return userMessageDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

}
