/*
 * Fetches the detail of one feed item, or one page of its comments, over HTTP and turns the JSON
 * reply into data the screens can show. getDataMap picks one of four parsers from idtype; each
 * builds its URL with Urls, downloads it with NetHelper, copies the server's error code and
 * message into the caller's DataInfo, and fills a HashMap of strings and lists only when the error
 * is 0. The four maps share keys such as id, subject, message, pic, repeatnum and loveuser, so a
 * caller can read them the same way whatever the item type. getCommentList maps each entry of the
 * reply's data array onto a UserComment and returns null on any failure.
 */
package com.wu.family.feed;

import com.wu.family.config.Urls;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.UserComment;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.MapBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state: every method is static and works only on its arguments and the downloaded reply.
 */
public class FeedDetailDataUtil {

	/**
	 * 动态详情
	 */
	public static Map<String, Object> getDataMap(String idtype, String uid,
			String id, Urls.DataInfo dataInfo) {
		Map<String, Object> map = null;
		// The checks use contains, not equals, and run in this order, so an idtype containing both
		// "photoid" and "blogid" goes to the photo parser. An idtype matching none of the four
		// returns null and leaves dataInfo untouched; a null idtype throws NullPointerException
		// here.
		if (idtype.contains("photoid")) {
			map = getPhotoContentMap(uid, id, dataInfo);
		} else if (idtype.contains("blogid")) {
			map = getBlogContentMap(uid, id, dataInfo);
		} else if (idtype.contains("videoid")) {
			map = getVideoContentMap(uid, id, dataInfo);
		}
		else if (idtype.contains("eventid")) {
			map = getEventContentMap(uid, id, dataInfo);
		}
		return map;
	}

	private static Map<String, Object> getPhotoContentMap(String uid,
			String id, Urls.DataInfo dataInfo) {
		String url = Urls.getPhotoDetail(uid, id);
		// A null or empty reply skips all parsing, so the method returns null and dataInfo keeps
		// whatever values it had before.
		String jsonStr = NetHelper.getDateByHttpClient(url);
		Map<String, Object> dataMap = null;

		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);

				// 状态信息
				int error = resultData.getInt("error");
				// The status is written before the error check so the caller still gets the
				// server's message when no map is built; if the "error" or "msg" key is missing,
				// the exception is caught below and dataInfo is only partly updated.
				dataInfo.error = error;
				dataInfo.msg = resultData.getString("msg");

