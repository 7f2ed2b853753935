/*
 * Drives a compose screen for family posts of several kinds (single or multiple photos, diary,
 * private letter, event, video, reminder) and for relaying an existing feed. onCreate wires the
 * views and starts the album and family-member fetches. setUI and setUIRepostData then read the
 * launching Intent and call changeUI, which sets pubIdType, the switch that onClick validation,
 * showPublishAnim and UploadDataTask all branch on. UploadDataTask hands a PublishModel preview to
 * the application, closes the screen, uploads media, posts the form built by a post* method and
 * reacts to the reply. Leaving through dealReturnKey can store the input in the draft box that
 * setUI reloads.
 */
package com.wu.family.publish;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.example.localphotodemo.bean.PhotoInfo;
import com.mobclick.android.MobclickAgent;
import com.wu.family.BasePhotoActivity;
import com.wu.family.BaseShareActivity;
import com.wu.family.FamilyApplication;
import com.wu.family.R;
import com.wu.family.alarm.AlarmBootReceiver;
import com.wu.family.alarm.database.Database;
import com.wu.family.amap.MapMyLocationActivity;
import com.wu.family.config.HttpService;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.feed.FeedDetailImageLocalActivity;
import com.wu.family.feed.InstaLoadImageMgr;
import com.wu.family.model.AlarmModel;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.DraftBoxList;
import com.wu.family.model.DraftBoxModel;
import com.wu.family.model.NoticeMsg;
import com.wu.family.model.PublishModel;
import com.wu.family.model.RepostFeed;
import com.wu.family.model.User;
import com.wu.family.more.MoreInviteActivity;
import com.wu.family.publish.photo.PhotoEditorActivity;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.DataUtil;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.audio.SoundMgr;
import com.wu.family.utils.audio.SoundPlayer;
import com.wu.family.utils.img.BitmapMgrImpl;
import com.wu.family.views.CustomDatePickerDialog;
import com.wu.family.views.FixedDatePickerDialog;
import com.wu.family.views.FixedTimePickerDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PublishActivity extends BaseShareActivity implements View.OnClickListener {
    /**
     * Request code for MapMyLocationActivity; onActivityResult reads a location only when the
     * result carries this code and a non-null Intent.
     */
    private static final int LOCATION = 54231;
    
    /**
     * Publishes the current input in three phases. onPreExecute, on the UI thread, snapshots the
     * views into publishModel and closes the screen. doInBackground uploads media and posts the
     * form, leaving the server reply in jsonStr rather than returning it. onPostExecute parses
     * jsonStr. The task keeps running after finish() because it holds the outer activity, whose
     * views it still reads in onPostExecute.
     */
    class UploadDataTask extends AsyncTask<Integer, Integer, String> {
        /**
         * True when relaying repostFeed. It adds the "re" prefix to the idtype, fills the relayed
         * fields of the preview and makes every post* method use its relay endpoint.
         */
        private final boolean isRelay;
        ProgressDialog pDialog;
        /**
         * Latest server reply. Each upload overwrites it, so after doInBackground it holds the
         * reply of the final form post, or null when that post was skipped.
         */
        String jsonStr;
        /**
         * Preview built in onPreExecute and handed to the application; onPostExecute adds the
         * server id to this same object.
         */
        PublishModel publishModel;
        /**
         * Ids of pictures the server accepted, in upload order. It stays null when there was
         * nothing to upload and when relaying.
         */
        List<Integer> picids;

        public UploadDataTask(boolean isRelay) {
            this.isRelay = isRelay;
        }

        @Override
        protected void onPreExecute() {
            // The in-progress notification goes up before any other work, because the screen
            // closes a few lines below and the notification is then the only sign of progress.
            sendUploadNotification();
            ((FamilyApplication)getApplication()).busyPublish = true;
            // Records in preferences that this user has made a feed.
            share.edit().putBoolean("has_make_feed", true).commit();
            publishModel = new PublishModel();
            // Relays carry the original type with a "re" prefix, so relaying a diary whose
            // reIdType is "blogid" gives "reblogid".
            publishModel.setIdtype(isRelay ? "re" + pubIdType : pubIdType);
            publishModel.setLat(lat);
            publishModel.setLng(lng);
            publishModel.setLocation(myLocStr);
            // The tag id is looked up under uid + album name, the key GetSpaceNameListTask writes.
            // Until that fetch has succeeded, the lookup yields an empty id.
            String tagName = tvTvAlbumName.getText().toString().trim();
            String uid = UserInfo.getInstance(context).getUid();
            String tagid = share.getString(uid + tagName, "");
            publishModel.setTagname(tagName);
            publishModel.setTagid(tagid);
            List<String> imageList = new ArrayList<String>();
            // Events send the activity name as subject and compose the message from the chosen
            // location and the start-time text.
            if (pubIdType.contains("eventid")) {
                publishModel.setSubject(etEtActName.getText().toString().trim());
                publishModel.setMessage("活动地点：" + myLocStr + " 开始时间" + etEtActTime.getText().toString().trim());
                // An attached event photo is put into the image cache under a new timestamped key,
                // and that key is the preview's only image, so the feed can draw it before the
                // real upload finishes.
                if (actBmp != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    String fakeUrl = "http://file-pic.fake.com/fake" + format.format(new Date(System.currentTimeMillis())) + ".jpg!600";
                    imageList.add(fakeUrl);
                    BitmapMgrImpl.getInstance().addImageCache(actBmp, fakeUrl);
                }
            } else if (!pubIdType.contains("videoid")) {
                String subject = etEtDescription.getText().toString().trim();
                // The subject is the first 12 characters of the trimmed description, so a
                // 20-character text keeps characters 0 to 11. The full text goes in as the
                // message.
                if (subject.length() > 12) {
                    subject = subject.substring(0, 12);
                }
                publishModel.setSubject(subject);
                publishModel.setMessage(etEtDescription.getText().toString().trim());
                
                // One imageList entry is added per selected picture, in the same order as
                // photoUrls, so the worker thread below can pair them by index.
                if (photoUrls != null && !photoUrls.isEmpty()) {
                    for (String url : photoUrls) {
                        String id = UUID.randomUUID().toString();
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                        String s = "http://file-pic.fake.com/fake" + format.format(new Date(System.currentTimeMillis())) + id + ".jpg!600";
                        imageList.add(url);
                    }
                    // Each picture is decoded on a worker thread so onPreExecute returns quickly.
                    // Every bitmap is cached under the imageList entry at the same index, and
                    // feed_datachange_broadcast_action is then sent so listeners can redraw with
                    // the cached images.
                    new Thread(new Runnable() {
                        public void run() {
                            int i = 0;
                            for (String url : photoUrls) {
                                String fakeUrl = imageList.get(i);
                                Bitmap bmp;
                                // Insta pictures come from InstaLoadImageMgr; other paths are
                                // scaled from the file by FilesTool.
                                if (insta) {
                                    bmp = InstaLoadImageMgr.getInstance().findLocalImage(url, 1);
                                } else {
                                    bmp = FilesTool.scaleImage(url);
                                }
                                BitmapMgrImpl.getInstance().addImageCache(bmp, fakeUrl);
                                i++;
                            }
                            Intent intent = new Intent("feed_datachange_broadcast_action");
                            sendBroadcast(intent);
                        }
                    }).start();
                    
                }
                // A recorded sound is cached under a new .amr key, and that key is stored as the
                // audio URL, so the preview can play the local recording.
                if (audioPhoto != null && !audioPhoto.getAudioPath().equals("")) {
                    String fakeUrl = "http://file-pic.fake.com/fake" + UUID.randomUUID().toString() + ".amr";
                    SoundMgr.getInstance().addSoundCache(fakeUrl, audioPhoto.getAudioPath());
                    audioPhoto.setAudioUrl(fakeUrl);
                    publishModel.setAudioPhoto(audioPhoto);
                }
            }
            // This is set before the relay branch, which may replace the list with the relayed
            // feed's own photos.
            publishModel.setImageList(imageList);
            // Relays copy the original post's id, author, subject, message and audio. The relayed
            // photo list replaces imageList only when it is non-null.
            if (isRelay) {
                publishModel.setFid(repostFeed.getId());
                publishModel.setFuid(repostFeed.getUser().getUid());
                publishModel.setFname(repostFeed.getUser().getName());
                publishModel.setFsubject(repostFeed.getSubject());
                publishModel.setFmessage(repostFeed.getMessage());
                publishModel.setAudioPhoto(repostFeed.getAudioPhoto());
                ArrayList<String> photoUrls = repostFeed.getPhotoUrls();
                if (photoUrls != null) {
                    publishModel.setImageList(photoUrls);
                }
            }
            ((FamilyApplication)PublishActivity.this.getApplication()).setPublishModel(publishModel);
            // The preview is stored in the application before greate_feed_broadcast_action goes
            // out, so the model is already in place when the broadcast is sent.
            Intent i = new Intent("greate_feed_broadcast_action");
            sendBroadcast(i);
            // The user returns at once while the task carries on. The overridden finish() also
            // sends PhotoEditor_finish_action.
            finish();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (pDialog == null) {
                pDialog = TipsUtil.getProgressDialog(PublishActivity.this);
            }
            if (values[0] > 0) {
                pDialog.setMessage(String.format(
                        PublishActivity.this.getResources().getString(R.string.dialog_msg_uploadpic), "" + values[0]));
                pDialog.show();
            } else {
                pDialog.hide();
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(Integer... params) {
            //发图
            if (pubIdType.contains("photoid")) {
                // Each branch logs a MobclickAgent event before its network work.
                MobclickAgent.onEvent(context, "send_pic");
                // A new photo post uploads each picture first and then posts the gathered ids. A
                // relay skips uploads and posts only the original photo id.
                if (!isRelay) {
                    if (photoUrls != null && photoUrls.size() > 0) {
                        picids = new ArrayList<Integer>();

                        for (int i = 0; i < photoUrls.size(); i++) {
                            Bitmap bitmap;
                            // Reset for each picture so that a failed decode leaves null. getPicid
                            // turns null into -1 and the picture is dropped, instead of the
                            // previous reply being reused.
                            jsonStr = null;
                            if (insta) {
                                bitmap = InstaLoadImageMgr.getInstance()
                                        .findLocalImage(photoUrls.get(i), 1);
                                if (bitmap != null) {
                                    jsonStr = HttpService.uploadBitmap(bitmap);
                                    // Each bitmap is recycled right after its upload, so at most
                                    // one decoded picture from this loop stays in memory.
                                    bitmap.recycle();
                                }
                            } else if (pubIdType.equals("multiphotoid")) {
                                String path = photoUrls.get(i);
                                int degree = BitmapTools.getRotateDegress(path);
                                int size;
                                if (degree == 180 || degree == 0) {
                                    size = BitmapTools.getSize(path, true);
                                } else {
                                    size = BitmapTools.getSize(path, false);
                                }
                                bitmap = BitmapTools.decode(path, size);
                                if (bitmap != null && degree != 0) {
                                    Matrix matrix = new Matrix();
                                    matrix.setRotate(degree);
                                    try {
                                        // createBitmap with the rotation matrix gives a rotated
                                        // bitmap. The source is recycled only when a different
                                        // object came back, since recycling a returned same
                                        // instance would destroy the result. An OutOfMemoryError
                                        // leaves the unrotated picture to be uploaded.
                                        Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        if (!tempBitmap.equals(bitmap)) {
                                            bitmap.recycle();
                                        }
                                        bitmap = tempBitmap;
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Pictures taller than 921.6 px (960 × 0.96) are scaled so the
                                // height becomes 768 px with the same aspect ratio. A 3000×4000
                                // picture gets scale 0.192 and becomes 576×768; a 900 px tall
                                // picture is left as it is.
                                if (bitmap != null && bitmap.getHeight() > 960*0.96) {
                                    int w = bitmap.getWidth();
                                    int h = bitmap.getHeight();
                                    float scale = (float) (768.0/h);
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(scale, scale);
                                    Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                                    if (!tempBitmap.equals(bitmap)) {
                                        bitmap.recycle();
                                    }
                                    bitmap = tempBitmap;
                                }
                                if (bitmap != null) {
                                    System.out.println(i + "---width:" + bitmap.getWidth() + "---height:" + bitmap.getHeight());
                                    jsonStr = HttpService.uploadBitmap(bitmap);
                                    bitmap.recycle();
                                }
                            } else {
                                // Other photos decode at size 1. If decoding fails but the file
                                // exists, the raw file is uploaded instead of a bitmap.
                                bitmap = BitmapTools.decode(photoUrls.get(i), 1);
                                if (bitmap != null) {
                                    jsonStr = HttpService.uploadBitmap(bitmap);
                                    bitmap.recycle();
                                } else if (new File(photoUrls.get(i)).exists()) {
                                    jsonStr = HttpService.uploadPhoto(photoUrls.get(i));
                                }
                            }
                            
                            // A picture whose upload reply has no picid (-1) is skipped, so picids
                            // can be shorter than photoUrls.
                            int picId = getPicid(jsonStr);
                            if (picId != -1) {
                                picids.add(picId);
                            }
                        }
                    }
                    // -1 means no sound. postPhotoData sends an empty soundid for any value of 0
                    // or below.
                    int soundid = -1;
                    if (audioPhoto != null && !audioPhoto.getAudioPath().equals("")) {
                        // The sound uploads after the pictures and reuses jsonStr. Its id comes
                        // from getSoundid, and a failed upload also yields -1.
                        jsonStr = HttpService.uploadSound(audioPhoto.getAudioTime(), audioPhoto.getAudioPath());
                        soundid = getSoundid(jsonStr);
                    }
                    // The form is posted only when at least one picture uploaded. With none,
                    // jsonStr is set to null, so onPostExecute shows the upload-failure toast.
                    if (picids != null && picids.size() > 0) {
                        jsonStr = postPhotoData(isRelay, soundid, picids);
                    } else {
                        jsonStr = null;
                    } 
                } else {
                    // Relays pass the still-null id list; postPhotoData then sends photoid from
                    // repostFeed instead of picids.
                    jsonStr = postPhotoData(isRelay, -1, picids);
                } 
            } else if (pubIdType.contains("blogid")) {//发日志
                MobclickAgent.onEvent(context, "send_diary");
                // Diaries and letters have nothing to upload first and go straight to their form
                // post.
                jsonStr = postBlogData(isRelay);
            } else if (pubIdType.contains("letterid")) {//发私信
                MobclickAgent.onEvent(context, "send_dialog");
                jsonStr = postSendMessage();
            } else if (pubIdType.contains("eventid")) {//发活动
                MobclickAgent.onEvent(context, "send_ective");
                // This stays empty unless the event photo uploads and its picid parses. The event
                // form is posted either way.
                String picIdStr = "";
                if (actBmp != null) {
                    // The event picture uploads before the event form so that its id can be
                    // attached to it.
                    jsonStr = HttpService.uploadBitmap(actBmp);
                    int picId = getPicid(jsonStr);
                    if (picId != -1) {
                        picIdStr = picId + "";
                    }
                }
                jsonStr = postEventData(isRelay, picIdStr);

            } else if (pubIdType.contains("videoid")) {//发分享视频
                // Videos upload nothing; the URL typed into the event time box is posted as the
                // video URL.
                jsonStr = postVideoData(isRelay);
            }else if (pubIdType.contains("calendar")) {//发日历
                // Reminders post through postNoticeData. The local alarm is created only in
                // onPostExecute, after the server accepts the reminder.
                jsonStr = postNoticeData(isRelay);
            }
            // The AsyncTask result stays null; onPostExecute reads the jsonStr field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            // sendFinishNotification replaces and removes the in-progress notification, whatever
            // the outcome.
            sendFinishNotification();
            ((FamilyApplication) PublishActivity.this.getApplication()).busyPublish = false;
            // A null or blank reply counts as failure. This includes a photo post where no picture
            // uploaded.
            if (jsonStr == null || "".equals(jsonStr.trim())) {
                TipsUtil.showUploadFailToast(PublishActivity.this);
                return;
            }
            try {
                JSONObject result = new JSONObject(jsonStr);
                // An error of 0 is success; any other code shows the server's msg text.
                if (result.getInt("error") == 0) {
                    ToastUtil.show(PublishActivity.this, "发送成功！");
                    
                    JSONObject dataObj = result.getJSONObject("data");
                    // The preview object built in onPreExecute gets the server id here.
                    publishModel.setId(dataObj.getString("id"));
                    // Both refresh broadcasts go out for every successful type before the
                    // type-specific follow-up.
                    Intent i = new Intent("feed_datachange_broadcast_action");
                    sendBroadcast(i);
                    Intent intent = new Intent("space_refresh_broadcast_action");
                    sendBroadcast(intent);
                    // A reminder also becomes a local alarm. The day, weekday and repeat tags that
                    // postNoticeData sent are read back from the same views, so the alarm matches
                    // what was posted.
                    if (pubIdType.contains("calendar")) {
                        //插入提醒
                        AlarmModel alarm = new AlarmModel();
                        alarm.setAlarmid(dataObj.getString("id"));
                        alarm.setSubject(etEtDescription.getText().toString().trim());
                        // tvNoticeDate's tag is a 0-based weekday for weekly reminders and a
                        // 1-based day for monthly ones. Without a tag, both fields fall back to
                        // "0".
                        Integer tag2 = (Integer) tvNoticeDate.getTag();
                        alarm.setDay(tag2 != null ? (tag2 + "") : "0");
                        alarm.setWday(tag2 != null ? (tag2 + "") : "0");
                        alarm.setTime(tvNoticeTime.getText().toString().trim());
                        alarm.setUid(userInfo.getUid());
                        Integer tag = (Integer) tvNoticeType.getTag();
                        // The repeat type from tvNoticeType's tag is stored as repeatday. A
                        // missing tag counts as 0, a one-time reminder.
                        alarm.setRepeatday(tag != null ? (tag + "") : "0");
                        // The date text overrides day. A yyyy-MM-dd text splits into three parts
                        // giving year, month and day; an MM-dd text splits into two giving month
                        // and day. Texts without '-' keep the tag values.
                        String date = tvNoticeDate.getText().toString().trim();
                        if (date.contains("-")) {
                            String[] datas = date.split("-");
                            if (datas.length == 2) {
                                alarm.setMonth(datas[0]);
                                alarm.setDay(datas[1]);
                            } else if (datas.length == 3) {
                                alarm.setYear(datas[0]);
                                alarm.setMonth(datas[1]);
                                alarm.setDay(datas[2]);
                            }
                        }
                        // Family members ticked in friendlist become the alarm's users and also
                        // the recipients of the notice below.
                        ArrayList<User> users = new ArrayList<User>();
                        if (friendlist != null && friendlist.size() > 0) {
                            for (Map<String, Object> friend : friendlist) {
                                if ((Boolean) friend.get("ischeak")) {
                                    User user = new User();
                                    user.setUid((String) friend.get("fuid"));
                                    user.setUsername((String) friend.get("fusername"));
                                    user.setName((String) friend.get("fname"));
                                    user.setAvatar((String) friend.get("favatar"));
                                    user.setVipstatus((String) friend.get("vipstatus"));
                                    users.add(user);
                                }
                            }
                        }
                        alarm.setUserList(users);
                        
                        // The database is initialised with the application context before the
                        // insert; onDestroy deactivates it.
                        Database.init(getApplicationContext());
                        Database.create(alarm);
                        //开启Alarmbootreceiver
                        Intent in = new Intent(getApplicationContext(),
                                AlarmBootReceiver.class);
                        // An explicit broadcast to AlarmBootReceiver follows the insert. The toast
                        // then tells how long it is until the new alarm goes off.
                        sendBroadcast(in, null);
                        ToastUtil.show(context, alarm.getTimeUntilNextAlarmMessage());
                        
                        
                        //通知被提醒的家人
                        NoticeMsg noticeMsg = new NoticeMsg();
                        // The notice carries the reminder id, the sender's profile and the
                        // reminder text. Its toString form is the message body.
                        noticeMsg.setId(dataObj.getString("id"));
                        noticeMsg.setUid(userInfo.getUid());
                        noticeMsg.setAvatar(userInfo.getAvatarPath());
                        noticeMsg.setName(userInfo.getName());
                        noticeMsg.setVipstatus(userInfo.getVipstatus());
                        noticeMsg.setSubject(etEtDescription.getText().toString().trim());
                        // Nothing is sent when no member was ticked. Otherwise each ticked member
                        // gets one private message from postMessageTask.
                        if (users.size() > 0) {
                            new postMessageTask(users, noticeMsg.toString()).execute();
                        }
                    } else {
                        // The share runs only when the ivWeixin toggle is on and the post is
                        // neither a private letter nor an iwantsay post. Reminders take the branch
                        // above and never reach this one.
                        if (ivWeixin.isSelected() && !pubIdType.contains("letterid") && !pubIdType.contains("iwantsayid")) {
                            String title ="";
                            String content = "";
                            String url = null;
                            Bitmap shareBmp = null;
                            // For photos, a new post shares a thumbnail of the first local
                            // picture, while a relay shares the first photo URL taken from
                            // repostFeed. The description serves as both title and content.
                            if (pubIdType.contains("photoid")) {//分享图片
                                if (!isRelay && photoUrls != null
                                        && photoUrls.size() > 0) {
                                    shareBmp = FilesTool
                                            .scaleImageThumb(photoUrls.get(0));
                                } else if (photoUrls != null) {
                                    url = photoUrls.get(0);
                                }
                                title = etEtDescription.getText().toString()
                                        .trim();
                                content = title;
                            } else if (pubIdType.contains("blogid")) {//分享日记
                                title = etEtDescription.getText().toString().trim();
                                content = title;
                                
                            } else if (pubIdType.contains("eventid")) {//分享活动
                                // Events use the activity name as title, and the name plus the
                                // start time as content.
                                title = etEtActName.getText().toString().trim();
                                content = etEtActName.getText().toString().trim() + "\n时间："
                                        + etEtActTime.getText().toString().trim();
                            } else if (pubIdType.contains("videoid")) {//分享视频
                                
                            }
                            // The share link is built from the id, uid and idtype in the server
                            // reply, so it points at the post just created.
                            final String webpageUrl = Urls.getShareWXWB(dataObj.getString("id"), dataObj.getString("uid"), dataObj.getString("idtype"));
                            // An empty title, as for videos, becomes a fixed default text.
                            if (title.equals("")) {
                                title = "无标题";
                            }
                            final String ftitle = title;
                            final String fcontent = content;
                            final String furl = url;
                            final Bitmap fshareBmp = shareBmp;
                            MobclickAgent.onEvent(context, "sharetowx_g");
                            // Shares to the friend-circle target through BaseShareActivity, with
                            // either the thumbnail or the URL chosen above.
                            shareToWx(BaseShareActivity.WxShareType.FRIENDCIRCLE, ftitle, fcontent, furl, fshareBmp, webpageUrl);
                        }
                        // A reward toast appears only when credit is present and is neither the
                        // text "null" nor "0", and never for private letters.
                        if (!pubIdType.contains("letterid") && dataObj.getString("credit") != null && !dataObj.getString("credit").equals("null") && !dataObj.getString("credit").equals("0")) {
                            ToastUtil.show(PublishActivity.this,
                                    "增加" + dataObj.getString("credit") + "金币值;增加"
                                            + dataObj.getString("experience")
                                            + "经验值！");
                        }
                    }
                } else {
                    // Non-zero errors show the server's own message.
                    ToastUtil.show(PublishActivity.this, result.getString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Sends one text as a private message to each user in the list, one request per user, in the
     * background.
     */
    class postMessageTask extends AsyncTask<Integer, Integer, String> {
        String msg;
        ArrayList<User> users;
        String jsonStr;

        public postMessageTask(ArrayList<User> users, String msg) {
            this.users = users;
            this.msg = msg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {

            // Requests run one after another. An empty list sends nothing, and otherwise jsonStr
            // keeps only the reply for the last user.
            for (User user : users) {
                jsonStr = postSendMessage(user.getUid(), msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            if (jsonStr == null || "".equals(jsonStr.trim())) {
                return;
            }
            try {
                new JSONObject(jsonStr).getInt("error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upper bound on pictures for a multi-photo post. It sizes the adapter and limits the
     * multi-select picker.
     */
    public static final int MAX_PIC_COUNT = 9;
    /**
     * Static, so it is shared by every instance of this activity. showPublishAnim adds thumbnails
     * to it, and onDestroy recycles and clears them all.
     */
    public static List<Bitmap> recycleBitmaps = new ArrayList<Bitmap>();
    private LinearLayout llLlTitle, llLlBottom;
    private TextView tvTvTitle, tvTvPerson, tvTvLoction, tvTvAlbumName;
    /**
     * Names from the last album fetch. It is null until GetSpaceNameListTask succeeds, which is
     * why several click paths start a fetch instead of showing the dialog.
     */
    private String[] albumNames;

    private Button ibBtnOk;
    private ImageButton ibBtnBack;
    private ScrollView svAllContent;
    /**
     * 普通
     */
    
    private EditText etEtDescription;
    private LinearLayout llLlLeftContent;
    private Gallery gallery;
    private LinearLayout llImage;
    private PublishLocalPhotoAdapter mAdapter;
    /**
     * Static flag read from the Intent in setUI. When it is set, pictures are loaded through
     * InstaLoadImageMgr rather than from files.
     */
    public static boolean insta = false;
    
    /**
     * Gallery items: the chosen photos followed by one trailing tile, RECORD in single-photo mode
     * or ADDPHOTO in multi-photo mode. A photo at index i matches photoUrls index i; delMultiPhoto
     * and showPicMultiSelect keep the two lists aligned.
     */
    private ArrayList<PublishLocalPhotoAdapter.LocPhotoInfo> locPhotoInfos = new ArrayList<PublishLocalPhotoAdapter.LocPhotoInfo>();
    /**
     * Local paths of the chosen pictures, or, for relays, the photo list of repostFeed. It stays
     * null until one of these sets it.
     */
    private ArrayList<String> photoUrls;

    private LinearLayout llAlbumName, llShare, llBelow, llPerson, llLoction;
    
    private EditText etEtActName, etEtActTime;
    /**
     * 活动
     */
    private LinearLayout llLlActivity;
    private ImageView ivActPhoto, ivSina, ivTencent, ivWeixin;
    
    /**
     * Event photo. It is uploaded as the event's single picture and can be removed by
     * long-pressing ivActPhoto.
     */
    private Bitmap actBmp;
    private LinearLayout llImageShow,llNoticePerson;
    
    /**
     * Album picker shown after the flip animation. It receives the album list from
     * GetSpaceNameListTask and a content preview from showPublishAnim.
     */
    private SelectAlbumView selectAlbumView;
    /**
     * 私信
     */
    private HorizontalScrollView hsLetterNames;
    /**
     * Holds a single name chip for the letter recipient.
     */
    private LinearLayout llLlLetterNames;    
    /**
     * 日历
     */
    private LinearLayout llNoticeType,llNoticeDate,llNoticeTime,llBelow2;
    /**
     * tvNoticeType's tag is the repeat type from 0 to 4 and tvNoticeDate's tag is the weekday or
     * the day of month. Both tags feed postNoticeData and the local alarm.
     */
    private TextView tvNoticeType,tvNoticeDate,tvNoticeTime;
    private TextView tvNoticePerson;
    /**
     * 数据绑定
     */
    private List<SelectAlbumView.Album> albumList = new ArrayList<SelectAlbumView.Album>();
    /**
     * Family members as maps with fuid, fname, favatar and an "ischeak" Boolean for selection. It
     * is null until GetFriendsListTask finishes, and empty when the reply had no members or a
     * non-zero error.
     */
    private List<Map<String, Object>> friendlist; 
    
    /**
     * Place name and coordinates from MapMyLocationActivity. Empty strings are posted when no
     * place was chosen.
     */
    private String myLocStr = "";
    private String lat = "";
    private String lng = "";
    /**
     * Recipient of a private letter. An empty fuid blocks sending in onClick.
     */
    private String fuid = "";
    private String fname = "";
    
    /**
     * Post type set by changeUI. Later code matches it with contains, so "multiphotoid" also
     * counts as "photoid".
     */
    private String pubIdType;
    /**
     * Type of the feed being relayed. It is non-empty only when the Intent carries an idtype, and
     * changeUI(6) then copies it into pubIdType.
     */
    private String reIdType;
    /**
     * Never null after onCreate, because an empty IConfigInfo is created when the Intent has none.
     */
    private IConfigInfo configInfo;
    private RepostFeed repostFeed;
    /**
     * Picture-with-sound data exchanged with the photo editor. setUI makes it non-null on photo
     * paths, and the description watcher copies the text into it.
     */
    private AudioPhoto audioPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. pubIdType gets a default before the views are built, setUI then
        // applies the Intent's post type, and setUIRepostData runs last so a relay overrides both.
        super.onCreate(savedInstanceState);
        //获取友盟统计错误接口
        MobclickAgent.onError(this);
        //友盟推送更新接口
        MobclickAgent.update(this);
        //是否只有在wifi环境下检查更新
        MobclickAgent.setUpdateOnlyWifi(false);
        setContentView(R.layout.publish);
        pubIdType = "photoid";
        configInfo = (IConfigInfo) getIntent().getSerializableExtra("ConfigInfo");
        configInfo = configInfo != null ? configInfo : new IConfigInfo();
        initView();
        initEvent();
        executeTask();
        setUI();
        setUIRepostData();
    }
    
    /**
     * Starts the album and family-member fetches together. Both fill fields that click handlers
     * check for null before use.
     */
    private void executeTask() {
        new GetSpaceNameListTask().execute();
        new GetFriendsListTask().execute();
    }

    /**
     * Looks up all views and restores the saved default album and share toggles from preferences.
     * It also wires the photo gallery to its adapter and builds the reminder choice arrays.
     */
    @SuppressWarnings("deprecation")
    private void initView() {
        llLlTitle = (LinearLayout) findViewById(R.id.llTitle);//顶部标题
        tvTvTitle = (TextView) findViewById(R.id.tvTitle);//标题名称
        tvTvTitle.setTag(0);
        svAllContent = (ScrollView) findViewById(R.id.svAllContent);//全部布局
        llLlLeftContent = (LinearLayout) findViewById(R.id.llLeftContent);//普通左边
        llLlActivity = (LinearLayout) findViewById(R.id.llActivity);//活动左边
        ivActPhoto = (ImageView) findViewById(R.id.ivActPhoto);//活动照片
        etEtActName = (EditText) findViewById(R.id.etActName);//活动名称 
        etEtActTime = (EditText) findViewById(R.id.etActTime);//活动时间
        hsLetterNames = (HorizontalScrollView) findViewById(R.id.hsLetterNames);//私信右边名字条
        llLlLetterNames = (LinearLayout) findViewById(R.id.llLetterNames);//私信名字条布局
        llNoticePerson = (LinearLayout) findViewById(R.id.llNoticePerson); //提醒谁布局
        tvNoticePerson = (TextView) findViewById(R.id.tvNoticePerson); //提醒谁
        llImage = (LinearLayout) findViewById(R.id.llImage);//图片布局
        llImageShow = (LinearLayout) findViewById(R.id.llImageShow);//某人图片
        etEtDescription = (EditText) findViewById(R.id.etDescription);//输入框
        llBelow = (LinearLayout) findViewById(R.id.llBelow);//下面布局
        llAlbumName = (LinearLayout) findViewById(R.id.llAlbumName);//相册名
        tvTvAlbumName = (TextView) findViewById(R.id.tvAlbumName);
        llPerson = (LinearLayout) findViewById(R.id.llPerson);
        llLoction = (LinearLayout) findViewById(R.id.llLoction);//所在地
        tvTvPerson = (TextView) findViewById(R.id.tvPerson);//某人
        tvTvLoction = (TextView) findViewById(R.id.tvLoction);//所在地
        llBelow2 = (LinearLayout) findViewById(R.id.llBelow2);//提醒布局
        llNoticeType = (LinearLayout) findViewById(R.id.llNoticeType);
        tvNoticeType = (TextView) findViewById(R.id.tvNoticeType);
        llNoticeDate = (LinearLayout) findViewById(R.id.llNoticeDate);
        tvNoticeDate = (TextView) findViewById(R.id.tvNoticeDate);
        llNoticeTime = (LinearLayout) findViewById(R.id.llNoticeTime);
        tvNoticeTime = (TextView) findViewById(R.id.tvNoticeTime);
        llShare = (LinearLayout) findViewById(R.id.llShare);//分享
        ivSina = (ImageView) findViewById(R.id.ivSina);//新浪微博
        ivTencent = (ImageView) findViewById(R.id.ivTencent);//腾讯微博
        ivWeixin = (ImageView) findViewById(R.id.ivWeixing);//微信
        llLlBottom = (LinearLayout) findViewById(R.id.llBottom);//底部按钮
        ibBtnBack = (ImageButton) findViewById(R.id.btnBack);//返回
        ibBtnOk = (Button) findViewById(R.id.btnOk);//确认
        gallery = (Gallery) findViewById(R.id.glPhoto);//照片
        selectAlbumView = (SelectAlbumView) findViewById(R.id.selectAlbumView);//选择合辑
        // The default album is stored per user under uid + "default_album" by showAlbumsDialog.
        // The ivSina toggle is kept per user, while ivWeixin's key is shared by all users.
        tvTvAlbumName.setText(share.getString(UserInfo.getInstance(this).getUid() + "default_album", ""));
        ivSina.setSelected(share.getBoolean(userInfo.getUid() + "share_sina", false));
        ivWeixin.setSelected(share.getBoolean("share_weixin", false));
        
        // The adapter works on locPhotoInfos itself, so the gallery is updated by changing that
        // list and calling notifyDataSetChanged.
        mAdapter = new PublishLocalPhotoAdapter(context, locPhotoInfos, MAX_PIC_COUNT);
        gallery.setAdapter(mAdapter);
        gallery.setOnItemClickListener(mAdapter.onItemClickListener);
        mAdapter.setOnItemClickInterface(new PublishLocalPhotoAdapter.OnItemClickInterface() {
            @Override
            public void onPhotoClick(int postion) {
                showPicClickMenu(postion);
            }

            @Override
            public void onBtnClick(int postion, boolean isRecord) {
                if (isRecord) {
                   showRecordBtnClickMenu();
                } else {
                    showPicMultiSelect();
                }
            }
        });
        // A long press asks to delete the picture. Returning false leaves the event unconsumed.
        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                delMultiPhoto(arg2);
                return false;
            }
        });
        // noticeType and dayOfWeeks come from resources. dayOfMonth is built here so that index j
        // reads day j+1; index 0 is the first of the month and index 30 the 31st.
        noticeType = getResources().getStringArray(R.array.notice_type);
        dayOfWeeks = getResources().getStringArray(R.array.dayofweek);
        dayOfMonth = new String[31];
        for (int j=0;j<31;j++){  
            dayOfMonth[j]="每月"+(j+1)+"日";//为数组赋值  
        }  
    }
    /**
     * Reminder choice texts: repeat types, weekday names and the 31 monthly day texts.
     */
    private String[] noticeType,dayOfWeeks,dayOfMonth;
    
    /**
     * Asks before deleting the picture at pos, in multi-photo mode only. The last position is the
     * trailing tile and is ignored. The same index is removed from photoUrls and locPhotoInfos so
     * the two stay aligned.
     */
    private void delMultiPhoto(final int pos) {
        if (pos == locPhotoInfos.size()-1) return;
        if (pubIdType.equals("multiphotoid")) {
            AlertDialog deleteDialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.dialog_warning_delete)
                    .setPositiveButton(R.string.dialog_button_sure,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (photoUrls != null) {
                                        photoUrls.remove(pos);
                                    }
                                    locPhotoInfos.remove(pos);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton(R.string.dialog_button_cancel, null)
                    .create();
            deleteDialog.show();
        }
    }

    /**
     * Routes clicks on the screen's views to onClick, adds a long press that removes the event
     * photo, and mirrors description edits into audioPhoto.
     */
    private void initEvent() {
        llLlTitle.setOnClickListener(this);
        tvTvTitle.setOnClickListener(this);
        llLlActivity.setOnClickListener(this);
        ivActPhoto.setOnClickListener(this);
        // The long press acts only when an event photo is set. It then asks for confirmation,
        // clears actBmp, restores the take-photo image and consumes the event.
        ivActPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (actBmp != null) {
                    AlertDialog delDialog = new AlertDialog.Builder(PublishActivity.this)
                    .setMessage(R.string.dialog_warning_delete)
                    .setPositiveButton(R.string.dialog_button_sure, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            actBmp = null;
                            ivActPhoto.setImageResource(R.drawable.publish_btn_takephoto);
                            
                        }
                    }).setNegativeButton(R.string.dialog_button_cancel, null).create();
                    delDialog.show();
                    return true;
                }
                return false;
            }
        });
        etEtActName.setOnClickListener(this);
        etEtActTime.setOnClickListener(this);
        hsLetterNames.setOnClickListener(this);
        llLlLetterNames.setOnClickListener(this);
        llNoticePerson.setOnClickListener(this);
        llImage.setOnClickListener(this);
        llImageShow.setOnClickListener(this);
        etEtDescription.setOnClickListener(this);
        llAlbumName.setOnClickListener(this);
        llNoticeType.setOnClickListener(this);
        llNoticeDate.setOnClickListener(this);
        llNoticeTime.setOnClickListener(this);
        ivSina.setOnClickListener(this);
        ivTencent.setOnClickListener(this);
        ivWeixin.setOnClickListener(this);
        llLlBottom.setOnClickListener(this);
        llPerson.setOnClickListener(this);
        llLoction.setOnClickListener(this);
        ibBtnBack.setOnClickListener(this);
        ibBtnOk.setOnClickListener(this);
        // Keeps audioPhoto's description in step with the text box, so the photo editor and
        // picture viewer receive the current text when audioPhoto is passed to them.
        etEtDescription.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                if (audioPhoto != null) {
                    audioPhoto.setPhotoDes(s + "");
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
    }

    /**
     * Applies the launching Intent: the insta flag, the post type and, when a DraftBoxModel is
     * attached, the draft's saved text, pictures and sound. For photo types it fills locPhotoInfos
     * and adds the trailing tile. Other types only restore text and switch the layout through
     * changeUI.
     */
    @SuppressWarnings("unchecked")
    private void setUI() {
        Intent intent = getIntent();
        insta = intent.getBooleanExtra("insta", false);
        if (intent != null && intent.getStringExtra("pidtype") != null) {
            String pidtype = intent.getStringExtra("pidtype");
            DraftBoxModel draftBox = (DraftBoxModel)intent.getSerializableExtra("draftbox");
            //发图
            if (pidtype.contains("photoid")) {//多图 
                // Draft pictures replace any passed in the Intent's photourls extra.
                photoUrls = intent.getStringArrayListExtra("photourls");
                if (draftBox != null) {
                    audioPhoto = draftBox.getAudioPhoto();
                    etEtDescription.setText(draftBox.getMessage());
                    photoUrls = draftBox.getImgList();
                } else {
                    audioPhoto = (AudioPhoto) intent.getSerializableExtra("AudioPhoto");
                    etEtDescription.setText(audioPhoto != null ? audioPhoto.getPhotoDes() : "");
                }
                // From here audioPhoto is never null on the photo path, and its photo path becomes
                // the first picture.
                audioPhoto = audioPhoto != null ? audioPhoto : new AudioPhoto();
                if (photoUrls != null && photoUrls.size() > 0) {
                    audioPhoto.setPhotoPath(photoUrls.get(0));
                    for (String url : photoUrls) {
                        PublishLocalPhotoAdapter.LocPhotoInfo info = new PublishLocalPhotoAdapter.LocPhotoInfo();
                        info.setPath(url);
                        locPhotoInfos.add(info);
                    }
                } 
                // A "photoid" launch with at most one picture gets the RECORD tile and the
                // single-photo layout. "multiphotoid", or "photoid" with two or more pictures,
                // gets the ADDPHOTO tile and changeUI(-1), which sets pubIdType to "multiphotoid".
                // For example, "photoid" with three paths gives four items, the last an ADDPHOTO
                // tile.
                if (pidtype.equals("photoid") && locPhotoInfos.size() <= 1) {
                    PublishLocalPhotoAdapter.LocPhotoInfo info = new PublishLocalPhotoAdapter.LocPhotoInfo();
                    info.setType(PublishLocalPhotoAdapter.Type.RECORD);
                    info.setHasSound(!audioPhoto.getAudioPath().equals("") ? true : false);
                    locPhotoInfos.add(info);
                    changeUI(0);
                } else if (pidtype.equals("multiphotoid") || locPhotoInfos.size() > 1) {
                    PublishLocalPhotoAdapter.LocPhotoInfo info = new PublishLocalPhotoAdapter.LocPhotoInfo();
                    info.setType(PublishLocalPhotoAdapter.Type.ADDPHOTO);
                    locPhotoInfos.add(info);
                    changeUI(-1);
                    // A fresh multi-photo launch opens the picker at once, while a draft already
                    // holds its pictures.
                    if (draftBox == null) {
                        showPicMultiSelect();
                    }
                }
                mAdapter.notifyDataSetChanged();
                // A tagname from configInfo overrides the saved default album name.
                String tagname = configInfo.getTagname();
                if (tagname != null && !tagname.equals("")) {
                    tvTvAlbumName.setText(tagname);
                }
                
            } else if (pidtype.contains("blogid")) {
                if (draftBox != null) {
                    etEtDescription.setText(draftBox.getMessage());
                }
                changeUI(1);
                
            } else if (pidtype.contains("eventid")) {
                if (draftBox != null) {
                    etEtActName.setText(draftBox.getActName());
                    etEtActTime.setText(draftBox.getActTime());
                    ArrayList<String> imgList = draftBox.getImgList();
                    if (imgList != null && imgList.size() > 0) {
                        // The draft's first image path is reloaded as the event bitmap, which is
                        // the file dealReturnKey wrote.
                        Bitmap temp = FilesTool.scaleImage(imgList.get(0));
                        actBmp = temp;
                        ivActPhoto.setImageBitmap(temp);
                    }
                }
                changeUI(3);
                
            } else if (pidtype.contains("videoid")) {
                changeUI(4);
                
            } else if (pidtype.contains("letterid")) {
                if (draftBox != null) {
                    etEtDescription.setText(draftBox.getMessage());
                }
                changeUI(2);
                
            }else if (pidtype.contains("calendar")) {
                if (draftBox != null) {
                    etEtDescription.setText(draftBox.getMessage());
                }
                changeUI(7);
                
            }
        }
        // The title stops reacting to taps once the layout has been chosen.
        tvTvTitle.setOnClickListener(null);
    }

    /**
     * Relay setup, skipped when the Intent has no idtype. A missing RepostFeed is replaced by an
     * empty one. Most relay types use layout 6, which copies reIdType into pubIdType; a letter
     * relay instead takes the recipient from the fuid and fname extras and uses the letter layout.
     */
    private void setUIRepostData() {
        Intent intent = getIntent();
        if (intent.getStringExtra("idtype") == null
                || intent.getStringExtra("idtype").equals("")) {
            return;
        }
        reIdType = intent.getStringExtra("idtype");
        repostFeed = (RepostFeed) intent.getSerializableExtra("RepostFeed");
        repostFeed = repostFeed != null ? repostFeed : new RepostFeed();

        //转发
        if (reIdType.contains("photoid")) {// 多图贴子
            photoUrls = repostFeed.getPhotoUrls();
            changeUI(6);
        } else if (reIdType.contains("blogid")) {// 日记贴子
            changeUI(6);
        } else if (reIdType.contains("eventid")) {// 活动贴子
            changeUI(6);
            // Event relays show the title with the location in the name box and the start time in
            // the time box. Video relays put the message and the video URL in the same boxes.
            etEtActName.setText(repostFeed.getTitle() + "\n" + "("
                    + repostFeed.getLocation() + ")");
            etEtActTime.setText(repostFeed.getStarttime());
        } else if (reIdType.contains("videoid")) {// 视频贴子
            changeUI(6);
            etEtActName.setText(repostFeed.getMessage());
            etEtActTime.setText(repostFeed.getVideourl());
        } else if (reIdType.contains("letterid")) {// 私信
            fuid = intent.getStringExtra("fuid");
            fname = intent.getStringExtra("fname");
            View view = LayoutInflater.from(this).inflate(R.layout.publish_name_item,
                    null);
            TextView tvMsgToName = (TextView) view.findViewById(R.id.tvMsgToName);
            tvMsgToName.setText(fname);
            // A single name chip replaces whatever names row was shown before.
            llLlLetterNames.removeAllViews();
            llLlLetterNames.addView(view);
            changeUI(2);
        }
        if (reIdType != null && !reIdType.equals("")) {
            tvTvTitle.setOnClickListener(null);
        }
    }
    

    public void onClick(View v) {
        // Click dispatcher for every view registered in initEvent; the back button takes the same
        // exit path as the back key.
        if (v == ibBtnBack) {
            dealReturnKey();
        } else if (v == llAlbumName && tvTvAlbumName.isShown()) {
            if (albumNames == null) {
                new GetSpaceNameListTask().execute();
            } else {
                showAlbumsDialog();
            }
        } else if (v == ibBtnOk) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(llLlTitle.getWindowToken(), 0);
            }
            // Letters, iwantsay posts and reminders skip the album step. A letter needs a
            // recipient; a reminder needs text and, when it is one-time, a time not before now.
            if (pubIdType.contains("letterid") || pubIdType.contains("iwantsayid") || pubIdType.contains("calendar")) {
                String des = etEtDescription.getText().toString().trim();
                if (pubIdType.contains("letterid") && fuid.equals("")) {
                    ToastUtil.show(this, "请选择家人！");
                } else if (pubIdType.contains("calendar") && des.equals("")) {
                    ToastUtil.show(this, "提醒内容不能为空哦！");
                } else if (pubIdType.contains("calendar") && isNoticeTimeBeforeNow()) {
                    ToastUtil.show(this, "亲！提醒时间不能早于现在哦！");
                } else {
                    showPublishAnim(false, false);
                }
            } else {
                // A relay needs an album name. Without one it shows a hint and opens the album
                // list, or fetches it, instead of sending.
                if (reIdType != null && !reIdType.equals("")) {//转发
                    if (!tvTvAlbumName.getText().toString().equals("")) {
                        showPublishAnim(false, true);
                    } else {
                        Toast.makeText(this, R.string.tips_msg_noset_tag, Toast.LENGTH_SHORT).show();
                        if (albumNames == null) {
                            new GetSpaceNameListTask().execute();
                        } else {
                            showAlbumsDialog();
                        }
                    }
                } else {
                    String des = etEtDescription.getText().toString().trim();
                    String actName = etEtActName.getText().toString().trim();
                    String actTime = etEtActTime.getText().toString().trim();
                    // New diaries need text and new events need both name and time. Photo types
                    // pass isPhoto so that showPublishAnim shows the album picker.
                    if (pubIdType.contains("blogid") && des.equals("")) {
                        ToastUtil.show(this, "日记不能为空哦，随便写几句吧...");
                    } else if (pubIdType.contains("eventid") && (actName.equals("") || actTime.equals(""))) {
                        ToastUtil.show(this, "活动名称和活动时间都不能为空哦！");
                    } else {
                        showPublishAnim(pubIdType.contains("photoid"), false);
                    }
                }
                // The album list is fetched again here whenever it is still missing, even after
                // sending has started.
                if (albumNames == null) {
                    new GetSpaceNameListTask().execute();
                }
            }
        
        }  else if (v == tvTvPerson || v == llPerson
                || v == llNoticePerson) {
            // The person rows fetch members when none are loaded, offer an invitation when the
            // list is empty, and otherwise open the multi-select dialog.
            if (friendlist == null) {
                new GetFriendsListTask().execute();
            } else if (friendlist.size() == 0) {
                showNoFriendTips();
            } else {
                showFriendsDialog();
            }
        } else if (v == etEtActTime) {
            showEventDateDialog();
        } else if (v == llLoction || v == tvTvLoction) {
            Intent intent = new Intent(this, MapMyLocationActivity.class);
            startActivityForResult(intent, LOCATION);
        } else if (v == hsLetterNames || v == llLlLetterNames) {
            if (friendlist == null) {
                new GetFriendsListTask().execute();
            } else {
                showSingleFriendDialog();
            }
        } else if (v == ivSina) {
            // Turning ivSina on while the account is unbound ("0") switches it back off and starts
            // authorisation. postBindweiboTask turns it on after a successful bind, and a failed
            // authorisation leaves it off.
            ivSina.setSelected(!ivSina.isSelected());
            String isSinaBind = UserInfo.getInstance(this).getIsSinaBind();
            if (ivSina.isSelected() && "0".equals(isSinaBind)) {
                ivSina.setSelected(false);
                weiboAuth(new BaseShareActivity.OnWeiboAuthListener() {
                    @Override
                    public void onAuthSuccess(String uid, String token, long expiresTime) {
                        new postBindweiboTask(uid, token).execute();
                    }

                    @Override
                    public void onAuthFail(String code, String msg) {

                    }
                });
            }
        } else if (v == ivWeixin) {
            ivWeixin.setSelected(!ivWeixin.isSelected());
        } else if (v == ivActPhoto) {
            showPicSelectDialog();
        } else if (v == llNoticeType) {
            showNoticeTypeDialog();
        } else if (v == llNoticeTime) {
            showTimeDialog();
        } else if (v == llNoticeDate) {
            // The date row opens the picker that matches the repeat type in tvNoticeType's tag,
            // and a missing tag counts as 0. Type 1 has no date to pick.
            Integer tag = (Integer)tvNoticeType.getTag();
            tag = tag != null ? tag : 0;
            String tagStr = tag + "";
            if (tagStr.equals("0")) {//一次
                showDateDialog();
            } else if (tagStr.equals("1")) {//每天
                //不能选择日期
            } else if (tagStr.equals("2")) {//每星期
                showOneceWeekDialog();
            } else if (tagStr.equals("3")) {//每月
                showOneceMonthDialog();
            } else if (tagStr.equals("4")) {//每年
                showOneceYearDialog();
            }
            
        }
    }
    
    /**
     * Plays the send animation and then starts UploadDataTask. New photo posts and diaries flip
     * the form away and show selectAlbumView, and the upload starts only once an album is
     * confirmed there. Every other case plays publish_anim and uploads when it ends, except
     * reminders, which upload at once.
     */
    private void showPublishAnim(final boolean isPhoto, final boolean isRelay) {
        if ((isPhoto || pubIdType.contains("blogid")) && !isRelay) {
            
            final Bitmap bmp;
            // Only single-photo posts load a thumbnail for the album view. It goes into
            // recycleBitmaps so that onDestroy frees it.
            if (pubIdType.equals("photoid")) {
                if (insta) {
                    bmp = InstaLoadImageMgr.getInstance().findLocalImage(photoUrls.get(0), 3);
                } else {
                    bmp = FilesTool.scaleImageThumb(photoUrls.get(0));
                }
                recycleBitmaps.add(bmp);
            } else {
                bmp = null;
            }
            final Animation anim = AnimationUtils.loadAnimation(context, R.anim.overturn);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener(){

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // After the flip, the album view shows the thumbnail, the multi-photo paths or the
                // diary text, depending on the type.
                public void onAnimationEnd(Animation arg0) {
                    svAllContent.setVisibility(View.GONE);
                    selectAlbumView.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_enter);
                    selectAlbumView.startAnimation(anim);
                    if (pubIdType.equals("photoid")) {
                        selectAlbumView.setImage(bmp);
                    } else if (pubIdType.equals("multiphotoid")){
                        selectAlbumView.setLocPhotoUrls(photoUrls);
                    } else {
                        selectAlbumView.setBlogStr(etEtDescription.getText().toString().trim());
                    }
                    selectAlbumView.setOnBtnClickListener(new SelectAlbumView.OnBtnClickListener() {
                        
                        @Override
                        public void onSure(SelectAlbumView.Album album) {
                            tvTvAlbumName.setText(album.getTagname());
                            new UploadDataTask(isRelay).execute();
                        }
                        
                        @Override
                        public void onCancel(SelectAlbumView.Album album) {
                            Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoomout_exit);
                            anim.setDuration(500);
                            svAllContent.clearAnimation();
                            svAllContent.setVisibility(View.VISIBLE);
                            selectAlbumView.setVisibility(View.GONE);
                            selectAlbumView.startAnimation(anim);
                        }
                    });
                }
            });
            // The flip animation runs on the form; everything else happens in its end callback.
            svAllContent.startAnimation(anim);
        } else  {
            if (!pubIdType.contains("calendar")) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.publish_anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                        
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        svAllContent.setVisibility(View.GONE);
                         new UploadDataTask(isRelay).execute();
                    }
                });
                svAllContent.startAnimation(anim);
            } else {
                new UploadDataTask(isRelay).execute();
            }
        }
    }
    
    /**
     * Asks for the event date and then its time. The picked date keeps the current clock time, so
     * today compares as not earlier than now and only an earlier day is refused with a toast.
     */
    private void showEventDateDialog() {
        Calendar nowCalendar = Calendar.getInstance();
        int year = nowCalendar.get(Calendar.YEAR);
        int month = nowCalendar.get(Calendar.MONTH);
        int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog setActTimeDialog = null;
        if (setActTimeDialog == null) {
            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yearOf, int monthOfYear,
                        int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(yearOf, monthOfYear, dayOfMonth);
                    int tag = calendar.compareTo(nowCalendar);
                    if (tag == -1) {
                        ToastUtil.show(getApplicationContext(), "亲！活动时间不能早于现在哦！");
                    } else {
                        if (year == yearOf &&
                                month == monthOfYear &&
                                day == dayOfMonth) {
                            // isDateEqual records whether today was picked. showEventTimeDialog
                            // refuses past times only in that case.
                            isDateEqual = true;
                        } else {
                            isDateEqual = false;
                        }
                        // The date is written without zero padding. Picker month 2, day 5 gives
                        // yearOf-3-5, because picker months are 0-based.
                        etEtActTime.setText(yearOf + "-" +  (monthOfYear + 1) + "-" +  dayOfMonth);
                        showEventTimeDialog();
                    }
                }
            };
            setActTimeDialog = new FixedDatePickerDialog(this, onDateSetListener, year, month, day);
        }
        setActTimeDialog.show();
    }
    
    /**
     * Asks for the event time, starting from now. The choice is compared on today's date, so it is
     * refused only when today was picked and the time is earlier. The time is appended as
     * hour:minute without padding, so 9 and 5 give "9:5".
     */
    private void showEventTimeDialog() {
        Calendar nowCalendar = Calendar.getInstance();
        int year = nowCalendar.get(Calendar.YEAR);
        int month = nowCalendar.get(Calendar.MONTH);
        int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = nowCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = nowCalendar.get(Calendar.MINUTE);
        TimePickerDialog.OnTimeSetListener timeSetListenernew = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day, hourOfDay, minute);
                int tag = calendar.compareTo(nowCalendar);
                if (isDateEqual && tag == -1) {
                    ToastUtil.show(getApplicationContext(), "亲！活动时间不能早于现在哦！");
                } else {
                    etEtActTime.setText(etEtActTime.getText() + " " + hourOfDay+":"+minute);
                }
            }
        };
        TimePickerDialog timePickerDialog = new FixedTimePickerDialog(this, timeSetListenernew, hour, minute, true);
        timePickerDialog.show();
    }
    /**
     * Stores the chosen index as tvNoticeType's tag. That tag later decides the date picker, the
     * posted repeatday and the alarm, and the date row is reset to match.
     */
    public void showNoticeTypeDialog() {
        new AlertDialog.Builder(context).setItems(noticeType,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tvNoticeType.setText(noticeType[which]);
                    tvNoticeType.setTag(which);
                    changeUIByNoticeType(which);
                }
            }).create().show();
    }
    
    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12".
     */
    public String getDDigit(int time) {
        return time < 10 ? "0" + time : time + "";
    }
    boolean isDateEqual;//所选活动日期是否为今天
    /**
     * Fills the date row with today's value in the format the new repeat type uses. It sets
     * onlyOnce, which turns on the past-time checks, for type 0 only. Month here is already
     * 1-based.
     */
    public void changeUIByNoticeType(int typeId){
        Calendar nowCalendar = Calendar.getInstance();
        int year = nowCalendar.get(Calendar.YEAR);
        int month = nowCalendar.get(Calendar.MONTH) + 1;
        int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = nowCalendar.get(Calendar.DAY_OF_WEEK);

        llNoticeDate.setVisibility(View.VISIBLE);
        onlyOnce = false;
        String tagStr = typeId + "";
        if (tagStr.equals("0")) {//一次
            tvNoticeDate.setText(year + "-" + getDDigit(month) + "-" + getDDigit(day));
            onlyOnce = true;
        } else if (tagStr.equals("1")) {//每天
            llNoticeDate.setVisibility(View.GONE);
        } else if (tagStr.equals("2")) {//每星期
            // Calendar numbers Sunday as 1, so the weekly index and tag are 0-based counting from
            // Sunday.
            tvNoticeDate.setText(dayOfWeeks[dayOfWeek-1]);
            tvNoticeDate.setTag(dayOfWeek-1);
        } else if (tagStr.equals("3")) {//每月
            // Monthly uses day-1 as the text index but the 1-based day as the tag, which matches
            // showOneceMonthDialog.
            tvNoticeDate.setText(dayOfMonth[day-1]);
            tvNoticeDate.setTag(day);
        } else if (tagStr.equals("4")) {//每年
            // Yearly reminders keep only MM-dd, which onPostExecute later splits into month and
            // day.
            tvNoticeDate.setText(getDDigit(month) + "-" + getDDigit(day));
        }
    }
    /**
     * Shared parse results from the date and time texts. showDateDialog, showTimeDialog,
     * showOneceYearDialog and isNoticeTimeBeforeNow all write them, and the one-time checks read
     * them back.
     */
    private int defaultYear, defaultMonth, defaultDay, defaulrHourOfDay, defaultMinute;
    /**
     * Date picker for a one-time reminder, seeded from the current yyyy-MM-dd text with the month
     * made 0-based for the picker. A date before today is refused, and an accepted date is written
     * zero-padded.
     */
    private void showDateDialog() {
        Calendar nowCalendar = Calendar.getInstance();
        String date = tvNoticeDate.getText().toString().trim();
        if (date.contains("-")) {
            String[] dateInfoStr = date.split("-");
            defaultYear = Integer.parseInt(dateInfoStr[0]);
            defaultMonth = Integer.parseInt(dateInfoStr[1]) - 1;
            defaultDay = Integer.parseInt(dateInfoStr[2]);
        }
        DatePickerDialog setAlarmTimeDialog = null;
        if (setAlarmTimeDialog == null) {
            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, monthOfYear, dayOfMonth);
                    // The picked date keeps the current clock time, so today passes and any
                    // earlier day is refused.
                    int tag = calendar.compareTo(nowCalendar);
                    if (tag == -1) {
                        ToastUtil.show(getApplicationContext(), "亲！提醒时间不能早于现在哦！");
                    } else {
                        tvNoticeDate.setText(year + "-" +  getDDigit(monthOfYear + 1) + "-" +  getDDigit(dayOfMonth));
                    }
                }
            };
            setAlarmTimeDialog = new FixedDatePickerDialog(this, onDateSetListener, defaultYear, defaultMonth, defaultDay);
        }
        setAlarmTimeDialog.show();
    }
    /**
     * True for one-time reminders, and only then are past times refused. It starts true, matching
     * a missing type tag, which counts as 0.
     */
    private boolean onlyOnce = true;
    /**
     * Time picker for a reminder, seeded from the current HH:mm text. For one-time reminders the
     * date text is reparsed first. A time that lies before now together with that date is refused,
     * while repeating reminders accept any time.
     */
    private void showTimeDialog() {
        Calendar nowCalendar = Calendar.getInstance();
        if (onlyOnce) {
            String date = tvNoticeDate.getText().toString().trim();
            if (date.contains("-")) {
                String[] dateInfoStr = date.split("-");
                defaultYear = Integer.parseInt(dateInfoStr[0]);
                defaultMonth = Integer.parseInt(dateInfoStr[1]) - 1;
                defaultDay = Integer.parseInt(dateInfoStr[2]);
            }
        }
        String time = tvNoticeTime.getText().toString().trim();
        if (time.contains(":")) {
            String[] timeInfoStr = time.split(":");
            defaulrHourOfDay = Integer.parseInt(timeInfoStr[0]);
            defaultMinute = Integer.parseInt(timeInfoStr[1]);
        }
        TimePickerDialog.OnTimeSetListener timeSetListenernew = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                // Seconds are set to 0, so picking the current minute compares as earlier than now
                // and is refused for one-time reminders.
                calendar.set(defaultYear, defaultMonth, defaultDay, hourOfDay, minute, 0);
                int tag = calendar.compareTo(nowCalendar);
                if (onlyOnce && tag == -1) {
                    ToastUtil.show(getApplicationContext(), "亲！提醒时间不能早于现在哦！");
                } else {
                    tvNoticeTime.setText(getDDigit(hourOfDay) + ":" + getDDigit(minute));
                }
            }
        };
        TimePickerDialog timePickerDialog = new FixedTimePickerDialog(this, timeSetListenernew, defaulrHourOfDay, defaultMinute, true);
        timePickerDialog.show();
    }
    
    /**
     * The send button calls this check. It is true only for a one-time reminder whose date and
     * time texts together lie before now, and repeating reminders always pass. With today's date
     * and a time one minute ago, it returns true.
     */
    public boolean isNoticeTimeBeforeNow() {
        boolean flag = false;
        if (onlyOnce) {
            String date = tvNoticeDate.getText().toString().trim();
            if (date.contains("-")) {
                String[] dateInfoStr = date.split("-");
                defaultYear = Integer.parseInt(dateInfoStr[0]);
                defaultMonth = Integer.parseInt(dateInfoStr[1]) - 1;
                defaultDay = Integer.parseInt(dateInfoStr[2]);
            }
            String time = tvNoticeTime.getText().toString().trim();
            if (time.contains(":")) {
                String[] timeInfoStr = time.split(":");
                defaulrHourOfDay = Integer.parseInt(timeInfoStr[0]);
                defaultMinute = Integer.parseInt(timeInfoStr[1]);
            }
            Calendar nowCalendar = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            calendar.set(defaultYear, defaultMonth, defaultDay, defaulrHourOfDay, defaultMinute, 0);
            int tag = calendar.compareTo(nowCalendar);
            if (onlyOnce && tag == -1) {
                flag = true;
            }
        }
        return flag;
    }
    
    /**
     * Weekly picker. Its tag is the 0-based weekday index, the same as changeUIByNoticeType sets.
     */
    public void showOneceWeekDialog() {
        new AlertDialog.Builder(this).setItems(dayOfWeeks,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tvNoticeDate.setText(dayOfWeeks[which]);
                    tvNoticeDate.setTag(which);
                }
            }).create().show();
    }
    
    /**
     * Monthly picker. Its tag is the 1-based day, so choosing the first entry stores 1.
     */
    public void showOneceMonthDialog() {
        new AlertDialog.Builder(this).setItems(dayOfMonth,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tvNoticeDate.setText(dayOfMonth[which]);
                    tvNoticeDate.setTag(which + 1);
                }
            }).create().show();
    }
    
    /**
     * Yearly picker seeded from the MM-dd text and the current year. Only the month and day of the
     * result are kept, zero-padded, and no past check applies.
     */
    private void showOneceYearDialog() {
        String date = tvNoticeDate.getText().toString().trim();
        if (date.contains("-")) {
            String[] dateInfoStr = date.split("-");
            defaultMonth = Integer.parseInt(dateInfoStr[0]) - 1;
            defaultDay = Integer.parseInt(dateInfoStr[1]);
        }
        Calendar nowCalendar = Calendar.getInstance();
        DatePickerDialog setOneceYearDialog = null;
        if (setOneceYearDialog == null) {
            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {
                    tvNoticeDate.setText(getDDigit(monthOfYear+1) + "-" + getDDigit(dayOfMonth));
                }
            };
            setOneceYearDialog = new CustomDatePickerDialog(this, onDateSetListener, nowCalendar.get(Calendar.YEAR), defaultMonth, defaultDay);
        }
        setOneceYearDialog.show();
    }

    // 绑定微博
    private String postBindweibo(String weiboUid, String accessToken) {
        // Posts the authorised account id and token with the session's M_AUTH and returns the raw
        // reply for postBindweiboTask to parse.
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "sina");
        map.put("id", weiboUid);
        map.put("token", accessToken);
        map.put("m_auth", Urls.M_AUTH);
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        // Form fields follow HashMap iteration order, which is not fixed. The same map-to-pairs
        // pattern is used by every post* method below.
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }
        return NetHelper.post(Urls.getBindweibo(), requestList);
    }

    // 相册夹
    private List<SelectAlbumView.Album> getSpaceNameList() {
        // Fetches the user's albums. It returns null for an empty reply or a non-zero error and an
        // empty list when there are no tags, and a null tagid becomes "". On a parse exception,
        // the albums read so far are returned.
        String jsonStr = NetHelper.getDateByHttpClient(Urls.getSpaceNameList());
        List<SelectAlbumView.Album> data = new ArrayList<SelectAlbumView.Album>();
        if (jsonStr != null && !jsonStr.equals("")) {
            try {
                JSONObject resultData = new JSONObject(jsonStr);
                int error = resultData.getInt("error");
                if (error == 0) {

                    JSONArray tagArr = resultData.getJSONObject("data").getJSONArray("taglist");
                    int num = tagArr.length();
                    for (int i = 0; i < num; i++) {
                        JSONObject temp = tagArr.getJSONObject(i);
                        SelectAlbumView.Album album = new SelectAlbumView.Album();
                        album.setTagname(temp.getString("tagname"));
                        album.setTagid(temp.isNull("tagid") ? "" : temp.getString("tagid"));
                        data.add(album);
                    }
                } else {
                    data = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            data = null;
        }
        return data;
    }
    
    /**
     * 获取好友列表数据
     */
    private List<Map<String, Object>> getFriendsData() {
        // Fetches family members into the maps used by the selection dialogs and the post*
        // methods. Each member starts unticked, with "ischeak" false. An empty reply gives null,
        // and a non-zero error gives an empty list.
        String jsonStr = NetHelper.getDateByHttpClient(Urls.getFamilymembers2("", "0"));
        
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        if (jsonStr != null && !jsonStr.equals("")) {
            try {
                JSONObject resultData = new JSONObject(jsonStr);
                int error = resultData.getInt("error");
                if (error == 0) {
                    JSONArray fmemberlist = resultData.getJSONObject("data").getJSONArray(
                            "fmemberlist");
                    int num = fmemberlist.length();
                    for (int i = 0; i < num; i++) {
                        JSONObject temp = fmemberlist.getJSONObject(i);
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("fuid", temp.getString("uid"));
                        item.put("fusername", temp.getString("username"));
                        item.put("fname", temp.getString("name"));
                        item.put("vipstatus", temp.getString("vipstatus"));
                        item.put("note", temp.getString("note"));
                        item.put("feeds",
                                !temp.isNull("feeds") ? temp.getString("feeds") : "0");
                        item.put("fmembers", temp.getString("fmembers"));
                        item.put("birthday", temp.getString("birthday"));
                        item.put("subscribe", !temp.isNull("subscribe") ? temp.getString("subscribe") : "0");
                        item.put("avatar", null);
                        // The avatar URL is switched to its "middle" variant by replacing the text
                        // "small".
                        item.put("favatar", temp.getString("avatar").replace("small", "middle"));
                        item.put("ischeak", false);
                        // Inserting at index 0 reverses the server order, so the last member in
                        // the reply comes first.
                        data.add(0, item);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Sends a private message without location to touid. postMessageTask uses it for reminder
     * notices.
     */
    private String postSendMessage(String touid, String msg) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("touid", touid);
        map.put("pmid", "");
        map.put("message", msg);
        map.put("lat", "");
        map.put("lng", "");
        map.put("address", "");
        map.put("come", "android");
        map.put("pmsubmit", "1");
        map.put("m_auth", Urls.M_AUTH);
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }
        return NetHelper.post(Urls.getSendMessage(), requestList);
    }

    /**
     * Reads data.picid from an upload reply. It gives -1 for null, empty, non-zero-error or
     * unparsable input.
     */
    private int getPicid(String jsonStr) {
        int picid = -1;
        if (jsonStr != null && !jsonStr.equals("")) {
            try {
                JSONObject resultData = new JSONObject(jsonStr);
                int error = resultData.getInt("error");
                if (error == 0) {
                    picid = resultData.getJSONObject("data").getInt("picid");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        return picid;
    }

    /**
     * Works like getPicid, but reads data.soundid.
     */
    private int getSoundid(String jsonStr) {
        System.out.println(jsonStr);
        int soundid = -1;
        if (jsonStr != null && !jsonStr.equals("")) {
            try {
                JSONObject resultData = new JSONObject(jsonStr);
                int error = resultData.getInt("error");
                if (error == 0) {
                    soundid = resultData.getJSONObject("data").getInt("soundid");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        return soundid;
    }

    /**
     * Builds and posts the photo form. Picture ids are joined with '|', so [12, 34, 56] gives
     * "12|34|56", and ticked members are joined the same way. A relay sends the original photoid
     * instead of picids and goes to the relay endpoint.
     */
    private String postPhotoData(boolean isRelay, int soundid, List<Integer> ids) {
        Map<String, String> map = new HashMap<String, String>();
        String picids = "";
        if (ids != null && ids.size() > 0) {
            int i = 0;
            for (Integer id : ids) {
                if (i < ids.size() - 1) {
                    picids += id + "|";
                } else {
                    picids += id;
                }
                i++;
            }
        }
        String friends = "";
        if (friendlist != null && friendlist.size() > 0) {
            for (int i = 0; i < friendlist.size(); i++) {
                Map<String, Object> friend = friendlist.get(i);
                if ((Boolean) friend.get("ischeak")) {
                    friends += (String) friend.get("fuid") + "|";
                }
            }
        }
        // The trailing '|' is cut, so "a|b|" becomes "a|b". With nobody ticked, friends stays
        // empty.
        if (friends != null && friends.length() > 0) {
            friends = friends.substring(0, friends.length() - 1);
        }
        if (isRelay) {
            map.put("photoid", repostFeed.getId());//被转发贴子ID
        } else {
            map.put("picids", picids);// 图片id串 如：aaaaa|bbbbb|ccccc
            // Joining a topic adds topicid and also sends friend as "0"; otherwise friend is "1".
            if (configInfo.isJoinTopic()) {
                map.put("topicid", configInfo.getTopicid());
                MobclickAgent.onEvent(context, "jointopic");
            }
        }
        // Any soundid of 0 or below is sent as an empty value.
        map.put("soundid", soundid <= 0 ? "" : soundid + "");
        map.put("message", etEtDescription.getText().toString().trim());//描述
        map.put("friend", configInfo.isJoinTopic() ? "0" : "1");
        map.put("tags", tvTvAlbumName.getText().toString().trim());//相册标签串
        map.put("friends", friends);//好友ID串如：aaaaa|bbbbb|ccccc (多个好友]用|分开)
        map.put("lat", lat);//纬度经度（没有可为空）
        map.put("lng", lng);
        map.put("address", myLocStr);//地址（没有可为空）
        map.put("come", "android");
        map.put("makefeed", "1");//同步新鲜事
        map.put("makeweibo", ivSina.isSelected() ? "1" : "0");//是否同步新浪微博
        map.put("makeqqweibo", "0");//是否同步腾讯分享
        map.put("photosubmit", "1");
        map.put("m_auth", Urls.M_AUTH);
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }
        
        return isRelay ? NetHelper.post(Urls.getIssueRePhoto(), requestList) : NetHelper.post(Urls.getIssuePhoto(), requestList);
    }
    
    /**
     * Builds the diary form. A new diary's subject is the first 12 characters of the text, while a
     * relay sends the original blogid and subject.
     */
    private String postBlogData(boolean isRelay) {
        Map<String, String> map = new HashMap<String, String>();
        String friends = "";
        if (friendlist != null && friendlist.size() > 0) {
            for (int i = 0; i < friendlist.size(); i++) {
                Map<String, Object> friend = friendlist.get(i);
                if ((Boolean) friend.get("ischeak")) {
                    friends += (String) friend.get("fuid") + "|";
                }
            }
        }
        if (friends != null && friends.length() > 0) {
            friends = friends.substring(0, friends.length() - 1);
        }
        if (isRelay) {
            map.put("blogid", repostFeed.getId());
            map.put("subject", repostFeed.getSubject());
        } else {
            String subject = etEtDescription.getText().toString().trim();
            if (subject.length() > 12) {
                subject = subject.substring(0, 12);
            }
            map.put("subject", subject);
        }
        map.put("message", etEtDescription.getText().toString().trim());// 描述
        map.put("picids", "");
        map.put("friend", "1");
        map.put("tags", tvTvAlbumName.getText().toString().trim());// 相冊標籤串
        map.put("friends", friends);// 好友ID串如：aaaaa|bbbbb|ccccc (多個好友]用|分開)
        map.put("lat", lat);// 緯度經度（沒有可為空）
        map.put("lng", lng);
        map.put("address", myLocStr);// 地址（沒有可為空）
        map.put("come", "android");
        map.put("makefeed", "1");// 同步新鮮事
        map.put("makeweibo", ivSina.isSelected() ? "1" : "0");// 是否同步新浪微博
        map.put("makeqqweibo", "0");// 是否同步騰訊分享
        map.put("blogsubmit", "1");
        map.put("m_auth", Urls.M_AUTH);
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }

        return isRelay ? NetHelper.post(Urls.getIssueReBlog(), requestList) : NetHelper.post(Urls.getIssueBlog(), requestList);
    }
    
    /**
     * Letter form addressed to fuid, which showSingleFriendDialog sets or which comes from the
     * relay Intent.
     */
    private String postSendMessage() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("touid", fuid);//家人编号
        map.put("pmid", "");//编号id(没有可为空)
        map.put("message", etEtDescription.getText().toString().trim());
        map.put("lat", "");//纬度经度（没有可为空）
        map.put("lng", "");
        map.put("address", "");//地址（没有可为空）
        map.put("come", "android");
        map.put("pmsubmit", "1");//私信提交动作
        map.put("m_auth", Urls.M_AUTH);
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }
        return NetHelper.post(Urls.getSendMessage(), requestList);
    }

    /**
     * Event form. New events send myLocStr and class "1"; relays forward the original location,
     * class and detail. picIdStr is the single uploaded picture id or empty.
     */
    private String postEventData(boolean isRelay, String picIdStr) {
        Map<String, String> map = new HashMap<String, String>();
        String friends = "";
        if (friendlist != null && friendlist.size() > 0) {
            for (int i = 0; i < friendlist.size(); i++) {
                Map<String, Object> friend = friendlist.get(i);
                if ((Boolean) friend.get("ischeak")) {
                    friends += (String) friend.get("fuid") + "|";
                }
            }
        }
        if (friends != null && friends.length() > 0) {
            friends = friends.substring(0, friends.length() - 1);
        }
        if (isRelay) {
            map.put("eventid", repostFeed.getId());
            map.put("location", repostFeed.getLocation());// 地点
            map.put("classid", repostFeed.getClassid());// 活动类别标题
            map.put("detail", repostFeed.getDetail());// 活动简介
        } else {
            map.put("location", myLocStr);// 地点
            map.put("classid", "1");// 活动类别标题
            map.put("detail", etEtActName.getText().toString().trim());// 活动简介
        }
        map.put("title", etEtActName.getText().toString().trim());// 活动名称
        map.put("starttime", etEtActTime.getText().toString().trim());// 开始时间
        map.put("picids", picIdStr);// 图片id单个
        map.put("friend", "1");
        map.put("tags", tvTvAlbumName.getText().toString().trim());// 相册标签串
        map.put("friends", friends);// 好友ID串如：aaaaa|bbbbb|ccccc (多个好友]用|分开)
        map.put("lat", lat);// 纬度经度（没有可为空）
        map.put("lng", lng);
        map.put("address", myLocStr);// 地址（没有可为空）
        map.put("come", "android");
        map.put("makefeed", "1");// 同步新鲜事
        map.put("makeweibo", ivSina.isSelected() ? "1" : "0");// 是否同步新浪微博
        map.put("makeqqweibo", "0");// 是否同步腾讯分享
        map.put("eventsubmit", "1");
        map.put("m_auth", Urls.M_AUTH);
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }

        return isRelay ? NetHelper.post(Urls.getIssueReEvent(), requestList) : NetHelper.post(Urls.getIssueEvent(), requestList);
    }
    
    /**
     * Video form that reuses the event boxes: etEtActTime holds the video URL and etEtActName the
     * message, as changeUI(4) shows those boxes.
     */
    private String postVideoData(boolean isRelay) {
        Map<String, String> map = new HashMap<String, String>();
        String friends = "";
        if (friendlist != null && friendlist.size() > 0) {
            for (int i = 0; i < friendlist.size(); i++) {
                Map<String, Object> friend = friendlist.get(i);
                if ((Boolean) friend.get("ischeak")) {
                    friends += (String) friend.get("fuid") + "|";
                }
            }
        }
        if (friends.length() > 0) {
            friends = friends.substring(0, friends.length() - 1);
        }
        if (isRelay) {
            map.put("videoid", repostFeed.getId());
        }
        map.put("videourl", etEtActTime.getText().toString().trim());// 视频路径/URL
        map.put("message", etEtActName.getText().toString().trim());// 我的感受
        map.put("picids", "");
        map.put("friend", "1");
        map.put("tags", tvTvAlbumName.getText().toString().trim());// 相册标签串
        map.put("friends", friends);// 好友ID如：aaaaa|bbbbb|ccccc 多个好友都好
        map.put("lat", lat);// 纬度经度（没有可为空）
        map.put("lng", lng);
        map.put("address", myLocStr);// 地址（没有可为空）
        map.put("come", "android");
        map.put("makefeed", "1");// 同步新鲜事
        map.put("makeweibo", ivSina.isSelected() ? "1" : "0");// 是否同步新浪微博
        map.put("makeqqweibo", "0");// 是否同步腾讯分享
        map.put("videosubmit", "1");
        map.put("m_auth", Urls.M_AUTH);
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }
        return isRelay ? NetHelper.post(Urls.getIssueReVideo(), requestList) : NetHelper.post(Urls.getIssueVideo(), requestList);
    }
    
    
    /**
     * Reminder form. wday and day both carry tvNoticeDate's tag, so one value is the weekday index
     * or the day of month depending on the repeat type, and "0" when untagged. A relay sends an
     * empty id and subject.
     */
    private String postNoticeData(boolean isRelay) {
        Map<String, String> map = new HashMap<String, String>();
        String friends = "";
        if (friendlist != null && friendlist.size() > 0) {
            for (int i = 0; i < friendlist.size(); i++) {
                Map<String, Object> friend = friendlist.get(i);
                if ((Boolean) friend.get("ischeak")) {
                    friends += (String) friend.get("fuid") + "|";
                }
            }
        }
        if (!friends.equals("") && friends.length()>1) {
            friends = friends.substring(0, friends.length() - 1);
        }
        if (isRelay) {
            map.put("id", "");//贴子ID
            map.put("subject", "");
        } else {
            String subject = etEtDescription.getText().toString().trim();
            map.put("subject", subject);
        }
        map.put("time", tvNoticeTime.getText().toString().trim());//时间（字符串）
        Integer tag = (Integer)tvNoticeType.getTag();
        map.put("repeatday", tag != null ? (tag + "") : "0");//是否重复（0为否1按天2按周3按月4按年）
        map.put("date", tvNoticeDate.getText().toString().trim());//日期（字符串）
        Integer tag2 = (Integer)tvNoticeDate.getTag();
        map.put("wday", tag2 != null ? (tag2 + "") : "0");
        map.put("day", tag2 != null ? (tag2 + "") : "0");
        map.put("friends", friends);// 提醒好友ID（好友ID串如：aaaaa|bbbbb|ccccc 多个好友都好）
        map.put("calendarsubmit", "1");
        map.put("m_auth", Urls.M_AUTH);
        List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = map.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }
        return isRelay ? NetHelper.post(Urls.getIssueReAlarm(), requestList) : NetHelper.post(Urls.getIssueAlarm(), requestList);
    }

    
    /**
     * Loads family members off the UI thread and stores them in friendlist on the UI thread. A
     * null result from an empty reply keeps the old value and shows a network toast.
     */
    class GetFriendsListTask extends AsyncTask<Object, Object, String> {
        List<Map<String, Object>> tempList;
    
        @Override
        protected String doInBackground(Object... params) {
            tempList = getFriendsData();
            return null;
        }
    
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Empty and non-empty lists are both stored, so an empty result makes the person rows
            // show the invitation.
            if (tempList != null && tempList.size() > 0) {
                friendlist = tempList;
            } else if (tempList != null){
                friendlist = tempList;
            } else {
                TipsUtil.showNetToast(PublishActivity.this);
            }
        }
    
    }
    
    /**
     * Loads albums. On success it fills albumNames, marks the album matching the shown name as
     * default, stores each tag id under uid + name for UploadDataTask, and hands the list to
     * selectAlbumView.
     */
    class GetSpaceNameListTask extends AsyncTask<Object, Object, String>{
        @Override
        protected String doInBackground(Object... params) {
            albumList = getSpaceNameList();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty list changes nothing and shows no toast. Only null, which means a failed
            // fetch, shows the network toast.
            if (albumList != null && albumList.size() > 0) {
                albumNames = new String[albumList.size()];
                int i = 0;
                for (SelectAlbumView.Album album : albumList) {
                    albumNames[i] = album.getTagname();
                    String albumName = (String)tvTvAlbumName.getText();
                    if (albumName.equals(album.getTagname())) {
                        album.setDefault(true);
                    }
                    SharedPreferences.Editor editor = share.edit();
                    // This is the key UploadDataTask.onPreExecute reads to turn the chosen album
                    // name into a tag id.
                    editor.putString(UserInfo.getInstance(context).getUid() + albumNames[i], album.getTagid());
                    editor.commit();
                    i++;
                }
                selectAlbumView.setAlbums(albumList);
            } else if (albumList == null) {
                TipsUtil.showNetToast(PublishActivity.this);
            }
        }
    }
   
    /**
     * Binds the authorised account while a loading dialog shows. Success turns ivSina on and
     * records the bind in UserInfo, and any failure turns it off.
     */
    class postBindweiboTask extends AsyncTask<Integer, Integer, String> {
        String weiboUid;
        String accessToken;
        String jsonStr;

        public postBindweiboTask(String weiboUid, String accessToken) {
            this.weiboUid = weiboUid;
            this.accessToken = accessToken;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            jsonStr = postBindweibo(weiboUid, accessToken);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            hideLoadingDialog();
            if (jsonStr == null || "".equals(jsonStr.trim())) {
                ivSina.setSelected(false);
                TipsUtil.showUploadFailToast(PublishActivity.this);
                return;
            }
            try {
                JSONObject result = new JSONObject(jsonStr);
                if (result.getInt("error") == 0) {
                    ivSina.setSelected(true);
                    UserInfo.getInstance(PublishActivity.this).setIsSinaBind("1");
                    ToastUtil.show(PublishActivity.this, "绑定微博成功");
                } else {
                    ivSina.setSelected(false);
                    ToastUtil.show(PublishActivity.this, result.getString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Single-choice album list with nothing preselected. A choice shows the name and saves it per
     * user as the default album that initView restores.
     */
    public void showAlbumsDialog() {
        AlertDialog albumsDialog = new AlertDialog.Builder(PublishActivity.this)
            .setTitle(R.string.dialog_title_spacelist)
            .setSingleChoiceItems(albumNames, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tvTvAlbumName.setText(albumNames[which]);
                    share.edit().putString(UserInfo.getInstance(context).getUid() + "default_album", albumNames[which]).commit();
                    dialog.dismiss();
                }
            }).setNeutralButton(R.string.dialog_button_close, null).create();
        albumsDialog.show();
    }
    

    /**
     * Multi-select over friendlist, starting from the current ticks. Each toggle is written into
     * friendlist at once, so a cancelled dialog keeps the toggles.
     */
    public void showFriendsDialog() {
        String[] friends = new String[friendlist.size()];
        boolean[] cheakedItems = new boolean[friendlist.size()];
        int i = 0;
        for (Map<String, Object> map : friendlist) {
            friends[i] = (String) map.get("fname");
            cheakedItems[i] = (Boolean) map.get("ischeak");
            i++;
        }
        AlertDialog friendsDialog = new AlertDialog.Builder(PublishActivity.this).setTitle("选择家人")
                .setMultiChoiceItems(friends, cheakedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        friendlist.get(which).put("ischeak", isChecked);
                    }
                }).setPositiveButton(R.string.dialog_button_sure, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fnames = ""; 
                        for (int j = 0 ; j < friendlist.size(); j++) {
                            if ((Boolean)friendlist.get(j).get("ischeak")) {
                                fnames += (String)friendlist.get(j).get("fname") + ",";
                            }
                        }
                        // Drops the trailing comma, so "A,B," becomes "A,B".
                        if (fnames.length() > 1) {
                            fnames = fnames.substring(0, fnames.length()-1);
                        }
                        
                        // Confirming writes the ticked names into the label for the current type,
                        // or a default text for that type when nobody is ticked.
                        if (pubIdType.contains("calendar")) {
                            tvNoticePerson.setText(fnames.equals("") ? getString(R.string.also_remind_person) : fnames);
                        } else if (pubIdType.contains("photoid")) {
                            tvTvPerson.setText(fnames.equals("") ? getString(R.string.photo_of_anyone) : fnames);
                        } else {
                            tvTvPerson.setText(fnames.equals("") ? getString(R.string.together_with_me_person) : fnames);
                        }
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, null).show();
        friendsDialog.show();
    }
    
    /**
     * Shown when the member list is empty; the positive button opens MoreInviteActivity.
     */
    public void showNoFriendTips() {
        Dialog dialog = new AlertDialog.Builder(PublishActivity.this)
        .setTitle("您还没有家人，现在就去邀请吧！")
        .setPositiveButton("邀请", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, MoreInviteActivity.class);
                startActivity(intent);
            }
        })
        .setNegativeButton("不了", null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Picks the single letter recipient. It sets fuid and fname and replaces the name chip.
     */
    public void showSingleFriendDialog() {
        String[] friends = new String[friendlist.size()];
        int i = 0;
        for (Map<String, Object> map : friendlist) {
            friends[i] = (String) map.get("fname");
            i++;
        }
        
        AlertDialog SingleFriendDialog = new AlertDialog.Builder(PublishActivity.this)
        .setTitle("选择家人")
            .setSingleChoiceItems(friends, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    fuid = (String)friendlist.get(which).get("fuid");
                    fname = (String)friendlist.get(which).get("fname");
                    View view = LayoutInflater.from(PublishActivity.this).inflate(R.layout.publish_name_item, null);
                    TextView tvMsgToName = (TextView) view.findViewById(R.id.tvMsgToName);
                    tvMsgToName.setText(fname);
                    llLlLetterNames.removeAllViews();
                    llLlLetterNames.addView(view);
                    dialog.dismiss();
                }
            }).setNeutralButton(R.string.dialog_button_close, null).create();
        SingleFriendDialog.show();
    }
    
    /**
     * 0,普通照片,1日记，2私信，3活动，4视频,5我想说,,6转发,7提醒
     * @param tag 类型
     */
    public void changeUI(int tag) {
        // First resets the shared views, then sets pubIdType, the title and the visible panels for
        // the tag. -1 is the multi-photo layout, and 0 and -1 share the tag<=0 branch. The left
        // panel is 135 dp tall for most types and 230 dp for event and video, which show the extra
        // name and time boxes.
        llLlLeftContent.setVisibility(View.VISIBLE);
        llShare.setVisibility(View.VISIBLE);
        tvTvAlbumName.setVisibility(View.VISIBLE);
        llImageShow.setVisibility(View.GONE);
        
        llNoticePerson.setVisibility(View.GONE);
        llBelow2.setVisibility(View.GONE);
        if (tag<=0) {
            if (tag == 0){
                tvTvAlbumName.setVisibility(View.GONE);
                pubIdType = "photoid";
                tvTvTitle.setText(getResources().getString(R.string.pulish_pic_txt));
            } else {
                tvTvAlbumName.setVisibility(View.GONE);
                pubIdType = "multiphotoid";
                tvTvTitle.setText(getResources().getString(R.string.pulish_multipic_txt));
            }
            llLlActivity.setVisibility(View.GONE);
            etEtActName.setVisibility(View.GONE);
            etEtActTime.setVisibility(View.GONE);
            hsLetterNames.setVisibility(View.GONE);
            llLlLetterNames.setVisibility(View.GONE);
            llImage.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.VISIBLE);
            llBelow.setVisibility(View.VISIBLE);
            llShare.setVisibility(View.VISIBLE);
            llImageShow.setVisibility(View.VISIBLE);
            tvTvPerson.setText(R.string.photo_of_anyone);
            DisplayUtil.alignGalleryToLeft(context, llLlLetterNames, gallery, DisplayUtil.dip2px(context, 66), DisplayUtil.dip2px(context, 8));
            ViewGroup.LayoutParams lp = llLlLeftContent.getLayoutParams();
            lp.height = DisplayUtil.dip2px(this, 135);
            llLlLeftContent.setLayoutParams(lp);
        } else if (tag == 1) {
            pubIdType = "blogid";
            tvTvTitle.setText(getResources().getString(R.string.pulish_note_txt));
            tvTvAlbumName.setVisibility(View.GONE);
            llLlActivity.setVisibility(View.GONE);;
            etEtActName.setVisibility(View.GONE);
            etEtActTime.setVisibility(View.GONE);
            hsLetterNames.setVisibility(View.GONE);
            llLlLetterNames.setVisibility(View.GONE);
            llImage.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.GONE);
            llBelow.setVisibility(View.VISIBLE);
            llShare.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = llLlLeftContent.getLayoutParams();
            lp.height = DisplayUtil.dip2px(this, 135);
            llLlLeftContent.setLayoutParams(lp);
        } else if (tag == 2) {
            pubIdType = "letterid";
            tvTvTitle.setText(getResources().getString(R.string.pulish_letter_txt));
            tvTvAlbumName.setVisibility(View.GONE);
            llLlActivity.setVisibility(View.GONE);;
            etEtActName.setVisibility(View.GONE);
            etEtActTime.setVisibility(View.GONE);
            hsLetterNames.setVisibility(View.VISIBLE);
            llLlLetterNames.setVisibility(View.VISIBLE);
            llImage.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.GONE);
            llBelow.setVisibility(View.GONE);
            // INVISIBLE keeps the share row's space while hiding it, so the layout does not shift
            // for letters.
            llShare.setVisibility(View.INVISIBLE);
        } else if (tag == 3) {
            pubIdType = "eventid";
            tvTvTitle.setText(getResources().getString(R.string.pulish_activity_txt));
            tvTvPerson.setText("提醒谁参加...");
            tvTvLoction.setText("地点...");
            llLlActivity.setVisibility(View.VISIBLE);
            etEtActName.setVisibility(View.VISIBLE);
            etEtActTime.setVisibility(View.VISIBLE);
            hsLetterNames.setVisibility(View.GONE);
            llLlLetterNames.setVisibility(View.GONE);
            llImage.setVisibility(View.GONE);
            gallery.setVisibility(View.GONE);
            llBelow.setVisibility(View.VISIBLE);
            llShare.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = llLlLeftContent.getLayoutParams();
            lp.height = DisplayUtil.dip2px(this, 230);
            llLlLeftContent.setLayoutParams(lp);
        } else if (tag == 4) {
            pubIdType = "videoid";
            tvTvTitle.setText(getResources().getString(R.string.pulish_video_txt));
            llLlActivity.setVisibility(View.VISIBLE);
            etEtActName.setVisibility(View.VISIBLE);
            etEtActTime.setVisibility(View.VISIBLE);
            hsLetterNames.setVisibility(View.GONE);
            llLlLetterNames.setVisibility(View.GONE);
            llImage.setVisibility(View.GONE);
            gallery.setVisibility(View.GONE);
            llBelow.setVisibility(View.VISIBLE);
            llShare.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = llLlLeftContent.getLayoutParams();
            lp.height = DisplayUtil.dip2px(this, 230);
            llLlLeftContent.setLayoutParams(lp);
        } else if (tag == 5) {
            pubIdType = "iwantsayid";
            tvTvTitle.setText(getResources().getString(R.string.i_want_say_txt));
            tvTvAlbumName.setVisibility(View.GONE);
            // iwantsay posts hide the whole left panel and the share row.
            llLlLeftContent.setVisibility(View.GONE);
            gallery.setVisibility(View.GONE);
            llShare.setVisibility(View.GONE);
        } else if (tag == 6) {
            // Relays reuse the original type string, so later contains checks route them to the
            // same post* method with isRelay set.
            pubIdType = reIdType;
            tvTvTitle.setText(getResources().getString(R.string.repulish_txt));
            llLlActivity.setVisibility(View.GONE);
            etEtActName.setVisibility(View.GONE);
            etEtActTime.setVisibility(View.GONE);
            hsLetterNames.setVisibility(View.GONE);
            llLlLetterNames.setVisibility(View.GONE);
            llImage.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.GONE);
            llBelow.setVisibility(View.GONE);
            llShare.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = llLlLeftContent.getLayoutParams();
            lp.height = DisplayUtil.dip2px(this, 135);
            llLlLeftContent.setLayoutParams(lp);
        } else if (tag == 7) {
            pubIdType = "calendar";
            tvTvTitle.setText(getResources().getString(R.string.add_notice));
            etEtDescription.setHint(getResources().getString(R.string.record_what_you_want_to_do));
            // A new reminder starts at the current date and time; the month gets +1 because
            // Calendar months are 0-based.
            Calendar nowCalendar = Calendar.getInstance();
            int year = nowCalendar.get(Calendar.YEAR);
            int month = nowCalendar.get(Calendar.MONTH);
            int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
            int hour = nowCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = nowCalendar.get(Calendar.MINUTE);
            tvNoticeDate.setText(year + "-" +  getDDigit(month + 1) + "-" +  getDDigit(day));
            tvNoticeTime.setText(getDDigit(hour) + ":" + getDDigit(minute));
            tvTvAlbumName.setVisibility(View.GONE);
            llLlActivity.setVisibility(View.GONE);;
            etEtActName.setVisibility(View.GONE);
            etEtActTime.setVisibility(View.GONE);
            hsLetterNames.setVisibility(View.GONE);
            llLlLetterNames.setVisibility(View.GONE);
            llNoticePerson.setVisibility(View.VISIBLE);
            llImage.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.GONE);
            llBelow.setVisibility(View.GONE);
            llBelow2.setVisibility(View.VISIBLE);
            llShare.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams lp = llLlLeftContent.getLayoutParams();
            lp.height = DisplayUtil.dip2px(this, 135);
            llLlLeftContent.setLayoutParams(lp);
        }
    }
    
    /**
     * Takes one picture from the shared picker, caches it to a file and appends the path to
     * photoUrls. In event mode the bitmap also becomes actBmp and is shown. A null bitmap is
     * ignored.
     */
    public void showPicSelectDialog() {
        showSelPhotoDialog(new BasePhotoActivity.OnPhotoListener() {
            @Override
            public void onDealPhoto(Bitmap bitmap) {
                if (bitmap == null) return;
                String path = FilesTool.cacheBMP(bitmap);
                if (photoUrls == null) {
                    photoUrls = new ArrayList<String>();
                }
                photoUrls.add(path);
                if (pubIdType.contains("eventid")) {
                    actBmp = bitmap;
                    ivActPhoto.setImageBitmap(actBmp);
                }
            }
        });
    }
    
    public void showPicMultiSelect() {
        // The chosen count is locPhotoInfos without the trailing tile; the picker gets the rest.
        // For example, 3 pictures plus the tile leave 9 - 3 = 6.
        selectPhotoWithMultiAlbum(MAX_PIC_COUNT, locPhotoInfos.size() - 1, new BasePhotoActivity.OnAlbumSelectListener() {
            @Override
            public void onMultiSelect(List<PhotoInfo> photoInfos) {
                for (PhotoInfo photoInfo : photoInfos) {
                    PublishLocalPhotoAdapter.LocPhotoInfo info = new PublishLocalPhotoAdapter.LocPhotoInfo();
                    info.setPath(photoInfo.getPath_absolute());
                    // Each picture goes just before the trailing tile and is appended to photoUrls
                    // in the same order, so both lists stay aligned. The adapter is refreshed
                    // after each insert.
                    locPhotoInfos.add(locPhotoInfos.size() - 1, info);
                    if (photoUrls == null) {
                        photoUrls = new ArrayList<String>();
                    }
                    photoUrls.add(photoInfo.getPath_absolute());
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Menu for a tapped picture. The first item opens the full-size viewer at this index; the
     * second deletes in multi-photo mode and returns to the photo editor in single-photo mode.
     */
    public void showPicClickMenu(final int picPos) {
        String[] items = {"查看大图", "返回继续编辑"};
        if (pubIdType.equals("multiphotoid")) {
            items = new String[] { "查看大图", "删除图片" };
        }
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(context, FeedDetailImageLocalActivity.class );
                    intent.putExtra("showIndex", picPos);
                    intent.putExtra("photoUrls", photoUrls); 
                    intent.putExtra("instagram", insta);
                    intent.putExtra("AudioPhoto", audioPhoto);
                    startActivity(intent);
                    overridePendingTransition( R.anim.zoom_enter, R.anim.zoom_exit );
                } else if (which == 1) {
                    if (pubIdType.equals("multiphotoid")) {
                        delMultiPhoto(picPos);
                    } else {
                        Intent intent = new Intent(context, PhotoEditorActivity.class);
                        intent.putExtra("AudioPhoto", audioPhoto);
                        startActivity(intent);
                        // super.finish() skips this class's finish(), so no
                        // PhotoEditor_finish_action broadcast goes out just after the editor was
                        // started.
                        PublishActivity.super.finish();
                    }
                }
            }
        }).create().show();
    }
    
    /**
     * Menu for the RECORD tile. Without a recording only the record item exists, at index 0, and
     * it opens the editor. With a recording, index 1 plays it or, while it is playing, stops it.
     */
    public void showRecordBtnClickMenu() {
        String[] items = { "返回编辑", "播放录音" };
        if (audioPhoto != null && !audioPhoto.getAudioPath().equals("")) {
            if (audioPhoto.isPlaying()) {
                items = new String[] { "返回编辑", "暂停播放" };
            }
        } else {
            items = new String[] { "去录音" };
        }
        new AlertDialog.Builder(this).setItems(items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(context, PhotoEditorActivity.class);
                            intent.putExtra("AudioPhoto", audioPhoto);
                            startActivity(intent);
                            PublishActivity.super.finish();
                        } else if (which == 1) {
                            // The playing flag is cleared by both completion callbacks, so the
                            // next menu offers play again.
                            if (!audioPhoto.isPlaying()) {
                                audioPhoto.setPlaying(true);
                                SoundPlayer.getInstance().playMusic(
                                        audioPhoto.getAudioPath(),
                                        new SoundPlayer.OnCompleteItf() {
                                            
                                            @Override
                                            public void OnUnComplete() {
                                                audioPhoto.setPlaying(false);
                                                
                                            }
                                            
                                            @Override
                                            public void OnPreStart(int duration) {
                                                
                                            }
                                            
                                            @Override
                                            public void OnComplete() {
                                                audioPhoto.setPlaying(false);
                                            }
                                        });
                            } else {
                                audioPhoto.setPlaying(false);
                                SoundPlayer.getInstance().stop();
                            }
                        }
                    }
                }).create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Stores the chosen place name and coordinates; the label prefix depends on whether this
        // is an event. Coordinates fall back to fixed defaults when the extras are missing and are
        // kept as Double.toString text.
        if (requestCode == LOCATION && data != null) {
            myLocStr = data.getStringExtra("name");
            if (pubIdType.contains("eventid")) {
                tvTvLoction.setText("地点：" + myLocStr);
            } else {
                tvTvLoction.setText("我在：" + myLocStr);
            }
            double latitude = data.getDoubleExtra("lat", 23.4516324);
            double longitude = data.getDoubleExtra("lon", 113.239452);
            lat = new StringBuilder().append(latitude).toString();
            lng = new StringBuilder().append(longitude).toString();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 发送内容发送中通知
     */
    public void sendUploadNotification() {
        // Posts the in-progress notification under tag "tag" and id 1. If building it throws, a
        // toast is shown instead.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification nf = new Notification(R.drawable.icon_upload, "内容发送中...", System.currentTimeMillis());

            nf.setLatestEventInfo(this, "内容发送中...", "内容发送中...", null);

            nf.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.notify("tag", 1, nf);
        } catch (Exception e) {
            ToastUtil.show(this, "发送中...");
        }
    }

    /**
     * 发送完成通知
     */
    public void sendFinishNotification() {
        try {
            // Posts the finished notification under the same tag and id, which replaces the
            // in-progress one, and then cancels it right away, so the notification does not stay.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification nf = new Notification(R.drawable.icon_ok, "发送完成", System.currentTimeMillis());

            nf.setLatestEventInfo(this, "发送完成", "发送完成", null);

            nf.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.notify("tag", 1, nf);
            nm.cancel("tag", 1);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // The back key is consumed and handled like the back button through dealReturnKey; other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dealReturnKey();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    
    /**
     * Exit menu whose items depend on isPhoto and on whether the post was opened from the draft
     * box. A normal photo post offers 0 edit, 1 save with a toast and 2 cancel; other types offer
     * 0 save and 1 cancel. From the draft box the save item is gone, and choosing cancel saves the
     * draft again without a toast before finishing.
     */
    public void showReturnMenu(final DraftBoxModel draftBoxModel, boolean isPhoto) {
        String[] items = { "保存至草稿箱", "取消发布" };
        if (isPhoto) {
            items = new String[] { "返回编辑", "保存至草稿箱", "取消发布" };
        }
        if (configInfo.isFromDraftBox()) {
            items = new String[] { "取消发布" };
            if (isPhoto) {
                items = new String[] { "返回编辑", "取消发布" };
            }
            new AlertDialog.Builder(this).setItems(items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The isPhoto checks come first, so index 0 means edit for photos but
                            // cancel for other types.
                            if (which == 0 && isPhoto) {
                                String subject = etEtDescription.getText().toString().trim();
                                audioPhoto.setPhotoDes(subject);
                                Intent intent = new Intent(context, PhotoEditorActivity.class);
                                intent.putExtra("AudioPhoto", audioPhoto);
                                startActivity(intent);
                                PublishActivity.super.finish();
                            } else if (which == 1 && isPhoto || which == 0) {
                                // From the draft box, cancel is the only non-edit item, and it
                                // re-saves without a toast.
                                saveToDraftBox(draftBoxModel, false);
                                finish();
                            }
                        }
                    }).create().show();
        } else {
            new AlertDialog.Builder(this).setItems(items,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Going back to the editor first copies the current description into
                    // audioPhoto, so the editor gets the latest text.
                    if (which == 0 && isPhoto) {
                        String subject = etEtDescription.getText().toString().trim();
                        audioPhoto.setPhotoDes(subject);
                        Intent intent = new Intent(context, PhotoEditorActivity.class);
                        intent.putExtra("AudioPhoto", audioPhoto);
                        startActivity(intent);
                        PublishActivity.super.finish();
                    } else if (which == 1 && isPhoto) {
                        saveToDraftBox(draftBoxModel, true);
                        finish();
                    } else if (which == 2 && isPhoto) {
                        finish();
                    } else if (which == 0 ) {
                        saveToDraftBox(draftBoxModel, true);
                        finish();
                    } else if (which == 1) {
                        finish();
                    }
                }
            }).create().show();
        }
    }
    /**
     * Relays close at once. Otherwise the visible input becomes a DraftBoxModel stamped with the
     * current Unix seconds. The exit menu appears only when there is text, event data or pictures;
     * otherwise the screen closes. Video input is not captured, so a video post always closes
     * directly.
     */
    public void dealReturnKey() {
        if ((reIdType != null) && (!reIdType.equals(""))) {
            finish();
        } else {
            boolean hasData = false;
            DraftBoxModel draftBoxModel = new DraftBoxModel();
            draftBoxModel.setIdType(pubIdType);
            draftBoxModel.setDateline((int) (new Date().getTime() / 1000));
            ArrayList<String> imageList = new ArrayList<String>();
            if (pubIdType.contains("eventid")) {//发活动
                String actName = etEtActName.getText().toString().trim();
                String actTime = etEtActTime.getText().toString().trim();
                if (!actName.equals("") || !actTime.equals("")) {
                    hasData = true;
                    draftBoxModel.setActName(actName);
                    draftBoxModel.setActTime(actTime);
                }
                // The event bitmap is written to a new timestamped file in the temp cache, so
                // setUI can reload the draft's image by path.
                if (actBmp != null) {
                    hasData = true;
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    String pathUrl =  FilesTool.TEMP_CACHE_PATH + format.format(new Date(System.currentTimeMillis())) + ".jpg!600";
                    imageList.add(pathUrl);
                    FilesTool.cacheBMP(actBmp, pathUrl);
                }
            } else if (!pubIdType.contains("videoid")) {//发日记，照片
                String subject = etEtDescription.getText().toString().trim();
                if (!subject.equals("")) {//发日记或照片
                    hasData = true;
                    draftBoxModel.setMessage(subject);
                }
                if (photoUrls != null && photoUrls.size() > 0) {
                    hasData = true;
                    for (String url : photoUrls) {
                        imageList.add(url);
                    }
                }
            }
            draftBoxModel.setImgList(imageList);
            draftBoxModel.setAudioPhoto(audioPhoto);
            if (hasData) {
                // Only an exact "photoid" counts as a photo here, so multi-photo posts get the
                // menu without the edit item.
                showReturnMenu(draftBoxModel, pubIdType.equals("photoid")? true: false);
            } else {
                finish();
            }
        }
    }
    
    /**
     * Loads this user's stored draft list, or a new one when none exists. It puts the draft first,
     * so the newest comes first, and saves under the key from DraftBoxList.getKey with the same
     * uid and 1 used for loading.
     */
    public void saveToDraftBox(DraftBoxModel draftBoxModel, boolean showTips) {
        DraftBoxList draftBoxList = (DraftBoxList) DataUtil.getDraftBoxList(getApplicationContext(), userInfo.getUid(), 1, false);
        if (draftBoxList == null) draftBoxList = new DraftBoxList();
        List<DraftBoxModel> mList = draftBoxList.getDraftBoxList();
        mList.add(0, draftBoxModel);
        DataUtil.saveObject(getApplicationContext(), draftBoxList, DraftBoxList.getKey(userInfo.getUid(), 1));
        if (showTips) {
            ToastUtil.show(getApplicationContext(), "保存成功");
        }
    }
    
    @Override
    protected void onDestroy() {
        // Closes the alarm database and stops sound. It then recycles every thumbnail in the
        // static recycleBitmaps and empties it, so bitmaps added by any instance are freed here.
        com.wu.family.alarm.database.Database.deactivate();
        SoundPlayer.getInstance().stop();
        for (int i = 0; i < recycleBitmaps.size(); i++) {
            Bitmap bitmap = recycleBitmaps.get(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } 
        recycleBitmaps.clear();
        
        System.gc();
        super.onDestroy();
    }
    public void onResume() {
        // Paired with onPause so that MobclickAgent records this page's session.
        super.onResume();
        MobclickAgent.onResume(this);
    }
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    public void finish() {
        // Each finish through this method broadcasts PhotoEditor_finish_action and then plays the
        // push-up exit animation. Code that has just opened the editor calls super.finish() to
        // skip the broadcast.
        sendBroadcast(new Intent( "PhotoEditor_finish_action" ));
        super.finish();
        overridePendingTransition( R.anim.alpha_keep, R.anim.push_up_out );
    }
}
