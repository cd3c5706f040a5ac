package com.priberel.taskmsg.push.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session of the push database of CoreService: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig msgDaoConfig;

    private final MsgDao msgDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        msgDaoConfig = daoConfigMap.get(MsgDao.class).clone();
        msgDaoConfig.initIdentityScope(type);

        msgDao = new MsgDao(msgDaoConfig, this);

        registerDao(Msg.class, msgDao);
    }
    
    public void clear() {
        msgDaoConfig.getIdentityScope().clear();
    }

    public MsgDao getMsgDao() {
        return msgDao;
    }

}
