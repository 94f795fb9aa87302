/*
 * Builds, once and lazily, the xUtils database settings shared by callers: database file "app.db"
 * at version 1, opened with write-ahead logging.
 */
package com.bs.flt.base.util;

import org.xutils.DbManager;

public class DbConfigProvider {

    private static DbManager.DaoConfig daoConfig;

    /**
     * The first call creates the config and later calls return that same instance, so every
     * DbManager built from it gets these settings.
     */
    public static DbManager.DaoConfig getDaoConfig() {
        if (daoConfig == null) {
            daoConfig = new DbManager.DaoConfig()
                    .setDbName("app.db")
                    .setDbVersion(1)
                    .setDbOpenListener(new DbManager.DbOpenListener() {
                        @Override
                        public void onDbOpened(DbManager db) {
                            db.getDatabase().enableWriteAheadLogging();
                        }
                    })
                    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                        @Override
                        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

                        }
                    });
        }
        return daoConfig;
    }
}
