package alnorio.y.mycharawidget;

import android.content.SharedPreferences;

/**
 * Process-wide state shared by the widget provider, its service and receiver, and the settings
 * screen; the worker thread waits on lock while threadSuspended is true.
 */
public class Global {
    public static boolean screenON = true;
    public static final Object lock = new Object();
    /**
     * Volatile so the worker thread sees a change made by the main thread or a receiver.
     */
    public static volatile boolean threadSuspended = false;
    public static SharedPreferences prf;
    public static boolean moveData = false;
}
