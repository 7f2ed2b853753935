package com.wu.family.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wu.family.model.NoticeMsg;
import com.wu.family.model.RecomCardMsg;
import com.wu.family.model.RecomFeedMsg;
import com.wu.family.model.RecomImageMsg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A message body as sent (Msg.toString, quotes written __;F;__) and the summary the conversation lists show of it. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

	static RecomFeedMsg feed(String idtype) {
		RecomFeedMsg m = new RecomFeedMsg();
		m.setId("7");
		m.setIdtype(idtype);
		m.setSubject("春游");
		return m;
	}

	@Test
	public void eachKindOfMessageIsSummedUpAndPlainTextStays() throws Exception {
		RecomCardMsg card = new RecomCardMsg();
		card.setUid("1405");
		card.setName("姑姑");
		RecomImageMsg image = new RecomImageMsg();
		image.setImgurl("http://127.0.0.1/attachment/a.jpg");
		NoticeMsg notice = new NoticeMsg();
		notice.setSubject("去看\"奶奶\"");

		String body = image.toString();
		assertFalse(body.contains("\""));
		JSONObject sent = new JSONObject(body.replaceAll("__;F;__", "\""));
		assertEquals("image", sent.getString("type"));
		assertEquals("http://127.0.0.1/attachment/a.jpg", sent.getString("imgurl"));

		assertEquals("[名片]", JsonUtils.replaceJson(card.toString()));
		assertEquals("[图片]", JsonUtils.replaceJson(body));
		assertEquals("[照片]", JsonUtils.replaceJson(feed("photoid").toString()));
		assertEquals("[日记]", JsonUtils.replaceJson(feed("blogid").toString()));
		assertEquals("[活动]", JsonUtils.replaceJson(feed("eventid").toString()));
		assertEquals("[提醒]去看\"奶奶\"", JsonUtils.replaceJson(notice.toString()));
		// A kind this version does not know, and plain text (with a quote and a brace) as it was written.
		assertEquals("[新版本消息]", JsonUtils.replaceJson("{__;F;__type__;F;__:__;F;__vote__;F;__}"));
		assertEquals("他说\"好{的}\"", JsonUtils.replaceJson("他说\"好{的}\""));
	}
}
