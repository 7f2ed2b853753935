/*
 * Part of the stand-in for the app's backend (see StubServer): the More screens. A user's card
 * (MoreFamilyCardActivity), the note name, birthday and remind settings, invitations that
 * register the invitee (MoreInviteActivity, MoreInviteWXSMSActivity, MoreFamilyApplyActivity),
 * subscription accounts and their search (MoreSubscribeActivity), the award tasks, changing the
 * password, and binding a phone in two steps (MoreBindPhoneActivity, its step two).
 *
 * Seeds from the data file: family|uid|uid makes two users family, request|fromuid|touid a
 * family request, subscribe|uid|intro makes a user a subscription account. Subscribing
 * (friend/add to such an account) makes the two family at once; friend/ignore ends it.
 */
package com.wu.family.stub;

import com.wu.family.stub.StubServer.Fail;
import com.wu.family.stub.StubServer.Req;
import com.wu.family.stub.Store.Pm;
import com.wu.family.stub.Store.Post;
import com.wu.family.stub.Store.Tag;
import com.wu.family.stub.Store.User;

import java.util.ArrayList;
import java.util.List;

class MoreApi {

	static void register(StubServer s) {
		Store st = s.store;
		for (String[] f : st.data("family")) {
			st.users.get(f[0]).family.add(f[1]);
			st.users.get(f[1]).family.add(f[0]);
		}
		for (String[] f : st.data("request"))
			st.users.get(f[1]).requests.put(f[0], Store.now());

		s.on("space.php", "friend", MoreApi::card);
		s.on("cp.php", "birth", r -> {
			if (r.p("birth").equals(""))
				throw new Fail("请选择生日");
			r.me().birthday = r.p("birth");
			return null;
		});
		s.on("cp.php", "friend/changenote", r -> {
			User me = r.me();
			if (!me.family.contains(r.p("fuid")))
				throw new Fail("对方还不是你的家人");
			if (r.p("note").equals(""))
				throw new Fail("请输入备注名");
			me.notes.put(r.p("fuid"), r.p("note"));
			return null;
		});
		s.on("cp.php", "noremind", r -> {
			User me = r.me();
			if (r.p("isremind").equals("1"))
				me.noremind.remove(r.p("uid"));
			else
				me.noremind.add(r.p("uid"));
			return null;
		});
		s.on("cp.php", "invite", MoreApi::invite);
		s.on("cp.php", "account", r -> {
			User me = r.me();
			if (!me.password.equals(r.p("password")))
				throw new Fail("当前密码不正确");
			if (r.p("newpasswd1").equals("") || !r.p("newpasswd1").equals(r.p("newpasswd2")))
				throw new Fail("两次输入的密码不一致");
			me.password = r.p("newpasswd1");
			return null;
		});
		s.on("cp.php", "phone/getseccode", r -> {
			String phone = r.p("username");
			if (!mobile(phone))
				throw new Fail("请输入正确的手机号码");
			if (r.store.byUsername(phone) != null)
				return Json.obj("exits", "1");
			if (r.store.codes.containsKey(phone))
				throw new Fail("验证码已发送，请注意查收短信", "seccode_have_sended");
			r.store.issueCode(phone);
			return Json.obj("exits", "0");
		});
		s.on("cp.php", "phone", r -> {
			User me = r.me();
			String phone = r.p("username");
			if (r.store.byUsername(phone) != null)
				return Json.obj("exits", "1");
			if (!r.p("seccode").equals(r.store.codes.get(phone)))
				throw new Fail("验证码错误");
			r.store.codes.remove(phone);
			me.username = phone;
			return Json.obj("exits", "0");
		});
		s.on("cp.php", "password", r -> {
			User me = r.me();
			if (!mobile(me.username))
				throw new Fail("请先绑定手机号码");
			if (r.p("password").equals(""))
				throw new Fail("请输入密码");
			me.password = r.p("password");
			return null;
		});
		s.on("space.php", "task", r -> {
			List<Object> list = new ArrayList<Object>();
			for (String[] f : r.store.data("task"))
				list.add(Json.obj("taskid", f[0], "name", f[1], "note", f[2], "credit", f[3], "image", f[4]));
			return Json.obj("tasklist", list);
		});
		s.on("space.php", "friendlist/subscribe", r -> {
			Store store = r.store;
			User me = r.me();
			List<User> found = new ArrayList<User>();
			for (String[] f : store.data("subscribe")) {
				User u = store.users.get(f[0]);
				if (u.name.contains(r.p("name")))
					found.add(u);
			}
			List<Object> list = new ArrayList<Object>();
			for (User u : r.page(found, 10))
				list.add(Json.obj("uid", u.uid, "username", u.username, "name", u.name, "vipstatus", u.vipstatus,
						"note", store.note(me, u), "birthday", u.birthday, "friendnum", String.valueOf(u.family.size()),
						"feeds", String.valueOf(FeedApi.newest(store, p -> p.uid.equals(u.uid)).size()), "avatar",
						store.avatar(u)));
			return Json.obj("subscribe", list);
		});
	}

