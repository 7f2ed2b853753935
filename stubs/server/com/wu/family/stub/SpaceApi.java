/*
 * Part of the stand-in for the app's backend (see StubServer): the album tab and the calendar.
 * do=favorites is a user's albums with their covers (SpaceFavoritesActivity,
 * SpaceFavoritesPersonActivity), or the user's posts grouped by day, month or year, by person or
 * by address; each group's tagid and tagtype are what WaterfallApi's familyspace (date) and
 * favorites_detail (person, address) take back. cp.php?ac=familyspace deletes an album,
 * do=calendarmonth gives the days of a month with posts and with reminders (CalendarActivity), and
 * space.php without do also carries the user's profile and albums for the older space screens
 * (SpaceOldActivity, SpacePersonOldActivity).
 */
package com.wu.family.stub;

import com.wu.family.stub.StubServer.Fail;
import com.wu.family.stub.StubServer.Req;
import com.wu.family.stub.Store.Post;
import com.wu.family.stub.Store.Reminder;
import com.wu.family.stub.Store.Tag;
import com.wu.family.stub.Store.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class SpaceApi {

	static void register(StubServer s) {
		s.on("space.php", "favorites", SpaceApi::favorites);
		s.on("cp.php", "familyspace", r -> {
			User me = r.me();
			Tag t = r.store.tags.get(r.p("tagid"));
			if (t == null)
				throw new Fail("相册不存在或已被删除");
			if (!t.uid.equals(me.uid))
				throw new Fail("没有权限删除该相册");
			r.store.tags.remove(t.tagid);
			for (Post p : r.store.posts.values())
				if (p.tagid.equals(t.tagid))
					p.tagid = r.p("totagid");
			return null;
		});
		s.on("space.php", "calendarmonth", SpaceApi::calendarMonth);
		// Registered after FeedApi: the same reply (a user's posts) with the profile and albums added.
		s.on("space.php", "", SpaceApi::space);
	}

	static User owner(Req r) {
		User u = r.p("uid").equals("") ? r.me() : r.store.users.get(r.p("uid"));
		if (u == null)
			throw new Fail("该用户不存在");
		return u;
	}

	/** One row of the album list: a group of posts under its id, name and type, with up to picnum covers. */
	static Map<String, Object> album(String tagid, String tagname, String tagtype, List<Post> posts, int picnum) {
		List<Object> images = new ArrayList<Object>();
		for (Post p : posts)
			if (!p.pics.isEmpty() && images.size() < picnum)
				images.add(p.pics.get(0));
		return Json.obj("tagid", tagid, "tagname", tagname, "tagtype", tagtype, "feednum", posts.size(), "images",
				images);
	}

	/**
	 * do=favorites: without order, {albums:[...]} of uid's albums; order time (timerange day,
	 * month or year; day by default), person (the user and the family) or address: [...] of groups
	 * of the user's posts, newest first.
	 */
	static Object favorites(Req r) {
		Store st = r.store;
		User u = owner(r);
		int picnum = r.i("picnum", 4);
		String order = r.p("order");
		List<Object> rows = new ArrayList<Object>();
		if (order.equals("")) {
			for (Tag t : st.tags.values())
				if (t.uid.equals(u.uid))
					rows.add(album(t.tagid, t.tagname, t.tagtype, FeedApi.newest(st, p -> p.tagid.equals(t.tagid)), picnum));
			return Json.obj("albums", r.page(rows, 15));
		}
		Map<String, List<Post>> groups = new LinkedHashMap<String, List<Post>>();
		Map<String, String> names = new LinkedHashMap<String, String>();
		String range = r.p("timerange");
		int len = range.equals("year") ? 4 : range.equals("month") ? 7 : 10;
		for (Post p : FeedApi.newest(st, p -> order.equals("person") ? p.uid.equals(u.uid) || u.family.contains(p.uid)
				: p.uid.equals(u.uid) && (!order.equals("address") || !p.address.equals("")))) {
			String key = order.equals("time") ? FeedApi.day(p.dateline).substring(0, len)
					: order.equals("person") ? p.uid : p.address;
			if (!groups.containsKey(key)) {
				groups.put(key, new ArrayList<Post>());
				names.put(key, order.equals("person") ? st.users.get(p.uid).name : key);
			}
			groups.get(key).add(p);
		}
		for (String key : groups.keySet())
			rows.add(album(key, names.get(key), order, groups.get(key), picnum));
		return r.page(rows, 15);
	}

	/** do=calendarmonth: the days of year-month with posts of the user or the family, and with the user's reminders. */
	static Object calendarMonth(Req r) {
		User me = r.me();
		int year = r.i("year", 0), month = r.i("month", 0);
		String prefix = String.format("%04d-%02d-", year, month);
		TreeSet<Integer> feeds = new TreeSet<Integer>(), calendars = new TreeSet<Integer>();
		for (Post p : r.store.posts.values())
			if ((p.uid.equals(me.uid) || me.family.contains(p.uid)) && FeedApi.day(p.dateline).startsWith(prefix))
				feeds.add(Integer.parseInt(FeedApi.day(p.dateline).substring(8)));
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(year, month - 1, 1);
		while (day.get(Calendar.MONTH) == month - 1) {
			for (Reminder c : r.store.reminders.values())
				if ((c.uid.equals(me.uid) || c.touids.contains(me.uid)) && MessageApi.falls(c, day, true))
					calendars.add(day.get(Calendar.DAY_OF_MONTH));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return Json.obj("feeds", new ArrayList<Integer>(feeds), "calendars", new ArrayList<Integer>(calendars));
	}

	/** space.php without do: FeedApi's posts of the user, with the profile, family and albums (spacelist). */
	@SuppressWarnings("unchecked")
	static Object space(Req r) {
		Store st = r.store;
		User u = owner(r), viewer = r.meOrNull();
		Map<String, Object> m = (Map<String, Object>) FeedApi.space(r);
		List<Object> family = new ArrayList<Object>();
		for (String uid : u.family) {
			User f = st.users.get(uid);
			family.add(Json.obj("uid", f.uid, "name", f.name, "note", st.note(viewer, f), "avatar", st.avatar(f),
					"vipstatus", f.vipstatus));
		}
		List<Object> spaces = new ArrayList<Object>();
		for (Tag t : st.tags.values()) {
			if (!t.uid.equals(u.uid))
				continue;
			List<Post> posts = FeedApi.newest(st, p -> p.tagid.equals(t.tagid));
			Map<String, Object> row = Json.obj("tagid", t.tagid, "tagname", t.tagname, "uid", t.uid, "dateline",
					posts.isEmpty() ? 0 : posts.get(0).dateline, "pic", "");
			for (String type : new String[] { "blog", "photo", "event", "video" })
				row.put(type + "num", String.valueOf(posts.stream().filter(p -> p.type.equals(type)).count()));
			for (Post p : posts)
				if (!p.pics.isEmpty() && row.get("pic").equals(""))
					row.put("pic", p.pics.get(0));
			spaces.add(row);
		}
		m.putAll(Json.obj("uid", u.uid, "name", u.name, "vipstatus", u.vipstatus, "avatar", st.avatar(u), "birthday",
				u.birthday, "feeds", String.valueOf(FeedApi.newest(st, p -> p.uid.equals(u.uid)).size()), "fmembers",
				String.valueOf(u.family.size()), "fmemberlist", family, "spacelist", r.page(spaces, 10)));
		return m;
	}
}
