/*
 * Exercises each user-facing feature end to end under Robolectric through the base class's
 * helpers. It places, revives and removes widgets, draws the battery widget from a sticky battery
 * broadcast, and suspends and wakes the worker thread with the screen. It also picks each part in
 * the settings dialogs and checks the tap effect. Tests reach the database only through off and
 * call flush after clicks or broadcasts, so queued AsyncTasks and main-looper messages finish
 * before anything is asserted. The concurrency case holds the serial executor's monitor to freeze
 * the worker in mid hand-off.
 */
package alnorio.y.mycharawidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import alnorio.y.mycharawidget.db.Character;

/** One test for each feature of the app, driven the way Android drives it. */
public class FeaturesTest extends WidgetTestBase {
    /**
     * A custom action that the tests send straight to InformOfGirl.
     */
    static final String ACTION_START_MY_ALARM = "alnorio.y.mycharawidget.ACTION_START_MY_ALARM";

    /**
     * Robolectric's shadow of the app's AlarmManager, used to read and fire scheduled alarms.
     */
    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Places a widget, taps it and opens the screen its tap names. */
    ActivityController<Setting> openSetting(int id) throws Exception {
        place(id);
        // The activity is built from the tap intent, so the widget id arrives through the same
        // PendingIntent a user tap sends; flush then lets the background load of the row finish.
        ActivityController<Setting> setting = Robolectric.buildActivity(Setting.class, tap(id)).setup();
        flush();
        return setting;
    }

