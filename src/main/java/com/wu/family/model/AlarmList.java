/*
 * Holds an ordered list of alarm entries as a cacheable entity, and builds the cache key under
 * which such a list is stored from a catalog name.
 */
package com.wu.family.model;

import java.util.ArrayList;
import java.util.List;

public class AlarmList extends Entity
{
	private List<AlarmModel> alarmList = new ArrayList<AlarmModel>();

	public List<AlarmModel> getAlarmList() {
		return alarmList;
	}

	public void setAlarmList(List<AlarmModel> alarmList) {
		this.alarmList = alarmList;
	}
	
	public static String getKey(String catalog, int curPageIndex){
		// The key takes the catalog plus the fixed values "1" and "10", and curPageIndex does not
		// enter it; for example, catalog "abc" gives "AlarmList_abc_1_10".
		return String.format(key, (Object[])new String[]{catalog,"1","10"});
	}
	
	public void add(int location, AlarmModel object) {
		alarmList.add(location,object);
	}
	
	private static final String key = AlarmList.class.getSimpleName()+"_%1$s_%2$s_%3$s";
}
