/*
 * Fetches a page of feed entries over HTTP and flattens each entry into a string-keyed map.
 * getListData2 picks the request URL by DataType and blocks until the reply string is back. It
 * parses the JSON, walks the date groups from the greatest key down and copies each entry's fields
 * into a HashMap. Typed objects for audio, comments and calendar data are added next to the plain
 * values. doImageUrlSuffix rewrites each image URL for that map from the entry's picture count and
 * idtype. Both methods are static and keep no state between calls.
 */
package com.wu.family.feed;

import com.wu.family.config.Urls;
import com.wu.family.model.AlarmModel;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.User;
import com.wu.family.model.UserComment;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.MapBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedDataUtil {
    /**
     * Selects the request: COLLECTION uses the love feed list URL, while ALL and PERSON use the
     * grouped-by-day feed with scope "wme" and "me".
     */
    public enum DataType{
        COLLECTION,ALL,PERSON
    }
    /**
     * Returns items in display order, or null when the reply is null or empty or its error field
     * is non-zero. A JSON failure part way through is only printed, and the items built so far are
     * returned. mDate and keyword reach only the grouped-by-day request; the collection request
     * ignores them.
     */
    public static List<Map<String, Object>> getListData2(
            DataType type, String uid, int page, String mDate, String keyword) {
        String jsonStr;
        if (type ==DataType.COLLECTION) {
            jsonStr = NetHelper.getDateByHttpClient(Urls
                    .getLoveFeedList(uid, page, "", "", "1", "1", "1"));
        } else {
            jsonStr = NetHelper.getDateByHttpClient(Urls.getFeedGroupByDay(
                    uid, type ==DataType.ALL ? "wme" : "me", page, "", mDate, "1", "1",
                    keyword));
        }
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        if (jsonStr != null && !jsonStr.equals("")) {
            try {
                JSONObject resultData = new JSONObject(jsonStr);
                // Error 0 means success. Any other value skips the parse and falls through to data
                // = null.
                if (resultData.getInt("error") == 0) {
                    JSONObject dataObj = resultData.getJSONObject("data");
                    Iterator<String> keys = dataObj.keys();
                    SortedSet<String> dateSet = new TreeSet<String>();
                    while (keys.hasNext()) {
                        dateSet.add(keys.next());
                    }
                    // The keys are sorted as plain strings in the TreeSet and copied to a list so
                    // they can be walked backwards. With keys a, b and c, the items of c come
                    // first, then b, then a.
                    List<String> dateList = new ArrayList<String>();
                    Iterator<String> iterator = dateSet.iterator();
                    String date;
                    while (iterator.hasNext()) {
                        date = iterator.next();
                        dateList.add(date);
                    }
                    // reverse
                    for (int index = dateList.size() - 1; index >= 0; index--) {
                        date = dateList.get(index);
                        JSONArray dateDataArr = dataObj.getJSONArray(date);
                        int num = dateDataArr.length();
                        for (int i = 0; i < num; i++) {
                            JSONObject temp = dateDataArr.getJSONObject(i);
                            Map<String, Object> item = new HashMap<String, Object>();
                            // Every item keeps its group key, so entries stay tied to their group
                            // after flattening.
                            item.put("date", date);
                            item.put("uid", JsonParse.getString("uid", temp));
                            item.put("username",
                                    JsonParse.getString("username", temp));
                            item.put("vipstatus",
                                    JsonParse.getString("vipstatus", temp));
                            // A missing dateline falls back to the current time, converted from
                            // milliseconds to seconds.
                            item.put(
                                    "dateline",
                                    temp.isNull("dateline") ? (int) (new Date()
                                            .getTime() / 1000) : temp
                                            .getInt("dateline"));
                            // Values such as issubscribe, mylove, lat and lng are stored as
                            // strings. picnum, dateline and commentnum are stored as Integers, so
                            // readers must cast to the matching type.
                            item.put("issubscribe", JsonParse.getInt(
                                    "issubscribe", temp) + "");
                            // picnum and idtype are read once and fed to each of the nine image
                            // URL rewrites below.
                            int picnum = JsonParse.getInt("picnum", temp);
                            String idtype = JsonParse.getString("idtype", temp);
                            item.put(
                                    "image_1",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_1",
                                                    temp), idtype, picnum));
                            item.put(
                                    "image_2",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_2",
                                                    temp), idtype, picnum));
                            item.put(
                                    "image_3",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_3",
                                                    temp), idtype, picnum));
                            item.put(
                                    "image_4",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_4",
                                                    temp), idtype, picnum));
                            item.put(
                                    "image_5",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_5",
                                                    temp), idtype, picnum));
                            item.put(
                                    "image_6",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_6",
                                                    temp), idtype, picnum));
                            item.put(
                                    "image_7",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_7",
                                                    temp), idtype, picnum));
                            item.put(
                                    "image_8",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_8",
                                                    temp), idtype, picnum));
                            item.put(
                                    "image_9",
                                    doImageUrlSuffix(
                                            JsonParse.getString("image_9",
                                                    temp), idtype, picnum));
                            item.put("id", JsonParse.getString("id", temp));
                            // The stored idtype defaults to calendar when null. The idtype passed
                            // to doImageUrlSuffix above comes from JsonParse.getString instead and
                            // may differ from it.
                            item.put("idtype",
                                    temp.isNull("idtype") ? "calendar" : temp
                                            .getString("idtype"));
                            item.put("fid", JsonParse.getString("fid", temp));
                            item.put("fuid", JsonParse.getString("fuid", temp));
                            item.put("fusername",
                                    JsonParse.getString("fusername", temp));
                            item.put("subject",
                                    JsonParse.getString("subject", temp));
                            item.put("message",
                                    JsonParse.getString("message", temp));
                            item.put("title", JsonParse.getString("title", temp));
                            item.put("replynum",
                                    JsonParse.getString("replynum", temp));
                            item.put("reblognum",
                                    JsonParse.getString("reblognum", temp));
                            item.put("love", JsonParse.getString("love", temp));
                            item.put(
                                    "lat",
                                    JsonParse.getLong("lat", temp) + "");
                            item.put(
                                    "lng",
                                    JsonParse.getLong("lng", temp) + "");
                            item.put("name", JsonParse.getString("name", temp));
                            item.put("location",
                                    JsonParse.getString("location", temp));
                            item.put("come", JsonParse.getString("come", temp));
                            item.put("picnum", JsonParse.getInt("picnum", temp));
                            item.put("note", JsonParse.getString("note", temp));
                            item.put("fname", JsonParse.getString("fname", temp));
                            item.put("mylove",
                                    JsonParse.getInt("mylove", temp) + "");
                            // base item
                            item.put("cuid", JsonParse.getString("cuid", temp));
                            item.put("cname", JsonParse.getString("cname", temp));
                            item.put("cavatar",
                                    JsonParse.getString("cavatar", temp));
                            item.put("cvipstatus",
                                    JsonParse.getString("cvipstatus", temp));
                            item.put("fsubject",
                                    JsonParse.getString("fsubject", temp));
                            item.put("fmessage",
                                    JsonParse.getString("fmessage", temp));
                            // avatar is left null and only the path is filled. Every occurrence of
                            // small in the URL becomes middle, so .../small/x.jpg turns into
                            // .../middle/x.jpg.
                            item.put("avatar", null);
                            item.put(
                                    "avatarPath",
                                    JsonParse.getString("avatar", temp).replace(
                                            "small", "middle"));

                            //audio
                            AudioPhoto audioPhoto = new AudioPhoto();
                            // The entry's own sound goes into a fresh AudioPhoto marked as not
                            // playing, so a play toggle starts from the stopped state.
                            audioPhoto.setAudioUrl(JsonParse.getString("soundurl", temp));
                            audioPhoto.setAudioTime(JsonParse.getLong("soundtime", temp));
                            audioPhoto.setPlaying(false);
                            item.put("AudioPhoto", audioPhoto);
                            
                            // tag
                            if (!temp.isNull("tag")
                                    && !temp.getString("tag").equals("[]")) {
                                JSONObject tag = temp.getJSONObject("tag");
                                item.put("tagid", tag.getInt("tagid") + "");
                                item.put("tagname", tag.getString("tagname"));
                            }
                            // comment
                            item.put("commentnum", 0);
                            if (!temp.isNull("comment")) {
                                JSONArray comments = temp
                                        .getJSONArray("comment");
                                int length = comments.length();
                                item.put("commentnum", length);
                                // Capacity leaves five spare slots beyond the current comments.
                                ArrayList<UserComment> userComments = new ArrayList<UserComment>(
                                        length + 5);
                                // Each comment is stored twice: as a UserComment in
                                // UserCommentList, and as flat keys suffixed with its index.
                                // Comment 0 gives authorid0, dateline0, message0 and authorname0.
                                for (int j = 0; j < length; j++) {
                                    JSONObject comment = comments
                                            .getJSONObject(j);
                                    UserComment userComment = new UserComment();
                                    // authorid, authorname, message and dateline use the throwing
                                    // getters. A comment without one of them throws a
                                    // JSONException, which ends the parse in the catch below with
                                    // the items gathered so far. cid and the sound fields go
                                    // through JsonParse instead.
                                    userComment.getUser().setUid(
                                            comment.getString("authorid"));
                                    userComment.getUser().setName(
                                            comment.getString("authorname"));
                                    userComment.setCid(JsonParse.getString(
                                            "cid", comment));
                                    userComment.setMessage(comment
                                            .getString("message"));
                                    userComment.setDateline(comment
                                            .getLong("dateline"));
                                    // 设置录音信息
                                    userComment.getAudio().setAudioId(JsonParse.getString("soundid", comment));
                                    userComment.getAudio().setAudioUrl(JsonParse.getString("soundurl", comment));
                                    // Comment sound length is read as a double and narrowed to
                                    // float, unlike the entry's soundtime, which is read as a
                                    // long.
                                    userComment.getAudio().setAudioTime((float)JsonParse.getDouble("soundtime", comment));
                                    
                                    
                                    // for comment listview
                                    item.put("authorid" + j,
                                            comment.getString("authorid"));
                                    // The flat dateline holds the text from TimeUtil.transTime,
                                    // while the UserComment keeps the raw long.
                                    item.put("dateline" + j, TimeUtil
                                            .transTime(comment
                                                    .getInt("dateline")));
                                    item.put("message" + j,
                                            comment.getString("message"));
                                    item.put("authorname" + j,
                                            comment.getString("authorname"));
                                    userComments.add(userComment);
                                }
                                item.put("UserCommentList", userComments);
                            }
                            // loveuser
                            if (!temp.isNull("loveuser")) {
                                // loveuser is read back as a string and reparsed into a list of
                                // MapBean.
                                List<MapBean> loveuserMap = JsonParse
                                        .parseToListMap(JsonParse.getString(
                                                "loveuser", temp));
                                item.put("loveuser", loveuserMap);

                            }
                            // calendarnum
                            item.put(
                                    "calendarnum",
                                    !temp.isNull("calendarnum") ? temp
                                            .getInt("calendarnum") + "" : "0");
                            // put calendar data

                            if (!temp.isNull("calendarinfo")) {
                                // Calendar data is stored twice, as a generic MapBean under
                                // calendarinfo and as a typed AlarmModel under AlarmModel. The
                                // fields read with getString below are required and throw if
                                // absent.
                                MapBean calendarinfo = JsonParse
                                        .parseToObjMap(temp
                                                .getJSONObject("calendarinfo"));
                                item.put("calendarinfo", calendarinfo);

                                AlarmModel model = new AlarmModel();
                                JSONObject calendarJObj = temp
                                        .getJSONObject("calendarinfo");

                                model.setAlarmid(calendarJObj.getString("id"));
                                // &nbsp; entities in the subject become plain spaces.
                                model.setSubject(calendarJObj.getString(
                                        "subject").replaceAll("&nbsp;", " "));
                                model.setTime(calendarJObj.getString("time"));
                                model.setYear(calendarJObj.getString("year"));
                                model.setMonth(calendarJObj.getString("month"));
                                model.setDay(calendarJObj.getString("day"));
                                model.setWday(calendarJObj.getString("wday"));
                                model.setUid(calendarJObj.getString("uid"));
                                model.setRepeatday(calendarJObj
                                        .getString("repeatday"));
                                model.setIdtype(calendarJObj
                                        .getString("idtype"));
                                JSONArray calendarto = JsonParse.getJSONArray(
                                        "calendarto", calendarJObj);
                                // Users are attached only for a non-empty calendarto array;
                                // otherwise setUserList is not called.
                                if (calendarto != null
                                        && calendarto.length() > 0) {
                                    ArrayList<User> users = new ArrayList<User>();
                                    for (int j = 0; j < calendarto.length(); j++) {
                                        JSONObject JObj = calendarto
                                                .getJSONObject(j);
                                        User user = new User();
                                        user.setUid(JsonParse.getString(
                                                "uid", JObj));
                                        user.setUsername(JsonParse.getString(
                                                "username", JObj));
                                        user.setName(JsonParse.getString("name",
                                                JObj));
                                        user.setAvatar(JsonParse.getString(
                                                "avatar", JObj));
                                        user.setVipstatus((JsonParse.getString(
                                                "vipstatus", JObj)));
                                        users.add(user);
                                    }
                                    model.setUserList(users);
                                }

                                item.put("AlarmModel", model);
                            }

                            data.add(item);
                        }
                    }
                    // A successful parse returns here, even with zero items.
                    return data;
                }
                // A non-zero error code is reported to the caller as null.
                data = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached with null after a non-zero error, or with the partial list after an
            // exception. If reading the error field itself throws, that list is still empty.
            return data;
        }
        // A null or empty reply returns null.
        return null;
    }
    public static String doImageUrlSuffix(String url,String idtype,int picnum) {
        if (url.startsWith("http://")) {
            if (url.contains("upaiyun")) {
                if (!url.contains("!600"))
                    url += "!600";
                // picnum above 1 is tested first, so a multi-picture photoid entry still gets
                // !190X190.
                if (picnum > 1)
                    url = url.replace("!600", "!190X190");
                else if (idtype.contains("photoid"))
                    url = url.replace("!600", "!210");
                else if (idtype.contains("comment"))
                    url = url.replace("!600", "!90X90");
                else
                    url = url.replace("!600", "!190X190");
            }
        }
        return url;
    }
}
