/*
 * Builds a month-and-day picker on FixedDatePickerDialog with the holo light theme. The calendar
 * view is turned off so that only spinners show, and then the year spinner is found by its
 * framework id and hidden.
 */
package com.wu.family.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * 只选月、日的日期对话框（每年提醒用）：FixedDatePickerDialog 用滚轮样式，并隐藏年份滚轮。
 */
public class CustomDatePickerDialog extends FixedDatePickerDialog {
	public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, AlertDialog.THEME_HOLO_LIGHT, callBack, year, monthOfYear, dayOfMonth);
		getDatePicker().setCalendarViewShown(false);
		View yearView = getDatePicker().findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
		// If no view carries that id, the year spinner simply stays visible.
		if (yearView != null)
			yearView.setVisibility(View.GONE);
	}
}
