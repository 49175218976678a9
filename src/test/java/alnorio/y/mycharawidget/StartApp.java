package alnorio.y.mycharawidget;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app with Robolectric as its Android host (not part of the test run): places two
 * widgets, sets the battery from -Dlevel, -Dscale, -Dtemperature (tenths of a degree) and
 * -Dplugged (0 none, 1 AC, 2 USB), starts the service they asked for, prints what each widget
 * shows, then taps widget 1 and prints the settings screen's preview.
 */
public class StartApp extends WidgetTestBase {
    /**
     * This is the order in which each widget's views are printed.
     */
    static final int[] WIDGET_VIEWS = {R.id.chara_hair_back, R.id.chara_costume, R.id.chara_face,
            R.id.chara_option1, R.id.chara_option2, R.id.battery_image, R.id.battery_number1_1,
            R.id.battery_number1_2, R.id.battery_number1_3, R.id.battery_temp_number2_1,
            R.id.battery_temp_number2_2, R.id.battery_temp_number2_3};
    static final int[] PREVIEW_VIEWS = {R.id.chara_hair_back, R.id.chara_face, R.id.chara_costume,
            R.id.chara_option1, R.id.chara_option2, R.id.battery_image};

    String show(View root, int[] viewIds) {
        StringBuilder line = new StringBuilder();
        for (int id : viewIds) {
            // A view that is not VISIBLE prints (hidden) rather than a drawable it does not show.
            line.append(' ').append(app.getResources().getResourceEntryName(id)).append('=')
                    .append(root.findViewById(id).getVisibility() == View.VISIBLE ? drawn(root, id) : "(hidden)");
        }
        return line.toString();
    }

    @Test
    public void start() throws Exception {
        place(1, 2);
        // A missing or unparsable property falls back to 80 of 100, 30.0 degrees, unplugged.
        battery(Integer.getInteger("level", 80), Integer.getInteger("scale", 100),
                Integer.getInteger("temperature", 300), Integer.getInteger("plugged", 0));
        // This starts the service from the next started-service intent left by placing the
        // widgets.
        startService();
        for (int id : new int[] {1, 2}) {
            System.out.println("widget " + id + ":" + show(widget(id), WIDGET_VIEWS));
        }

        Setting setting = Robolectric.buildActivity(Setting.class, tap(1)).setup().get();
        flush();
        System.out.println("settings of widget 1:" + show(setting.getWindow().getDecorView(), PREVIEW_VIEWS));
    }
}
