/*
 * Part of the stand-in for the app's backend (see StubServer): its in-memory store, and the admin
 * content read from the data file (stub-data.txt beside this class; its header gives the format).
 */
package com.wu.family.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Store {
	/** Size of the pictures the server draws for /pic/NAME.png. */
	public static final int PIC_W = 240, PIC_H = 160;

	public final String host;
	int seq = 1000;
	final Random random = new Random();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** m_auth -> uid, issued at login and register, dropped at logout. */
	public final Map<String, String> auths = new HashMap<String, String>();
	/** account (mobile number) -> SMS code issued and not yet used. */
	public final Map<String, String> codes = new HashMap<String, String>();
	public final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	public final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
	public final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	/** The data file's records by kind (first field), fields after the kind. */
	public final Map<String, List<String[]>> data = new HashMap<String, List<String[]>>();

	public static class User {
		public String uid, username, password, name, avatar = "", vipstatus = "0", birthday = "";
		public String sinaUid = "", qqOpenid = "", instagramId = "", themepic = "";
		/** uids of the family members. */
		public final Set<String> family = new LinkedHashSet<String>();
		/** uid -> the name (relation) this user gave that member. */
		public final Map<String, String> notes = new HashMap<String, String>();
		/** uid of an applicant -> dateline of the family request sent to this user. */
		public final Map<String, Long> requests = new LinkedHashMap<String, Long>();
		/** The last id issued when this user last loaded the first page of the timeline (ids go up with time, unlike whole seconds). */
		public long feedRead;
		/** When this user last signed in (AccountApi.signIn), shown on their card (MoreApi). */
		public long lastlogin;
		/** uids whose updates this user turned reminders off for (MoreApi, cp.php?ac=noremind). */
		public final Set<String> noremind = new LinkedHashSet<String>();
	}

	/** An album (space); a child album is a tag with tagtype "baby". */
	public static class Tag {
		public String tagid, uid, tagname, tagtype = "album", babysex = "", babybirthday = "", pic = "";
	}

	public static class Upload {
		public String id, uid, op, filename = "", contentType, url, soundtime = "0";
		public byte[] bytes;
		public int width, height;
	}

	/** A post: type photo, blog, event or video; a repost has fid/fuid of the original. */
	public static class Post {
		public String id, uid, type, fid = "", fuid = "", tagid = "", topicid = "", soundid = "";
		public String subject = "", message = "", title = "", location = "", classid = "", detail = "",
				videourl = "", lat = "", lng = "", address = "", come = "", friend = "1", friends = "";
		public long dateline, starttime;
		public final List<String> pics = new ArrayList<String>();
		public final Set<String> loves = new LinkedHashSet<String>();
		/** Newest first. */
		public final List<Comment> comments = new ArrayList<Comment>();

		public String idtype() {
			return (fid.equals("") ? "" : "re") + type + "id";
		}
	}

	public static class Comment {
		public String cid, authorid, message = "", soundid = "", lat = "", lng = "", address = "";
		public long dateline;
	}

	Store(String host) {
		this.host = host;
	}

	public String nextId() {
		return String.valueOf(++seq);
	}

	void seen(String id) {
		try {
			seq = Math.max(seq, Integer.parseInt(id));
		} catch (NumberFormatException e) {
		}
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public List<String[]> data(String kind) {
		List<String[]> l = data.get(kind);
		return l != null ? l : new ArrayList<String[]>();
	}

	public User byUsername(String username) {
		for (User u : users.values())
			if (u.username.equals(username))
				return u;
		return null;
	}

	public String avatar(User u) {
		return u.avatar.equals("") ? host + "/pic/avatar" + u.uid + ".png" : u.avatar;
	}

	public String note(User viewer, User u) {
		String n = viewer == null ? null : viewer.notes.get(u.uid);
		return n != null ? n : "";
	}

	/** Issues an SMS code for an account: the data file's fixed one, else six random digits. */
	public String issueCode(String username) {
		String code = String.format("%06d", random.nextInt(1000000));
		for (String[] r : data("seccode"))
			if (r[0].equals(username))
				code = r[1];
		codes.put(username, code);
		return code;
	}

	/** The user's album of this name, made when create is set and it is missing. */
	public Tag tag(User u, String tagname, boolean create) {
		for (Tag t : tags.values())
			if (t.uid.equals(u.uid) && t.tagname.equals(tagname))
				return t;
		if (!create || tagname.equals(""))
			return null;
		Tag t = new Tag();
		t.tagid = nextId();
		t.uid = u.uid;
		t.tagname = tagname;
		tags.put(t.tagid, t);
		return t;
	}

	/** Width and height of a picture this server serves; 0 when unknown. */
	public int[] size(String url) {
		for (Upload up : uploads.values())
			if (up.url.equals(url))
				return new int[] { up.width, up.height };
		return url.startsWith(host + "/pic/") ? new int[] { PIC_W, PIC_H } : new int[] { 0, 0 };
	}

	/**
	 * Reads the data file: one record a line, fields split by '|', '#' starts a comment line,
	 * "{host}" becomes this server's address. Users, albums and posts go into the store; every
	 * record stays in data by its kind.
	 */
	void load(Reader in) throws IOException {
		BufferedReader r = new BufferedReader(in);
		String line;
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.equals("") || line.startsWith("#"))
				continue;
			String[] all = line.replace("{host}", host).split("\\|", -1);
			String[] f = new String[all.length - 1];
			System.arraycopy(all, 1, f, 0, f.length);
			if (!data.containsKey(all[0]))
				data.put(all[0], new ArrayList<String[]>());
			data.get(all[0]).add(f);
			if (all[0].equals("user")) {
				User u = new User();
				u.uid = f[0];
				u.username = f[1];
				u.password = f[2];
				u.name = f[3];
				if (f.length > 5) {
					u.qqOpenid = f[4];
					u.instagramId = f[5];
				}
				users.put(u.uid, u);
				seen(u.uid);
			} else if (all[0].equals("tag")) {
				Tag t = new Tag();
				t.tagid = f[0];
				t.uid = f[1];
				t.tagname = f[2];
				tags.put(t.tagid, t);
				seen(t.tagid);
			} else if (all[0].equals("post")) {
				Post p = new Post();
				p.id = nextId();
				p.type = f[0];
				p.uid = f[1];
				p.tagid = f[2];
				p.subject = f[3];
				p.title = f[3];
				p.message = f[4];
				if (f.length > 5 && !f[5].equals(""))
					p.pics.add(f[5]);
				if (f.length > 6)
					p.topicid = f[6];
				p.dateline = now();
				posts.put(p.id, p);
			}
		}
	}

	/** Private messages, oldest first (MessageApi). */
	public final List<Pm> pms = new ArrayList<Pm>();
	/** Calendar reminders by id (MessageApi). */
	public final Map<String, Reminder> reminders = new LinkedHashMap<String, Reminder>();
	/** uid -> ids of the notices that user has read (MessageApi). */
	public final Map<String, Set<String>> noticesRead = new HashMap<String, Set<String>>();

	/** A private message; plid is the conversation of the two users, deletedBy who deleted it from their list. */
	public static class Pm {
		public String pmid, plid, fromuid, touid, message = "", lat = "", lng = "", address = "", come = "";
		public long dateline;
		public boolean unread = true;
		public final Set<String> deletedBy = new LinkedHashSet<String>();
	}

	/** A calendar reminder: repeatday 0 once (year-month-day), 1 daily, 2 weekly (wday, 0 = Sunday), 3 monthly (day), 4 yearly. */
	public static class Reminder {
		public String id, uid, subject = "", time = "", repeatday = "0", year = "", month = "", day = "", wday = "";
		public long dateline;
		/** uids of the family members reminded too. */
		public final Set<String> touids = new LinkedHashSet<String>();
	}
}
