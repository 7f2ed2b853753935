package com.wu.family.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 一条私信。toString() is the body that is posted: for Msg the text itself.
 */
public class Msg implements Serializable {

	private String msg = "";

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * For the subclasses: the JSON of the payload, with its double quotes written as "__;F;__"
	 * (MsgDialogueDetailAdapter swaps them back).
	 */
	protected static String toMsgJson(String type, String... keyValues) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				obj.put(keyValues[i], keyValues[i + 1] != null ? keyValues[i + 1] : "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString().replace("\\/", "/").replaceAll("\"", "__;F;__");
	}

	@Override
	public String toString() {
		return msg;
	}
}
