/*
 * Holds a list of draft box entries as a cacheable entity and builds the cache key for such a
 * list.
 */
package com.wu.family.model;

import java.util.ArrayList;
import java.util.List;

public class DraftBoxList extends Entity
{
	private List<DraftBoxModel> draftBoxList = new ArrayList<DraftBoxModel>();

	public List<DraftBoxModel> getDraftBoxList() {
		return draftBoxList;
	}

	public void setDraftBoxList(List<DraftBoxModel> draftBoxList) {
		this.draftBoxList = draftBoxList;
	}

	public static String getKey(String catalog, int curPageIndex){
		// Only the catalog varies the key; catalog "abc" gives "draftboxlist_abc_1_10" for any
		// page index.
		return String.format(key, catalog,"1","10");
	}

	private static final String key = "draftboxlist_%1$s_%2$s_%3$s";
}
