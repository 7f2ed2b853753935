// Stand-in for the maker-changed com.squareup.timessquare.CalendarView (the served times-square
// has only CalendarPickerView). Built in code, no resources: a month title with previous / next
// buttons, a week header (Sunday first) and a 6 x 7 grid of days. Days of the shown month can be
// tapped: a tap selects the day (onDateSelected), a tap on the selected day clears it
// (onDateUnselected). The buttons change the month and report its first day (onChangedToPreMonth /
// onChangedToNextMonth). markDatesOfMonth marks days: "mark" draws a dot under the day (reminders),
// "markText" colours the day's number (days with posts); marks add up and stay.
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarView extends LinearLayout {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	public interface OnDateSelectedListener {
		void onDateSelected(Date date);

		void onDateUnselected(Date date);
	}

	public interface OnMonthChangedListener {
		void onChangedToPreMonth(Date dateOfMonth);

		void onChangedToNextMonth(Date dateOfMonth);
	}

	private TextView tvTitle;
	private DayCell[] cells = new DayCell[42];
	/** first day of the shown month */
	private Calendar month = Calendar.getInstance();
	private Calendar selected;
	private Set<String> marks = new HashSet<String>();
	private Set<String> markTexts = new HashSet<String>();
	private OnDateSelectedListener onDateSelectedListener;
	private OnMonthChangedListener onMonthChangedListener;

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);

		LinearLayout title = new LinearLayout(context);
		title.setGravity(Gravity.CENTER_VERTICAL);
		Button btnPre = new Button(context);
		btnPre.setText("<");
		tvTitle = new TextView(context);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setTextSize(18);
		Button btnNext = new Button(context);
		btnNext.setText(">");
		title.addView(btnPre);
		title.addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		title.addView(btnNext);
		addView(title);

		LinearLayout week = new LinearLayout(context);
		for (String w : WEEK) {
			TextView tv = new TextView(context);
			tv.setText(w);
			tv.setGravity(Gravity.CENTER);
			week.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(week);

		for (int row = 0; row < 6; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int col = 0; col < 7; col++) {
				final DayCell cell = new DayCell(context);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, pad, 0, pad);
				cell.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onCellClick(cell);
					}
				});
				cells[row * 7 + col] = cell;
				line.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(line);
		}

		btnPre.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, -1);
				update();
				if (onMonthChangedListener != null)
					onMonthChangedListener.onChangedToPreMonth(month.getTime());
			}
		});
		btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				update();
				if (onMonthChangedListener != null)
					onMonthChangedListener.onChangedToNextMonth(month.getTime());
			}
		});

		toMonthOf(Calendar.getInstance());
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		onDateSelectedListener = listener;
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener) {
		onMonthChangedListener = listener;
	}

	/** Shows the date's month with the date selected; the listeners are not called. */
	public void selectDate(Date date) {
		selected = Calendar.getInstance();
		selected.setTime(date);
		toMonthOf(selected);
	}

	/**
	 * Marks the given days of month (year, month0): with mark a dot is drawn under the day, with
	 * markText the day's number is coloured.
	 */
	public void markDatesOfMonth(int year, int month0, boolean mark, boolean markText, List<Calendar> dates) {
		for (Calendar c : dates) {
			if (c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) != month0)
				continue;
			if (mark)
				marks.add(key(c));
			if (markText)
				markTexts.add(key(c));
		}
		update();
	}

	private void toMonthOf(Calendar c) {
		month.clear();
		month.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
		update();
	}

	private static String key(Calendar c) {
		return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	private void onCellClick(DayCell cell) {
		if (!cell.inMonth)
			return;
		if (selected != null && key(selected).equals(key(cell.day))) {
			Date date = selected.getTime();
			selected = null;
			update();
			if (onDateSelectedListener != null)
				onDateSelectedListener.onDateUnselected(date);
		} else {
			selected = (Calendar) cell.day.clone();
			update();
			if (onDateSelectedListener != null)
				onDateSelectedListener.onDateSelected(selected.getTime());
		}
	}

	private void update() {
		tvTitle.setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
		String today = key(Calendar.getInstance());
		String sel = selected == null ? null : key(selected);
		Calendar day = (Calendar) month.clone();
		day.add(Calendar.DAY_OF_MONTH, -(month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		for (DayCell cell : cells) {
			String k = key(day);
			cell.day = (Calendar) day.clone();
			cell.inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
			cell.mark = cell.inMonth && marks.contains(k);
			cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
			cell.setTypeface(null, k.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
			cell.setBackgroundColor(k.equals(sel) ? 0xFF8BC34A : Color.TRANSPARENT);
			if (!cell.inMonth)
				cell.setTextColor(Color.LTGRAY);
			else if (k.equals(sel))
				cell.setTextColor(Color.WHITE);
			else if (markTexts.contains(k))
				cell.setTextColor(0xFF2E7D32);
			else
				cell.setTextColor(Color.DKGRAY);
			cell.invalidate();
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/** One day of the grid; draws a dot under its number when marked. */
	private static class DayCell extends TextView {
		Calendar day;
		boolean inMonth;
		boolean mark;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		DayCell(Context context) {
			super(context);
			paint.setColor(0xFFE53935);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mark) {
				float r = getResources().getDisplayMetrics().density * 2.5f;
				canvas.drawCircle(getWidth() / 2f, getHeight() - getPaddingBottom() / 2f, r, paint);
			}
		}
	}
}
