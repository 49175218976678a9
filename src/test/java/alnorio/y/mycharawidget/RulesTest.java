/*
 * Checks the rules beneath the features: the DAO's insert, find, update, delete and running-only
 * query, and how UpdateWidgetTask maps level, temperature and charge state to gauge and digit
 * images for each display type. It also checks that Setting finishes without crashing on a missing
 * or non-positive widget id. draw reuses one service per test and calls updateBatteryWidget
 * directly, so each case is checked without waiting for the worker.
 */
package alnorio.y.mycharawidget;

import static org.junit.Assert.*;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import alnorio.y.mycharawidget.db.Character;

/** The rules the features rest on: the database, the service's drawing and the settings screen's id. */
public class RulesTest extends WidgetTestBase {

    /** Draws widget 9 for one character and battery state, and returns the names on its views. */
    List<String> draw(Character chara, int level, int temperature, int plugged) throws Exception {
        // The service is created once per test, and awaitDraw lets its first worker pass finish so
        // that pass cannot overwrite the direct draw below.
        bind(9);
        battery(level, temperature, plugged);
        if (service == null) {
            service = Robolectric.buildService(BatteryWidgetService.class).create();
            awaitDraw();
        }
        // Draws straight from the given character, bypassing the database row for widget 9.
        service.get().new UpdateWidgetTask(app, level, temperature, "").updateBatteryWidget(chara);
        List<String> names = new ArrayList<>();
        for (int id : new int[] {R.id.battery_image, R.id.battery_number1_1, R.id.battery_number1_2,
                R.id.battery_number1_3, R.id.battery_temp_number2_1, R.id.battery_temp_number2_2,
                R.id.battery_temp_number2_3}) {
            names.add(drawn(widget(9), id));
        }
        return names;
    }

    static Character chara(int displayType) {
        Character chara = new Character(9);
        chara.setDisplayType(displayType);
        return chara;
    }

    @Test
    public void databaseThroughSingleton() throws Exception {
        off(() -> {
            dao().insert(new Character(1));
            Character unused = new Character(2);
            unused.disuse = true;
            dao().insert(unused);
            assertNull(dao().find(3));
            // getRunningAll leaves out the row with disuse set, so only widget 1 comes back, while
            // getAll returns both rows.
            assertEquals(1, dao().getRunningAll().size());
            assertEquals(1, dao().getRunningAll().get(0).appWidgetId);
            assertEquals(2, dao().getAll().size());

            Character changed = dao().find(1);
            changed.setCostume(12);
            changed.pattern = 4;
            dao().update(changed);
            assertEquals("costume12_1", dao().find(1).costume);
            assertEquals(4, dao().find(1).pattern);

            // Deleting by the updated object removes row 1 and leaves the disused row 2 as it was.
            dao().delete(changed);
            assertNull(dao().find(1));
            assertTrue(dao().find(2).disuse);
            return null;
        });
    }

    @Test
    public void gaugeFollowsLevelAndCharging() throws Exception {
        // The gauge step is the next ten above the level: 90 gives 100, 9 gives 010 and 100 gives
        // max. Wireless charging still draws the gauge and keeps the character visible, but AC
        // draws charging1 and hides all five character layers.
        assertEquals("battery_t1_max", draw(chara(1), 100, 30, 0).get(0));
        assertEquals("battery_t1_100", draw(chara(1), 90, 30, 0).get(0));
        assertEquals("battery_t1_010", draw(chara(1), 9, 30, BatteryManager.BATTERY_PLUGGED_WIRELESS).get(0));
        assertEquals(View.VISIBLE, widget(9).findViewById(R.id.chara_costume).getVisibility());

        assertEquals("charging1", draw(chara(1), 50, 30, BatteryManager.BATTERY_PLUGGED_AC).get(0));
        for (int id : new int[] {R.id.chara_hair_back, R.id.chara_costume, R.id.chara_face, R.id.chara_option1, R.id.chara_option2}) {
            assertEquals(View.GONE, widget(9).findViewById(id).getVisibility());
        }
    }

    @Test
    public void digitsFollowDisplayType() throws Exception {
        // A one-digit value fills the first slot with a single image and blanks the second, while
        // 100 uses one number5_100 image.
        assertEquals(List.of("number5_5", "option_null", "number_percent", "number6_5", "option_null", "number_deg"),
                draw(chara(1), 5, 5, 0).subList(1, 7));
        assertEquals("number5_100", draw(chara(1), 100, 30, 0).get(1));
        // Display 2 shows only the centred percentage. Display 3 shows only the centred
        // temperature, with 31 drawn as 3 and 1 and a one-digit 5 as number9_5.
        assertEquals(List.of("number9_100", "option_null", "number_percent_center", "option_null", "option_null", "option_null"),
                draw(chara(2), 100, 30, 0).subList(1, 7));
        assertEquals(List.of("option_null", "option_null", "option_null", "number7_3", "number8_1", "number_deg_center"),
                draw(chara(3), 50, 31, 0).subList(1, 7));
        assertEquals("number9_5", draw(chara(3), 50, 5, 0).get(4));
    }

    @Test
    public void invalidWidgetIdFinishes() throws Exception {
        // A crash on another thread, such as the background load, would not fail the test by
        // itself, so the default handler records it and the test asserts none happened.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // Ids 0 and -1, and an intent with no id extra at all, must each make the activity
            // finish.
            for (int id : new int[] {0, -1}) {
                Intent intent = new Intent(app, Setting.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
                flush();
                assertTrue(setting.isFinishing());
            }
            Setting noExtra = Robolectric.buildActivity(Setting.class, new Intent(app, Setting.class)).setup().get();
            flush();
            assertTrue(noExtra.isFinishing());
        } finally {
            // The previous handler is restored even when an assertion fails, so later tests keep
            // it.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }
}
