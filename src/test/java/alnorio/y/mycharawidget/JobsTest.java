package alnorio.y.mycharawidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import alnorio.y.mycharawidget.db.AppDataBaseSingleton;
import alnorio.y.mycharawidget.db.Character;
import alnorio.y.mycharawidget.db.CharacterDao;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Application app;
    AppWidgetManager awm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        Global.moveData = false;
        Global.screenON = true;
        Field instance = AppDataBaseSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper and waits for every AsyncTask queued so far. */
    static void flush() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Object> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room refuses the main thread, so the test reads the database from a pool thread. */
    static <T> T off(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    CharacterDao dao() {
        return AppDataBaseSingleton.getInstance(app).characterDao();
    }

    void broadcast(String action, int... ids) throws Exception {
        Intent intent = new Intent(action).setClass(app, InformOfGirl.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        app.sendBroadcast(intent);
        flush();
    }

    void place(int... ids) throws Exception {
        for (int id : ids) {
            shadowOf(awm).bindAppWidgetId(id, new ComponentName(app, InformOfGirl.class));
        }
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids);
    }

    @Test
    public void placeWidget() throws Exception {
        long before = System.currentTimeMillis();
        place(7);

        Character row = off(() -> dao().find(7));
        assertEquals("head1_1", row.face);
        assertEquals("head2_1", row.hairBack);
        assertEquals("costume1_1", row.costume);
        assertEquals("option0", row.option1);
        assertEquals("option_null", row.option2);
        assertEquals("battery_t1", row.battery);
        assertEquals(1, row.pattern);
        assertEquals(1, row.displayType);

        shadowOf(awm).getViewFor(7).findViewById(R.id.battery_image).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(Setting.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        assertEquals(BatteryWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        long at = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
        assertEquals(0, at % 30000);
        assertTrue(at > before && at <= System.currentTimeMillis() + 30000);
    }
}
