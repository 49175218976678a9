/*
 * Implements CharacterDao on a Room database. The constructor builds three statement adapters
 * once; they bind a Character's eleven fields into insert, update or delete statements, and each
 * write runs in its own transaction. The three reads run a query, look up every column index by
 * name, then copy each cursor row into a Character created through its widget-id constructor.
 * Cursors and query objects are released in finally blocks, so a failed read still frees them. In
 * every statement, the bind slot order must match the column order in the SQL text.
 */
package alnorio.y.mycharawidget.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CharacterDao_Impl implements CharacterDao {
    // Shared by all the adapters and queries; each method checks transaction state and runs its
    // SQL through it.
    private final RoomDatabase __db;

    // Reused for every insert; its statement binds all 11 columns in the order listed in its SQL.
    private final EntityInsertionAdapter<Character> __insertionAdapterOfCharacter;

    // Binds only the widget id, so a delete matches on the primary key alone and ignores the other
    // field values.
    private final EntityDeletionOrUpdateAdapter<Character> __deletionAdapterOfCharacter;

    private final EntityDeletionOrUpdateAdapter<Character> __updateAdapterOfCharacter;

    public CharacterDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCharacter = new EntityInsertionAdapter<Character>(__db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a duplicate widget_id makes the statement throw, and the
                // transaction around it in insert then rolls back.
                return "INSERT OR ABORT INTO `Character` (`widget_id`,`costume`,`face`,`hair_back`,`option1`,`option2`,`battery`,`battery_level`,`pattern`,`display_type`,`disuse`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Character value) {
                // Slot 1 is widget_id, and the later slots follow the column list in createQuery,
                // so adding a column means changing the SQL and the binds together.
                stmt.bindLong(1, value.appWidgetId);
                // A null string is bound as SQL NULL; the Character getters treat a null part as
                // id 0.
                if (value.costume == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.costume);
                }
                if (value.face == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.face);
                }
                if (value.hairBack == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.hairBack);
                }
                if (value.option1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.option1);
                }
                if (value.option2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.option2);
                }
                if (value.battery == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.battery);
                }
                // The int fields are bound as long values and are stored as they are, with no
                // range check.
                stmt.bindLong(8, value.batteryLevel);
                stmt.bindLong(9, value.pattern);
                stmt.bindLong(10, value.displayType);
                final int _tmp;
                // SQLite has no boolean type, so disuse is stored as 1 or 0; the disuse = 0 filter
                // in getRunningAll depends on this.
                _tmp = value.disuse ? 1 : 0;
                stmt.bindLong(11, _tmp);
            }
        };
        this.__deletionAdapterOfCharacter = new EntityDeletionOrUpdateAdapter<Character>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Character` WHERE `widget_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Character value) {
                stmt.bindLong(1, value.appWidgetId);
            }
        };
        this.__updateAdapterOfCharacter = new EntityDeletionOrUpdateAdapter<Character>(__db) {
            @Override
            public String createQuery() {
                // Sets widget_id to the same value the WHERE clause matches, so the key never
                // changes; a Character whose id has no row updates nothing and raises no error.
                return "UPDATE OR ABORT `Character` SET `widget_id` = ?,`costume` = ?,`face` = ?,`hair_back` = ?,`option1` = ?,`option2` = ?,`battery` = ?,`battery_level` = ?,`pattern` = ?,`display_type` = ?,`disuse` = ? WHERE `widget_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Character value) {
                stmt.bindLong(1, value.appWidgetId);
                if (value.costume == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.costume);
                }
                if (value.face == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.face);
                }
                if (value.hairBack == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.hairBack);
                }
                if (value.option1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.option1);
                }
                if (value.option2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.option2);
                }
                if (value.battery == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.battery);
                }
                stmt.bindLong(8, value.batteryLevel);
                stmt.bindLong(9, value.pattern);
                stmt.bindLong(10, value.displayType);
                final int _tmp;
                _tmp = value.disuse ? 1 : 0;
                stmt.bindLong(11, _tmp);
                // Slot 12 is the WHERE key, taken from the same appWidgetId as slot 1.
                stmt.bindLong(12, value.appWidgetId);
            }
        };
    }

    @Override
    public void insert(final Character character) {
        // Room checks here that the call is not made inside a suspending transaction before it
        // runs blocking SQL.
        __db.assertNotSuspendingTransaction();
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the change back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCharacter.insert(character);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final Character character) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows removed, but it is dropped here, so deleting an id
            // that has no row completes without any signal.
            __deletionAdapterOfCharacter.handle(character);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final Character character) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Follows the same transaction pattern as insert; callers never see how many rows
            // changed.
            __updateAdapterOfCharacter.handle(character);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Character> getAll() {
        // The lowercase name still reaches the Character table, because SQLite matches table names
        // without regard to case.
        final String _sql = "SELECT * FROM character";
        // Acquires a query object with no bind arguments; release in the finally block hands it
        // back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The cursor is closed in the finally block even if reading a row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each column index is looked up by name once, before the loop, and
            // getColumnIndexOrThrow throws if a column is missing from the result.
            final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
            final int _cursorIndexOfCostume = CursorUtil.getColumnIndexOrThrow(_cursor, "costume");
            final int _cursorIndexOfFace = CursorUtil.getColumnIndexOrThrow(_cursor, "face");
            final int _cursorIndexOfHairBack = CursorUtil.getColumnIndexOrThrow(_cursor, "hair_back");
            final int _cursorIndexOfOption1 = CursorUtil.getColumnIndexOrThrow(_cursor, "option1");
            final int _cursorIndexOfOption2 = CursorUtil.getColumnIndexOrThrow(_cursor, "option2");
            final int _cursorIndexOfBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "battery");
            final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
            final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
            final int _cursorIndexOfDisplayType = CursorUtil.getColumnIndexOrThrow(_cursor, "display_type");
            final int _cursorIndexOfDisuse = CursorUtil.getColumnIndexOrThrow(_cursor, "disuse");
            // getCount sets the list's starting capacity; an empty table yields an empty list,
            // never null.
            final List<Character> _result = new ArrayList<Character>(_cursor.getCount());
            // moveToNext starts before the first row, so the loop visits each row once and stops
            // after the last.
            while(_cursor.moveToNext()) {
                final Character _item;
                final int _tmpAppWidgetId;
                _tmpAppWidgetId = _cursor.getInt(_cursorIndexOfAppWidgetId);
                // The widget-id constructor fills in default parts, and every field is then
                // overwritten with its stored column value, so derived defaults never leak into
                // the result.
                _item = new Character(_tmpAppWidgetId);
                final String _tmpCostume;
                _tmpCostume = _cursor.getString(_cursorIndexOfCostume);
                _item.costume = _tmpCostume;
                final String _tmpFace;
                _tmpFace = _cursor.getString(_cursorIndexOfFace);
                _item.face = _tmpFace;
                final String _tmpHairBack;
                _tmpHairBack = _cursor.getString(_cursorIndexOfHairBack);
                _item.hairBack = _tmpHairBack;
                final String _tmpOption1;
                _tmpOption1 = _cursor.getString(_cursorIndexOfOption1);
                _item.option1 = _tmpOption1;
                final String _tmpOption2;
                _tmpOption2 = _cursor.getString(_cursorIndexOfOption2);
                _item.option2 = _tmpOption2;
                final String _tmpBattery;
                _tmpBattery = _cursor.getString(_cursorIndexOfBattery);
                _item.battery = _tmpBattery;
                final int _tmpBatteryLevel;
                _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                _item.batteryLevel = _tmpBatteryLevel;
                final int _tmpPattern;
                _tmpPattern = _cursor.getInt(_cursorIndexOfPattern);
                _item.pattern = _tmpPattern;
                final int _tmpDisplayType;
                _tmpDisplayType = _cursor.getInt(_cursorIndexOfDisplayType);
                _item.displayType = _tmpDisplayType;
                final boolean _tmpDisuse;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDisuse);
                // Any nonzero stored value reads back as true.
                _tmpDisuse = _tmp != 0;
                _item.disuse = _tmpDisuse;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Character> getRunningAll() {
        // Builds rows the same way as getAll, but only for rows whose disuse column is 0.
        final String _sql = "SELECT * FROM character WHERE disuse = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
            final int _cursorIndexOfCostume = CursorUtil.getColumnIndexOrThrow(_cursor, "costume");
            final int _cursorIndexOfFace = CursorUtil.getColumnIndexOrThrow(_cursor, "face");
            final int _cursorIndexOfHairBack = CursorUtil.getColumnIndexOrThrow(_cursor, "hair_back");
            final int _cursorIndexOfOption1 = CursorUtil.getColumnIndexOrThrow(_cursor, "option1");
            final int _cursorIndexOfOption2 = CursorUtil.getColumnIndexOrThrow(_cursor, "option2");
            final int _cursorIndexOfBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "battery");
            final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
            final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
            final int _cursorIndexOfDisplayType = CursorUtil.getColumnIndexOrThrow(_cursor, "display_type");
            final int _cursorIndexOfDisuse = CursorUtil.getColumnIndexOrThrow(_cursor, "disuse");
            final List<Character> _result = new ArrayList<Character>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Character _item;
                final int _tmpAppWidgetId;
                _tmpAppWidgetId = _cursor.getInt(_cursorIndexOfAppWidgetId);
                _item = new Character(_tmpAppWidgetId);
                final String _tmpCostume;
                _tmpCostume = _cursor.getString(_cursorIndexOfCostume);
                _item.costume = _tmpCostume;
                final String _tmpFace;
                _tmpFace = _cursor.getString(_cursorIndexOfFace);
                _item.face = _tmpFace;
                final String _tmpHairBack;
                _tmpHairBack = _cursor.getString(_cursorIndexOfHairBack);
                _item.hairBack = _tmpHairBack;
                final String _tmpOption1;
                _tmpOption1 = _cursor.getString(_cursorIndexOfOption1);
                _item.option1 = _tmpOption1;
                final String _tmpOption2;
                _tmpOption2 = _cursor.getString(_cursorIndexOfOption2);
                _item.option2 = _tmpOption2;
                final String _tmpBattery;
                _tmpBattery = _cursor.getString(_cursorIndexOfBattery);
                _item.battery = _tmpBattery;
                final int _tmpBatteryLevel;
                _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                _item.batteryLevel = _tmpBatteryLevel;
                final int _tmpPattern;
                _tmpPattern = _cursor.getInt(_cursorIndexOfPattern);
                _item.pattern = _tmpPattern;
                final int _tmpDisplayType;
                _tmpDisplayType = _cursor.getInt(_cursorIndexOfDisplayType);
                _item.displayType = _tmpDisplayType;
                final boolean _tmpDisuse;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDisuse);
                _tmpDisuse = _tmp != 0;
                _item.disuse = _tmpDisuse;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Character find(final int appWidgetId) {
        final String _sql = "SELECT * FROM character WHERE widget_id IN (?)";
        // One bind slot holds the widget id; IN with a single value acts as an equality match.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, appWidgetId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
            final int _cursorIndexOfCostume = CursorUtil.getColumnIndexOrThrow(_cursor, "costume");
            final int _cursorIndexOfFace = CursorUtil.getColumnIndexOrThrow(_cursor, "face");
            final int _cursorIndexOfHairBack = CursorUtil.getColumnIndexOrThrow(_cursor, "hair_back");
            final int _cursorIndexOfOption1 = CursorUtil.getColumnIndexOrThrow(_cursor, "option1");
            final int _cursorIndexOfOption2 = CursorUtil.getColumnIndexOrThrow(_cursor, "option2");
            final int _cursorIndexOfBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "battery");
            final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
            final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
            final int _cursorIndexOfDisplayType = CursorUtil.getColumnIndexOrThrow(_cursor, "display_type");
            final int _cursorIndexOfDisuse = CursorUtil.getColumnIndexOrThrow(_cursor, "disuse");
            final Character _result;
            // Only the first row is read; since widget_id is the primary key, at most one row can
            // match.
            if(_cursor.moveToFirst()) {
                final int _tmpAppWidgetId;
                _tmpAppWidgetId = _cursor.getInt(_cursorIndexOfAppWidgetId);
                _result = new Character(_tmpAppWidgetId);
                final String _tmpCostume;
                _tmpCostume = _cursor.getString(_cursorIndexOfCostume);
                _result.costume = _tmpCostume;
                final String _tmpFace;
                _tmpFace = _cursor.getString(_cursorIndexOfFace);
                _result.face = _tmpFace;
                final String _tmpHairBack;
                _tmpHairBack = _cursor.getString(_cursorIndexOfHairBack);
                _result.hairBack = _tmpHairBack;
                final String _tmpOption1;
                _tmpOption1 = _cursor.getString(_cursorIndexOfOption1);
                _result.option1 = _tmpOption1;
                final String _tmpOption2;
                _tmpOption2 = _cursor.getString(_cursorIndexOfOption2);
                _result.option2 = _tmpOption2;
                final String _tmpBattery;
                _tmpBattery = _cursor.getString(_cursorIndexOfBattery);
                _result.battery = _tmpBattery;
                final int _tmpBatteryLevel;
                _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                _result.batteryLevel = _tmpBatteryLevel;
                final int _tmpPattern;
                _tmpPattern = _cursor.getInt(_cursorIndexOfPattern);
                _result.pattern = _tmpPattern;
                final int _tmpDisplayType;
                _tmpDisplayType = _cursor.getInt(_cursorIndexOfDisplayType);
                _result.displayType = _tmpDisplayType;
                final boolean _tmpDisuse;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDisuse);
                _tmpDisuse = _tmp != 0;
                _result.disuse = _tmpDisuse;
            } else {
                // No matching row gives null, so callers must check the result before using it.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
