/*
 * Reads every phone row from the contacts provider into a list of name and number pairs. Null
 * columns become "", and whitespace and hyphens are stripped from the numbers.
 */
package com.wu.family.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * 通讯录工具
 */
public class PhoneUtil {

	/**
	 * 读取通讯录里的全部电话号码(号码去掉空格和横线)
	 */
	public static ArrayList<PhoneBean> queryAll(Context context) {
		ArrayList<PhoneBean> list = new ArrayList<PhoneBean>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		// A null cursor gives an empty list. Each phone row is a separate entry, so a contact with
		// two numbers appears twice.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				String number = cursor.getString(1);
				// For example, "+1 555-0100" becomes "+15550100".
				list.add(new PhoneBean(name == null ? "" : name, number == null ? "" : number.replaceAll("[\\s-]", "")));
			}
			cursor.close();
		}
		return list;
	}

	public static class PhoneBean {
		private String displayName;
		private String number;

		public PhoneBean(String displayName, String number) {
			this.displayName = displayName;
			this.number = number;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getNumber() {
			return number;
		}
	}
}
