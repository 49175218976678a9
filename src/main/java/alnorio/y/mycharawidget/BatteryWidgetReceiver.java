/*
 * Records screen on/off in Global.screenON from each broadcast. While that flag holds, any
 * broadcast also clears Global.threadSuspended and notifies Global.lock to wake the waiting
 * worker.
 */
package alnorio.y.mycharawidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryWidgetReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		log(action);
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			log("SCREEN_ON");
			Global.screenON = true;
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			log("SCREEN_OFF");
			Global.screenON = false;
		}
		// Battery and power broadcasts also wake the worker, but only while the screen was last
		// seen on.
		if (Global.screenON) {
			synchronized (Global.lock) {
				Global.threadSuspended = false;
				Global.lock.notify();
			}
		}
	}

	public static void log(String message) {
	}
}
