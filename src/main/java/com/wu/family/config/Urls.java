/*
 * Builds the request URLs for the app's server API as plain strings, plus two share links and a
 * place-search URL on an outside host. Each server builder starts from HOST, then adds a script
 * path, fixed action parameters and the caller's values in a set order. Many builders also add the
 * shared M_AUTH token, read at the moment of the call, so setM_AUTH must run before those URLs are
 * built or they carry whatever token was stored before. Only a few arguments go through
 * URLEncoder; the rest are added exactly as given, and a null argument becomes the text "null".
 * DataInfo is a plain holder with three public fields.
 */
package com.wu.family.config;

import java.net.URLEncoder;

/**
 * 整个项目的网络请求接口
 */

public class Urls {

	/**
	 * 服务器返回的data数据信息
	 */
	public static class DataInfo {
		
		/**
		 * These are public mutable fields with no constructor logic; error defaults to 0 and the
		 * two strings to null until something assigns them.
		 */
		public String msg;
		public String msgkey;
		public int  error;
	}

	/**
	 * Read once when the class is initialized, so setting family.host after Urls is first used has
	 * no effect. Each builder puts its path, which starts with a slash, right after this value, so
	 * a host ending in a slash would give a double slash.
	 */
	public static final String HOST = System.getProperty("family.host", "http://app-host.example");
	/**
	 * Shared, mutable token that most builders read at call time. It is public, so it can be
	 * written through setM_AUTH or directly, and each later URL picks up the newest value.
	 */
	public static String M_AUTH = "";

	public static String getM_AUTH() {
		return M_AUTH;
	}

	/**
	 * Replaces the token for all later calls. URLs built earlier keep the old value, because each
	 * builder copies the token into its own string.
	 */
	public static void setM_AUTH(String m_auth) {
		M_AUTH = m_auth;
	}
	/**
	 * 微信分享链接，照片使用照片列表链接，其余使用日志链接
	 * @param id
	 * @param uid
	 * @param idtype
	 * @return
	 */
	public static String getShareWXWB(String id, String uid, String idtype) {
		String shareUrl;
		// This is a substring test, so any idtype containing photoid picks the photo-list link.
		// Every other idtype, blog ids included, falls back to the blog link, and a null idtype
		// throws NullPointerException.
		if(idtype.contains("photoid")){
			shareUrl = "http://www.app-host.example/weixin.php?ac=photolist&photoid=%1$s";
		}else{
			shareUrl = "http://www.app-host.example/weixin.php?ac=blog&blogid=%1$s";
		}
		
		// Each template has only the %1$s placeholder, so only id fills it and String.format
		// ignores the uid and idtype arguments. For id 42 and a photo type, the result ends in
		// photoid=42.
		return String.format(shareUrl,id, uid, idtype);
	}
	
