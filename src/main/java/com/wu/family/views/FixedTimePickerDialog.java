/*
 * A TimePickerDialog whose OK button reports the time shown on screen. The listener is kept from
 * the base dialog and wrapped in onOk, which clears the picker's focus before reading hour and
 * minute, so a value still being typed is committed first. onClick routes the positive button
 * through onOk.
 */
package com.wu.family.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class FixedTimePickerDialog extends TimePickerDialog{
	private DialogInterface.OnClickListener onOk;

	public FixedTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
	super(context, null, hourOfDay, minute, is24HourView);
	initializePicker(callBack);
	}

	public FixedTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
	super(context, theme, null, hourOfDay, minute, is24HourView);
	initializePicker(callBack);
	}
	/**
	* Hook DialogInterface to handle TimePicker event
	* @param callback
	*/
	private void initializePicker(final OnTimeSetListener callback){
	try {
	// Reads the base class's private TimePicker; if this fails, the exception is swallowed, the
	// default buttons remain, and callback is never called because super received null.
	Field timePicker = TimePickerDialog.class.getDeclaredField("mTimePicker");
	timePicker.setAccessible(true);
	final TimePicker picker = (TimePicker) timePicker.get(this);

	setCancelable(true);
	setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
	(DialogInterface.OnClickListener) null);
	onOk = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	picker.clearFocus();// 先让控件失去焦点，使正在编辑的值生效
	//加了这一句，就保证回调取到的时间与界面显示的一致。
	callback.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
	}
	};
	setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok), onOk);
	} catch (Exception e) {
	}
	}

	/**
	 * From Android 8.0 the dialog's own OK handler replaces the button's listener and calls this
	 * with BUTTON_POSITIVE, so the callback runs from here then.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	if (which == BUTTON_POSITIVE && onOk != null)
	onOk.onClick(dialog, which);
	else
	super.onClick(dialog, which);
	}
}