	static boolean mobile(String s) {
		return s.matches("1\\d{10}");
	}

	/** The intro of a subscription account, or null when u is not one. */
	static String subscription(Store st, User u) {
		for (String[] f : st.data("subscribe"))
			if (f[0].equals(u.uid))
				return f[1];
		return null;
	}

	/** do=friend: the card of fuid as the user sees it, with up to photonumber of the newest photos. */
	static Object card(Req r) {
		Store st = r.store;
		User me = r.me(), u = st.users.get(r.p("fuid"));
		if (u == null)
			throw new Fail("该用户不存在");
		int tags = 0;
		for (Tag t : st.tags.values())
			if (t.uid.equals(u.uid))
				tags++;
		int unread = 0;
		for (Pm pm : st.pms)
			if (pm.fromuid.equals(u.uid) && pm.touid.equals(me.uid) && pm.unread && !pm.deletedBy.contains(me.uid))
				unread++;
		List<Object> images = new ArrayList<Object>();
		if (r.p("photo").equals("1"))
			for (Post p : FeedApi.newest(st, p -> p.uid.equals(u.uid) && !p.pics.isEmpty()))
				if (images.size() < r.i("photonumber", 3))
					images.add(Json.obj("filepath", p.pics.get(0)));
		String intro = subscription(st, u);
		return Json.obj("uid", u.uid, "phone", u.username, "name", u.name, "avatar", st.avatar(u), "vipstatus",
				u.vipstatus, "isfamily", me.family.contains(u.uid) ? "1" : "0", "birthday", u.birthday, "fmembers",
				String.valueOf(u.family.size()), "tags", String.valueOf(tags), "note", st.note(me, u), "lastlogin",
				u.lastlogin, "issubscribe", intro != null ? "1" : "0", "subscibe", intro != null ? intro : "",
				"newdialog", unread, "isremind", me.noremind.contains(u.uid) ? "0" : "1", "themepic",
				u.themepic.equals("") ? "" : Json.obj("filepath", u.themepic), "images", images);
	}

	/**
	 * cp.php?ac=invite: registers the invitee (username, name) with a new password and sends them
	 * the user's family request (notename: what the user calls them). The phone must be a mobile
	 * number unless nocheckphone is 1 (a WeChat invite names an account).
	 */
	static Object invite(Req r) {
		Store st = r.store;
		User me = r.me();
		String phone = r.p("username");
		if (r.p("name").equals(""))
			throw new Fail("请输入姓名");
		if (phone.equals(""))
			throw new Fail("请输入手机号码");
		if (!r.p("nocheckphone").equals("1") && !mobile(phone))
			throw new Fail("请输入正确的手机号码");
		User u = st.byUsername(phone);
		if (u != null)
			throw new Fail("该用户已存在", "", Json.obj("uid", u.uid));
		u = new User();
		u.uid = st.nextId();
		u.username = phone;
		u.password = String.format("%06d", st.random.nextInt(1000000));
		u.name = r.p("name");
		st.users.put(u.uid, u);
		u.requests.put(me.uid, Store.now());
		if (!r.p("notename").equals(""))
			me.notes.put(u.uid, r.p("notename"));
		return Json.obj("uid", u.uid, "password", u.password);
	}
}
