/*
 * Part of the stand-in for the app's backend (see StubServer): the photo waterfalls of a space or
 * album (SpaceWaterfallActivity, SpaceWaterfallLocalActivity, and the paging of SpaceDetailActivity).
 * do=familyspace is a user's posts, of one album (tagid) or of one day, month or year (date);
 * do=favorites_detail is the posts of a collection of another type (idtype): a person's posts, the
 * posts made at an address, else the posts of the album tagged id. Today's topic is AccountApi's.
 */
package com.wu.family.stub;

import com.wu.family.stub.StubServer.Req;
import com.wu.family.stub.Store.Post;

import java.util.List;

class WaterfallApi {

	static void register(StubServer s) {
		s.on("space.php", "familyspace", r -> {
			String uid = r.p("uid").equals("") ? r.me().uid : r.p("uid"), tagid = r.p("tagid"), date = r.p("date");
			List<Post> posts = FeedApi.newest(r.store, p -> (tagid.equals("") ? p.uid.equals(uid) : p.tagid.equals(tagid))
					&& FeedApi.day(p.dateline).startsWith(date));
			return FeedApi.spaceList(r, posts);
		});
		s.on("space.php", "favorites_detail", r -> {
			String id = r.p("id"), idtype = r.p("idtype");
			List<Post> posts = FeedApi.newest(r.store, p -> idtype.equals("person") ? p.uid.equals(id)
					: idtype.equals("address") ? p.address.equals(id) : p.tagid.equals(id));
			return FeedApi.spaceList(r, posts);
		});
	}
}