	/**
	 * 街旁网POI数据查询
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param page
	 *            页数
	 * @return
	 */
	public static String getJiePangData(double latitude, double longitude,
			int page) {
		StringBuffer url = new StringBuffer();
		// The host comes from family.jiepang.host on every call, unlike HOST, which is fixed at
		// class load. The doubles use Java's default conversion, so 31.2 appears as 31.2, but
		// 0.0001 appears as 1.0E-4.
		url.append(System.getProperty("family.jiepang.host", "http://api.jiepang.com")).append("/v1/locations/search?")
				.append("lat=").append(latitude)
				.append("&lon=").append(longitude).append("&page=").append(page)
				.append("&count=50&source=JIEPANG_SOURCE_ID&apiverd=2");
		return url.toString();
	}
	/**
	 * 广告
	 * 
	 * @return
	 */
	public static String getAdvertisement() {
		StringBuffer url = new StringBuffer();
		// No token is added, so this URL does not depend on setM_AUTH.
		url.append(Urls.HOST).append("/dapi/info.php?ac=ad");
		return url.toString();
	}
	/**
	 * 获取今日话题数据列表
	 */
	public static String getTodayTopic(int page, String topicid) {
		StringBuffer url = new StringBuffer();
		// The page size is fixed at 20, twice the 10 that most list builders here use. page is
		// passed through unchanged, so the caller and server decide where numbering starts.
		int perpage = 20;
		url.append(Urls.HOST).append("/dapi/space.php?do=topic")
				.append("&topicid=").append(topicid)
				.append("&perpage=").append(perpage)
				.append("&page=").append(page)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 动态列表请求
	 * 
	 * @return
	 */
	public static String getFeedList(String uid, int page, String idtype) {
		StringBuffer url = new StringBuffer();
		// For uid 5, page 2 and idtype photoid, this yields HOST plus
		// /dapi/space.php?do=home&uid=5&perpage=10&page=2&idtype=photoid&m_auth= and then the
		// current token. Neither uid nor idtype is encoded, so they must already be URL-safe.
		int perpage = 10;
		url.append(Urls.HOST).append("/dapi/space.php?do=home")
				.append("&uid=").append(uid)
				.append("&perpage=").append(perpage)
				.append("&page=").append(page).append("&idtype=")
				.append(idtype).append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 获取指定的图片信息
	 * 
	 * @param uid
	 * @param id
	 * @return
	 */
	public static String getPhotoDetail(String uid, String id) {
		// The photo, blog, video and event detail builders differ only in their do value. Each
		// adds uid and id unencoded and ends with the token.
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/space.php?do=photo")
				.append("&uid=").append(uid).append("&id=").append(id)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 获取指定的日志信息
	 * 
	 * @param uid
	 * @param id
	 * @return
	 */
	public static String getBlogDetail(String uid, String id) {
		// Same shape as the photo detail URL, with do=blog.
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/space.php?do=blog")
				.append("&uid=").append(uid).append("&id=").append(id)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 获取指定的视频信息
	 * 
	 * @param uid
	 * @param id
	 * @return
	 */
	public static String getVideoDetail(String uid, String id) {
		// Same shape again, with do=video.
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/space.php?do=video")
				.append("&uid=").append(uid).append("&id=").append(id)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 获取指定的活动信息
	 * 
	 * @param uid
	 * @param id
	 * @return
	 */
	public static String getEventDetail(String uid, String id) {
		// Same shape again, with do=event.
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/space.php?do=event")
				.append("&uid=").append(uid).append("&id=").append(id)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 评论列表
	 * 
	 * @param id
	 * @param idtype
	 * @param page
	 * @return
	 */
	public static String getCommentList(String id, String idtype, int page) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		// audio is fixed at 1 and perpage at 10. id and idtype are added raw, so an idtype holding
		// & or = would split into extra parameters.
		int audio = 1;
		url.append(Urls.HOST).append("/dapi/space.php?do=comment")
				.append("&id=").append(id).append("&idtype=").append(idtype)
				.append("&page=").append(page).append("&perpage=")
				.append(perpage).append("&audio=").append(audio)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 个人信息空间
	 * 
	 * @param uid
	 * @return
	 */
	public static String getSpacePerson(String uid, int page) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		// Unlike the other space.php builders, this one sends no do parameter, so uid is the first
		// query parameter right after the question mark.
		url.append(Urls.HOST).append("/dapi/space.php?").append("uid=")
				.append(uid).append("&perpage=").append(perpage)
				.append("&page=").append(page).append("&m_auth=")
				.append(M_AUTH);
		return url.toString();
	}

	/**
	 * 孩子列表
	 * 
	 * @param uid
	 * @return
	 */
	public static String getSpaceContentList(String uid, String tagid, int page,
			String date) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		// view and audio are fixed, while tagid and date come from the caller unencoded; a null
		// date is added as the literal text null.
		String view = "me";
		String audio = "1";
		url.append(Urls.HOST).append("/dapi/space.php?do=familyspace")
				.append("&uid=").append(uid).append("&tagid=").append(tagid)
				.append("&perpage=").append(perpage).append("&page=")
				.append(page).append("&date=").append(date).append("&view=")
				.append(view).append("&audio=").append(audio)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 孩子列表
	 * 
	 * @param uid
	 * @return
	 */
	public static String getSpaceContentList2(String uid, String tagid, int page) {
		StringBuffer url = new StringBuffer();
		// Same bare space.php shape as getSpacePerson plus tagid, but perpage is 1. Each page
		// therefore asks for a single item, and page steps through items one at a time.
		int perpage = 1;
		url.append(Urls.HOST).append("/dapi/space.php?")
				.append("uid=").append(uid).append("&tagid=").append(tagid)
				.append("&perpage=").append(perpage).append("&page=")
				.append(page).append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 对话列表
	 * 
	 * @param uid
	 * @return
	 */
	public static String getDialogList(String uid, int page) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		url.append(Urls.HOST).append("/dapi/space.php?do=pm&filter=privatepm&ismultitype=1");
			
		// The fixed do, filter and ismultitype values sit in the path string, so each caller field
		// starts with & and is added in a second statement.
		url.append("&uid=").append(uid)
				.append("&page=").append(page)
				.append("&perpage=").append(perpage)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 对话详情
	 * @param uid
	 * @return
	 */
	public static String getDialogDetail(String uid,String touid, int page) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		// Same as the dialog list, but with subop=view and the other party's touid in place of the
		// privatepm filter.
		url.append(Urls.HOST).append("/dapi/space.php?do=pm&subop=view&ismultitype=1");
			
		url.append("&uid=").append(uid)
				.append("&touid=").append(touid)
				.append("&page=").append(page)
				.append("&perpage=").append(perpage)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 通知列表
	 * 
	 * @param uid
	 * @param page
	 * @return
	 */
	public static String getNoticeList(String uid, int page) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		url.append(Urls.HOST).append("/dapi/space.php?do=notice")
				.append("&uid=").append(uid).append("&page=").append(page)
				.append("&perpage=").append(perpage).append("&m_auth=")
				.append(M_AUTH);
		return url.toString();
	}

	/**
	 * 获取时间轴背景图请求
	 * 
	 * @param uid
	 * @return
	 */
	public static String getMoreInfo(String uid) {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/space.php?do=setup")
				.append("&uid=").append(uid).append("&m_auth=")
				.append(M_AUTH);
		return url.toString();
	}

	/**
	 * 亲友名片的请求
	 * 
	 * @return
	 */
	public static String getUserCard(String uid,String fuid,String photo,String photonumber) {
		StringBuffer url = new StringBuffer();
		// All four values are strings added unencoded. photonumber goes in as text rather than a
		// number, so the caller controls its formatting.
		url.append(Urls.HOST).append("/dapi/space.php?do=friend")
				.append("&uid=").append(uid)
				.append("&fuid=").append(fuid)
				.append("&photo=").append(photo)
				.append("&photonumber=").append(photonumber)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 获取所有宜家成员
	 * 
	 * @param uid
	 * @return
	 */
	public static String getFamilymembers(String uid) {
		StringBuffer url = new StringBuffer();
		// subscribe is fixed to 0 and perpage to 100. getFamilymembers2 lets the caller set
		// subscribe and adds dialogue=1.
		int perpage = 100;
		url.append(Urls.HOST).append("/dapi/space.php?do=fmembers")
				.append("&uid=").append(uid).append("&subscribe=").append("0")
				.append("&perpage=").append(perpage).append("&m_auth=")
				.append(M_AUTH);
		return url.toString();
	}

	/**
	 * 获取所有宜家成员
	 * 
	 * @param uid
	 * @return
	 */
	public static String getFamilymembers2(String uid, String subscribe) {
		StringBuffer url = new StringBuffer();
		int perpage = 100;
		// dialogue is always 1 here. subscribe is added raw, so a null gives subscribe=null.
		String dialogue = "1";
		url.append(Urls.HOST).append("/dapi/space.php?do=fmembers")
				.append("&uid=").append(uid).append("&subscribe=")
				.append(subscribe).append("&dialogue=").append(dialogue)
				.append("&perpage=").append(perpage).append("&m_auth=")
				.append(M_AUTH);
		return url.toString();
	}

	/**
	 * 亲友搜索
	 * 
	 * @return
	 */
	public static String getFmemberSearch(String uid, int page, String kw) {
		StringBuffer url = new StringBuffer();
		int perpage = 20;
		url.append(Urls.HOST).append("/dapi/space.php?do=fmembers&fsearch=1")
				.append("&uid=").append(uid).append("&page=").append(page)
				.append("&perpage=").append(perpage)
				.append("&kw=").append(URLEncoder.encode(kw))
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 获取所有邀请
	 * 
	 * @param uid
	 * @return
	 */
	public static String getFamilyApply(String uid) {
		StringBuffer url = new StringBuffer();
		// Shares its name with the no-argument getFamilyApply, which returns the op=add URL
		// instead. This overload adds uid and the token to op=request.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=friend&op=request")
				.append("&uid=").append(uid).append("&m_auth=")
				.append(M_AUTH);
		return url.toString();
	}

	/**
	 * 获取所有悬赏任务
	 * 
	 * @return
	 */
	public static String getAwardTask() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/space.php?do=task")
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 首页随机悬赏任务
	 * 
	 * @return
	 */
	public static String getRandAwardTask() {
		StringBuffer url = new StringBuffer();
		// op=rand is the only difference from the getAwardTask URL.
		url.append(Urls.HOST).append("/dapi/space.php?do=task&op=rand")
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * 悬赏列表
	 * 
	 * @param taskid
	 * @return
	 */
	public static String getAwardTaskDetail(String taskid) {
		StringBuffer url = new StringBuffer();
		// This one-argument overload adds taskid to do=task. The three-argument overload builds a
		// do=wxfeed URL instead.
		url.append(Urls.HOST).append("/dapi/space.php?do=task")
				.append("&taskid=").append(taskid).append("&m_auth=")
				.append(M_AUTH);
		return url.toString();
	}

	/**
	 * 悬赏详情
	 * 
	 * @param taskid
	 * @param page
	 * @param wxkey
	 * @return
	 */
	public static String getAwardTaskDetail(String taskid, String page,
			String wxkey) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		// No token is added here. page is a String in this overload and is added as given, next to
		// a fixed perpage of 10 and the wxkey value.
		url.append(Urls.HOST).append("/dapi/space.php?do=wxfeed")
				.append("&page=").append(page).append("&perpage=")
				.append(perpage).append("&wxkey=").append(wxkey);
		return url.toString();
	}

	/**
	 * 验证M_Auth
	 * 
	 * @param m_auth
	 * @return
	 */
	public static String getVerifyM_Auth(String m_auth) {
		StringBuffer url = new StringBuffer();
		// Uses the m_auth argument rather than the stored field, so a token can be checked before
		// setM_AUTH stores it. The value is not encoded.
		url.append(Urls.HOST).append("/dapi/do.php?ac=ckmauth").append("&m_auth=").append(m_auth);
		return url.toString();
	}
	/**
	 * 未读数
	 * 
	 * @return
	 */
	public static String getUnreadCount() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/space.php?do=elder").append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 心情日志分类
	 * 
	 * @param uid
	 * @param page
	 * @param idtype
	 * @param date
	 * @param dayfeed
	 * @param allcomment
	 * @return
	 */
	public static String getLoveFeedList(String uid, int page, String idtype,
			String date, String dayfeed, String allcomment, String fullsubject) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		String audio = "1";
		// Seven caller values plus a fixed perpage of 10 and audio of 1 are added in this order.
		// dayfeed, allcomment and fullsubject are strings, so the caller picks their exact text.
		url.append(Urls.HOST).append("/dapi/space.php?do=lovefeed")
				.append("&uid=").append(uid).append("&perpage=")
				.append(perpage).append("&page=").append(page)
				.append("&idtype=").append(idtype).append("&date=")
				.append(date).append("&dayfeed=").append(dayfeed)
				.append("&allcomment=").append(allcomment)
				.append("&fullsubject=").append(fullsubject)
				.append("&audio=").append(audio)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 版本更新
	 * @param type
	 * @return
	 */
	public static String getUpgrade(String type) {
		StringBuffer url = new StringBuffer();
		// No token is added. type is the first query parameter and is not encoded.
		url.append(Urls.HOST).append("/dapi/upgrade.php?")
				.append("type=").append(type);
		return url.toString();
	}
	
	/**
	 * 查找宜友 
	 * @return
	 */
	public static String getFriendFind() {
		StringBuffer url = new StringBuffer();
		// This has no token and no caller values. Most of the cp.php and do.php builders below
		// return the same kind of bare action URL.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=friend&op=find");
		return url.toString();
	}
	/**
	 * 更新时间轴动态接口
	 * @return
	 */
	public static String getFeedNewNum() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/space.php?do=feednew").append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 时间轴动态分类
	 * 
	 * @param uid
	 * @param view
	 * @param keyword
	 * @return
	 */
	public static String getFeedGroupByDay(String uid, String view, int page,
			String idtype, String date, String allcomment, String fullsubject, String keyword) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		String showcalendar = "1";
		String apptype = "pm";
		String audio = "1";
		// showcalendar, apptype and audio are fixed. Only keyword is encoded, so callers must pass
		// a non-null keyword, or URLEncoder.encode throws NullPointerException.
		url.append(Urls.HOST).append("/dapi/space.php?do=feedday")
				.append("&uid=").append(uid).append("&view=")
				.append(view).append("&perpage=")
				.append(perpage).append("&page=").append(page)
				.append("&idtype=").append(idtype).append("&apptype=")
				.append(apptype).append("&date=").append(date)
				.append("&showcalendar=").append(showcalendar)
				.append("&allcomment=").append(allcomment)
				.append("&fullsubject=").append(fullsubject)
				.append("&audio=").append(audio)
				.append("&keyword=").append(URLEncoder.encode(keyword))
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 邀请好友列表
	 * @param uid
	 * @param name
	 * @return
	 */
	public static String getSubscribeList(String uid, int page, String name) {
		StringBuffer url = new StringBuffer();
		int perpage = 10;
		// name is URL-encoded, so a space becomes +, while uid is not. A null name throws
		// NullPointerException.
		url.append(Urls.HOST)
				.append("/dapi/space.php?do=friendlist&op=subscribe")
				.append("&uid=").append(uid)
				.append("&name=").append(URLEncoder.encode(name))
				.append("&perpage=").append(perpage)
				.append("&page=").append(page)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 *  按月分类日期
	 * @param year
	 * @param month
	 * @return
	 */
	public static String getCalendarsOfMonth(String year, String month) {
		StringBuffer url = new StringBuffer();
		// year and month are strings added as given, so the caller decides zero padding, for
		// example 3 or 03.
		url.append(Urls.HOST).append("/dapi/space.php?do=calendarmonth")
				.append("&year=").append(year)
				.append("&month=").append(month)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 按时间分类 
	 * @param uid
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public static String getFavorites(String uid, String year, String month,
			String day, String tagid, String order, String timerange,
			int page, int perpage) {
		StringBuffer url = new StringBuffer();
		// Unlike most list builders here, perpage comes from the caller. picnum is fixed at 4 and
		// ordertype at desc, while order and timerange are passed through raw.
		int picnum = 4;
		String ordertype = "desc";

		url.append(Urls.HOST).append("/dapi/space.php?do=favorites")
				.append("&uid=").append(uid)
				.append("&year=").append(year)
				.append("&month=").append(month)
				.append("&day=").append(day)
				.append("&tagid=").append(tagid)
				.append("&picnum=").append(picnum)
				.append("&order=").append(order)
				.append("&timerange=").append(timerange)
				.append("&ordertype=").append(ordertype)
				.append("&page=").append(page)
				.append("&perpage=").append(perpage)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 时间轴的主题切换
	 * 
	 * @return
	 */
	public static String getThemePic(String date, String tagid, String picnum) {
		StringBuffer url = new StringBuffer();
		// picnum is a String here, while getFavorites adds the int 4. Both produce the same text
		// in the URL.
		url.append(Urls.HOST).append("/dapi/space.php?do=themepic")
				.append("&date=").append(date)
				.append("&tagid=").append(tagid)
				.append("&picnum=").append(picnum)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 收藏详情
	 * @param id
	 * @param idtype
	 * @param page
	 * @return
	 */
	public static String getFavoritesDetail(String uid, String id,
			String idtype, int page) {
		StringBuffer url = new StringBuffer();
		// perpage is the string 10, which gives the same URL text as the int used elsewhere.
		String perpage = "10";

		// Only uid is encoded, so a null uid throws NullPointerException, while id and idtype are
		// added raw.
		url.append(Urls.HOST).append("/dapi/space.php?do=favorites_detail")
				.append("&id=").append(id)
				.append("&uid=").append(URLEncoder.encode(uid))
				.append("&idtype=").append(idtype)
				.append("&page=").append(page)
				.append("&perpage=").append(perpage)
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	
	/**
	 * 普通登录
	 * 
	 * @return
	 */
	public static String getLogin() {
		StringBuffer url = new StringBuffer();
		// getLogin and getThirdPartyLogin build the identical ac=login URL, and changing one does
		// not change the other.
		url.append(Urls.HOST).append("/dapi/do.php?ac=login");
		return url.toString();
	}
	/**
	 * 第三方登录
	 * 
	 * @return
	 */
	public static String getThirdPartyLogin() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=login");
		return url.toString();
	}
	
	/**
	 * 注册
	 * 
	 * @return
	 */
	public static String getRegister() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=register");
		return url.toString();
	}

	/**
	 * 设置头像
	 * 
	 * @return
	 */
	public static String getAvatarSetting() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=avatar");
		return url.toString();
	}

	/**
	 * <昵称设置>
	 * 
	 * @return
	 */
	public static String getNameSetting() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=name");
		return url.toString();
	}

	/**
	 * 生日、昵称、性别设置
	 * 
	 * @return
	 */
	public static String getChildInfoSetting() {
		StringBuffer url = new StringBuffer();
		// Same URL as getModifyChildInfo.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=baby");
		return url.toString();
	}

	/**
	 * <添加好宜家空间>
	 * 
	 * @return
	 */
	public static String getGreatSpace() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=tag");
		return url.toString();
	}

	/**
	 * <发出宜家申请>
	 * 
	 * @return
	 */
	public static String getFamilyApply() {
		StringBuffer url = new StringBuffer();
		// getFamilyApply() and getFamilyAgree return the same op=add URL.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=friend&op=add");
		return url.toString();
	}

	/**
	 * <同意宜家申请>
	 * 
	 * @return
	 */
	public static String getFamilyAgree() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=friend&op=add");
		return url.toString();
	}

	/**
	 * 收藏时间轴
	 * 
	 * @return
	 */
	public static String getCollectFeed() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=feedlove");
		return url.toString();
	}

	/**
	 * 评论
	 * 
	 * @return
	 */
	public static String getComment() {
		StringBuffer url = new StringBuffer();
		// getComment and getAttendAct both return the ac=comment URL.
		url.append(Urls.HOST).append("/dapi/do.php?ac=comment");
		return url.toString();
	}

	/**
	 * 参与活动
	 * 
	 * @return
	 */
	public static String getAttendAct() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=comment");
		return url.toString();
	}

	/**
	 * 表态
	 * 
	 * @return
	 */
	public static String getDeclareAttitude() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=click&op=add");
		return url.toString();
	}

	/**
	 * 发送消息
	 * 
	 * @return
	 */
	public static String getSendMessage() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=pm&op=send");
		// No token or caller values are added; anything the send needs must travel with the
		// request itself.
		return url.toString();
	}

	/**
	 * <展示生日提醒>
	 * 
	 * @return
	 */
	public static String getModifyBirth() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=birth");
		return url.toString();
	}

	/**
	 * <参与悬赏任务>
	 * 
	 * @return
	 */
	public static String getJionAwardTask() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=task&op=do");
		return url.toString();
	}

