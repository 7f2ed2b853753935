/*
 * Part of the stand-in for the app's backend (see StubServer): the timeline. Feed lists by day
 * (FeedDataUtil), a user's space list (the launch image), post details and comments
 * (FeedDetailDataUtil), comments, likes, deletes, uploads, the theme picture, and publishing and
 * reposting photos, diaries, events and videos (PublishActivity).
 */
package com.wu.family.stub;

import com.wu.family.stub.StubServer.Fail;
import com.wu.family.stub.StubServer.Req;
import com.wu.family.stub.Store.Comment;
import com.wu.family.stub.Store.Post;
import com.wu.family.stub.Store.Upload;
import com.wu.family.stub.Store.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class FeedApi {

	static void register(StubServer s) {
		s.on("space.php", "feedday", r -> days(r, feed(r)));
		s.on("space.php", "lovefeed", r -> {
			User me = r.me();
			return days(r, newest(r.store, p -> p.loves.contains(me.uid)));
		});
		s.on("space.php", "feednew", r -> {
			User me = r.me();
			return Json.obj("newfeednum", newest(r.store, p -> me.family.contains(p.uid) && Integer.parseInt(p.id) > me.feedRead).size());
		});
		s.on("space.php", "themepic", r -> {
			User me = r.me();
			List<String[]> d = r.store.data("themepic");
			return Json.obj("filepath", !me.themepic.equals("") ? me.themepic : d.isEmpty() ? "" : d.get(0)[0]);
		});
		s.on("space.php", "", FeedApi::space);
		for (String type : new String[] { "photo", "blog", "event", "video" }) {
			s.on("space.php", type, r -> detail(r, type));
			s.on("cp.php", type + "/delete", r -> {
				Post p = post(r, r.p(type + "id"), type);
				if (!p.uid.equals(r.me().uid))
					throw new Fail("没有权限删除");
				r.store.posts.remove(p.id);
				return null;
			});
		}
		s.on("cp.php", "photo", r -> publish(r, "photo", false));
		s.on("cp.php", "rephoto", r -> publish(r, "photo", true));
		s.on("cp.php", "blog", r -> publish(r, "blog", false));
		s.on("cp.php", "reblog", r -> publish(r, "blog", true));
		s.on("cp.php", "event", r -> publish(r, "event", false));
		s.on("cp.php", "reevent", r -> publish(r, "event", true));
		s.on("cp.php", "video", r -> publish(r, "video", !r.p("videoid").equals("")));
		s.on("space.php", "comment", FeedApi::comments);
		s.on("do.php", "comment", r -> {
			User me = r.me();
			Post p = post(r, r.p("id"), null);
			if (r.p("message").equals("") && r.p("soundid").equals(""))
				throw new Fail("评论内容不能为空");
			Comment c = new Comment();
			c.cid = r.store.nextId();
			c.authorid = me.uid;
			c.message = r.p("message");
			c.soundid = r.p("soundid");
			c.lat = r.p("lat");
			c.lng = r.p("lng");
			c.address = r.p("address");
			c.dateline = Store.now();
			p.comments.add(0, c);
			return Json.obj("cid", c.cid);
		});
		s.on("cp.php", "delcomment", r -> {
			User me = r.me();
			for (Post p : r.store.posts.values())
				for (Comment c : p.comments)
					if (c.cid.equals(r.p("cid"))) {
						if (!me.uid.equals(c.authorid) && !me.uid.equals(p.uid))
							throw new Fail("没有权限删除该评论");
						p.comments.remove(c);
						return null;
					}
			throw new Fail("评论不存在或已被删除");
		});
		s.on("do.php", "feedlove", r -> {
			User me = r.me();
			Post p = post(r, r.p("id"), null);
			if (r.p("type").equals("1"))
				p.loves.add(me.uid);
			else
				p.loves.remove(me.uid);
			return Json.obj("love", p.loves.size());
		});
		s.on("cp.php", "upload", r -> {
			Upload up = r.keep("Filedata");
			if (up.op.equals("savepic"))
				r.me().themepic = up.url;
			int id = Integer.parseInt(up.id);
			return Json.obj("picid", id, "pic", up.url, "picurl", up.url, "soundid", id, "soundurl", up.url,
					"soundtime", up.soundtime, "width", up.width, "height", up.height);
		});
	}

	/** Posts matching the filter, newest first. */
	static List<Post> newest(Store st, Predicate<Post> filter) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : st.posts.values())
			if (filter.test(p))
				list.add(p);
		list.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline)
				: Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id)));
		return list;
	}

	static Post post(Req r, String id, String type) {
		Post p = r.store.posts.get(id);
		if (p == null || type != null && !p.type.equals(type))
			throw new Fail("内容不存在或已被删除");
		return p;
	}

	static String day(long dateline) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateline * 1000));
	}

	/** do=feedday: view "wme" is the user and the family, "me" the user alone; keyword and date filter. */
	static List<Post> feed(Req r) {
		User me = r.me();
		User owner = r.store.users.get(r.p("uid").equals("") ? me.uid : r.p("uid"));
		if (owner == null)
			throw new Fail("用户不存在");
		boolean all = !r.p("view").equals("me");
		String kw = r.p("keyword"), date = r.p("date");
		if (all && owner == me && r.i("page", 1) == 1)
			me.feedRead = r.store.seq;
		return newest(r.store, p -> (p.uid.equals(owner.uid) || all && owner.family.contains(p.uid))
				&& (kw.equals("") || (p.subject + p.title + p.message).contains(kw))
				&& (date.equals("") || day(p.dateline).equals(date)));
	}

	/** One page of posts as the app's feed lists read them: {"yyyy-MM-dd":[item, ...], ...}. */
	static Map<String, Object> days(Req r, List<Post> posts) {
		Map<String, Object> days = new LinkedHashMap<String, Object>();
		User viewer = r.meOrNull();
		for (Post p : r.page(posts, 10)) {
			String d = day(p.dateline);
			if (!days.containsKey(d))
				days.put(d, new ArrayList<Object>());
			@SuppressWarnings("unchecked")
			List<Object> l = (List<Object>) days.get(d);
			l.add(item(r.store, viewer, p));
		}
		return days;
	}

	static Map<String, Object> item(Store st, User viewer, Post p) {
		User u = st.users.get(p.uid), fu = st.users.get(p.fuid);
		Post orig = st.posts.get(p.fid);
		Map<String, Object> m = Json.obj("id", p.id, "idtype", p.idtype(), "uid", p.uid, "username", u.username,
				"name", u.name, "avatar", st.avatar(u), "vipstatus", u.vipstatus, "note", st.note(viewer, u),
				"dateline", p.dateline, "issubscribe", 0, "picnum", p.pics.size(), "subject", p.subject,
				"message", p.message, "title", p.title, "fid", p.fid, "fuid", p.fuid,
				"fusername", fu != null ? fu.username : "", "fname", fu != null ? fu.name : "",
				"fsubject", orig != null ? orig.subject : "", "fmessage", orig != null ? orig.message : "",
				"replynum", String.valueOf(p.comments.size()), "reblognum", String.valueOf(reposts(st, p)),
				"love", String.valueOf(p.loves.size()), "mylove", mylove(viewer, p), "lat", p.lat, "lng", p.lng,
				"location", p.type.equals("event") ? p.location : p.address, "come", p.come, "topicid", p.topicid,
				"calendarnum", 0);
		for (int i = 1; i <= 9; i++)
			m.put("image_" + i, i <= p.pics.size() ? p.pics.get(i - 1) : "");
		sound(st, p.soundid, m);
		m.put("tag", tag(st, p));
		List<Object> comments = new ArrayList<Object>();
		for (Comment c : p.comments)
			comments.add(comment(st, c));
		m.put("comment", comments);
		m.put("loveuser", loveusers(st, p));
		return m;
	}

	static Map<String, Object> comment(Store st, Comment c) {
		User a = st.users.get(c.authorid);
		Map<String, Object> m = Json.obj("cid", c.cid, "authorid", c.authorid, "authorname", a.name, "author",
				a.username, "message", c.message, "dateline", c.dateline);
		sound(st, c.soundid, m);
		return m;
	}

	static void sound(Store st, String soundid, Map<String, Object> m) {
		Upload up = st.uploads.get(soundid);
		m.put("soundid", soundid);
		m.put("soundurl", up != null ? up.url : "");
		m.put("soundtime", up != null ? Double.parseDouble(up.soundtime) : 0);
	}

	static Object tag(Store st, Post p) {
		Store.Tag t = st.tags.get(p.tagid);
		return t != null ? Json.obj("tagid", Integer.parseInt(t.tagid), "tagname", t.tagname) : new ArrayList<Object>();
	}

	static List<Object> loveusers(Store st, Post p) {
		List<Object> l = new ArrayList<Object>();
		for (String uid : p.loves) {
			User u = st.users.get(uid);
			l.add(Json.obj("uid", u.uid, "name", u.name, "avatar", st.avatar(u), "vipstatus", u.vipstatus));
		}
		return l;
	}

	static int mylove(User viewer, Post p) {
		return viewer != null && p.loves.contains(viewer.uid) ? 1 : 0;
	}

	static int reposts(Store st, Post p) {
		return newest(st, x -> x.fid.equals(p.id)).size();
	}

	/** space.php without do (the launch image, a user's space): a user's posts, of one album when tagid is set. */
	static Object space(Req r) {
		Store st = r.store;
		String uid = r.p("uid").equals("") ? r.me().uid : r.p("uid"), tagid = r.p("tagid");
		List<Post> posts = newest(st, p -> p.uid.equals(uid) && (tagid.equals("") || p.tagid.equals(tagid)));
		return spaceList(r, posts);
	}

	/** A page of posts as the space lists read them (also the waterfalls, WaterfallApi). */
	static Object spaceList(Req r, List<Post> posts) {
		Store st = r.store;
		List<Object> list = new ArrayList<Object>();
		for (Post p : r.page(posts, 10)) {
			User u = st.users.get(p.uid);
			String image = p.pics.isEmpty() ? "" : p.pics.get(0);
			int[] size = st.size(image);
			List<Object> comments = new ArrayList<Object>();
			for (Comment c : p.comments)
				comments.add(comment(st, c));
			list.add(Json.obj("id", p.id, "idtype", p.idtype(), "uid", p.uid, "name", u.name, "username", u.username,
					"dateline", p.dateline, "subject", p.subject, "message", p.message, "image_1", image,
					"imagesize", Json.obj("width", size[0], "height", size[1]), "commentlist", comments));
		}
		return Json.obj("feednum", posts.size(), "feedlist", list);
	}

	/** do=photo|blog|event|video: one post as FeedDetailDataUtil reads it. */
	static Object detail(Req r, String type) {
		Store st = r.store;
		Post p = post(r, r.p("id"), type);
		User viewer = r.meOrNull(), u = st.users.get(p.uid), fu = st.users.get(p.fuid);
		Post orig = st.posts.get(p.fid);
		Map<String, Object> m = Json.obj(type + "id", p.id, "topicid", p.topicid, "uid", p.uid, "username",
				u.username, "name", u.name, "avatar", st.avatar(u), "vipstatus", u.vipstatus, "note",
				st.note(viewer, u), "dateline", p.dateline, "subject", p.subject, "message", p.message, "pic",
				p.pics.isEmpty() ? "" : p.pics.get(0), "fid", p.fid, "fuid", p.fuid, "fname",
				fu != null ? fu.name : "", "re" + type + "num", String.valueOf(reposts(st, p)), "replynum",
				String.valueOf(p.comments.size()), "love", String.valueOf(p.loves.size()), "mylove",
				mylove(viewer, p), "lat", p.lat, "lng", p.lng, "address", p.address, "come", p.come, "tag",
				tag(st, p), "loveuser", loveusers(st, p));
		sound(st, p.soundid, m);
		if (type.equals("photo")) {
			List<Object> pics = new ArrayList<Object>();
			for (String url : p.pics) {
				int[] size = st.size(url);
				pics.add(Json.obj("title", p.message, "pic", url, "width", size[0], "height", size[1]));
			}
			m.put("piclist", pics);
		} else if (type.equals("blog")) {
			m.put("fmessage", orig != null ? orig.message : null);
		} else if (type.equals("video")) {
			m.put("videourl", p.videourl);
		} else {
			m.put("title", p.title);
			m.put("starttime", p.starttime);
			m.put("classid", p.classid);
			m.put("poster", m.get("pic"));
			m.put("location", p.location);
			m.put("detail", p.detail);
		}
		return m;
	}

	/** do=comment: the comments of a post, newest first. */
	static Object comments(Req r) {
		Store st = r.store;
		Post p = post(r, r.p("id"), null);
		User viewer = r.meOrNull();
		List<Object> list = new ArrayList<Object>();
		for (Comment c : r.page(p.comments, 10)) {
			User a = st.users.get(c.authorid);
			Map<String, Object> m = comment(st, c);
			m.put("uid", p.uid);
			m.put("vipstatus", a.vipstatus);
			m.put("note", st.note(viewer, a));
			m.put("avatar", st.avatar(a));
			m.put("lng", c.lng);
			m.put("lat", c.lat);
			m.put("address", c.address);
			m.put("candel", viewer != null && (viewer.uid.equals(c.authorid) || viewer.uid.equals(p.uid)) ? "1" : "0");
			list.add(m);
		}
		return list;
	}

	/** cp.php?ac=photo|blog|event|video and the re* reposts (the original's id in <type>id). */
	static Object publish(Req r, String type, boolean repost) {
		Store st = r.store;
		User me = r.me();
		Post p = new Post();
		p.id = st.nextId();
		p.type = type;
		p.uid = me.uid;
		p.dateline = Store.now();
		p.subject = r.p("subject");
		p.message = r.p("message");
		p.title = r.p("title");
		p.location = r.p("location");
		p.classid = r.p("classid");
		p.detail = r.p("detail");
		p.videourl = r.p("videourl");
		p.starttime = time(r.p("starttime"));
		p.soundid = r.p("soundid");
		p.lat = r.p("lat");
		p.lng = r.p("lng");
		p.address = r.p("address");
		p.come = r.p("come");
		p.friend = r.p("friend");
		p.friends = r.p("friends");
		if (!r.p("tags").equals(""))
			p.tagid = st.tag(me, r.p("tags"), true).tagid;
		if (repost) {
			Post o = post(r, r.p(type + "id"), type);
			p.fid = o.fid.equals("") ? o.id : o.fid;
			p.fuid = o.fid.equals("") ? o.uid : o.fuid;
			p.pics.addAll(o.pics);
			if (p.videourl.equals(""))
				p.videourl = o.videourl;
		} else {
			for (String id : r.p("picids").split("\\|")) {
				Upload up = st.uploads.get(id);
				if (up != null)
					p.pics.add(up.url);
			}
			p.topicid = r.p("topicid");
		}
		st.posts.put(p.id, p);
		return Json.obj("id", p.id, "uid", p.uid, "idtype", p.idtype(), "credit", "0", "experience", "0");
	}

	/** The event's start as the app types it ("2024-3-5 9:5"), in seconds; 0 when unreadable. */
	static long time(String s) {
		for (String f : new String[] { "y-M-d H:m", "y-M-d" })
			try {
				return new SimpleDateFormat(f).parse(s.trim()).getTime() / 1000;
			} catch (Exception e) {
			}
		return 0;
	}
}
