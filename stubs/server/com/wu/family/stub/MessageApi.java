/*
 * Part of the stand-in for the app's backend (see StubServer): messages and reminders. Private
 * conversations (list, view, send, delete: MsgDialogueListActivity, MsgDialogueDetailActivity),
 * notices (MsgNoticeActivity; made from the family requests and the comments stored) and calendar
 * reminders (PublishActivity, AlarmListDayActivity, AlarmUpdateService, AlarmDialogActivity).
 */
package com.wu.family.stub;

import com.wu.family.stub.StubServer.Fail;
import com.wu.family.stub.StubServer.Req;
import com.wu.family.stub.Store.Comment;
import com.wu.family.stub.Store.Pm;
import com.wu.family.stub.Store.Post;
import com.wu.family.stub.Store.Reminder;
import com.wu.family.stub.Store.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessageApi {

	static void register(StubServer s) {
		s.on("space.php", "pm", r -> r.p("subop").equals("view") ? view(r) : conversations(r));
		s.on("cp.php", "pm/send", MessageApi::send);
		s.on("cp.php", "pm/delete", r -> {
			User me = r.me();
			boolean found = false;
			for (Pm pm : r.store.pms)
				if (pm.plid.equals(r.p("pmid")) && (pm.fromuid.equals(me.uid) || pm.touid.equals(me.uid))) {
					pm.deletedBy.add(me.uid);
					found = true;
				}
			if (!found)
				throw new Fail("该对话不存在或已被删除");
			return null;
		});
		s.on("space.php", "notice", r -> r.page(notices(r.store, r.me()), 10));
		s.on("cp.php", "notice", r -> {
			User me = r.me();
			Set<String> read = read(r.store, me);
			if (r.p("all").equals("1")) {
				for (Map<String, Object> n : notices(r.store, me))
					read.add((String) n.get("id"));
			} else {
				read.add(r.p("id"));
			}
			return null;
		});
		s.on("cp.php", "calendar", MessageApi::remind);
		s.on("cp.php", "calendar/getcalendar", r -> {
			User me = r.me();
			Calendar date = date(r.p("date"));
			List<Object> list = new ArrayList<Object>();
			for (Reminder c : r.store.reminders.values())
				if ((c.uid.equals(me.uid) || c.touids.contains(me.uid)) && falls(c, date, r.p("repeat").equals("1")))
					list.add(reminder(r.store, c));
			return Json.obj("list", list);
		});
		s.on("cp.php", "calendar/editcalendar", r -> reminder(r.store, reminder(r)));
		s.on("cp.php", "calendar/delcalendar", r -> {
			Reminder c = reminder(r);
			if (!c.uid.equals(r.me().uid))
				throw new Fail("没有权限删除此提醒");
			r.store.reminders.remove(c.id);
			return null;
		});
		s.on("cp.php", "calendar/nocalendar", r -> {
			Reminder c = reminder(r);
			if (!c.touids.remove(r.me().uid))
				throw new Fail("你不在此提醒的提醒人中");
			return null;
		});
	}

	/** The two users' conversation id: that of their first message; null before they have one. */
	static String plid(Store st, String a, String b) {
		for (Pm pm : st.pms)
			if (pm.fromuid.equals(a) && pm.touid.equals(b) || pm.fromuid.equals(b) && pm.touid.equals(a))
				return pm.plid;
		return null;
	}

	/** cp.php?ac=pm&op=send: a message to touid (text, or the JSON of a card, picture, post or reminder). */
	static Object send(Req r) {
		Store st = r.store;
		User me = r.me(), to = st.users.get(r.p("touid"));
		if (to == null)
			throw new Fail("收信人不存在");
		if (to == me)
			throw new Fail("不能给自己发私信");
		if (r.p("message").trim().equals(""))
			throw new Fail("请输入信息内容");
		Pm pm = new Pm();
		pm.pmid = st.nextId();
		String plid = plid(st, me.uid, to.uid);
		pm.plid = plid != null ? plid : pm.pmid;
		pm.fromuid = me.uid;
		pm.touid = to.uid;
		pm.message = r.p("message");
		pm.lat = r.p("lat");
		pm.lng = r.p("lng");
		pm.address = r.p("address");
		pm.come = r.p("come");
		pm.dateline = Store.now();
		st.pms.add(pm);
		return Json.obj("pmid", pm.plid, "id", pm.pmid);
	}

	/** do=pm: the user's conversations, the latest first, each with its last message and unread count. */
	static Object conversations(Req r) {
		Store st = r.store;
		User me = r.me();
		Map<String, Pm> last = new LinkedHashMap<String, Pm>();
		Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
		for (Pm pm : st.pms)
			if ((pm.fromuid.equals(me.uid) || pm.touid.equals(me.uid)) && !pm.deletedBy.contains(me.uid)) {
				last.remove(pm.plid);
				last.put(pm.plid, pm);
				unread.put(pm.plid, (unread.containsKey(pm.plid) ? unread.get(pm.plid) : 0)
						+ (pm.unread && pm.touid.equals(me.uid) ? 1 : 0));
			}
		List<Pm> lasts = new ArrayList<Pm>(last.values());
		Collections.reverse(lasts);
		List<Object> list = new ArrayList<Object>();
		for (Pm pm : r.page(lasts, 10)) {
			User other = st.users.get(pm.fromuid.equals(me.uid) ? pm.touid : pm.fromuid);
			list.add(Json.obj("pmid", pm.plid, "touid", other.uid, "msgtoname", other.name, "note", st.note(me, other),
					"vipstatus", other.vipstatus, "avatar", st.avatar(other), "lastsummary", pm.message, "lastdateline",
					pm.dateline, "address", pm.address, "new", unread.get(pm.plid)));
		}
		return list;
	}

	/** do=pm&subop=view: a page of the conversation with touid (page 1 the newest), oldest first; marks it read. */
	static Object view(Req r) {
		Store st = r.store;
		User me = r.me(), to = st.users.get(r.p("touid"));
		if (to == null)
			throw new Fail("该用户不存在");
		String plid = plid(st, me.uid, to.uid);
		List<Pm> all = new ArrayList<Pm>();
		for (Pm pm : st.pms)
			if (pm.plid.equals(plid) && !pm.deletedBy.contains(me.uid))
				all.add(0, pm);
		List<Pm> page = new ArrayList<Pm>(r.page(all, 10));
		Collections.reverse(page);
		List<Object> dialog = new ArrayList<Object>();
		for (Pm pm : page) {
			if (pm.touid.equals(me.uid))
				pm.unread = false;
			dialog.add(Json.obj("pmid", pm.pmid, "msgfromid", pm.fromuid, "msgtoid", pm.touid, "dateline", pm.dateline,
					"message", pm.message));
		}
		return Json.obj("fromuser", Json.obj("uid", me.uid, "vipstatus", me.vipstatus, "avatar", st.avatar(me),
				"lastmsgtime", all.isEmpty() ? 0 : all.get(0).dateline), "touser", Json.obj("uid", to.uid, "name", to.name,
				"vipstatus", to.vipstatus, "avatar", st.avatar(to)), "dialog", dialog);
	}

	static Set<String> read(Store st, User me) {
		if (!st.noticesRead.containsKey(me.uid))
			st.noticesRead.put(me.uid, new HashSet<String>());
		return st.noticesRead.get(me.uid);
	}

	/** The user's notices, newest first: the family requests to the user and the others' comments on the user's posts. */
	static List<Map<String, Object>> notices(Store st, User me) {
		Set<String> read = read(st, me);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Long> e : me.requests.entrySet()) {
			User a = st.users.get(e.getKey());
			String note = a.notes.containsKey(me.uid) ? a.notes.get(me.uid) : "";
			list.add(notice(st, me, read, "addfriend" + a.uid, "addfriend", a, e.getValue(), "请求加你为家人", "", null, note));
		}
		for (Post p : st.posts.values()) {
			if (!p.uid.equals(me.uid))
				continue;
			for (Comment c : p.comments) {
				if (c.authorid.equals(me.uid))
					continue;
				String title = !p.subject.equals("") ? p.subject : !p.title.equals("") ? p.title : p.message;
				Map<String, Object> n = notice(st, me, read, "comment" + c.cid, p.type + "comment",
						st.users.get(c.authorid), c.dateline, "评论了你的" + typeName(p.type), p.idtype(), p, title);
				n.put("commentmessage", c.message);
				list.add(n);
			}
		}
		list.sort((a, b) -> Long.compare((Long) b.get("dateline"), (Long) a.get("dateline")));
		return list;
	}

	static Map<String, Object> notice(Store st, User me, Set<String> read, String id, String type, User author,
			long dateline, String action, String idtype, Post p, String ftitle) {
		return Json.obj("id", id, "type", type, "uid", me.uid, "idtype", idtype, "authorid", author.uid, "authorname",
				author.name, "author", author.username, "vipstatus", author.vipstatus, "authoravatar", st.avatar(author),
				"note", action, "dateline", dateline, "address", "", "fuid", p != null ? p.uid : "", "fname",
				p != null ? me.name : "", "fid", p != null ? p.id : "", "ftitle", ftitle, "new",
				read.contains(id) ? "0" : "1", "notesplit", Json.obj("action", action));
	}

	static String typeName(String type) {
		return type.equals("photo") ? "照片" : type.equals("blog") ? "日记" : type.equals("event") ? "活动" : "视频";
	}

	/**
	 * cp.php?ac=calendar (also &recalendar): a reminder. date is "yyyy-MM-dd" (once), "MM-dd"
	 * (yearly) or a weekday or day name (wday and day carry the number); friends are uids split by '|'.
	 */
	static Object remind(Req r) {
		Store st = r.store;
		User me = r.me();
		if (r.p("subject").trim().equals(""))
			throw new Fail("请输入提醒内容");
		if (r.p("time").equals(""))
			throw new Fail("请选择提醒时间");
		Reminder c = new Reminder();
		c.id = st.nextId();
		c.uid = me.uid;
		c.subject = r.p("subject");
		c.time = r.p("time");
		c.repeatday = r.p("repeatday").equals("") ? "0" : r.p("repeatday");
		c.wday = r.p("wday");
		c.day = r.p("day");
		String[] d = r.p("date").split("-");
		if (d.length == 3) {
			c.year = d[0];
			c.month = d[1];
			c.day = d[2];
		} else if (d.length == 2) {
			c.month = d[0];
			c.day = d[1];
		}
		for (String uid : r.p("friends").split("\\|"))
			if (st.users.containsKey(uid))
				c.touids.add(uid);
		c.dateline = Store.now();
		st.reminders.put(c.id, c);
		return Json.obj("id", c.id, "uid", c.uid, "idtype", "calendarid", "credit", "0", "experience", "0");
	}

	static Reminder reminder(Req r) {
		Reminder c = r.store.reminders.get(r.p("id"));
		if (c == null)
			throw new Fail("提醒不存在或已被删除");
		return c;
	}

	static Map<String, Object> reminder(Store st, Reminder c) {
		List<Object> to = new ArrayList<Object>();
		for (String uid : c.touids) {
			User u = st.users.get(uid);
			to.add(Json.obj("uid", u.uid, "username", u.username, "name", u.name, "avatar", st.avatar(u), "vipstatus",
					u.vipstatus));
		}
		return Json.obj("id", c.id, "subject", c.subject, "year", c.year, "month", c.month, "day", c.day, "wday", c.wday,
				"time", c.time, "uid", c.uid, "touids", String.join("|", c.touids), "repeatday", c.repeatday, "idtype",
				"calendarid", "calendarto", to);
	}

	/** A date "yyyy-M-d" (today when unreadable). */
	static Calendar date(String s) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat("y-M-d").parse(s.trim()));
		} catch (Exception e) {
		}
		return cal;
	}

	/** Whether the reminder rings on that date: a one-off on its date; with repeat, the repeating ones on theirs. */
	static boolean falls(Reminder c, Calendar date, boolean repeat) {
		int y = date.get(Calendar.YEAR), m = date.get(Calendar.MONTH) + 1, d = date.get(Calendar.DAY_OF_MONTH);
		switch (c.repeatday) {
		case "0":
			return num(c.year) == y && num(c.month) == m && num(c.day) == d;
		case "1":
			return repeat;
		case "2":
			return repeat && num(c.wday) == date.get(Calendar.DAY_OF_WEEK) - 1;
		case "3":
			return repeat && num(c.day) == d;
		case "4":
			return repeat && num(c.month) == m && num(c.day) == d;
		default:
			return false;
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
