/*
 * Semi-transparent loading dialog with no title bar that shows the dialog_loading_view layout;
 * both constructors run the same init.
 */
package com.norrivex.app;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norrivex.android.R;

public class CustomProgressDialog extends Dialog {
    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public CustomProgressDialog(Context context) {
        super(context);
        init();
    }

    void init(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading_view, null, false);
        final Window dialogWindow = getWindow();
        // requestFeature must be called before setContentView, otherwise Android throws
        // AndroidRuntimeException.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // An alpha of 0.7 makes the whole dialog window 70% opaque.
        lp.alpha = 0.7f;
        dialogWindow.setAttributes(lp);
        // Touches outside the dialog no longer dismiss it; this call leaves back-key cancellation
        // as it was.
        setCanceledOnTouchOutside(false);
    }
}
