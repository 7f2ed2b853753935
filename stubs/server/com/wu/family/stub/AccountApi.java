/*
 * Part of the stand-in for the app's backend (see StubServer): the start and account jobs. m_auth
 * check, login (also by Sina or QQ id), register with an SMS code, lost password, profile setup
 * (avatar, name, child album), albums, family search and requests, today's topic and the upgrade
 * check.
 */
package com.wu.family.stub;

import com.wu.family.stub.StubServer.Fail;
import com.wu.family.stub.StubServer.Req;
import com.wu.family.stub.Store.Post;
import com.wu.family.stub.Store.Tag;
import com.wu.family.stub.Store.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Binds each account request, keyed by script and op, to a handler that reads and changes the
 * shared Store: users by uid, m_auth strings mapped to uids, codes by phone number, and albums
 * (tags). Codes take two calls in order: getseccode, or lostpasswd without resetsubmit, calls
 * issueCode, and register, or lostpasswd with resetsubmit=1, must send back the code held in
 * codes, which is then removed. A family request sits in the target's requests map under the
 * asker's uid. It stays there until the target answers through friend/add, which makes both of
 * them family, or friend/ignore, which drops requests and family links both ways. friend/add makes
 * family at once when the target has a subscription. signIn builds each m_auth from a random
 * 64-bit value in 16 hex digits followed by the uid.
 */
class AccountApi {

