/*
 * Mutable settings bean, extending Entity, that describes an upload: an id type (default
 * "photoid"), a tag name, whether and to which topic id it is attached, and whether it was opened
 * from the draft box.
 */
package com.wu.family.publish;

import com.wu.family.model.Entity;

public class IConfigInfo extends Entity{
	private String idtype = "photoid";
	private String tagname = "";
	private boolean isJoinTopic;// 是否加入话题
	private String topicid = "";// 上传文件所属的话题ID
	/**
	 * Starts false; like isJoinTopic, which also defaults to false, it is plain state with no
	 * checks in its setter.
	 */
	private boolean isFromDraftBox = false;
	
	public String getIdtype() {
		return idtype;
	}
	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}
	public String getTagname() {
		return tagname;
	}
	public void setTagname(String tagname) {
		this.tagname = tagname;
	}
	public boolean isJoinTopic() {
		return isJoinTopic;
	}
	public void setJoinTopic(boolean isJoinTopic) {
		this.isJoinTopic = isJoinTopic;
	}
	public String getTopicid() {
		return topicid;
	}
	public void setTopicid(String topicid) {
		this.topicid = topicid;
	}
	public boolean isFromDraftBox() {
		return isFromDraftBox;
	}
	public void setFromDraftBox(boolean isFromDraftBox) {
		this.isFromDraftBox = isFromDraftBox;
	}
	
}
