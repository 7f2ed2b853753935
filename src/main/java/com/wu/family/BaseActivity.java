/*
 * Base screen that sets every subclass up in onCreate with a title-less window, the shared
 * UserInfo, the "user.config" preferences and the screen size, and sends lifecycle events to
 * MobclickAgent. Between onStart and onStop it listens for two broadcasts. An auth failure shows a
 * login prompt that also broadcasts the finish action, and the finish action closes the screen. It
 * also routes the volume keys to the music stream and keeps one lazily built loading dialog, which
 * onPause discards.
 */
package com.wu.family;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.mobclick.android.MobclickAgent;
import com.wu.family.config.UserInfo;
import com.wu.family.login.LoginActivity;
import com.wu.family.views.LoadingDialog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses inherit context, userInfo, share and the screen size, all filled in onCreate, so they
 * are only valid after super.onCreate has run.
 */
public class BaseActivity extends Activity {

    public static final String AUTH_FAILURE_BROADCAST = "auth_failure_broadcast_action";

    private CommonRecevier commonRecevier;
    protected Context context;
    protected int screenWidth = 0;
    protected int screenHeight = 0;
    protected UserInfo userInfo;
    protected SharedPreferences share;
    private Dialog pd;

    /**
     * Each activity instance gets its own pool of five worker threads for background jobs started
     * by subclasses.
     */
    public ExecutorService executorService = Executors.newFixedThreadPool(5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        MobclickAgent.update(this);        //自动更新
        MobclickAgent.setUpdateOnlyWifi(false);        //非Wi-Fi网络下也进行更新提醒
        // Window features must be requested before any content view is set, so subclasses have to
        // call super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;
        userInfo = UserInfo.getInstance(this);
        share = getSharedPreferences("user.config", Context.MODE_PRIVATE);

        commonRecevier = new CommonRecevier();

        // These are the raw display size in pixels; fitBitmapToScreen divides by them to choose a
        // sample size.
        screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the volume keys consumes them, so the system does not apply its own
        // volume change on top of this one.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { //增大音量
            AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioMa.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { //减小音量
            AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioMa.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AUTH_FAILURE_BROADCAST);
        filter.addAction("family_finish_broadcast_action");
        // Registration is paired with unregisterReceiver in onStop, so only screens between
        // onStart and onStop react to these broadcasts.
        registerReceiver(commonRecevier, filter);
    }

    /**
     * Handles the two actions registered in onStart; anything thrown while handling is swallowed.
     */
    public class CommonRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.equals(AUTH_FAILURE_BROADCAST)) {
                    // The dialog cannot be cancelled, so the only way out is the button that goes
                    // to login.
                    AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this)
                            .setTitle("验证提示")
                            .setMessage("您的帐号已过期，请重新登录！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                                    startActivity(intent);

                                    // Other started screens receive this action and finish, and
                                    // this screen then finishes itself directly.
                                    Intent i = new Intent("family_finish_broadcast_action");
                                    sendBroadcast(i);
                                    finish();
                                }
                            }).setCancelable(false).create();
                    dialog.show();
                } else if (action.equals("family_finish_broadcast_action")) {
                    finish();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The dialog is built once and reused until onPause sets pd back to null, after which the next
     * call builds a fresh one.
     */
    protected void showLoadingDialog() {
        if (pd == null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            pd = builder.create();
            pd.setCanceledOnTouchOutside(false);
        }

        pd.show();
    }

    protected void hideLoadingDialog() {
        if (pd != null && pd.isShowing())
            pd.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Must match the registration in onStart, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(commonRecevier);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        // Dropping the reference here means that a later hideLoadingDialog does nothing until
        // showLoadingDialog runs again.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Empties the list in place when it is not null, then asks the VM for a garbage collection
     * whether or not a list was given.
     */
    protected <T> void clearList(List<T> list) {
        Log.i("BaseActivity", "clearList:" + list);
        if (list != null) {
            for (T t : list) {
            }
            list.clear();
        }

        System.gc();
    }
}