				if (error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					// The map exists before any field is read, so a missing required key later on
					// (org.json getString and getInt throw JSONException) returns this partly
					// filled map rather than null.
					dataMap = new HashMap<String, Object>();
					// 封装数据

					dataMap.put("topicid",
							JsonParse.getString("topicid", jsonObj));
					// "id" holds the same value as the type-specific "photoid" key below; the
					// blog, video and event parsers fill "id" from their own id key, giving
					// callers one key for every type.
					dataMap.put("id", JsonParse.getString("photoid", jsonObj));

					// The int is turned into a string, so a value of 1 is stored as "1", and an
					// absent or JSON-null mylove becomes "".
					dataMap.put("mylove",
							jsonObj.isNull("mylove") ? "" : (new StringBuilder(
									String.valueOf(jsonObj.getInt("mylove")))
									.toString()));
					dataMap.put("photoid",
							jsonObj.isNull("photoid") ? "" : (jsonObj
									.getString("photoid")));
					dataMap.put("uid", jsonObj.getString("uid"));
					// Uses "username" when "name" is JSON null; the other three parsers require
					// "name".
					dataMap.put(
							"name",
							jsonObj.isNull("name") ? jsonObj
									.getString("username") : jsonObj
									.getString("name"));
					// String.replace swaps every literal "small", so ".../avatar_small.jpg"
					// becomes ".../avatar_middle.jpg".
					dataMap.put("avatar", jsonObj.getString("avatar").replace(
							"small", "middle"));
					dataMap.put("vipstatus", jsonObj.getString("vipstatus"));
					dataMap.put("note",
							jsonObj.isNull("note") ? "" : jsonObj
									.getString("note"));
					dataMap.put("dateline",
							TimeUtil.transTime(jsonObj.getInt("dateline")));
					dataMap.put("subject", jsonObj.getString("subject"));
					dataMap.put(
							"pic",
							jsonObj.isNull("pic") ? "" : jsonObj.getString(
									"pic").replaceAll(".ttp:", "http:")
									.replaceAll("jpg.*", "jpg!90X90"));
					dataMap.put("fid", jsonObj.getString("fid"));
					dataMap.put("fuid", jsonObj.getString("fuid"));
					dataMap.put("fname",
							jsonObj.isNull("fname") ? "" : jsonObj
									.getString("fname"));
					// The count comes from the photo-specific key "rephotonum" but is stored as
					// "repeatnum", the key the other parsers also use for reblognum, revideonum
					// and reeventnum.
					dataMap.put("repeatnum", jsonObj.getString("rephotonum"));
					dataMap.put("replynum", jsonObj.getString("replynum"));
					dataMap.put("love", jsonObj.getString("love"));
					dataMap.put("message", jsonObj.getString("message"));
					dataMap.put("lng", jsonObj.getString("lng"));
					dataMap.put("lat", jsonObj.getString("lat"));
					dataMap.put("address", jsonObj.getString("address"));
					dataMap.put("come",
							jsonObj.isNull("come") ? "" : jsonObj
									.getString("come"));

					// The same soundtime value is stored here as a double, while the AudioPhoto
					// below receives it through getLong.
					dataMap.put("soundtime",
							JsonParse.getDouble("soundtime", jsonObj));
					dataMap.put("soundurl",
							JsonParse.getString("soundurl", jsonObj));
					// Playback state starts false for every freshly parsed item.
					dataMap.put("isplaying", false);
					// 封装语音对象
					AudioPhoto audioPhoto = new AudioPhoto();
					audioPhoto.setAudioUrl(JsonParse.getString("soundurl",
							jsonObj));
					audioPhoto.setAudioTime(JsonParse.getLong("soundtime",
							jsonObj));
					dataMap.put("AudioPhoto", audioPhoto);

					// The tag is read only when its text starts with "{", meaning a JSON object;
					// an empty array "[]" or any other form is skipped, so tagid and tagname may
					// be absent from the map.
					if (!jsonObj.isNull("tag") && jsonObj.getString("tag").startsWith("{")) {
						JSONObject tag = jsonObj.getJSONObject("tag");
						dataMap.put("tagid", (new StringBuilder(String
								.valueOf(tag.getInt("tagid"))).toString()));
						dataMap.put("tagname", tag.getString("tagname"));
					}
					if (!jsonObj.isNull("piclist")) {
						JSONArray piclist = jsonObj.getJSONArray("piclist");
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						for (int j = 0; j < piclist.length(); j++) {
							JSONObject pic = piclist.getJSONObject(j);
							Map<String, String> item = new HashMap<String, String>();
							item.put("title", pic.getString("title"));
							item.put(
									"pic",
									pic.getString("pic")
											.replaceAll("!.*", "!600"));
							// Width and height are stored as strings, so this item map holds only
							// String values.
							item.put("width",
									(new StringBuilder(String.valueOf(pic
											.getInt("width"))).toString()));
							item.put("height",
									(new StringBuilder(String.valueOf(pic
											.getInt("height"))).toString()));
							list.add(item);
						}
						dataMap.put("piclist", list);
					}

					// 赢得口水的人
					if (!jsonObj.isNull("loveuser")) {
						// The loveuser value is turned back into JSON text and parsed by JsonParse
						// into a list of MapBean.
						List<MapBean> loveuserMap = JsonParse
								.parseToListMap(JsonParse.getString("loveuser",
										jsonObj));
						dataMap.put("loveuser", loveuserMap);
					}
				}
			} catch (Exception e) {
				// Whatever dataMap holds at this point is returned: null if the failure came
				// before the map was created, otherwise the fields filled so far.
				e.printStackTrace();
			}
		}
		return dataMap;
	}

	/**
	 * Follows the same fetch, status and parse steps as the photo parser, but requires "name" and
	 * "note" and adds "diaryPic" and a combined message.
	 */
	private static Map<String, Object> getBlogContentMap(String uid, String id,
			Urls.DataInfo dataInfo) {
		String url = Urls.getBlogDetail(uid, id);
		String jsonStr = NetHelper.getDateByHttpClient(url);
		System.out.println("i need : " + Urls.getBlogDetail(uid, id));
		Map<String, Object> dataMap = null;

		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);

				// 状态信息
				int error = resultData.getInt("error");
				dataInfo.error = error;
				dataInfo.msg = resultData.getString("msg");

				if (error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					dataMap = new HashMap<String, Object>();
					// 封装数据
 
					dataMap.put("topicid",
							JsonParse.getString("topicid", jsonObj));
					dataMap.put("id", JsonParse.getString("blogid", jsonObj));

					dataMap.put("mylove",
							jsonObj.isNull("mylove") ? "" : (new StringBuilder(
									String.valueOf(jsonObj.getInt("mylove")))
									.toString()));
					dataMap.put("blogid",
							jsonObj.isNull("blogid") ? "" : (jsonObj
									.getString("blogid")));
					dataMap.put("uid", jsonObj.getString("uid"));
					dataMap.put("name", jsonObj.getString("name"));
					dataMap.put("vipstatus", jsonObj.getString("vipstatus"));
					dataMap.put("avatar", jsonObj.getString("avatar").replace(
							"small", "middle"));
					dataMap.put("note", jsonObj.getString("note"));
					dataMap.put("dateline",
							TimeUtil.transTime(jsonObj.getInt("dateline")));
					dataMap.put("subject", jsonObj.getString("subject"));

					dataMap.put(
							"pic",
							jsonObj.isNull("pic") ? "" : jsonObj.getString(
									"pic").replaceAll(".ttp:", "http:")
									.replaceAll("jpg.*", "jpg!90X90"));
					// 全大图
					dataMap.put(
							"diaryPic",
							jsonObj.isNull("pic") ? "" : jsonObj.getString(
									"pic").replaceAll(".ttp:", "http:"));
					dataMap.put("fid", jsonObj.getString("fid"));
					dataMap.put("fuid", jsonObj.getString("fuid"));
					dataMap.put("fname",
							jsonObj.isNull("fname") ? "" : jsonObj
									.getString("fname"));
					// The blog's count key "reblognum" is stored under the shared "repeatnum" key.
					dataMap.put("repeatnum", jsonObj.getString("reblognum"));
					dataMap.put("replynum", jsonObj.getString("replynum"));
					dataMap.put("love", jsonObj.getString("love"));
					dataMap.put("message", jsonObj.getString("message"));
					dataMap.put("lng", jsonObj.getString("lng"));
					dataMap.put("lat", jsonObj.getString("lat"));
					dataMap.put("address", jsonObj.getString("address"));
					dataMap.put("come",
							jsonObj.isNull("come") ? "" : jsonObj
									.getString("come"));
					// Overwrites the "message" stored a few lines above with the message plus any
					// "fmessage" text, joined with no separator: "hi" and "ok" give "hiok".
					dataMap.put("message", jsonObj.getString("message")
							+ (jsonObj.isNull("fmessage") ? "" : jsonObj
									.getString("fmessage")));

					// Only the exact text "[]" is skipped; any other non-null tag is read as a
					// JSON object.
					if (!jsonObj.isNull("tag")
							&& !jsonObj.getString("tag").equals("[]")) {
						JSONObject tag = jsonObj.getJSONObject("tag");
						dataMap.put("tagid", (new StringBuilder(String
								.valueOf(tag.getInt("tagid"))).toString()));
						dataMap.put("tagname", tag.getString("tagname"));
					}

					// 赢得口水的人
					if (!jsonObj.isNull("loveuser")) {
						List<MapBean> loveuserMap = JsonParse
								.parseToListMap(JsonParse.getString("loveuser",
										jsonObj));
						dataMap.put("loveuser", loveuserMap);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataMap;
	}

	/**
	 * Parses a video item the same way as a blog, with a "videourl" key added.
	 */
	private static Map<String, Object> getVideoContentMap(String uid,
			String id, Urls.DataInfo dataInfo) {
		String url = Urls.getVideoDetail(uid, id);
		String jsonStr = NetHelper.getDateByHttpClient(url);
		Map<String, Object> dataMap = null;

		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);

				// 状态信息
				int error = resultData.getInt("error");
				dataInfo.error = error;
				dataInfo.msg = resultData.getString("msg");

				if (error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					dataMap = new HashMap<String, Object>();
					// 封装数据

					dataMap.put("topicid",
							JsonParse.getString("topicid", jsonObj));
					dataMap.put("id", JsonParse.getString("videoid", jsonObj));

					dataMap.put("mylove",
							jsonObj.isNull("mylove") ? "" : (new StringBuilder(
									String.valueOf(jsonObj.getInt("mylove")))
									.toString()));
					dataMap.put("videoid",
							jsonObj.isNull("videoid") ? "" : (jsonObj
									.getString("videoid")));
					dataMap.put("uid", jsonObj.getString("uid"));
					dataMap.put("name", jsonObj.getString("name"));
					dataMap.put("vipstatus", jsonObj.getString("vipstatus"));
					dataMap.put("avatar", jsonObj.getString("avatar").replace(
							"small", "middle"));
					dataMap.put("note", jsonObj.getString("note"));
					dataMap.put("dateline",
							TimeUtil.transTime(jsonObj.getInt("dateline")));
					dataMap.put("subject", jsonObj.getString("subject"));
					// 封面
					dataMap.put(
							"pic",
							jsonObj.isNull("pic") ? "" : jsonObj.getString(
									"pic").replaceAll(".ttp:", "http:")
									.replaceAll("jpg.*", "jpg!90X90"));
					dataMap.put("fid", jsonObj.getString("fid"));
					dataMap.put("fuid", jsonObj.getString("fuid"));
					dataMap.put("fname",
							jsonObj.isNull("fname") ? "" : jsonObj
									.getString("fname"));
					// The video's count key "revideonum" is stored under the shared "repeatnum"
					// key.
					dataMap.put("repeatnum", jsonObj.getString("revideonum"));
					dataMap.put("replynum", jsonObj.getString("replynum"));
					dataMap.put("love", jsonObj.getString("love"));
					dataMap.put("message", jsonObj.getString("message"));
					// "videourl" is read with getString, so a reply without it stops parsing and
					// the partly filled map is returned.
					dataMap.put("videourl", jsonObj.getString("videourl"));
					dataMap.put("lng", jsonObj.getString("lng"));
					dataMap.put("lat", jsonObj.getString("lat"));
					dataMap.put("address", jsonObj.getString("address"));
					dataMap.put("come",
							jsonObj.isNull("come") ? "" : jsonObj
									.getString("come"));

					if (!jsonObj.isNull("tag")
							&& !jsonObj.getString("tag").equals("[]")) {
						JSONObject tag = jsonObj.getJSONObject("tag");
						dataMap.put("tagid", (new StringBuilder(String
								.valueOf(tag.getInt("tagid"))).toString()));
						dataMap.put("tagname", tag.getString("tagname"));
					}

					// 赢得口水的人
					if (!jsonObj.isNull("loveuser")) {
						List<MapBean> loveuserMap = JsonParse
								.parseToListMap(JsonParse.getString("loveuser",
										jsonObj));
						dataMap.put("loveuser", loveuserMap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataMap;
	}

	/**
	 * Parses an event item; besides the shared keys it stores starttime, classid, title, poster,
	 * location and detail, and builds its own message text.
	 */
	private static Map<String, Object> getEventContentMap(String uid,
			String id, Urls.DataInfo dataInfo) {
		String url = Urls.getEventDetail(uid, id);
		String jsonStr = NetHelper.getDateByHttpClient(url);
		Map<String, Object> dataMap = null;

		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);

				// 状态信息
				int error = resultData.getInt("error");
				dataInfo.error = error;
				dataInfo.msg = resultData.getString("msg");

				if (error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					dataMap = new HashMap<String, Object>();
					// 封装数据

					dataMap.put("topicid",
							JsonParse.getString("topicid", jsonObj));
					dataMap.put("id", JsonParse.getString("eventid", jsonObj));

					dataMap.put("mylove",
							jsonObj.isNull("mylove") ? "" : (new StringBuilder(
									String.valueOf(jsonObj.getInt("mylove")))
									.toString()));
					dataMap.put("eventid",
							jsonObj.isNull("eventid") ? "" : (jsonObj
									.getString("eventid")));
					// The start time goes through TimeUtil.transDateline, while dateline below
					// goes through transTime; a JSON-null starttime is stored as "".
					dataMap.put("starttime", jsonObj.isNull("starttime") ? ""
							: TimeUtil.transDateline(jsonObj
									.getInt("starttime")));
					dataMap.put("classid",
							jsonObj.isNull("classid") ? "" : jsonObj
									.getString("classid"));
					dataMap.put("uid", jsonObj.getString("uid"));
					dataMap.put("name", jsonObj.getString("name"));
					dataMap.put("vipstatus", jsonObj.getString("vipstatus"));
					dataMap.put("avatar", jsonObj.getString("avatar").replace(
							"small", "middle"));
					dataMap.put("note", jsonObj.getString("note"));
					dataMap.put("dateline",
							TimeUtil.transTime(jsonObj.getInt("dateline")));
					dataMap.put("title", jsonObj.getString("title"));
					// "subject" repeats the title so callers reading the shared subject key get
					// the event's title.
					dataMap.put("subject", jsonObj.getString("title"));
					dataMap.put("fid", jsonObj.getString("fid"));
					dataMap.put("fuid", jsonObj.getString("fuid"));

					dataMap.put("fname",
							jsonObj.isNull("fname") ? "" : jsonObj
									.getString("fname"));
					// The event's count key "reeventnum" is stored under the shared "repeatnum"
					// key.
					dataMap.put("repeatnum", jsonObj.getString("reeventnum"));
					dataMap.put("replynum", jsonObj.getString("replynum"));
					dataMap.put("love", jsonObj.getString("love"));
					dataMap.put(
							"pic",
							jsonObj.isNull("pic") ? "" : jsonObj.getString(
									"pic").replaceAll(".ttp:", "http:")
									.replaceAll("jpg.*", "jpg!90X90"));
					// 活动海报图地址
					dataMap.put(
							"poster",
							jsonObj.isNull("poster") ? "" : jsonObj.getString(
									"poster").replaceAll(".ttp:", "http:")
									.replaceAll("!.*", "!580X400"));
					dataMap.put("lng", jsonObj.getString("lng"));
					dataMap.put("lat", jsonObj.getString("lat"));
					dataMap.put("location", jsonObj.getString("location"));
					// upaiyun 上的图片加尺寸后缀
					String detail = jsonObj.getString("detail");
					// Only when the detail text contains "upaiyun" is every literal ".jpg" in it
					// turned into ".jpg!376"; other detail text is stored unchanged.
					if (detail.contains("upaiyun")) {
						detail = detail.replace(".jpg", ".jpg!376");
					}
					dataMap.put("detail", detail);
					dataMap.put("come",
							jsonObj.isNull("come") ? "" : jsonObj
									.getString("come"));

					// Must run after "starttime" is stored because it reads it back from the map;
					// with a start time "3-1 10:00" and location "Park" the message is "时间：3-1
					// 10:00，地点：Park", and a null starttime leaves an empty time part.
					dataMap.put(
							"message",
							"时间："
									+ (String) dataMap.get("starttime")
									+ "，地点："
									+ jsonObj.getString("location"));

					if (!jsonObj.isNull("tag")
							&& !jsonObj.getString("tag").equals("[]")) {
						JSONObject tag = jsonObj.getJSONObject("tag");
						dataMap.put("tagid", (new StringBuilder(String
								.valueOf(tag.getInt("tagid"))).toString()));
						dataMap.put("tagname", tag.getString("tagname"));
					}

					// 赢得口水的人
					if (!jsonObj.isNull("loveuser")) {
						List<MapBean> loveuserMap = JsonParse
								.parseToListMap(JsonParse.getString("loveuser",
										jsonObj));
						dataMap.put("loveuser", loveuserMap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataMap;
	}

	/**
	 * 获取动态的评论列表
	 * 
	 * @param id
	 *            主题id
	 * @param idtype
	 *            主题类型
	 * @param page
	 *            第几页
	 */
	public static List<UserComment> getCommentList(String id, String idtype,
			int page) {

		// The page number goes straight into the URL; no paging state is kept here.
		String url = Urls.getCommentList(id, idtype, page);
		String jsonStr = NetHelper.getDateByHttpClient(url);

		// Starts as an empty list, so a successful reply with an empty data array returns an empty
		// list, while an empty body or a nonzero error returns null.
		List<UserComment> data = new ArrayList<UserComment>();
		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);

				// 状态信息
				int error = resultData.getInt("error");

				if (error == 0) {
					JSONArray dataArr = resultData.getJSONArray("data");
					int num = dataArr.length();
					for (int i = 0; i < num; i++) {
						JSONObject temp = dataArr.getJSONObject(i);

						UserComment item = new UserComment();
						item.setCid(JsonParse.getString("cid", temp));
						// The post user's uid comes from "uid", while the comment author's uid
						// comes from "authorid".
						item.getPostUser().setUid(JsonParse.getString("uid", temp));
						item.getUser().setUid(temp.getString("authorid"));
						item.getUser().setName(temp.getString("authorname"));
						item.getUser().setVipstatus(
								temp.getString("vipstatus"));
						item.getUser().setNote(temp.getString("note"));
						item.getUser().setAvatar(
								temp.getString("avatar").replace("small",
										"middle"));
						// The raw dateline number is stored as is; unlike the detail maps, no
						// TimeUtil conversion happens here.
						item.setDateline(temp.getLong("dateline"));
						item.setMessage(temp.getString("message"));
						item.getAddress().setLng(temp.getString("lng"));
						item.getAddress().setLat(temp.getString("lat"));
						item.getAddress().setAddressName(
								temp.getString("address"));
						// candel is true only when the value is exactly the string "1".
						item.setCandel(JsonParse.getString("candel", temp).equals("1"));
						item.getAudio().setAudioId(JsonParse.getString("soundid", temp));
						item.getAudio().setAudioUrl(JsonParse.getString("soundurl", temp));
						// The double read from the reply is narrowed to float for the audio
						// length.
						item.getAudio().setAudioTime((float) JsonParse.getDouble("soundtime", temp));

						data.add(item);
					}
				} else
					data = null;

			} catch (Exception e) {
				// A parse failure partway through returns null, not the items added before the
				// failure.
				e.printStackTrace();
				data = null;
			}
		} else {
			data = null;
		}

		return data;
	}
}
