/*
 * A Builder whose create returns a new CustomProgressDialog for the given context on each call,
 * with nothing else set on it.
 */
package com.wu.family.views;

import android.app.Dialog;
import android.content.Context;

import com.norrivex.app.CustomProgressDialog;

/**
 * “正在加载”对话框。与 com.norrivex.app.CustomProgressDialog 是同一件事，Builder 直接造出它。
 */
public class LoadingDialog {

	public static class Builder {
		private Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Dialog create() {
			return new CustomProgressDialog(context);
		}
	}
}
