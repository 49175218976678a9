/*
 * Declares the Room database, version 1, with one table built from Character, and exposes
 * CharacterDao for reading and writing its rows.
 */
package alnorio.y.mycharawidget.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Character.class}, version = 1)
public abstract class AppDataBase extends RoomDatabase {
    public abstract CharacterDao characterDao();
}
