package alnorio.y.mycharawidget;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import alnorio.y.mycharawidget.db.AppDataBase;
import alnorio.y.mycharawidget.db.AppDataBaseSingleton;
import alnorio.y.mycharawidget.db.CharacterDao;

/** Drives the app as Android would: broadcasts to the manifest's receiver, the started service. */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestBase {
    Application app;
    AppWidgetManager awm;
    ServiceController<BatteryWidgetService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        // Global's statics outlive a test, so each test starts from these values.
        Global.moveData = false;
        Global.screenON = true;
        // each test has its own data folder, so the database is opened anew
        Field instance = AppDataBaseSingleton.class.getDeclaredField("instance");
        // The old instance is closed before the field is cleared so that its file is not left
        // open.
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((AppDataBase) instance.get(null)).close();
        }
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // The worker is joined so that it cannot draw into the next test.
            service.destroy();
            Thread worker = worker();
            if (worker != null) {
                worker.join(5000);
            }
        }
    }

    /** Runs the main looper and waits for every AsyncTask queued so far. */
    static void flush() throws Exception {
        // Three rounds, because a task may post to the main looper, which may queue another task.
        // The serial executor runs in order, so a finished marker means every earlier task has
        // run.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Object> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room refuses the main thread, so the tests use the database from a pool thread. */
    static <T> T off(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // The pool executor is used rather than the serial one, so a test that holds or blocks the
        // serial executor can still reach the database.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    CharacterDao dao() {
        return AppDataBaseSingleton.getInstance(app).characterDao();
    }

    void broadcast(String action, int... ids) throws Exception {
        Intent intent = new Intent(action).setClass(app, InformOfGirl.class);
        // The ids extra is always set, even when empty, as for ACTION_START_MY_ALARM with no ids.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        app.sendBroadcast(intent);
        flush();
    }

    void bind(int... ids) {
        for (int id : ids) {
            // Binding only registers the id with the manager so that its views can be read; no row
            // is created until the update broadcast.
            shadowOf(awm).bindAppWidgetId(id, new ComponentName(app, InformOfGirl.class));
        }
    }

    void place(int... ids) throws Exception {
        bind(ids);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids);
    }

    void battery(int level, int temperature, int plugged) {
        battery(level, 100, temperature, plugged);
    }

    void battery(int level, int scale, int temperature, int plugged) {
        // Sticky, so a receiver registered later still gets the latest state. A scale of 100 makes
        // the level a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Builds and starts the service from the intent the widget asked for, and waits for a draw. */
    BatteryWidgetService startService() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // This delivers the started intent with flags 0 and start id 1.
        service = Robolectric.buildService(BatteryWidgetService.class, started).create().startCommand(0, 1);
        awaitDraw();
        return service.get();
    }

    /** Waits until the worker has handed a draw to its task and sleeps again, then runs the task. */
    static void awaitDraw() throws Exception {
        for (int i = 0; i < 500; i++) {
            Thread worker = worker();
            // The worker is idle once threadSuspended is set and it is WAITING. This polls for up
            // to 5 s, then flush runs the task it handed off.
            if (Global.threadSuspended && worker != null && worker.getState() == Thread.State.WAITING) {
                break;
            }
            Thread.sleep(10);
        }
        flush();
    }

    static Thread worker() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                // The worker is found only by a frame named workerLoop; renaming that method makes
                // this return null.
                if (frame.getMethodName().equals("workerLoop")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The name of the drawable an ImageView shows. */
    String drawn(View root, int viewId) {
        ImageView view = root.findViewById(viewId);
        // This requires the drawable to have been set from a resource id.
        return app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    View widget(int id) {
        return shadowOf(awm).getViewFor(id);
    }

    /** Taps a widget's battery_image and returns the activity intent its PendingIntent started. */
    Intent tap(int id) {
        // The PendingIntent must sit on battery_image; a tap anywhere else is not tested.
        widget(id).findViewById(R.id.battery_image).performClick();
        return shadowOf(app).getNextStartedActivity();
    }
}
