/*
 * Runs a service that registers a BatteryWidgetReceiver for battery, power, dialog and screen
 * broadcasts, and keeps one static worker thread. Each worker pass reads level, temperature and
 * plug state from the sticky battery broadcast and hands them to an UpdateWidgetTask. That task
 * redraws the widget of each character the database returns as running. The worker then waits on
 * Global.lock until the receiver or onDestroy clears Global.threadSuspended. onDestroy ends the
 * loop, wakes the thread and unregisters the receiver. The widget images are resolved at run time
 * from drawable names with getIdentifier.
 */
package alnorio.y.mycharawidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import java.util.List;

import alnorio.y.mycharawidget.db.AppDataBase;
import alnorio.y.mycharawidget.db.AppDataBaseSingleton;
import alnorio.y.mycharawidget.db.Character;

public class BatteryWidgetService extends Service {
	private BatteryWidgetReceiver batteryReceiver;
	private IntentFilter intentFilter;

	/**
	 * Written by onDestroy on the main thread and read by the worker thread; volatile makes the
	 * write visible to the outer loop check.
	 */
	private volatile boolean keepRunning;
	/**
	 * Static, so it outlives a single service instance. onCreate starts a thread only while this
	 * is null, which keeps a re-created service from adding a second worker.
	 */
	private static Thread runner = null;

