package alnorio.y.mycharawidget.db;

import android.content.Context;

import androidx.room.Room;

public class AppDataBaseSingleton {
    static private AppDataBase instance = null;

    /**
     * The first caller's context is kept by the built database, so later contexts are ignored;
     * synchronized, so the main thread and the service's worker can't each build an instance.
     */
    static synchronized public AppDataBase getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        // The file name is "character", and every read or write through this instance must run off
        // the main thread because allowMainThreadQueries is not set.
        instance = Room.databaseBuilder(context, AppDataBase.class, "character").build();
        return instance;
    }
}