	static void register(StubServer s) {
		s.on("do.php", "ckmauth", r -> Json.obj("return", r.meOrNull() != null ? 1 : 0));
		s.on("do.php", "login", AccountApi::login);
		s.on("do.php", "register/getseccode", r -> {
			String name = r.p("username");
			if (name.equals(""))
				throw new Fail("请输入手机号码");
			if (r.store.byUsername(name) != null)
				throw new Fail("该手机号已注册");
			if (r.store.codes.containsKey(name))
				throw new Fail("验证码已发送，请注意查收短信", "seccode_have_sended");
			return Json.obj("seccode", r.store.issueCode(name));
		});
		s.on("do.php", "register", r -> {
			Store st = r.store;
			String name = r.p("username");
			if (name.equals("") || r.p("password").equals(""))
				throw new Fail("请输入手机号码和密码");
			if (st.byUsername(name) != null)
				throw new Fail("该手机号已注册");
			if (!r.p("seccode").equals(st.codes.get(name)))
				throw new Fail("验证码错误");
			st.codes.remove(name);
			User u = new User();
			u.uid = st.nextId();
			u.username = name;
			u.password = r.p("password");
			u.name = r.p("name").equals("") ? name : r.p("name");
			u.sinaUid = r.p("sina_uid");
			st.users.put(u.uid, u);
			return signIn(st, u);
		});
		s.on("do.php", "lostpasswd", r -> {
			Store st = r.store;
			if (r.p("resetsubmit").equals("1")) {
				User u = st.users.get(r.p("uid"));
				if (u == null)
					throw new Fail("该账号不存在");
				if (!r.p("code").equals(st.codes.get(u.username)))
					throw new Fail("验证码错误");
				if (r.p("newpasswd1").equals("") || !r.p("newpasswd1").equals(r.p("newpasswd2")))
					throw new Fail("两次输入的密码不一致");
				st.codes.remove(u.username);
				u.password = r.p("newpasswd1");
				return Json.obj("uid", u.uid);
			}
			User u = st.byUsername(r.p("username"));
			if (u == null)
				throw new Fail("该账号不存在");
			st.issueCode(u.username);
			return Json.obj("uid", u.uid);
		});
		s.on("do.php", "bindweibo", r -> {
			r.me().sinaUid = r.p("id");
			return Json.obj("return", 1);
		});
		s.on("do.php", "logout", r -> {
			r.store.auths.remove(r.p("m_auth"));
			return Json.obj("return", 1);
		});
		s.on("cp.php", "avatar", r -> {
			User me = r.me();
			me.avatar = r.keep("Filedata").url;
			return Json.obj("avatar", me.avatar);
		});
		s.on("cp.php", "name", r -> {
			if (r.p("name").equals(""))
				throw new Fail("请输入昵称");
			r.me().name = r.p("name");
			return Json.obj("name", r.p("name"));
		});
		s.on("cp.php", "baby", r -> {
			User me = r.me();
			if (r.p("babyname").equals(""))
				throw new Fail("请输入宝宝的名字");
			Tag t = r.store.tags.get(r.p("babyid"));
			if (t == null || !t.uid.equals(me.uid))
				t = r.store.tag(me, r.p("babyname"), true);
			t.tagname = r.p("babyname");
			t.tagtype = "baby";
			t.babysex = r.p("babysex");
			t.babybirthday = r.p("babybirthday");
			if (!r.p("pic").equals(""))
				t.pic = r.p("pic");
			return Json.obj("babyid", t.tagid, "tagid", t.tagid, "tagname", t.tagname);
		});
		s.on("cp.php", "tag", r -> {
			if (r.p("tagname").equals(""))
				throw new Fail("请输入相册名称");
			Tag t = r.store.tag(r.me(), r.p("tagname"), true);
			return Json.obj("tagid", t.tagid, "tagname", t.tagname);
		});
		s.on("do.php", "ajax/taglist", r -> {
			User me = r.me();
			List<Object> list = new ArrayList<Object>();
			for (Tag t : r.store.tags.values())
				if (t.uid.equals(me.uid))
					list.add(Json.obj("tagid", t.tagid, "tagname", t.tagname, "tagtype", t.tagtype));
			return Json.obj("taglist", list);
		});
		s.on("space.php", "setup", AccountApi::setup);
		s.on("space.php", "fmembers", AccountApi::fmembers);
		s.on("cp.php", "friend/find", r -> {
			User me = r.me();
			List<Object> list = new ArrayList<Object>();
			for (String entry : r.p("unames").split("\\|")) {
				if (entry.equals(""))
					continue;
				String[] f = (entry + ":").split(":", -1);
				User u = r.store.byUsername(f[0]);
				if (u == me || u != null && me.family.contains(u.uid))
					continue;
				list.add(u != null ? Json.obj("uid", u.uid, "username", u.username, "name", u.name, "avatar", r.store.avatar(u))
						: Json.obj("uid", "", "username", f[0], "name", f[1], "avatar", ""));
			}
			return list;
		});
		s.on("cp.php", "friend/add", AccountApi::friendAdd);
		s.on("cp.php", "friend/request", r -> {
			User me = r.me();
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<String, Long> e : me.requests.entrySet()) {
				User u = r.store.users.get(e.getKey());
				list.add(Json.obj("uid", u.uid, "name", u.name, "phone", u.username, "vipstatus", u.vipstatus, "avatar",
						r.store.avatar(u), "dateline", e.getValue()));
			}
			return Json.obj("name", me.name, "fmembers", String.valueOf(me.family.size()), "requestlist", list);
		});
		s.on("cp.php", "friend/ignore", r -> {
			User me = r.me(), u = r.store.users.get(r.p("uid"));
			if (u == null)
				throw new Fail("该用户不存在");
			me.requests.remove(u.uid);
			u.requests.remove(me.uid);
			me.family.remove(u.uid);
			u.family.remove(me.uid);
			return null;
		});
		s.on("space.php", "topic", AccountApi::topic);
		s.on("upgrade.php", "", r -> {
			for (String[] f : r.store.data("upgrade"))
				if (f[0].equals(r.p("type")))
					return Json.obj("version", f[1], "downurl", f[2], "upgradeinfo", f[3]);
			throw new Fail("暂无新版本");
		});
	}

	/** Password login, or logintype weibo/qq/instagram by the bound id (return -2: no account bound yet). */
	static Object login(Req r) {
		Store st = r.store;
		String type = r.p("logintype");
		if (type.equals("weibo") || type.equals("qq") || type.equals("instagram")) {
			String id = r.p(type.equals("weibo") ? "sina_uid" : type.equals("qq") ? "qq_openid" : "instagram_uid");
			for (User u : st.users.values())
				if (!id.equals("") && id.equals(type.equals("weibo") ? u.sinaUid : type.equals("qq") ? u.qqOpenid : u.instagramId))
					return signIn(st, u);
			return Json.obj("return", -2);
		}
		User u = st.byUsername(r.p("username"));
		if (u == null)
			throw new Fail("该账号不存在");
		if (!u.password.equals(r.p("password")))
			throw new Fail("密码错误，请重新输入");
		if (!r.p("sina_uid").equals(""))
			u.sinaUid = r.p("sina_uid");
		return signIn(st, u);
	}

	/** Issues an m_auth and replies with the user as login and register callers read it. */
	static Map<String, Object> signIn(Store st, User u) {
		String auth = String.format("%016x%s", st.random.nextLong(), u.uid);
		st.auths.put(auth, u.uid);
		u.lastlogin = Store.now();
		return Json.obj("return", 1, "uid", u.uid, "username", u.username, "name", u.name, "avatar", st.avatar(u),
				"vipstatus", u.vipstatus, "is_sina_bind", u.sinaUid.equals("") ? "0" : "1", "is_qq_bind",
				u.qqOpenid.equals("") ? "0" : "1", "is_instagram_bind",
				u.instagramId.equals("") ? "0" : "1", "m_auth", auth, "credit", "0",
				"experience", "0");
	}

	/** do=setup: the user's profile and child albums (MoreActivity). */
	static Object setup(Req r) {
		Store st = r.store;
		User u = r.p("uid").equals("") ? r.me() : st.users.get(r.p("uid"));
		if (u == null)
			throw new Fail("该用户不存在");
		List<Object> babies = new ArrayList<Object>();
		for (Tag t : st.tags.values())
			if (t.uid.equals(u.uid) && t.tagtype.equals("baby"))
				babies.add(Json.obj("babyid", t.tagid, "babyname", t.tagname, "babysex", t.babysex, "babybirthday",
						t.babybirthday, "babyavatar", t.pic, "tagid", t.tagid));
		int loves = FeedApi.newest(st, p -> p.loves.contains(u.uid)).size();
		return Json.obj("uid", u.uid, "phone", u.username, "name", u.name, "avatar", st.avatar(u), "vipstatus",
				u.vipstatus, "groupid", "0", "birthday", u.birthday, "frequests", String.valueOf(u.requests.size()),
				"fmembers", String.valueOf(u.family.size()), "credit", "0", "tasknum",
				String.valueOf(st.data("task").size()), "lovenum", String.valueOf(loves), "sina_uid", u.sinaUid,
				"is_qq_bind", u.qqOpenid.equals("") ? "0" : "1", "babylist", babies);
	}

	/** do=fmembers: the family of uid (default the user), or with fsearch=1 the users matching kw. */
	static Object fmembers(Req r) {
		Store st = r.store;
		User me = r.me(), owner = r.p("uid").equals("") ? me : st.users.get(r.p("uid"));
		if (owner == null)
			throw new Fail("该用户不存在");
		List<User> users = new ArrayList<User>();
		String kw = r.p("kw");
		for (User u : st.users.values())
			if (r.p("fsearch").equals("1") ? u != me && !kw.equals("") && (u.name.contains(kw) || u.username.contains(kw))
					: owner.family.contains(u.uid))
				users.add(u);
		List<Object> list = new ArrayList<Object>();
		for (User u : r.page(users, 20)) {
			String uid = u.uid;
			list.add(Json.obj("uid", uid, "username", u.username, "name", u.name, "vipstatus", u.vipstatus, "note",
					st.note(me, u), "feeds", String.valueOf(FeedApi.newest(st, p -> p.uid.equals(uid)).size()),
					"fmembers", String.valueOf(u.family.size()), "birthday", u.birthday, "subscribe",
					MoreApi.subscription(st, u) != null ? "1" : "0", "avatar", st.avatar(u), "isfamily",
					me.family.contains(uid) ? "1" : u.requests.containsKey(me.uid) ? "9" : "0"));
		}
		return Json.obj("name", owner.name, "fmembers", String.valueOf(owner.family.size()), "avatar",
				st.avatar(owner), "count", users.size(), "fmemberlist", list);
	}

	/**
	 * cp.php?ac=friend&op=add: a family request to applyuid (note: what the applicant calls them),
	 * or, when applyuid has asked the user, the agreement (notename) that makes them family.
	 */
	static Object friendAdd(Req r) {
		User me = r.me(), u = r.store.users.get(r.p("applyuid"));
		if (u == null)
			throw new Fail("该用户不存在");
		if (u == me)
			throw new Fail("不能添加自己为家人");
		if (me.family.contains(u.uid))
			throw new Fail("你们已经是家人了");
		if (MoreApi.subscription(r.store, u) != null) {
			me.family.add(u.uid);
			u.family.add(me.uid);
			return null;
		}
		if (me.requests.containsKey(u.uid)) {
			me.requests.remove(u.uid);
			u.requests.remove(me.uid);
			me.family.add(u.uid);
			u.family.add(me.uid);
			if (!r.p("notename").equals(""))
				me.notes.put(u.uid, r.p("notename"));
			return null;
		}
		if (r.p("agreesubmit").equals("1"))
			throw new Fail("该家人申请已不存在");
		u.requests.put(me.uid, Store.now());
		if (!r.p("note").equals(""))
			me.notes.put(u.uid, r.p("note"));
		return null;
	}

	/** do=topic: today's topic (or topicid) from the data file, with the photos posted to it. */
	static Object topic(Req r) {
		Store st = r.store;
		List<String[]> topics = st.data("topic");
		if (topics.isEmpty())
			throw new Fail("暂无话题");
		String[] t = topics.get(topics.size() - 1);
		String today = FeedApi.day(Store.now());
		for (String[] f : topics)
			if (r.p("topicid").equals("") ? f[1].equals(today) : f[0].equals(r.p("topicid")))
				t = f;
		String topicid = t[0];
		List<Post> posts = FeedApi.newest(st, p -> p.topicid.equals(topicid));
		List<Object> content = new ArrayList<Object>();
		for (Post p : r.page(posts, 20)) {
			User u = st.users.get(p.uid);
			content.add(Json.obj("id", p.id, "idtype", p.idtype(), "uid", p.uid, "name", u.name, "topicid", topicid,
					"image_1", p.pics.isEmpty() ? "" : p.pics.get(0), "subject", p.subject, "message", p.message));
		}
		return Json.obj("topicid", topicid, "uid", t[2], "subject", t[3], "message", t[4], "picbig", t[5], "jointype",
				Arrays.asList(t[6]), "count", posts.size(), "content", content);
	}
}
