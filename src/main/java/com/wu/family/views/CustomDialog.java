/*
 * Builds a dialog with no title from a fixed layout. The Builder stores a content view plus a
 * label and a listener for each button, and every call to create inflates a fresh layout, applies
 * them and returns a new CustomDialog. The window width is set to match its parent after the
 * content is installed.
 */
package com.wu.family.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wu.family.R;

/**
 * 评论输入等用的对话框（custom_dialog）：顶部取消/确定两个按钮，下面放 setView 给的视图。
 * 按钮文字为空时用布局里的文字；点按钮先回调再关闭。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// Must come before setContentView, because the framework throws if a window feature is
			// requested after content has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			setButton(dialog, (Button) layout.findViewById(R.id.btPositive), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.btNegative), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			// Without setView, the content area stays empty and only the two buttons show.
			if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.content)).addView(contentView,
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			// Overrides the default dialog width so the window spans the screen horizontally,
			// while its height follows the content.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			return dialog;
		}

		private void setButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null or empty label leaves the text set in the layout XML.
			if (text != null && !text.equals(""))
				button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener receives the dialog, and which is either BUTTON_POSITIVE or
					// BUTTON_NEGATIVE. dismiss follows in every case, so a listener cannot keep
					// the dialog open.
					if (listener != null)
						listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
		}
	}
}
