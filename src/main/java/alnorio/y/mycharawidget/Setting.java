/*
 * Lets the user restyle the character shown by one home-screen widget. The widget id arrives in
 * the launching intent, and the character row for that id is loaded from the database and drawn
 * into the screen's image views. Each of seven menu icons opens a picker dialog. A pick builds a
 * Character carrying only the chosen field and hands it to SetCharaTask, which merges it into the
 * stored row off the main thread, saves it, redraws, and refreshes charaCurrent, the copy the
 * dialogs read to mark the current choice. The screen closes on every pause, after waking whatever
 * waits on Global.lock.
 */
package alnorio.y.mycharawidget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import alnorio.y.mycharawidget.db.AppDataBase;
import alnorio.y.mycharawidget.db.AppDataBaseSingleton;
import alnorio.y.mycharawidget.db.Character;
import alnorio.y.mycharawidget.db.CharacterDao;

/**
 * Extends TapEffectActivity for the touch effect, which is why onCreate hands it the
 * tapEffectLayout container right after inflating the layout.
 */
public class Setting extends TapEffectActivity
        implements View.OnClickListener {

    /**
     * Last character returned by SetCharaTask. It is null until the first load completes, and null
     * again if a load returns null. The dialogs read it without checking, so onClick guards for
     * it.
     */
    Character charaCurrent;
    /**
     * Widget whose character row this screen edits; every SetCharaTask is created with it as the
     * lookup key.
     */
    int appWidgetId;
    /**
     * Holds the activity so the anonymous click listeners inside the dialogs can pass a Context to
     * SetCharaTask, where a plain this would refer to the listener.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Must happen before any touch, because TapEffectActivity adds its effect views to this
        // container without a null check.
        setViewGroup(findViewById(R.id.tapEffectLayout));

        // 初期化
        mContext =this;

        //ウィジェットのIDを取得する
        Intent intent = getIntent();
        // When the extra is absent this yields INVALID_APPWIDGET_ID, which is 0, and the check
        // below rejects it.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // 不正なIDなら終了
        if(appWidgetId <= 0) {
            // finish() only schedules the close, so return here: with no row for this id, the task
            // below would crash on its worker thread.
            finish();
            return;
        }

        // DBから情報を取得して表示
        new SetCharaTask(this,appWidgetId, null)
                .execute();

        // イベントを登録
        ImageView hairBack = findViewById(R.id.menu_hair_back);
        // All seven menu icons share this activity as their listener; onClick tells them apart by
        // view id.
        hairBack.setOnClickListener(this);

        ImageView costume = findViewById(R.id.menu_costume);
        costume.setOnClickListener(this);

        ImageView option1 = findViewById(R.id.menu_option1);
        option1.setOnClickListener(this);

        ImageView option2 = findViewById(R.id.menu_option2);
        option2.setOnClickListener(this);

        ImageView battery = findViewById(R.id.menu_battery);
        battery.setOnClickListener(this);

        ImageView pattern = findViewById(R.id.menu_pattern);
        pattern.setOnClickListener(this);

        ImageView display = findViewById(R.id.menu_display);
        display.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // バックグランドタスクを再開させる
        synchronized(Global.lock){

            log("synchronized");

            // Clearing the flag and calling notify inside one synchronized block wakes a thread
            // waiting on Global.lock. notify must run while holding that monitor, or it throws
            // IllegalMonitorStateException.
            Global.threadSuspended = false;

            Global.lock.notify();

        }

        // Finishing on every pause means that leaving the screen by any route ends it, so each
        // visit starts over in onCreate with a fresh load.
        finish();
    }

    @Override
    public void onClick(View v) {

        // charaCurrent is set only when the first SetCharaTask finishes; a tap before that does
        // nothing.
        if(v != null && charaCurrent != null) {
            // Each case maps one menu icon id to its picker; any other id matches no case and is
            // ignored.
            switch (v.getId()) {

                case R.id.menu_hair_back:
                    setHairBackDialog();
                    break;
                case R.id.menu_costume:
                    setCostumeDialog();
                    break;
                case R.id.menu_option1:
                    setOption1Dialog();
                    break;
                case R.id.menu_option2:
                    setOption2Dialog();
                    break;
                case R.id.menu_battery:
                    setBatteryDialog();
                    break;
                case R.id.menu_pattern:
                    setPatternDialog();
                    break;
                case R.id.menu_display:
                    setDisplayDialog();
                    break;
            }
        }
    }

    // 髪飾り（後ろ）のダイアログ用メソッド
    public void setHairBackDialog(){

        // ダイアログ作成
        final Dialog dialog = new Dialog(this);

        // タイトルの非表示
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ用xmlの適応
        dialog.setContentView(R.layout.setting_hair_back_dialog);

        // Views are found by name. For i = 0 the ids are select_layout1 and select_item1, so the
        // dialog layout must define one numbered pair for each entry up to HAIR_BACK_NUM.
        for (int i = 0; i < Character.HAIR_BACK_NUM; i++) {
            Resources res = this.getResources();
            int resId1 = res.getIdentifier("select_layout" + (i + 1), "id", getPackageName());
            int resId2 = getResources().getIdentifier("select_item" + (i + 1), "id", getPackageName());
            LinearLayout buttonLayout = dialog.findViewById(resId1);
            ImageView imageView = dialog.findViewById(resId2);

            // Only the entry matching the stored hair-back id keeps its marker visible; with
            // getHairBackId() returning 2, select_item2 shows and the others are hidden.
            if (charaCurrent.getHairBackId() != (i + 1)) {
                imageView.setVisibility(View.INVISIBLE);
            }

            // イベント登録
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tapped row's entry name minus this prefix is its number, so
                    // select_layout3 yields "3". It stays a String because the update object
                    // carries this choice in a String field.
                    String selectLayout = "select_layout";

                    // 文字列からリソースのid抽出
                    String resource = getResources().getResourceEntryName(v.getId())
                            .replace(selectLayout, "");

                    // A fresh Character with only hairBack set. SetCharaTask merges only fields
                    // that are non-null (Strings) or non-zero (ints), so every other field must
                    // stay at those values to be left unchanged.
                    Character charaUpdate = new Character();

                    charaUpdate.hairBack = resource;

                    // 表示
                    new SetCharaTask(mContext,appWidgetId, charaUpdate)
                            .execute();

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });
        }

        // ダイアログの表示
        dialog.show();
    }

    // 衣装のダイアログ用メソッド
    public void setCostumeDialog(){

        // ダイアログ作成
        final Dialog dialog = new Dialog(this);

        // タイトルの非表示
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ用xmlの適応
        dialog.setContentView(R.layout.setting_costume_dialog);

        // Same 1-based numbering as the hair-back picker: select_layout1 up to select_layout
        // followed by COSTUME_NUM.
        for (int i = 0; i < Character.COSTUME_NUM; i++) {
            Resources res = this.getResources();
            int resId1 = res.getIdentifier("select_layout" + (i + 1), "id", getPackageName());
            int resId2 = getResources().getIdentifier("select_item" + (i + 1), "id", getPackageName());
            LinearLayout buttonLayout = dialog.findViewById(resId1);
            ImageView imageView = dialog.findViewById(resId2);

            // The marker stays visible only on the stored costume id.
            if (charaCurrent.getCostumeId() != (i + 1)) {
                imageView.setVisibility(View.INVISIBLE);
            }

            // イベント登録
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String selectLayout = "select_layout";

                    // 文字列からリソースのid抽出
                    String resource = getResources().getResourceEntryName(v.getId())
                            .replace(selectLayout, "");

                    Character charaUpdate = new Character();
                    // SetCharaTask converts this back with Integer.parseInt on its worker thread,
                    // so each select_layout suffix must be a plain number.
                    charaUpdate.costume = resource;

                    // 表示
                    new SetCharaTask(mContext,appWidgetId, charaUpdate)
                            .execute();

                    // ダイアログを非表示
                    dialog.dismiss();
                }
            });
        }

        // ダイアログの表示
        dialog.show();
    }

    // アクセサリ１のダイアログ用メソッド
    public void setOption1Dialog(){

        // ダイアログ作成
        final Dialog dialog = new Dialog(this);

        // タイトルの非表示
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ用xmlの適応
        dialog.setContentView(R.layout.setting_option1_dialog);

        // Unlike the hair-back and costume pickers, numbering here starts at 0: entry i uses
        // select_layout{i} and select_item{i}, so the layout must define ids 0 through OPTION1_NUM
        // - 1.
        for (int i = 0; i < Character.OPTION1_NUM; i++) {
            int resId1 = getResources().getIdentifier("select_layout" + (i), "id", getPackageName());
            int resId2 = getResources().getIdentifier("select_item" + (i), "id", getPackageName());

            // Rows that canSetOption1 rejects are set to GONE in the else branch and get no
            // listener, so they take no space and cannot be picked.
            LinearLayout buttonLayout = dialog.findViewById(resId1);
            ImageView imageView = dialog.findViewById(resId2);

            // 設定可能か確認
            if (charaCurrent.canSetOption1(i+1)) {

                // Ids here are 0-based, so a stored option-1 id of 0 keeps select_item0 marked.
                if (charaCurrent.getOption1Id() != (i)) {
                    imageView.setVisibility(View.INVISIBLE);
                }

                // イベント登録
                buttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String selectLayout = "select_layout";

                        // 文字列からリソースのid抽出
                        String resource = getResources().getResourceEntryName(v.getId())
                                .replace(selectLayout, "");

                        Character charaUpdate = new Character();
                        // A choice of 0 still travels as the String "0", so SetCharaTask's null
                        // check sees it as set and applies it.
                        charaUpdate.option1 = resource;

                        // 表示
                        new SetCharaTask(mContext, appWidgetId, charaUpdate)
                                .execute();

                        // ダイアログを閉じる
                        dialog.dismiss();
                    }
                });
            }
            else{

                // 非表示にする
                buttonLayout.setVisibility(View.GONE);
            }
        }

        // ダイアログの表示
        dialog.show();
    }

    // アクセサリ２のダイアログ用メソッド
    public void setOption2Dialog(){

        // ダイアログ作成
        final Dialog dialog = new Dialog(this);

        // タイトルの非表示
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ用xmlの適応
        dialog.setContentView(R.layout.setting_option2_dialog);

        // Also 0-based like option 1, but with no availability check, so every entry is shown and
        // selectable.
        for (int i = 0; i < Character.OPTION2_NUM; i++) {
            int resId1 = getResources().getIdentifier("select_layout" + (i), "id", getPackageName());
            int resId2 = getResources().getIdentifier("select_item" + (i), "id", getPackageName());

            LinearLayout buttonLayout = dialog.findViewById(resId1);
            ImageView imageView = dialog.findViewById(resId2);

            if (charaCurrent.getOption2Id() != (i)) {
                imageView.setVisibility(View.INVISIBLE);
            }

            // イベント登録
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String selectLayout = "select_layout";

                    // 文字列からリソースのid抽出
                    String resource = getResources().getResourceEntryName(v.getId())
                            .replace(selectLayout, "");

                    Character charaUpdate = new Character();
                    // As with option 1, picking entry 0 sends "0", which is applied because only
                    // null counts as no change.
                    charaUpdate.option2 = resource;

                    // 表示
                    new SetCharaTask(mContext, appWidgetId, charaUpdate)
                            .execute();


                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });
        }

        // ダイアログの表示
        dialog.show();
    }

    // バッテリー表示のダイアログ用メソッド
    public void setBatteryDialog(){

        // ダイアログ作成
        final Dialog dialog = new Dialog(this);

        // タイトルの非表示
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ用xmlの適応
        dialog.setContentView(R.layout.setting_battery_dialog);

        // Back to 1-based ids: select_layout1 up to select_layout followed by BATTERY_NUM.
        for (int i = 0; i < Character.BATTERY_NUM; i++) {
            int resId1 = getResources().getIdentifier("select_layout" + (i + 1), "id", getPackageName());
            int resId2 = getResources().getIdentifier("select_item" + (i + 1), "id", getPackageName());

            LinearLayout buttonLayout = dialog.findViewById(resId1);
            ImageView imageView = dialog.findViewById(resId2);

            if (charaCurrent.getBatteryId() != (i + 1)) {
                imageView.setVisibility(View.INVISIBLE);
            }

            // イベント登録
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String selectLayout = "select_layout";

                    // 文字列からリソースのid抽出
                    String resource = getResources().getResourceEntryName(v.getId())
                            .replace(selectLayout, "");

                    Character charaUpdate = new Character();

                    // Parsed to an int in SetCharaTask and passed to setBattery.
                    charaUpdate.battery = resource;

                    // 表示
                    new SetCharaTask(mContext,appWidgetId, charaUpdate)
                            .execute();

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });
        }

        // ダイアログの表示
        dialog.show();
    }

    // 着せ替えのダイアログ用メソッド
    public void setPatternDialog(){

        // ダイアログ作成
        final Dialog dialog = new Dialog(this);

        // タイトルの非表示
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ用xmlの適応
        dialog.setContentView(R.layout.setting_pattern_dialog);

        // 1-based ids again, matching the pattern numbers stored in the row.
        for (int i = 0; i < Character.PATTERN_NUM; i++) {
            Resources res = this.getResources();
            int resId1 = res.getIdentifier("select_layout" + (i + 1), "id", getPackageName());
            int resId2 = getResources().getIdentifier("select_item" + (i + 1), "id", getPackageName());

            LinearLayout buttonLayout = dialog.findViewById(resId1);
            ImageView imageView = dialog.findViewById(resId2);

            // Compares the int field directly, because pattern has no id getter here.
            if (charaCurrent.pattern != (i + 1)) {
                imageView.setVisibility(View.INVISIBLE);
            }

            // イベント登録
            buttonLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    String selectLayout = "select_layout";

                    // 文字列からリソースのid抽出
                    String resource = getResources().getResourceEntryName(v.getId())
                            .replace(selectLayout, "");

                    // 文字列を数値化
                    int resourceValue = Integer.parseInt( resource );

                    Character charaUpdate = new Character();
                    // pattern is an int and SetCharaTask skips 0. Pattern numbers therefore have
                    // to start at 1, which the 1-based ids of this picker provide.
                    charaUpdate.pattern = resourceValue;

                    // 表示
                    new SetCharaTask(mContext,appWidgetId, charaUpdate)
                            .execute();

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });
        }

        // ダイアログの表示
        dialog.show();
    }

    // 表示のダイアログ用メソッド
    public void setDisplayDialog(){

        // ダイアログ作成
        final Dialog dialog = new Dialog(this);

        // タイトルの非表示
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ用xmlの適応
        dialog.setContentView(R.layout.setting_display_dialog);

        for (int i = 0; i < Character.DISPLAY_TYPE_NUM; i++) {
            Resources res = this.getResources();
            int resId1 = res.getIdentifier("select_layout" + (i + 1), "id", getPackageName());
            int resId2 = getResources().getIdentifier("select_item" + (i + 1), "id", getPackageName());

            LinearLayout buttonLayout = dialog.findViewById(resId1);
            ImageView imageView = dialog.findViewById(resId2);

            // displayType is compared as an int, just like pattern.
            if (charaCurrent.displayType != (i + 1)) {
                imageView.setVisibility(View.INVISIBLE);
            }

            // イベント登録
            buttonLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    String selectLayout = "select_layout";

                    // 文字列からリソースのid抽出
                    String resource = getResources().getResourceEntryName(v.getId())
                            .replace(selectLayout, "");

                    // 文字列を数値化
                    int resourceValue = Integer.parseInt( resource );

                    Character charaUpdate = new Character();
                    // Same rule as pattern: values start at 1 because SetCharaTask reads 0 as no
                    // change.
                    charaUpdate.displayType = resourceValue;

                    // 表示
                    new SetCharaTask(mContext,appWidgetId, charaUpdate)
                            .execute();

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });
        }

        // ダイアログの表示
        dialog.show();
    }

    // キャラクターの設定を変更するタスク
    public class SetCharaTask extends AsyncTask<Void, Void, Character> {

        private final Context context;
        /**
         * Resources and the package name are captured up front so onPostExecute can turn drawable
         * names into resource ids.
         */
        private final Resources resources;
        private final String packageName;
        /**
         * Shared database handle from the singleton; its DAO is used only in doInBackground, off
         * the main thread.
         */
        private final AppDataBase db;
        private final int appWidgetId;
        /**
         * Null means load and show only. Otherwise its non-null String fields and non-zero int
         * fields are merged into the stored row.
         */
        Character charaUpdate;

        public SetCharaTask(Context context, int appWidgetId, Character charaUpdate) {
            this.context = context;
            this.packageName = context.getPackageName();
            resources = context.getResources();
            db = AppDataBaseSingleton.getInstance(context);
            this.appWidgetId =appWidgetId;
            this.charaUpdate = charaUpdate;
        }

        @Override
        protected Character doInBackground(Void... params) {

            CharacterDao characterDao = db.characterDao();

            // Fetches the row keyed by this widget id. The merge and update below use it without a
            // null check, so the row must already exist.
            Character chara = characterDao.find(appWidgetId);

            // 取得した情報からキャラクターのイメージを変更
            if(charaUpdate != null) {

                // Pattern is applied first. Costume and face are then rebuilt from the current
                // costume id so they follow the new pattern. A costume chosen in the same update
                // would then be applied on top.
                if (charaUpdate.pattern != 0) {
                    chara.pattern = charaUpdate.pattern;
                    chara.setCostume(chara.getCostumeId());
                    chara.setFace();
                }

                if(charaUpdate.costume != null) {
                    chara.setCostume(Integer.parseInt(charaUpdate.costume));
                }

                // face is only tested for null and its value is never read, because setFace takes
                // no argument.
                if(charaUpdate.face != null) {
                    chara.setFace();
                }

                if(charaUpdate.hairBack != null) {
                    chara.setHairBack(Integer.parseInt(charaUpdate.hairBack));
                }

                if(charaUpdate.option1 != null) {
                    chara.setOption1(Integer.parseInt(charaUpdate.option1));
                }

                if(charaUpdate.option2 != null) {
                    chara.setOption2(Integer.parseInt(charaUpdate.option2));
                }

                if(charaUpdate.battery != null) {
                    chara.setBattery(Integer.parseInt(charaUpdate.battery));
                }

                if(charaUpdate.displayType != 0) {
                    chara.setDisplayType(charaUpdate.displayType);
                }
            }

            // The row is written back even when charaUpdate is null, so the initial load also
            // saves it unchanged.
            characterDao.update(chara);

            return chara;
        }

        @Override
        protected void onPostExecute(Character chara) {

            // AsyncTask runs this on the main thread, so views may be touched here. Because the
            // task is an inner class, findViewById searches the activity's own layout.
            if (chara != null) {
                // キャラクター表示の更新

                chara.setCostume(chara.getCostumeId());
                // Costume and face are reapplied before drawing as well, so even the initial load,
                // which changes nothing in doInBackground, draws them only after setCostume and
                // setFace have run.
                chara.setFace();

                ImageView hairBack = findViewById(R.id.chara_hair_back);
                ImageView face = findViewById(R.id.chara_face);
                ImageView costume = findViewById(R.id.chara_costume);
                ImageView option1 = findViewById(R.id.chara_option1);
                ImageView option2 = findViewById(R.id.chara_option2);
                ImageView battery = findViewById(R.id.battery_image);

                // Each field holds a drawable resource name that is resolved at draw time;
                // getIdentifier returns 0 when no drawable has that name.
                hairBack.setImageResource(resources.getIdentifier(chara.hairBack, "drawable", packageName));
                face.setImageResource(resources.getIdentifier(chara.face, "drawable", packageName));
                costume.setImageResource(resources.getIdentifier(chara.costume, "drawable", packageName));
                option1.setImageResource(resources.getIdentifier(chara.option1, "drawable", packageName));
                option2.setImageResource(resources.getIdentifier(chara.option2, "drawable", packageName));
                battery.setImageResource(resources.getIdentifier(chara.battery, "drawable", packageName));
            }

            // Assigned outside the null check, so a null result clears charaCurrent and onClick
            // then ignores taps.
            charaCurrent = chara;
        }

        public void log(String text){

            // デバック
        }
    }

    /**
     * Empty body: calls such as the one in onPause produce no output.
     */
    public void log(String text) {

        // デバック
    }
}
