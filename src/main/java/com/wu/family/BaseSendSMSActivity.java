/*
 * Sends text messages in parts through SmsManager and reports their progress with two broadcast
 * actions. sendToSMS attaches one "sent" and one "delivered" PendingIntent to every part.
 * sendReceiver and deliveredReceiver read the result code of each broadcast, toasting only on a
 * successful send. The receivers are registered in onStart and unregistered in onStop, so reports
 * that arrive while the screen is stopped are not handled.
 */
package com.wu.family;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;

import com.wu.family.utils.ToastUtil;

import java.util.ArrayList;

public class BaseSendSMSActivity extends BaseActivity {

    /**
     * Action strings shared by the PendingIntents built in sendToSMS and the IntentFilters
     * registered in onStart, so both must stay identical.
     */
    String SENT_SMS = "SENT_SMS_ACTION";
    String DELIVERED_SMS = "DELIVERED_SMS_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();

        registerReceiver(sendReceiver, new IntentFilter(SENT_SMS));
        registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED_SMS));
    }

    /**
     * 定义广播类，实现发送监听
     */
    BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            // The result code is set by the SMS service when it fires the PendingIntent. Codes
            // other than those listed are ignored.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i("SENT_SMS", "Activity.RESULT_OK");
                    // Runs once per part, so a message split into three parts can show this toast
                    // three times.
                    ToastUtil.show(_context, "短信发送成功");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE://1
                    Log.i("SENT_SMS", "RESULT_ERROR_GENERIC_FAILURE");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF://2
                    Log.i("SENT_SMS", "RESULT_ERROR_RADIO_OFF");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU://3
                    Log.i("SENT_SMS", "RESULT_ERROR_NULL_PDU");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE://4
                    Log.i("SENT_SMS", "RESULT_ERROR_NO_SERVICE");
                    break;
            }
        }
    };

    /**
     * 定义广播类，实现对方接收监听
     */
    BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            // RESULT_OK and RESULT_CANCELED are the only codes logged here; this receiver shows
            // nothing to the user.
            switch (getResultCode()) {
                case Activity.RESULT_OK:        //-1
                    Log.i("DELIVERED_SMS", "RESULT_OK");
                    break;
                case Activity.RESULT_CANCELED:  //0
                    Log.i("DELIVERED_SMS", "RESULT_CANCELED");
                    break;

            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // Must match the two registrations in onStart, since unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(sendReceiver);
        unregisterReceiver(deliveredReceiver);
    }

    /**
     * @param phoneNumber 接收号码
     * @param message     短信内容
     */
    public void sendToSMS(String phoneNumber, String message) {
        // 获取短信管理器
        SmsManager smsManager = SmsManager.getDefault();
        //创建一个意图，作为下面发送监听的参数
        Intent sentIntent = new Intent(SENT_SMS);
        // Request code 0 with the same action gives an equal PendingIntent on every call, so all
        // sends share one sent and one delivered intent.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);

        Intent deliveredIntent = new Intent(DELIVERED_SMS);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, deliveredIntent, 0);

        ArrayList<String> ms = smsManager.divideMessage(message);  //因为一条短信有字数限制，因此要将长短信拆分
        ArrayList<PendingIntent> piList = new ArrayList<PendingIntent>(); //每一次的发送监听都放在一个集合里
        ArrayList<PendingIntent> piListed = new ArrayList<PendingIntent>();
        // Both lists must have one entry per part; for a message split into three parts each list
        // holds the same PendingIntent three times.
        for (int i = 0; i < ms.size(); i++) {
            piList.add(sentPI);
            piListed.add(deliveredPI);
        }
        smsManager.sendMultipartTextMessage(phoneNumber, null, ms, piList, piListed);

    }

}