	/**
	 * 修改备注名
	 * 
	 * @return
	 */
	public static String getChangeNote() {
		StringBuffer url = new StringBuffer();
		// getChangeNote and getChangeNoteBirth return the same op=changenote URL.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=friend&op=changenote");
		return url.toString();
	}

	/**
	 * <展示生日>
	 * 
	 * @return
	 */
	public static String getChangeNoteBirth() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=friend&op=changenote");
		return url.toString();
	}

	/**
	 * <上传图片>
	 * 
	 * @return
	 */
	public static String getUploadPic() {
		StringBuffer url = new StringBuffer();
		// getUploadPic, getUploadSound and getUploadThemePic all return this ac=upload URL.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=upload");
		return url.toString();
	}

	/**
	 * <发布照片>
	 * 
	 * @return
	 */
	public static String getIssuePhoto() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=photo");
		return url.toString();
	}

	/**
	 * <回复照片>
	 * 
	 * @return
	 */
	public static String getIssueRePhoto() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=rephoto");
		return url.toString();
	}

	/**
	 * <发布日志>
	 * 
	 * @return
	 */
	public static String getIssueBlog() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=blog");
		return url.toString();
	}

	/**
	 * <回复日志>
	 * 
	 * @return
	 */
	public static String getIssueReBlog() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=reblog");
		return url.toString();
	}

	/**
	 * <发布活动>
	 * 
	 * @return
	 */
	public static String getIssueEvent() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=event");
		return url.toString();
	}

	/**
	 * <回复活动>
	 * 
	 * @return
	 */
	public static String getIssueReEvent() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=reevent");
		return url.toString();
	}

	/**
	 * <获取活动一级分类>
	 * 
	 * @return
	 */
	public static String getEventClass() {
		StringBuffer url = new StringBuffer();
		// Unlike the bare cp.php builders around it, this one carries the token.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=event&op=eventclass")
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}

	/**
	 * <上传视频>
	 * 
	 * @return
	 */
	public static String getIssueVideo() {
		StringBuffer url = new StringBuffer();
		// getIssueVideo and getIssueReVideo return the same ac=video URL.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=video");
		return url.toString();
	}

	/**
	 * <回复视频>
	 * 
	 * @return
	 */
	public static String getIssueReVideo() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=video");
		return url.toString();
	}
	
	/**
	 * 公开宜言
	 * @return
	 */
	public static String getIWantSay() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=isay");
		return url.toString();
	}
	/**
	 * 宜言列表
	 * @return
	 */
	public static String getIWantSayDataList() {
		StringBuffer url = new StringBuffer();
		// Same ac=isay URL that getIWantSay returns, with the token added.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=isay")
				.append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	
	/**
	 * 空间孩子列表
	 * @return
	 */
	public static String getSpaceNameList() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=ajax&op=taglist").append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 获取亲友列表
	 * @return
	 */
	public static String getFriends() {
		StringBuffer url = new StringBuffer();
		// subscribe is fixed to 0, the same value getFamilymembers sends.
		url.append(Urls.HOST).append("/dapi/do.php?ac=ajax&op=getfriend").append("&subscribe=").append("0").append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 注销
	 * @return
	 */
	public static String getLogout() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=logout").append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 亲友分组名称
	 * @return
	 */
	public static String getGroupName() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=friend&op=groupname").append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 删除亲友
	 * @return
	 */
	public static String getDeleteFamily() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=friend&op=ignore");
		return url.toString();
	}
	/**
	 * 删除对话
	 * @return
	 */
	public static String getDeleteDialog() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=pm&op=delete&folder=inbox");
		return url.toString();
	}
	/**
	 * 邀请注册
	 * @return
	 */
	public static String getInviteRegister() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=invite");
		return url.toString();
	}
	/**
	 * 表态类别
	 * @return
	 */
	public static String getAttitudeType() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=click&op=clicktype");
		return url.toString();
	}
	
	/**
	 * 修改密码
	 * 
	 * @return
	 */
	public static String getModifyPassword() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=account");
		return url.toString();
	}
	
	/**
	 * 修改生日
	 * @return
	 */
	public static String getModifyChildInfo() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=baby");
		return url.toString();
	}
	
	/**
	 * 忘记密码
	 * @return
	 */
	public static String getFindPassword() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=lostpasswd");
		return url.toString();
	}

	/**
	 * 验证码
	 * @return
	 */
	public static String getSecCode() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=register&op=getseccode");
		return url.toString();
	}
	/**
	 * 删除指定类型的内容
	 * @param acType
	 * @return
	 */
	public static String getDeleteDetail(String acType) {
		StringBuffer url = new StringBuffer();
		// acType is joined into the path before appending and becomes the ac value unencoded. With
		// acType blog, the path is /dapi/cp.php?ac=blog&op=delete, and a null acType gives
		// ac=null.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=" + acType + "&op=delete");
		return url.toString();
	}
	/**
	 * 微博授权绑定
	 * @return
	 */
	public static String getBindweibo() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/do.php?ac=bindweibo");
		return url.toString();
	}
	/**
	 * 通知已读
	 * @return
	 */
	public static String getNoticeReaded() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=notice");
		return url.toString();
	}
	/**
	 * 删除评论
	 * @return
	 */
	public static String getDeleteComment() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=delcomment");
		return url.toString();
	}

	/**
	 * 删除家庭空间
	 * @return
	 */
	public static String getDeleteFamilySpace() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=familyspace");
		return url.toString();
	}
	/**
	 * 绑定手机
	 * @return
	 */
	public static String getBindPhone() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=phone");
		return url.toString();
	}
	/**
	 * 设置密码
	 * @return
	 */
	public static String getSetPassword() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=password");
		return url.toString();
	}
	/**
	 *  发布闹钟
	 * @return
	 */
	public static String getIssueAlarm() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=calendar");
		return url.toString();
	}
	/**
	 *  闹钟列表
	 *  date 是当前日历所显示的时间参数
	 * @return
	 */
	public static String getAlarmListDay(String date) {
		StringBuffer url = new StringBuffer();
		// date is added raw, while repeat is fixed to 1, perpage to 100 and page to 1, so one call
		// asks for up to 100 alarms in a single page. The expression "&page=" + 1 joins into
		// &page=1 before it is appended.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=calendar&op=getcalendar")
			.append("&date=").append(date).append("&repeat=").append("1").append("&perpage=").append(100)
			.append("&page=" + 1).append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	
	/**
	 *  闹钟修改，根据id获取指定闹钟
	 * @return
	 */
	public static String getAlarmDetail(String id) {
		StringBuffer url = new StringBuffer();
		// The id picks the alarm to load for editing and is added raw before the token.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=calendar&op=editcalendar")
			.append("&id=").append(id).append("&m_auth=").append(M_AUTH);
		return url.toString();
	}
	/**
	 * 删除闹钟
	 * @return
	 */
	public static String getDeleteAlarm() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=calendar&op=delcalendar");
		return url.toString();
	}
	/**
	 * 回复闹钟
	 * @return
	 */
	public static String getIssueReAlarm() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=calendar&recalendar");
		return url.toString();
	}
	/**
	 * 闹钟不再提醒我
	 * @return
	 */
	public static String getAlarmNotRemindMe() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=calendar&op=nocalendar");
		return url.toString();
	}
	/**
	 * <上传语音>
	 * 
	 * @return
	 */
	public static String getUploadSound() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=upload");
		return url.toString();
	}
	/**
	 * <上传主题图片>
	 * 
	 * @return
	 */
	public static String getUploadThemePic() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=upload");
		return url.toString();
	}
	/**
	 * 提醒关闭
	 * @return
	 */
	public static String getNoremind() {
		StringBuffer url = new StringBuffer();
		url.append(Urls.HOST).append("/dapi/cp.php?ac=noremind");
		return url.toString();
	}
	/**
	 * 按时间种类分类收藏详情
	 * @return
	 */
	public static String getFavoritesTimeDetail(String uid, String date, int page) {
		StringBuffer url = new StringBuffer();
		// The token comes right after do rather than last as in the other builders; standard query
		// parsing ignores parameter order. uid is encoded and date is not, so a null uid throws
		// NullPointerException.
		url.append(Urls.HOST).append("/dapi/space.php?do=familyspace")
				.append("&m_auth=").append(M_AUTH)
				.append("&perpage=").append("10")
				.append("&page=").append(page)
				.append("&uid=").append(URLEncoder.encode(uid))
				.append("&audio=").append("1")
				.append("&date=").append(date);
		
		return url.toString();
	}
	
	/**
	 * 生日提醒
	 * date 为当天的日期
	 */
	public static String getBirthdayNotice(String today) {
		StringBuffer url = new StringBuffer();
		// Same getcalendar action as getAlarmListDay, but with the birth and festival flags set to
		// 1. No perpage or page is sent, so the page size is not set here.
		url.append(Urls.HOST).append("/dapi/cp.php?ac=calendar")
				.append("&op=getcalendar")
				.append("&m_auth=").append(M_AUTH)
				.append("&date=").append(today)
				.append("&repeat=").append("1")
				.append("&birth=").append("1")
				.append("&festival=").append("1");
		return url.toString();
	}
}
