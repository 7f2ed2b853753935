/*
 * Inflates its own layout into a vertical LinearLayout, reads the styled attributes once, then
 * keeps the body and its toggle in step through update. Every change that can alter the text or
 * the expanded state (setText, resetDefaultState and a tap on the toggle) calls update, which sets
 * the body's line limit at once and decides the toggle's text and visibility after layout.
 */
package com.norrivex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrivex.android.R;

/**
 * 可折叠的正文（布局 collapsible_textview）：超过 descMaxLines 行时只显示前几行，
 * 下面的 desc_op_tv 在“展开”和“收起”间切换；同一行的 tvAdditional 交给宿主使用（getAdditionalTextView）。
 * 属性见 styleable CollapsibleTextView，文字默认取 clpstv_desc_spread / clpstv_desc_shrinkup。
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {
	private TextView descTv;
	private TextView descOpTv;
	private TextView tvAdditional;
	/**
	 * Collapsed line limit from descMaxLines, default 5; also the threshold for showing the
	 * toggle.
	 */
	private int maxLines;
	private String spreadText;
	private String shrinkupText;
	/** 是否已展开 */
	private boolean isSpread;

	public CollapsibleTextView(Context context) {
		this(context, null);
	}

	public CollapsibleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.collapsible_textview, this);
		descTv = (TextView) findViewById(R.id.desc_tv);
		descOpTv = (TextView) findViewById(R.id.desc_op_tv);
		tvAdditional = (TextView) findViewById(R.id.tvAdditional);

		// Size attributes are read as dimensions already in pixels and applied with
		// COMPLEX_UNIT_PX; colors and sizes are only set when given, so the layout's own values
		// stay otherwise.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CollapsibleTextView);
		maxLines = a.getInt(R.styleable.CollapsibleTextView_descMaxLines, 5);
		spreadText = a.getString(R.styleable.CollapsibleTextView_descOpSpreadText);
		if (spreadText == null)
			spreadText = context.getString(R.string.clpstv_desc_spread);
		shrinkupText = a.getString(R.styleable.CollapsibleTextView_descOpShrinkupText);
		if (shrinkupText == null)
			shrinkupText = context.getString(R.string.clpstv_desc_shrinkup);
		if (a.hasValue(R.styleable.CollapsibleTextView_descTextSize))
			descTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.CollapsibleTextView_descTextSize, 0));
		if (a.hasValue(R.styleable.CollapsibleTextView_descOpTextSize))
			descOpTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.CollapsibleTextView_descOpTextSize, 0));
		if (a.hasValue(R.styleable.CollapsibleTextView_descTextColor))
			descTv.setTextColor(a.getColor(R.styleable.CollapsibleTextView_descTextColor, 0));
		if (a.hasValue(R.styleable.CollapsibleTextView_descOpTextColor))
			descOpTv.setTextColor(a.getColor(R.styleable.CollapsibleTextView_descOpTextColor, 0));
		a.recycle();

		descOpTv.setOnClickListener(this);
		update();
	}

	public void setText(CharSequence text) {
		descTv.setText(text);
		update();
	}

	public TextView getAdditionalTextView() {
		return tvAdditional;
	}

	/** 回到折叠状态（列表行复用时调用） */
	public void resetDefaultState() {
		isSpread = false;
		update();
	}

	public void onClick(View v) {
		// Flips between the collapsed limit and no limit; update then swaps the toggle's label.
		isSpread = !isSpread;
		update();
	}

	private void update() {
		descTv.setMaxLines(isSpread ? Integer.MAX_VALUE : maxLines);
		// 行数要等排版后才知道
		descTv.post(new Runnable() {
			public void run() {
				// Example: with maxLines 5, a text that lays out in 3 lines hides the toggle; one
				// with more lines shows the spread text while collapsed and the shrink text while
				// expanded.
				if (descTv.getLineCount() > maxLines) {
					descOpTv.setText(isSpread ? shrinkupText : spreadText);
					descOpTv.setVisibility(View.VISIBLE);
				} else {
					descOpTv.setVisibility(View.GONE);
				}
			}
		});
	}
}