    Dialog menu(Setting setting, int menuId) {
        // The click opens a Dialog, and the latest dialog shown is the one just opened.
        setting.findViewById(menuId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static View row(Dialog dialog, String name, int n) {
        // Rows are looked up by resource name plus index, such as select_layout9, so the helper
        // follows the layout's naming rather than fixed ids.
        return dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(name + n, "id", dialog.getContext().getPackageName()));
    }

    /** Picks row n of a dialog, waits for the save and returns the saved row. */
    Character pick(Dialog dialog, int n, int id) throws Exception {
        // Clicking a row saves on a background task; after flush the dialog must be closed and the
        // saved row is read back through off.
        row(dialog, "select_layout", n).performClick();
        flush();
        assertFalse(dialog.isShowing());
        return off(() -> dao().find(id));
    }

    void assertMarked(Dialog dialog, int marked, int from, int to) {
        for (int n = from; n <= to; n++) {
            // Only the marked row shows its mark; the others are INVISIBLE rather than GONE.
            assertEquals(n == marked ? View.VISIBLE : View.INVISIBLE, row(dialog, "select_item", n).getVisibility());
        }
    }

    /** Waits until the worker is held handing its task to the executor whose lock the caller holds. */
    static void awaitWorkerHeld() throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, for a worker that is BLOCKED (not
        // WAITING) with a SerialExecutor frame on its stack. That state means it is stuck entering
        // the monitor the test holds.
        for (int i = 0; i < 500; i++) {
            Thread worker = worker();
            if (worker != null && worker.getState() == Thread.State.BLOCKED && Arrays.stream(worker.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().contains("SerialExecutor"))) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the worker never reached the executor");
    }

    @Test
    public void placeWidget() throws Exception {
        // before brackets the first alarm, which must land on a 30-second boundary after placement
        // and at most 30 s from now.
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

        Intent tap = tap(7);
        assertEquals(Setting.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        assertEquals(BatteryWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertEquals(0, at % 30000);
        assertTrue(at > before && at <= System.currentTimeMillis() + 30000);
    }

    @Test
    public void keepWidgetsAlive() throws Exception {
        // With no widget bound, the start-alarm action only sets moveData and schedules nothing.
        broadcast(ACTION_START_MY_ALARM);
        assertTrue(Global.moveData);
        assertNull(alarms().peekNextScheduledAlarm());

        // moveData is reset so the boot path is checked on its own; widget 5 was only bound, never
        // updated, yet boot must give it a row, a tap intent and a service start.
        Global.moveData = false;
        bind(5);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(off(() -> dao().find(5)));
        assertEquals(5, tap(5).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertNotNull(shadowOf(app).getNextStartedService());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Firing the alarm must leave a different alarm scheduled and keep the widget's tap intent
        // in place.
        alarms().fireAlarm(alarm);
        flush();
        assertNotSame(alarm, alarms().peekNextScheduledAlarm());
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertEquals(5, tap(5).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void removeWidget() throws Exception {
        place(3, 4);
        // Deleting id 3 removes only its row, and the unknown id 99 must be ignored without
        // touching widget 4.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, InformOfGirl.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, InformOfGirl.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99));
        flush();
        assertNull(off(() -> dao().find(3)));
        assertNotNull(off(() -> dao().find(4)));
    }

    @Test
    public void removeLastWidget() throws Exception {
        place(3, 4);
        // DISABLED clears the alarm, stops both services in this order and empties the table.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, InformOfGirl.class));
        flush();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(BatteryWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(InformOfGirl.MyCharaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(off(() -> dao().getAll()).isEmpty());
    }

    @Test
    public void drawBatteryWidget() throws Exception {
        place(21, 22);
        // Widget 22 is marked disuse, so its battery image must not become the 45% gauge that
        // widget 21 gets.
        off(() -> {
            Character unused = dao().find(22);
            unused.disuse = true;
            dao().update(unused);
            return null;
        });
        // 45%, 315 tenths of a degree, unplugged: pattern 1 gives head1_7 and costume1_2, the
        // gauge shows the 050 step, the percent digits are 4 and 5, and the temperature digits are
        // 3 and 1.
        battery(45, 315, 0);
        BatteryWidgetService svc = startService();

        Notification notification = shadowOf(svc).getLastForegroundNotification();
        // The service runs in the foreground with a notification on the default channel titled
        // with the app name.
        assertEquals("default", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));

        View view = widget(21);
        assertEquals("head2_1", drawn(view, R.id.chara_hair_back));
        assertEquals("costume1_2", drawn(view, R.id.chara_costume));
        assertEquals("head1_7", drawn(view, R.id.chara_face));
        assertEquals("option0", drawn(view, R.id.chara_option1));
        assertEquals("option_null", drawn(view, R.id.chara_option2));
        assertEquals("battery_t1_050", drawn(view, R.id.battery_image));
        assertEquals("number1_4", drawn(view, R.id.battery_number1_1));
        assertEquals("number2_5", drawn(view, R.id.battery_number1_2));
        assertEquals("number_percent", drawn(view, R.id.battery_number1_3));
        assertEquals("number3_3", drawn(view, R.id.battery_temp_number2_1));
        assertEquals("number4_1", drawn(view, R.id.battery_temp_number2_2));
        assertEquals("number_deg", drawn(view, R.id.battery_temp_number2_3));
        assertNotEquals("battery_t1_050", drawn(widget(22), R.id.battery_image));
    }

    @Test
    public void followScreenAndBattery() throws Exception {
        place(8);
        battery(45, 300, 0);
        startService();
        assertEquals("battery_t1_050", drawn(widget(8), R.id.battery_image));

        // With the screen off the worker is suspended, so the 85% change is not drawn and the
        // widget keeps 050.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        battery(85, 300, 0);
        flush();
        assertFalse(Global.screenON);
        assertTrue(Global.threadSuspended);
        assertEquals("battery_t1_050", drawn(widget(8), R.id.battery_image));

        // Screen on wakes the worker, which draws from the latest sticky level: 85 gives 090.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        awaitDraw();
        assertEquals("battery_t1_090", drawn(widget(8), R.id.battery_image));

        // USB charging replaces the gauge with charging1, even at 15%.
        battery(15, 300, BatteryManager.BATTERY_PLUGGED_USB);
        shadowOf(Looper.getMainLooper()).idle();
        awaitDraw();
        assertEquals("charging1", drawn(widget(8), R.id.battery_image));

        // Destroying the service must end the worker thread and unregister its battery receiver.
        Thread worker = worker();
        service.destroy();
        service = null;
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof BatteryWidgetReceiver));

        // a battery change, then a destroy, that come while the worker is drawing are not lost
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            // Holding SERIAL_EXECUTOR stalls the new worker as it hands over its first draw; the
            // 65% change arrives during that stall and must still be drawn as 070 once the lock is
            // released.
            service = Robolectric.buildService(BatteryWidgetService.class).create();
            awaitWorkerHeld();
            battery(65, 300, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitDraw();
        assertEquals("battery_t1_070", drawn(widget(8), R.id.battery_image));
        worker = worker();
        // Both a 75% change and a destroy arrive while the worker is stalled on the executor, and
        // the worker must still exit within five seconds.
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            battery(75, 300, 0);
            shadowOf(Looper.getMainLooper()).idle();
            awaitWorkerHeld();
            service.destroy();
        }
        service = null;
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void openSettings() throws Exception {
        place(31);
        // Widget 31 is given non-default parts so the preview proves it shows stored values.
        off(() -> {
            Character chara = dao().find(31);
            chara.setHairBack(3);
            chara.setOption1(4);
            chara.setOption2(2);
            chara.setBattery(2);
            dao().update(chara);
            return null;
        });
        ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class, tap(31)).setup();
        flush();
        Setting setting = controller.get();
        assertEquals("head2_3", drawn(setting.getWindow().getDecorView(), R.id.chara_hair_back));
        assertEquals("head1_1", drawn(setting.getWindow().getDecorView(), R.id.chara_face));
        assertEquals("costume1_1", drawn(setting.getWindow().getDecorView(), R.id.chara_costume));
        assertEquals("option4", drawn(setting.getWindow().getDecorView(), R.id.chara_option1));
        assertEquals("option_glasses_green", drawn(setting.getWindow().getDecorView(), R.id.chara_option2));
        assertEquals("battery_t2", drawn(setting.getWindow().getDecorView(), R.id.battery_image));

        // Pausing the activity must clear threadSuspended so the worker runs again, and must
        // finish the screen.
        Global.threadSuspended = true;
        controller.pause();
        assertFalse(Global.threadSuspended);
        assertTrue(setting.isFinishing());
    }

    @Test
    public void pickHairBack() throws Exception {
        place(41);
        // A task that blocks the serial executor keeps Setting's row load pending, so the first
        // menu click happens before the character is loaded and must open no dialog.
        CountDownLatch loading = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
            }
        });
        Setting setting = Robolectric.buildActivity(Setting.class, tap(41)).setup().get();
        try {
            setting.findViewById(R.id.menu_hair_back).performClick();   // before the row has loaded
        } finally {
            // Released in finally so the executor is never left blocked if the click throws.
            loading.countDown();
        }
        assertNull(ShadowDialog.getLatestDialog());
        flush();
        Dialog dialog = menu(setting, R.id.menu_hair_back);
        // The hair back rows run 1 to 9, and the default 1 is marked.
        assertMarked(dialog, 1, 1, 9);
        assertEquals("head2_9", pick(dialog, 9, 41).hairBack);
        assertEquals("head2_9", drawn(setting.getWindow().getDecorView(), R.id.chara_hair_back));
    }

    @Test
    public void pickCostume() throws Exception {
        Setting setting = openSetting(42).get();
        Dialog dialog = menu(setting, R.id.menu_costume);
        // The costume rows run 1 to 33, with the default 1 marked.
        assertMarked(dialog, 1, 1, 33);
        assertEquals("costume33_1", pick(dialog, 33, 42).costume);
        assertEquals("costume33_1", drawn(setting.getWindow().getDecorView(), R.id.chara_costume));
    }

    @Test
    public void pickOption1() throws Exception {
        Setting setting = openSetting(43).get();
        // Hair back 4 refuses some option1 choices; in the option1 dialog rows 1 and 8 are hidden
        // as GONE, and the default option0 is marked at row 0.
        pick(menu(setting, R.id.menu_hair_back), 4, 43);
        Dialog dialog = menu(setting, R.id.menu_option1);
        assertMarked(dialog, 0, 0, 0);
        for (int n = 0; n < 16; n++) {
            assertEquals(n == 1 || n == 8 ? View.GONE : View.VISIBLE, row(dialog, "select_layout", n).getVisibility());
        }
        assertEquals("option15", pick(dialog, 15, 43).option1);
        assertEquals("option15", drawn(setting.getWindow().getDecorView(), R.id.chara_option1));
    }

    @Test
    public void pickOption2() throws Exception {
        Setting setting = openSetting(44).get();
        Dialog dialog = menu(setting, R.id.menu_option2);
        // The option2 rows 0 to 10 follow the same name table that CharacterTest checks, so row 3
        // is option_glasses_pink.
        assertMarked(dialog, 0, 0, 10);
        assertEquals("option_glasses_pink", pick(dialog, 3, 44).option2);
        assertEquals("option_glasses_pink", drawn(setting.getWindow().getDecorView(), R.id.chara_option2));
    }

    @Test
    public void pickBattery() throws Exception {
        Setting setting = openSetting(45).get();
        Dialog dialog = menu(setting, R.id.menu_battery);
        // The battery styles run 1 to 5.
        assertMarked(dialog, 1, 1, 5);
        assertEquals("battery_t3", pick(dialog, 3, 45).battery);
        assertEquals("battery_t3", drawn(setting.getWindow().getDecorView(), R.id.battery_image));

        // Plugged into AC, style 1 draws charging1 and hides the character, but style 3 keeps
        // battery_t3 and the face stays visible.
        battery(50, 300, BatteryManager.BATTERY_PLUGGED_AC);
        startService();
        assertEquals("battery_t3", drawn(widget(45), R.id.battery_image));
        assertEquals(View.VISIBLE, widget(45).findViewById(R.id.chara_face).getVisibility());
    }

    @Test
    public void pickPattern() throws Exception {
        Setting setting = openSetting(46).get();
        Dialog dialog = menu(setting, R.id.menu_pattern);
        assertMarked(dialog, 1, 1, 12);
        // Saving pattern 5 also recomputes face and costume, to head1_4 and costume1_2, and the
        // preview redraws both.
        Character saved = pick(dialog, 5, 46);
        assertEquals(5, saved.pattern);
        assertEquals("head1_4", saved.face);
        assertEquals("costume1_2", saved.costume);
        assertEquals("head1_4", drawn(setting.getWindow().getDecorView(), R.id.chara_face));
        assertEquals("costume1_2", drawn(setting.getWindow().getDecorView(), R.id.chara_costume));
    }

    @Test
    public void pickDisplay() throws Exception {
        Setting setting = openSetting(47).get();
        Dialog dialog = menu(setting, R.id.menu_display);
        assertMarked(dialog, 1, 1, 3);
        assertEquals(2, pick(dialog, 2, 47).displayType);

        // Display type 2 at 57% uses the centred digit set (number7_5, number8_7,
        // number_percent_center) and blanks the temperature slots with option_null.
        battery(57, 310, 0);
        startService();
        View view = widget(47);
        assertEquals("number7_5", drawn(view, R.id.battery_number1_1));
        assertEquals("number8_7", drawn(view, R.id.battery_number1_2));
        assertEquals("number_percent_center", drawn(view, R.id.battery_number1_3));
        assertEquals("option_null", drawn(view, R.id.battery_temp_number2_1));
        assertEquals("option_null", drawn(view, R.id.battery_temp_number2_3));
    }

    @Test
    public void tapEffect() throws Exception {
        Setting setting = openSetting(48).get();
        ViewGroup layout = setting.findViewById(R.id.tapEffectLayout);
        int children = layout.getChildCount();
        View menu = setting.findViewById(R.id.menu_hair_back);
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        float x = at[0] + menu.getWidth() / 2f, y = at[1] + menu.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();

        // ACTION_DOWN at the menu's centre adds one effect image named effect_t1 to effect_t9 to
        // tapEffectLayout.
        setting.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(children + 1, layout.getChildCount());
        View effect = layout.getChildAt(children);
        assertTrue(app.getResources().getResourceEntryName(shadowOf(((android.widget.ImageView) effect).getDrawable())
                .getCreatedFromResId()).matches("effect_t[1-9]"));
        setting.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // After 400 ms of looper time the effect is removed, and the tap still reached the menu,
        // which opened its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(children, layout.getChildCount());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
