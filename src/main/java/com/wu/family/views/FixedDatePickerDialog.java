/*
 * Passes a null listener to DatePickerDialog and then installs its own Cancel and OK buttons, so
 * the date callback runs only from the OK handler. Both constructors lead into initializePicker;
 * CustomDatePickerDialog uses the variant that takes a theme.
 */
package com.wu.family.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * 与 FixedTimePickerDialog 同样的修正：基类不拿回调，只有点“确定”才回调一次，
 * 回调前先让选择器失去焦点，使正在输入的值生效。
 */
public class FixedDatePickerDialog extends DatePickerDialog {
	public FixedDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, null, year, monthOfYear, dayOfMonth);
		initializePicker(callBack);
	}

	public FixedDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, null, year, monthOfYear, dayOfMonth);
		initializePicker(callBack);
	}

	private void initializePicker(final OnDateSetListener callback) {
		final DatePicker picker = getDatePicker();
		setCancelable(true);
		// Cancel has no listener, so both it and the back key (the dialog is cancelable) only
		// dismiss, with no date callback.
		setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
				(DialogInterface.OnClickListener) null);
		setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						picker.clearFocus();// 先让控件失去焦点，使正在编辑的值生效
						// callback is used without a null check. The month is zero-based as
						// DatePicker reports it, so March arrives as 2.
						callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
					}
				});
	}
}
