/*
 * Builds the standard user feedback: a spinner progress dialog, a fixed-title confirmation dialog
 * and short toasts with fixed messages. getProgressDialog only configures its dialog, so the
 * caller must show and dismiss it. showAlertDialog and the toast methods display at once.
 */
package com.wu.family.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class TipsUtil {
	
	public static ProgressDialog getProgressDialog(Context activity){
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在加载中...");
        // The back key can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    public static void showAlertDialog(Activity activity,String msg,
                                DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The title is the same whatever message is passed.
        builder.setTitle("评分确认！");

        builder.setMessage(msg);

        builder.setPositiveButton("确  定", positiveListener);

        // With a null listener the cancel button just closes the dialog.
        builder.setNegativeButton("取  消", null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 网络链接失败
     *
     */
    public static void showNetToast(Context activity){
        Toast.makeText(activity, "网络链接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
    }

    /**
     * 没有数据
     *
     */
    public static void showNoDataToast(Context activity){
        Toast.makeText(activity, "暂时无数据！",Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取数据失败
     *
     */
    public static void showUploadFailToast(Context activity){
        Toast.makeText(activity, "加载数据失败！",Toast.LENGTH_SHORT).show();
    }

    /**
     * 上传数据成功
     *
     */
    public static void showUploadSucToast(Context activity){
        Toast.makeText(activity, "上传数据成功！",Toast.LENGTH_SHORT).show();
    }
}
