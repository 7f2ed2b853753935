/*
 * Lets the user invite a relative either by SMS or by sharing a message through shareToWx; the
 * boolean extra isInviteFromWX read in onCreate picks the mode. The user types a name and phone
 * number, or picks them from the contacts. Pressing invite stores them in nameStr and phoneNumStr
 * with position -100 and opens FamilyRelationshipActivity. The relation it returns starts
 * postInviteTask, which posts an invite-register request off the main thread. On success the task
 * builds a message holding the returned password and either sends it as a multipart SMS or shares
 * it. Two broadcast receivers, registered in onCreate and unregistered in onDestroy, report SMS
 * sent and delivered results.
 */
package com.wu.family.more;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseShareActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.family.FamilyRelationshipActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MoreInviteWXSMSActivity extends BaseShareActivity implements
        View.OnClickListener {
    private EditText etEtName;
    private EditText etEtPhoneNum;
    private ImageButton ibBtnAdd;
    private EditText etEtDescription;
    private Button btnInvite;
    private LinearLayout llLlBottom;
    private ImageButton ibBtnBack;
    private TextView tvTitle;
    private String applyuid;
    /**
     * True selects the share mode and false the SMS mode; it defaults to true when the extra is
     * absent. It also decides the nocheckphone value sent to the server.
     */
    boolean isInviteFromWX = true;
    /**
     * These two action strings serve both as the PendingIntent actions in sendToSMS and as the
     * receiver filters in onCreate, so each pair must stay identical for results to arrive.
     */
    String SENT_SMS = "SENT_SMS_ACTION";
    String DELIVERED_SMS = "DELIVERED_SMS_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);
        setContentView(R.layout.more_invite_from_wxsms);
        // Read before initView, because initView chooses the title, button text and hint from this
        // flag.
        isInviteFromWX = getIntent().getBooleanExtra("isInviteFromWX", true);
        initView();
        initEvent();
        // Each receiver registered here is unregistered in onDestroy; the two calls must stay
        // paired, since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(sendReceiver, new IntentFilter(SENT_SMS));
        registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED_SMS));
    }

    private void sendToSMS(String number, String message) {
        // ---sends an SMS message to another device---
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
                SENT_SMS), 0);

        // Same idea for delivery reports, which arrive at deliveredReceiver as DELIVERED_SMS
        // broadcasts.
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED_SMS), 0);

        SmsManager smsm = SmsManager.getDefault();
        // divideMessage splits the text into parts that each fit one SMS. One sent and one
        // delivered intent is added per part, so the receivers fire once per part: a three-part
        // invite can show the success toast three times.
        ArrayList<String> divideMsgs = smsm.divideMessage(message);
        ArrayList<PendingIntent> sentList = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredList = new ArrayList<PendingIntent>();
        for (int i = 0; i < divideMsgs.size(); i++) {
            sentList.add(sentPI);
            deliveredList.add(deliveredPI);
        }
        smsm.sendMultipartTextMessage(number, null, divideMsgs, sentList,
                deliveredList);

    }

    // ---when the SMS has been sent---
    BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is set by the SMS system for this broadcast. Only RESULT_OK shows a
            // toast to the user; the error codes are only logged, and unlisted codes do nothing.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i("SENT_SMS", "Activity.RESULT_OK");
                    ToastUtil.show(context, "短信发送成功");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.i("SENT_SMS", "RESULT_ERROR_GENERIC_FAILURE");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.i("SENT_SMS", "RESULT_ERROR_NO_SERVICE");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.i("SENT_SMS", "RESULT_ERROR_NULL_PDU");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.i("SENT_SMS", "RESULT_ERROR_RADIO_OFF");
                    break;
            }
        }

    };

    // ---when the SMS has been delivered---
    BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delivery reports are only logged; the user sees nothing.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i("DELIVERED_SMS", "RESULT_OK");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i("DELIVERED_SMS", "RESULT_CANCELED");
                    break;
            }
        }
    };

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etEtName = (EditText) findViewById(R.id.etName);
        etEtPhoneNum = (EditText) findViewById(R.id.etPhoneNum);
        ibBtnAdd = (ImageButton) findViewById(R.id.btnAdd);
        etEtDescription = (EditText) findViewById(R.id.etDescription);
        btnInvite = (Button) findViewById(R.id.btnInvite2);
        llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
        ibBtnBack = (ImageButton) findViewById(R.id.btnBack);

        // In SMS mode the phone field keeps its layout hint. The share mode replaces the hint
        // because that field then holds an account.
        if (!isInviteFromWX) {
            tvTitle.setText(R.string.invite_from_sms);
            btnInvite.setText(R.string.sendto_family);
        } else {
            tvTitle.setText(R.string.invite_from_weixin);
            btnInvite.setText(R.string.sendto_wxfriend);
            etEtPhoneNum.setHint(R.string.set_account_for_family);
        }
    }

    private void initEvent() {
        etEtName.setOnClickListener(this);
        etEtPhoneNum.setOnClickListener(this);
        ibBtnAdd.setOnClickListener(this);
        etEtDescription.setOnClickListener(this);
        btnInvite.setOnClickListener(this);
        llLlBottom.setOnClickListener(this);
        ibBtnBack.setOnClickListener(this);
        // Every change to the name regenerates the description from the invite_send_msg_towx
        // template. The arguments are the typed name, an empty account, a masked password and the
        // sender name from the inherited userInfo. Any manual edit to the description is lost on
        // the next keystroke in the name field.
        etEtName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String content = getResources().getString(
                        R.string.invite_send_msg_towx);
                content = String.format(content, s, "", "******",
                        userInfo.getName());
                etEtDescription.setText(content);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity. Clicks on the text fields and the bottom layout are
        // registered but fall through with no action.
        if (v == ibBtnBack) {
            finish();
        } else if (v == ibBtnAdd) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            // The PICK_CONTACT request code is what routes the picked contact back into the first
            // branch of onActivityResult.
            startActivityForResult(intent, PICK_CONTACT);
        } else if (v == btnInvite) {
            String name = etEtName.getText().toString().trim();
            String phoneNum = etEtPhoneNum.getText().toString().trim();
            // Both fields must be non-empty after trimming. When both are empty, only the name
            // toast is shown.
            if (!name.equals("") && !phoneNum.equals("")) {
                nameStr = name;
                phoneNumStr = phoneNum;
                // A negative position marks a new invite: onActivityResult starts postInviteTask
                // only when position < 0, and the task clears the inputs on the same condition.
                position = -100;
                Intent intent = new Intent(this,
                        FamilyRelationshipActivity.class);
                // This request code is matched in onActivityResult to read the chosen relation.
                startActivityForResult(intent, 12345678);
            } else if (name.equals("")) {
                Toast.makeText(this, "请输入姓名！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * These fields carry the typed values across the round trip to FamilyRelationshipActivity,
     * since onActivityResult runs later.
     */
    private String nameStr;
    private String phoneNumStr;
    private int position;

    private String postInviteRegister(String username, String name,
                                      String notename, String nocheckphone) {
        HashMap<String, String> map = new HashMap<String, String>();

        // Strips spaces from the username (the phone number), so "138 0000 0000" becomes
        // "13800000000"; a null or empty value is passed through unchanged.
        username = (!StringUtil.isEmpty(username)) ? username.replace(" ", "")
                : username;
        map.put("username", username);
        map.put("name", name);
        map.put("notename", notename);

        // Fixed flags sent with every invite request, whichever mode is active.
        map.put("smsinvite", "1");

        map.put("smsfromphone", "1");
        // The caller passes "" in SMS mode and "1" in share mode.
        map.put("nocheckphone", nocheckphone);
        map.put("nocheckemail", "1");

        map.put("m_auth", Urls.M_AUTH);

        // The form order follows HashMap iteration, not the order of the put calls above.
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }

        // Returns the response body as a string; the calling task treats null or blank as a failed
        // upload.
        return NetHelper.post(Urls.getInviteRegister(), requestList);
    }

    /**
     * Builds a family-apply request with an empty uid and gid "1"; the relation note is sent as
     * both note and notename.
     */
    private String postFamilyApply(String applyuid, String note) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("uid", "");
        map.put("applyuid", applyuid);
        map.put("gid", "1");
        map.put("note", note);
        map.put("notename", note);

        map.put("addsubmit", "1");

        map.put("m_auth", Urls.M_AUTH);

        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }

        return NetHelper.post(Urls.getFamilyApply(), requestList);
    }

    private static int PICK_CONTACT = 132234;

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled pick returns a code other than RESULT_OK and is ignored.
        if (reqCode == PICK_CONTACT && resultCode == RESULT_OK) {
            System.out.println("PICK_CONTACT");
            Uri contactData = data.getData();
            // Only the first row of the picked contact URI is read.
            Cursor c = managedQuery(contactData, null, null, null, null);
            if (c.moveToFirst()) {
                System.out.println("PICK_CONTACT2");
                // Phone.DISPLAY_NAME names the same display-name column that the picked contact
                // row carries.
                String name = c
                        .getString(c
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNo = getContactPhone(c);

                etEtName.setText(name);
                etEtPhoneNum.setText(phoneNo);

            }
        } else if (reqCode == 12345678) {
            if (data != null) {
                String relation = data.getStringExtra("Relation");
                if (relation != null && !relation.equals("") && position < 0) {
                    // The phone number is sent as the username, and SMS sending is requested
                    // exactly when the screen is not in share mode.
                    new postInviteTask(phoneNumStr, nameStr, relation, position, !isInviteFromWX)
                            .execute();
                }
            }
        } else if (reqCode == 87654321
                && data != null) {
            String relation = data.getStringExtra("Relation");
            if (relation != null && !relation.equals("") && position >= 0) {
                new postFamilyApplyTask(applyuid, relation, position)
                        .execute();
            }
        }
        // The superclass handler runs after every branch, including unmatched request codes.
        super.onActivityResult(reqCode, resultCode, data);
    }

    private String getContactPhone(Cursor cursor) {
        // A HAS_PHONE_NUMBER value of 0 skips the phone lookup, and the method returns "".
        int phoneColumn = cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
        int phoneNum = cursor.getInt(phoneColumn);
        String result = "";
        if (phoneNum > 0) {
            System.out.println("PICK_CONTACT3");
            // 获得联系人的ID号
            int idColumn = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            String contactId = cursor.getString(idColumn);
            // 获得联系人电话的cursor
            Cursor phone = getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + " = " + contactId, null, null);
            try {
            if (phone.moveToFirst()) {
                // Each non-empty number overwrites result, so the last row wins. For example, rows
                // for a mobile and then a work number return the work number.
                for (; !phone.isAfterLast(); phone.moveToNext()) {
                    int index = phone
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int typeindex = phone
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    phone.getInt(typeindex);
                    String phoneNumber = phone.getString(index);
                    if (!phoneNumber.equals("")) {
                        result = phoneNumber;
                    }
                    System.out.println("PICK_CONTACT4");
                }
            }
            } finally {
                // The finally block closes the phone cursor even when reading a row throws.
                if (!phone.isClosed()) {
                    phone.close();
                }
            }
        }
        return result;
    }

    /**
     * Captures its inputs at construction. The response travels through jsonStr, written in
     * doInBackground and read in onPostExecute, rather than through the return value.
     */
    class postInviteTask extends AsyncTask<Integer, Integer, String> {

        String username;
        String name;
        String notename;
        String jsonStr;
        int position;
        boolean sendSMS;

        public postInviteTask(String username, String name, String notename,
                              int position, boolean sendSMS) {
            // The analytics event is logged when the task is created, before execute is called.
            MobclickAgent.onEvent(context, "invite");
            this.name = name;
            this.username = username;
            this.notename = notename;
            this.position = position;
            this.sendSMS = sendSMS;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The network call runs off the main thread. nocheckphone is "" when sending an SMS
            // and "1" when sharing.
            jsonStr = postInviteRegister(username, name, notename, sendSMS ? ""
                    : "1");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            hideLoadingDialog();
            // A null or blank response shows the upload-fail toast and nothing else.
            if (jsonStr != null && !"".equals(jsonStr.trim())) {
                try {
                    JSONObject job = new JSONObject(jsonStr);
                    // error 0 means success; the password is then read from data. A missing key
                    // throws a JSONException, which the catch below turns into the upload-fail
                    // toast.
                    int error = job.getInt("error");
                    if (error == 0) {
                        JSONObject data = job.getJSONObject("data");
                        String psw = data.getString("password");
                        Toast.makeText(MoreInviteWXSMSActivity.this, "发送邀请信息",
                                Toast.LENGTH_LONG).show();

                        // Invites started from onClick always use position -100, so a successful
                        // invite clears both inputs.
                        if (position < 0) {
                            etEtName.setText("");
                            etEtPhoneNum.setText("");
                        }

                        // SMS mode uses the invite_send_msg_towx template and share mode uses
                        // invite_send_msg_towx_new. Both are formatted with name, username (the
                        // phone number), the returned password and the sender's user name.
                        String content = getResources().getString(
                                (sendSMS) ? R.string.invite_send_msg_towx
                                        : R.string.invite_send_msg_towx_new);
                        content = String.format(content, name, username, psw,
                                userInfo.getUserName());
                        if (sendSMS) {
                            // The SMS goes to the number that was also sent as the username.
                            sendToSMS(username, content);
                        } else {
                            shareToWx(WxShareType.FRIEND, "",
                                    content);
                        }

                    } else {
                        // A non-zero error shows the server message. When that message contains 存在
                        // (exists), the task opens MoreFamilyCardActivity for the uid returned in
                        // data.
                        ToastUtil.show(context, job.getString("msg"));
                        if (job.getString("msg").contains("存在")) {
                            JSONObject data = job.getJSONObject("data");
                            Intent intent = new Intent(context,
                                    MoreFamilyCardActivity.class);
                            intent.putExtra("uid", data.getString("uid"));
                            context.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TipsUtil.showUploadFailToast(MoreInviteWXSMSActivity.this);
                }
            } else {
                TipsUtil
                        .showUploadFailToast(MoreInviteWXSMSActivity.this);
            }
        }
    }

    /**
     * Posts a family-apply request in the background and reports the outcome, following the same
     * jsonStr pattern as postInviteTask.
     */
    class postFamilyApplyTask extends AsyncTask<Integer, Integer, String> {

        String applyuid;
        String note;
        String jsonStr;
        int position;

        public postFamilyApplyTask(String applyuid, String note, int position) {
            // The analytics event is logged at construction time.
            MobclickAgent.onEvent(context, "apply");
            this.applyuid = applyuid;
            this.note = note;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the main thread; the response is kept in jsonStr for onPostExecute.
            jsonStr = postFamilyApply(applyuid, note);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            hideLoadingDialog();
            // The outcome rules match postInviteTask: blank means failure, error 0 means success,
            // and otherwise the server message is shown.
            if (jsonStr != null && !"".equals(jsonStr.trim())) {
                try {
                    JSONObject job = new JSONObject(jsonStr);
                    int error = job.getInt("error");
                    if (error == 0) {

                        // On success the user is told to wait for the other person to accept the
                        // request.
                        Toast.makeText(context, "申请添加家人成功，请等候对方通过申请！",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtil.show(context, job.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TipsUtil.showUploadFailToast(context);
                }
            } else {
                TipsUtil.showUploadFailToast(context);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the two registerReceiver calls in onCreate, so the receivers stop receiving once
        // the activity is gone.
        unregisterReceiver(sendReceiver);
        unregisterReceiver(deliveredReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can track the session time on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
