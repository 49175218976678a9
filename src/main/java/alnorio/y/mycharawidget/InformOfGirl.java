/*
 * Keeps one Character row per placed widget, makes a tap on each widget's image open the Setting
 * activity, and schedules a broadcast back to itself every 30 seconds. Update and system
 * broadcasts re-attach the tap intents, start BatteryWidgetService when it is not running, and
 * notify Global.lock so a thread waiting on it can resume while the screen is on. Each such
 * broadcast then arms the next alarm. Database work runs in AsyncTask subclasses off the main
 * thread. Removing the last widget cancels the alarm, stops both services and empties the table.
 */
package alnorio.y.mycharawidget;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.List;

import alnorio.y.mycharawidget.db.AppDataBase;
import alnorio.y.mycharawidget.db.AppDataBaseSingleton;
import alnorio.y.mycharawidget.db.Character;
import alnorio.y.mycharawidget.db.CharacterDao;

public class InformOfGirl extends AppWidgetProvider {

    /**
     * Runtime class of this provider, used as the alarm intent's target so each alarm broadcast
     * comes back into onReceive.
     */
    private final Class WIDGET_CLASS = this.getClass();
    private final Class WIDGET_SERVICE_CLASS = BatteryWidgetService.class;
    private static final String ACTION_START_MY_ALARM = "alnorio.y.mycharawidget.ACTION_START_MY_ALARM";
    /**
     * Thirty seconds in milliseconds; alarms fire on wall-clock multiples of this value.
     */
    private static final long INTERVAL = 30000l;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        this.log("onUpdate");

        //appWidgetIdsには、配置されているウィジェットの数だけIDが入ってくる
        for (int appWidgetId : appWidgetIds) {
            // The tap intent is attached right away; the matching Character row is created later
            // on a background thread.
            this.setPendingIntent(context, appWidgetManager, appWidgetId);

            //モデルの作成
            InformOfGirl.CreateModelTask task =
                    new InformOfGirl.CreateModelTask(context, appWidgetId);
            // execute returns at once, so onUpdate does not wait for the row to exist.
            task.execute();
        }
        //サービス起動前のディレイ
        this.sleep(500);

