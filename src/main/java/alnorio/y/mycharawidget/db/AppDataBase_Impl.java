/*
 * Builds Room's open helper for a single Character table keyed by widget_id, creating or dropping
 * that table on request and handing the opened database to invalidation tracking. characterDao
 * lazily creates one CharacterDao_Impl per database object using double-checked locking, so every
 * caller shares that instance. clearAllTables deletes every row inside a transaction and must run
 * off the main thread.
 */
package alnorio.y.mycharawidget.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Hand-kept implementation of AppDataBase, loaded by name by Room.databaseBuilder; the Character
 * table's columns must match the SQL in CharacterDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDataBase_Impl extends AppDataBase {
    // Volatile so that the unlocked first check in characterDao sees an instance fully built under
    // the lock.
    private volatile CharacterDao _characterDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1 goes to the Delegate, and the callback bundles table creation, dropping
        // and the open hook for the helper built below.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // widget_id is the primary key, and battery_level, pattern, display_type and
                // disuse are NOT NULL integers, while the six part-name columns may hold null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Character` (`widget_id` INTEGER NOT NULL, `costume` TEXT, `face` TEXT, `hair_back` TEXT, `option1` TEXT, `option2` TEXT, `battery` TEXT, `battery_level` INTEGER NOT NULL, `pattern` INTEGER NOT NULL, `display_type` INTEGER NOT NULL, `disuse` INTEGER NOT NULL, PRIMARY KEY(`widget_id`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Character`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open handle and starts invalidation tracking before any query runs on
                // it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }
        }, "e196ff8b823a899d0e09c33f7457cedb");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only Character is watched, matching the one table created above.
        return new InvalidationTracker(this, "Character");
    }

    @Override
    public void clearAllTables() {
        // Room's check rejects this call on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Character`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs in finally, so a delete that throws before
            // setTransactionSuccessful is rolled back.
            super.endTransaction();
        }
    }

    @Override
    public CharacterDao characterDao() {
        // Lock-free fast path once the DAO exists.
        if (_characterDao != null) {
            return _characterDao;
        }
        synchronized (this) {
            // Checked again under the lock, so two threads racing past the first check still
            // create only one DAO.
            if (_characterDao == null) {
                _characterDao = new CharacterDao_Impl(this);
            }
            return _characterDao;
        }
    }
}
