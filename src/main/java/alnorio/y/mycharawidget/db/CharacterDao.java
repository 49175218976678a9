/*
 * Declares the Room operations on Character rows: insert, delete and update by entity, a list of
 * all rows, a list of rows not marked disuse, and a lookup by widget id that returns null when no
 * row matches.
 */
package alnorio.y.mycharawidget.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface CharacterDao {
    @Insert
    void insert(Character character);

    @Delete
    void delete(Character character);

    @Update
    void update(Character character);

    @Query("SELECT * FROM character")
    List<Character> getAll();

    @Query("SELECT * FROM character WHERE disuse = 0")
    List<Character> getRunningAll();

    @Query("SELECT * FROM character WHERE widget_id IN (:appWidgetId)")
    Character find(int appWidgetId);
}