	@Override
	public void onCreate() {
		log("Service onCreate");
		// Must run before the worker starts, because the battery getters pass intentFilter, which
		// is built here, to registerReceiver.
		setReceiver();

		Global.prf = PreferenceManager.getDefaultSharedPreferences(this);

		keepRunning = true;

		Global.threadSuspended = false;
		if (runner == null) {
			runner = new Thread(null, new Runnable() {
				@Override
				public void run() {
					workerLoop();
				}
			});
			runner.start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On API 26 and up the service posts a low-importance notification on channel "default"
		// and goes foreground. Below that no notification is made. If the NotificationManager is
		// null, startForeground is skipped as well.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//通知関連
			Context context = getApplicationContext();
			String name = context.getString(R.string.app_name);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("default", name, NotificationManager.IMPORTANCE_LOW);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);

				Notification.Builder notificationBuilder =
						new Notification.Builder(context, "default").setContentTitle(name)
								.setSmallIcon(R.drawable.notice_icon)
								.setContentText("BatteryWidget")
								.setAutoCancel(true)
								.setWhen(System.currentTimeMillis());

				Notification notification = notificationBuilder.build();
				startForeground(1, notification);

				log("サービススタート");
			}
		}

		return START_STICKY;//Serviceをシステムが強制的に終了した場合、システムはサービスを再起動して onStartCommand() を呼び出す。
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void setReceiver() {
		//レシーバの登録
		batteryReceiver = new BatteryWidgetReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);  //充電PLUGつながった
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);//充電PLUGはずれた
		// Every action listed here reaches the receiver, and while the screen is on each of them
		// triggers one redraw pass.
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		//スクリーンON・OFFのレシーバ
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(batteryReceiver, intentFilter);
	}

	private void workerLoop() {
		log("workerLoop");
		while (keepRunning) {
			try {
				// The flag is set before the battery is read; the receiver or onDestroy clears it
				// under Global.lock and calls notify, so a wakeup that comes during this pass
				// brings another pass instead of being lost.
				Global.threadSuspended = true;

				// Each getter does its own sticky lookup, so the three values come from three
				// separate reads of the battery intent.
				UpdateWidgetTask updateWidgetTask = new UpdateWidgetTask(this, getBatteryLevel(), getBatteryTemperature(), getBatteryPlugged());
				// execute returns at once and the task runs on AsyncTask's background executor, so
				// the worker goes on to its wait while the widgets are still being drawn.
				updateWidgetTask.execute();

				// The flags are checked under the lock, so a notify can't slip in between the
				// check and the wait; a wakeup without the flag cleared just waits again.
				synchronized (Global.lock) {
					while (Global.threadSuspended && keepRunning) {   //休憩係
						log("休憩");
						// An interrupt is swallowed; the while condition is checked again, so the
						// thread keeps waiting unless a flag changed.
						try {
							Global.lock.wait();
						} catch (InterruptedException e) {
						}
						log("再開");
					}
				}
			} catch (Exception e) {
			}
		}
		log("workerLoop end");
	}

	public int getBatteryLevel() {
		// Passing a null receiver registers nothing. It only returns the last sticky broadcast
		// that matches the filter, which here is the battery-changed intent.
		Intent batteryIntent = getApplicationContext().registerReceiver(null, intentFilter);
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Percentage by integer division: level 45 with scale 50 gives 4500 / 50 = 90. If scale is
		// missing, it defaults to 100, so the level is returned unchanged.
		return level * 100 / scale;
	}

	public int getBatteryTemperature() {
		Intent batteryIntent = getApplicationContext().registerReceiver(null, intentFilter);
		int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		// The extra is in tenths of a degree Celsius, and integer division truncates: 347 becomes
		// 34.
		return temperature / 10;
	}

	public String getBatteryPlugged() {
		Intent batteryIntent = getApplicationContext().registerReceiver(null, intentFilter);
		int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

		// Only AC and USB are mapped. Unplugged (0) and any other source give "", which the task
		// treats as not charging.
		switch (plugged) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				return "plugged ac";
			case BatteryManager.BATTERY_PLUGGED_USB:
				return "plugged usb";
		}
		return "";
	}

	@Override
	public void onDestroy() {
		log("onDestroy");
		//スレッド停止処理
		synchronized (Global.lock) {
			keepRunning = false;
			Global.threadSuspended = false;
			Global.lock.notify();
			// Cleared so the next onCreate starts a fresh worker thread.
			runner = null;
		}

		try {
			unregisterReceiver(batteryReceiver); //レシーバ解除
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		stopSelf();   //サービス停止
	}

	public void log(String message) {
	}

	/**
	 * An inner class, so it can call the service's getBatteryPlugged. One RemoteViews and one set
	 * of image fields are built per task and reused for every character in the pass, so a field a
	 * branch doesn't set keeps its earlier value.
	 */
	public class UpdateWidgetTask extends AsyncTask<Void, Void, Integer> {
		private final Context mContext;
		private final String packageName;
		private final Resources resources;
		private final AppDataBase db;
		AppWidgetManager awm;
		RemoteViews rv;
		int level, temperature;
		String plug;
		int imageFace = R.drawable.head1_1, imageHairBack = R.drawable.head2_1, imageCostume = R.drawable.costume1_1, imageOption1 = R.drawable.option0, imageOption2 = R.drawable.option0;
		int imageNumber1_1 = R.drawable.option_null, imageNumber1_2 = R.drawable.option_null, imageNumber1_3 = R.drawable.option_null;
		int imageNumber2_1 = R.drawable.option_null, imageNumber2_2 = R.drawable.option_null, imageNumber2_3 = R.drawable.option_null;
		int imageBattery = R.drawable.battery_t1_max;

		public UpdateWidgetTask(Context context, int level, int temperature, String plug) {
			mContext = context;
			packageName = context.getPackageName();
			resources = context.getResources();
			this.level = level;
			this.temperature = temperature;
			this.plug = plug;
			this.db = AppDataBaseSingleton.getInstance(context);
			awm = AppWidgetManager.getInstance(context);
			rv = new RemoteViews(packageName, R.layout.battery_widget);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs off the main thread, so the database query and all the per-character widget
			// updates happen in the background.
			List<Character> characters = db.characterDao().getRunningAll();
			for (Character character : characters) {
				updateBatteryWidget(character);
			}
			return 0;
		}

		public void updateBatteryWidget(Character chara) {
			// Shadows the plug field with a fresh read instead of using the value passed to the
			// constructor.
			String plug = getBatteryPlugged();
			// Style battery_t1 hides the five character layers while charging on AC or USB and
			// shows the charging image instead. Every other style always shows the character.
			if (chara.battery.equals("battery_t1")) {   //battery_t1の時は充電中ならキャラを隠す
				if (!plug.equals("plugged ac") && !plug.equals("plugged usb")) {
					rv.setViewVisibility(R.id.chara_hair_back, View.VISIBLE);
					rv.setViewVisibility(R.id.chara_costume, View.VISIBLE);
					rv.setViewVisibility(R.id.chara_face, View.VISIBLE);
					rv.setViewVisibility(R.id.chara_option1, View.VISIBLE);
					rv.setViewVisibility(R.id.chara_option2, View.VISIBLE);
					updateCharacter(chara);
				} else {
					rv.setViewVisibility(R.id.chara_hair_back, View.GONE);
					rv.setViewVisibility(R.id.chara_costume, View.GONE);
					rv.setViewVisibility(R.id.chara_face, View.GONE);
					rv.setViewVisibility(R.id.chara_option1, View.GONE);
					rv.setViewVisibility(R.id.chara_option2, View.GONE);
				}
			} else {
				rv.setViewVisibility(R.id.chara_hair_back, View.VISIBLE);
				rv.setViewVisibility(R.id.chara_costume, View.VISIBLE);
				rv.setViewVisibility(R.id.chara_face, View.VISIBLE);
				rv.setViewVisibility(R.id.chara_option1, View.VISIBLE);
				rv.setViewVisibility(R.id.chara_option2, View.VISIBLE);
				updateCharacter(chara);
			}
			// The digits are updated for every character, whether or not its layers are hidden.
			updateBatteryLevel(chara);
			updateBatteryTemperature(chara);


			if (!chara.battery.equals("battery_t1")) {
				// Styles other than battery_t1 use the drawable named by chara.battery as a fixed
				// image, whatever the level.
				imageBattery = resources.getIdentifier(chara.battery, "drawable", packageName);
			} else {
				if (plug.equals("plugged ac") || plug.equals("plugged usb")) {
					imageBattery = R.drawable.charging1;
				} else {
					// Ten-point buckets: 100 gives battery_t1_max, 90 to 99 gives battery_t1_100,
					// and 57 gives battery_t1_060. Anything below 10 gives battery_t1_010. The
					// final else only catches a level above 100.
					if (level == 100) {
						imageBattery = R.drawable.battery_t1_max;
					} else if (level < 100 && level >= 90) {
						imageBattery = R.drawable.battery_t1_100;
					} else if (level < 90 && level >= 80) {
						imageBattery = R.drawable.battery_t1_090;
					} else if (level < 80 && level >= 70) {
						imageBattery = R.drawable.battery_t1_080;
					} else if (level < 70 && level >= 60) {
						imageBattery = R.drawable.battery_t1_070;
					} else if (level < 60 && level >= 50) {
						imageBattery = R.drawable.battery_t1_060;
					} else if (level < 50 && level >= 40) {
						imageBattery = R.drawable.battery_t1_050;
					} else if (level < 40 && level >= 30) {
						imageBattery = R.drawable.battery_t1_040;
					} else if (level < 30 && level >= 20) {
						imageBattery = R.drawable.battery_t1_030;
					} else if (level < 20 && level >= 10) {
						imageBattery = R.drawable.battery_t1_020;
					} else if (level < 10) {
						imageBattery = R.drawable.battery_t1_010;
					} else {
						imageBattery = R.drawable.battery_t1_100;
					}
				}
			}

			rv.setImageViewResource(R.id.battery_image, imageBattery);
			// Pushes the accumulated RemoteViews to this character's widget id.
			awm.updateAppWidget(chara.appWidgetId, rv);
		}

		public void updateBatteryLevel(Character character) {
			// Two-digit levels are split into tens and units, so 57 gives number7_5 and number8_7.
			// Levels 0 to 9 and 100 use a single image such as number9_100, with the second slot
			// blank. getIdentifier returns 0 when no drawable has that name.
			if (character.displayType == 2) {//２桁のみのとき
				if (level >= 10 && level < 100) {
					String number7 = "number7_" + level / 10;
					String number8 = "number8_" + level % 10;
					imageNumber1_1 = resources.getIdentifier(number7, "drawable", packageName);
					imageNumber1_2 = resources.getIdentifier(number8, "drawable", packageName);
				} else {
					String number9 = "number9_" + level;
					imageNumber1_1 = resources.getIdentifier(number9, "drawable", packageName);
					imageNumber1_2 = R.drawable.option_null;
				}
				imageNumber1_3 = R.drawable.number_percent_center;
			} else if (character.displayType == 3) {//非表示の時
				imageNumber1_1 = R.drawable.option_null;
				imageNumber1_2 = R.drawable.option_null;
				imageNumber1_3 = R.drawable.option_null;
			} else {//デフォルト、deg無し
				// Default style, same split with the number1_/number2_ sets, number5_ for a single
				// image, and an uncentered percent sign.
				if (level >= 10 && level < 100) {
					String number1 = "number1_" + level / 10;
					String number2 = "number2_" + level % 10;
					imageNumber1_1 = resources.getIdentifier(number1, "drawable", packageName);
					imageNumber1_2 = resources.getIdentifier(number2, "drawable", packageName);
				} else {
					String number5 = "number5_" + level;
					imageNumber1_1 = resources.getIdentifier(number5, "drawable", packageName);
					imageNumber1_2 = R.drawable.option_null;
				}
				imageNumber1_3 = R.drawable.number_percent;
			}
			rv.setImageViewResource(R.id.battery_number1_1, imageNumber1_1);
			rv.setImageViewResource(R.id.battery_number1_2, imageNumber1_2);
			rv.setImageViewResource(R.id.battery_number1_3, imageNumber1_3);
		}

		public void updateBatteryTemperature(Character character) {
			// Type 2 hides the temperature. Type 3 uses the centered digit sets. The default uses
			// number3_/number4_, so 34 gives number3_3 and number4_4. Outside 10 to 99 one image
			// is used; a reading of -5 gives the name number6_-5.
			if (character.displayType == 2) {//２桁のみの時
				imageNumber2_1 = R.drawable.option_null;
				imageNumber2_2 = R.drawable.option_null;
				imageNumber2_3 = R.drawable.option_null;
			} else if (character.displayType == 3) {//degメインの時

				if (temperature >= 10 && temperature < 100) {
					String number7 = "number7_" + temperature / 10;
					String number8 = "number8_" + temperature % 10;

					imageNumber2_1 = resources.getIdentifier(number7, "drawable", packageName);
					imageNumber2_2 = resources.getIdentifier(number8, "drawable", packageName);
				} else {
					String number9 = "number9_" + temperature;
					imageNumber2_1 = resources.getIdentifier(number9, "drawable", packageName);
					imageNumber2_2 = R.drawable.option_null;
				}
				imageNumber2_3 = R.drawable.number_deg_center;

			} else {//デフォルト %はオン！

				if (temperature >= 10 && temperature < 100) {
					String number3 = "number3_" + temperature / 10;
					String number4 = "number4_" + temperature % 10;
					imageNumber2_1 = resources.getIdentifier(number3, "drawable", packageName);
					imageNumber2_2 = resources.getIdentifier(number4, "drawable", packageName);
				} else {
					String number6 = "number6_" + temperature;
					imageNumber2_1 = resources.getIdentifier(number6, "drawable", packageName);
					imageNumber2_2 = R.drawable.option_null;
				}
				imageNumber2_3 = R.drawable.number_deg;
			}
			rv.setImageViewResource(R.id.battery_temp_number2_1, imageNumber2_1);
			rv.setImageViewResource(R.id.battery_temp_number2_2, imageNumber2_2);
			rv.setImageViewResource(R.id.battery_temp_number2_3, imageNumber2_3);
		}

		public void updateCharacter(Character chara) {

			// With a null character, the images held in the fields are applied again: the
			// defaults, or the previous character's in the same task.
			if (chara != null) {
				chara.batteryLevel = level;
				chara.setCostume(chara.getCostumeId());
				chara.setFace();
				imageFace = resources.getIdentifier(chara.face, "drawable", packageName);
				imageHairBack = resources.getIdentifier(chara.hairBack, "drawable", packageName);
				imageCostume = resources.getIdentifier(chara.costume, "drawable", packageName);
				imageOption1 = resources.getIdentifier(chara.option1, "drawable", packageName);
				imageOption2 = resources.getIdentifier(chara.option2, "drawable", packageName);
			}
			rv.setImageViewResource(R.id.chara_face, imageFace);
			rv.setImageViewResource(R.id.chara_hair_back, imageHairBack);
			rv.setImageViewResource(R.id.chara_costume, imageCostume);
			rv.setImageViewResource(R.id.chara_option1, imageOption1);
			rv.setImageViewResource(R.id.chara_option2, imageOption2);
		}

		public void log(String message) {
		}
	}
}