        try {
            // On Android 12 and later onUpdate never starts the service; only the broadcast branch
            // in onReceive does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {         //Android 12未満なら
                this.startService(context, WIDGET_SERVICE_CLASS);
            }
            //画面表示中はバッテリー残量チェックの処理を再開
            if (Global.screenON) {
                // notify needs the monitor held, or it throws IllegalMonitorStateException. The
                // flag is cleared first so a woken waiter sees it false.
                synchronized (Global.lock) {
                    Global.threadSuspended = false;
                    Global.lock.notify();
                }
            }
        } catch (Exception ex) {
        }

        // Runs even when starting the service throws, because the catch above swallows every
        // exception.
        this.setAlarm(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive already routes the standard widget actions to onUpdate, onDeleted and
        // onDisabled, so an update broadcast is handled there and again in the second branch
        // below.
        super.onReceive(context, intent);

        // Runs before any action is checked, so the first broadcast of any kind makes sure placed
        // widgets have rows, until Global.moveData is reset.
        if (!Global.moveData) {
            this.moveData(context);
            Global.moveData = true;
        }

        String action = intent.getAction();
        this.log("onReceive action:" + action);

        if (intent.getAction().equals(ACTION_START_MY_ALARM)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, InformOfGirl.class));
            // Returning here skips setAlarm, so the 30-second chain stops until a later update or
            // system broadcast arms it again.
            if (appWidgetIds.length == 0) {      //まだ、ウィジェットが配置されていない場合は終了
                return;
            }

            for (int appWidgetId : appWidgetIds) {
                setPendingIntent(context, appWidgetManager, appWidgetId);
            }

            //次のアラームをセットする前のディレイ
            this.sleep(500);

            // set schedules one shot, so each alarm must arm the next one to keep the cycle going.
            this.setAlarm(context);
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                || action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                || action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

            // Boot, package replacement, time-zone change and the other listed actions rebuild the
            // tap intents, start the service and restart the alarm chain. Alarms do not survive a
            // reboot.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, InformOfGirl.class));
            if (appWidgetIds.length == 0) {      //まだ、ウィジェットが配置されていない場合は終了
                return;
            }
            for (int appWidgetId : appWidgetIds) {
                setPendingIntent(context, appWidgetManager, appWidgetId);
            }

            //サービス起動前のディレイ
            this.sleep(1000);
            try {
                // Unlike onUpdate, this call does not check the SDK version.
                this.startService(context, WIDGET_SERVICE_CLASS);
                //画面表示中はバッテリー残量チェックの処理を再開
                if (Global.screenON) {
                    synchronized (Global.lock) {
                        Global.threadSuspended = false;
                        Global.lock.notify();
                    }
                }
            } catch (Exception ex) {
            }

            this.setAlarm(context);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        this.log("onDeleted " + appWidgetIds.length);

        //appWidgetIdsには、削除されるウィジェットの数だけIDが入ってくる
        for (int appWidgetId : appWidgetIds) {
            //モデルの削除
            InformOfGirl.DeleteModelTask task =
                    new InformOfGirl.DeleteModelTask(context, appWidgetId);
            // One task per removed ID; a missing row is simply skipped.
            task.execute();
        }
    }

    @Override
    public void onDisabled(Context context) {
        this.log("onDisabled");

        // Cancelling first means no later alarm broadcast can arm a new one.
        this.cancelAlarm(context);

        //ウィジェットがすべて削除されたら呼ばれる
        Intent intent = new Intent(context, BatteryWidgetService.class);
        context.stopService(intent);
        intent = new Intent(context, MyCharaService.class);
        context.stopService(intent);

        //モデルの削除
        InformOfGirl.DeleteAllModelTask task =
                new InformOfGirl.DeleteAllModelTask(context);
        task.execute();


        // The superclass is called only after the cleanup above has been started.
        super.onDisabled(context);
    }

    /**
     * Gives every widget that is already placed a tap intent and a row. CreateModelTask inserts
     * only when no row exists for the ID, so repeating this is harmless.
     */
    private void moveData(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, InformOfGirl.class));

        for (int appWidgetId : appWidgetIds) {
            this.setPendingIntent(context, appWidgetManager, appWidgetId);

            //モデルの作成
            InformOfGirl.CreateModelTask task =
                    new InformOfGirl.CreateModelTask(context, appWidgetId);
            task.execute();
        }
    }

    //アラームをセット（次の30秒区切りの時刻）
    private void setAlarm(Context context){
        Intent intent = new Intent(context, WIDGET_CLASS);
        intent.setAction(ACTION_START_MY_ALARM);
        PendingIntent pi;
        // This PendingIntent must match the one built in cancelAlarm (same request code 0, action,
        // target class and flags) for AlarmManager.cancel to find it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {        //Android 12以降
            pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        long delay = now + 1;
        // Rounds up to the next 30-second boundary. With now = 1000012345, delay = 1000012346 and
        // delay % 30000 = 22346, so the alarm fires at 1000020000. The +1 matters when now is
        // exactly 1000020000: then the alarm fires at 1000050000, not at the current instant. RTC
        // does not wake a sleeping device.
        am.set(AlarmManager.RTC, delay + INTERVAL - (delay % INTERVAL), pi);

        this.log("alarm set");
    }

    //アラームを停止
    private void cancelAlarm(Context context) {
        this.log("cancelAlarm");

        Intent intent = new Intent(context, WIDGET_CLASS);
        intent.setAction(ACTION_START_MY_ALARM);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {        //Android 12以降
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = 0;
        }
        // Same request code, action, target and flags as in setAlarm, so getBroadcast returns an
        // equal PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        // Also cancels the PendingIntent itself, so it cannot be sent again.
        pi.cancel();
    }

    public void setPendingIntent(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        //ウィジェットをタップした時のインテントの指定
        //FLAG_UPDATE_CURRENT → 既にIntentが存在する場合、そのIntentのextraを更新する
        Intent intentTouch = new Intent(context, Setting.class);
        intentTouch.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {         //Android 12以降
            // The request code is the widget ID. Intent equality ignores extras, so with a shared
            // code every widget would get one PendingIntent carrying a single ID.
            pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId,
                    intentTouch,PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId,
                    intentTouch, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //ウィジェットに設定
        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.battery_widget);
        widget.setOnClickPendingIntent(R.id.battery_image, pendingIntent);

        // updateAppWidget replaces the widget's whole view with the battery_widget layout, which
        // here has only the click handler set.
        appWidgetManager.updateAppWidget(appWidgetId, widget);
    }

    public void sleep(int time){
        // Blocks the calling thread, which for a broadcast receiver is the main thread. An
        // interruption is ignored.
        try{Thread.sleep(time);
        }catch(Exception ex){}
    }

    public void startService(Context context, Class serviceClass) {
        // Skips the start when a service with the same class name already shows as running.
        boolean serviceRunning = checkServiceState(context, serviceClass);
        if (!serviceRunning) {
            log("ServiceStart");
            Intent intent = new Intent(context, serviceClass);
            // From Android 8 the start goes through startForegroundService; earlier versions use a
            // plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
    boolean checkServiceState(Context context, Class serviceClass) {
        //サービスの起動状況
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares full class names and returns on the first match. An empty list gives false.
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            String serviceName = service.service.getClassName();
            if (serviceName.equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    public static class MyCharaService extends Service implements LocationListener {

        private static Thread runner;
        /**
         * volatile so a change made on one thread is seen by workerLoop running on another.
         */
        private volatile boolean keepRunning;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
        @Override
        public void onCreate() {
            this.log("Service onCreate");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

        private static BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){}
        };

        @Override
        public void onLocationChanged(Location location) {
        }

        private void workerLoop() {
            while (this.keepRunning) {
            }
        }

        @Override
        public void onDestroy() {
            this.log("Service onDestroy");

            this.stopSelf();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Returns whatever start mode the Service base class supplies.
            return super.onStartCommand(intent, flags, startId);
        }

        public void log(String msg) {
        }
    }

    /**
     * Non-static inner class, so each task holds a reference to the provider that created it.
     */
    public class DeleteAllModelTask extends AsyncTask<Void, Void, Integer> {

        private final AppDataBase db;

        public DeleteAllModelTask(Context context) {
            this.db = AppDataBaseSingleton.getInstance(context);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            CharacterDao dao = this.db.characterDao();

            // Loads every row and deletes them one at a time; an empty table deletes nothing. The
            // task always returns 0.
            List<Character> models = dao.getAll();
            for (Character model: models) {
                dao.delete(model);
            }

            return 0;
        }

        public void log(String msg) {
        }
    }

    public class DeleteModelTask extends AsyncTask<Void, Void, Integer> {

        private final AppDataBase db;
        private final int appWidgetId;

        public DeleteModelTask(Context context, int appWidgetId) {
            this.db = AppDataBaseSingleton.getInstance(context);
            this.appWidgetId = appWidgetId;
        }

        @Override
        protected Integer doInBackground(final Void... voids) {
            CharacterDao dao = this.db.characterDao();

            // find gives null when the ID has no row, for example when the create task never ran
            // for it.
            Character model = dao.find(this.appWidgetId);

            if (model != null) {
                dao.delete(model);
            }

            return 0;
        }

        public void log(String msg) {
        }
    }

    public class CreateModelTask extends AsyncTask<Void, Void, Integer> {

        private final AppDataBase db;
        private final int appWidgetId;

        public CreateModelTask(Context context, int appWidgetId) {
            this.db = AppDataBaseSingleton.getInstance(context);
            this.appWidgetId = appWidgetId;
        }

        @Override
        protected Integer doInBackground(final Void... voids) {
            CharacterDao dao = this.db.characterDao();
            // Inserts only when no row exists for this ID, so the task can run many times for the
            // same widget without adding duplicates.
            Character model = dao.find(this.appWidgetId);
            if (model == null) {
                model = new Character(this.appWidgetId);
                dao.insert(model);
            }

            return 0;
        }

        public void log(String msg) {
        }
    }

    public void log(String msg) {
    }
}
