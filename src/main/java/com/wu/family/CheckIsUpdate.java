/*
 * Checks a server for a newer app version in the background and offers the download.
 * doInBackground reads the installed version and stores the upgrade response in resultStr,
 * returning null, so onPostExecute works from fields rather than its argument. onPostExecute
 * parses the JSON, compares versions with competeVers and shows an update dialog, or, when
 * showIsNew is set, a toast saying the app is already current.
 */
package com.wu.family;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.wu.family.config.Urls;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.ToastUtil;

import org.json.JSONObject;

/**
 * 检查版本更新
 */
public class CheckIsUpdate extends AsyncTask<String, Integer, String> {

    String resultStr;//网络请求的返回信息
    int verCode = 0;//当前app的版本号
    String verName;//当前app的版本名称
    String downurl;//下载新版本的地址
    boolean showIsNew = false;//是否提示最新版
    Context context;//上下文context

    public CheckIsUpdate(Context context, boolean showIsNew) {
        super();
        this.context = context;
        this.showIsNew = showIsNew;
    }

    @Override
    protected String doInBackground(String... params) {
        // Any failure in the package lookup or the request leaves resultStr null, so onPostExecute
        // returns without showing anything.
        try {
            //获取app版本信息
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            String url = Urls.getUpgrade("android");
            resultStr = NetHelper.getDateByHttpClient(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 版本比较
     *
     * @param newVer 新版本
     * @param oldVer 老版本
     * @return 如果新版本>老版本，返回true,否则返回false
     */
    private boolean competeVers(String newVer, String oldVer) {
        String[] newVers = newVer.split("\\.");
        String[] oldVers = oldVer.split("\\.");
        try {

            // When both versions have one part they are compared as doubles, so "10" beats "9".
            if (newVers.length == oldVers.length && oldVers.length == 1) {
                return Double.parseDouble(newVer) > Double.parseDouble(oldVer);
            } else {
                // Parts are compared as integers left to right and the first difference decides:
                // "1.2.10" against "1.2.9" is true at the third part. If all shared parts match,
                // the longer wins: "1.2.1" against "1.2" is true, "1.2" against "1.2.0" false. A
                // non-numeric part throws and yields false.
                for (int i = 0; i < newVers.length; i++) {
                    if (i < oldVers.length) {
                        if (Integer.parseInt(newVers[i]) > Integer.parseInt(oldVers[i])) {
                            return true;
                        } else if (Integer.parseInt(newVers[i]) < Integer.parseInt(oldVers[i])) {
                            return false;
                        }
                    } else {
                        break;
                    }
                }
                return newVers.length > oldVers.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(String result) {
        if (resultStr == null || resultStr.equals("")) {
            super.onPostExecute(result);
            return;
        }
        try {
            JSONObject object = new JSONObject(resultStr);
            // Only error code 0 is handled; a version equal to the installed name, or not newer by
            // competeVers, leads to the optional up-to-date toast.
            if (object.getInt("error") == 0) {
                JSONObject data = object.getJSONObject("data");
                String ver = data.getString("version");
                if (!ver.equals("") && !ver.equals(verName) && competeVers(ver.trim(), verName.trim())) {
                    downurl = !data.isNull("downurl") ? data.getString("downurl") : "";
                    new AlertDialog.Builder(context).setTitle("更新提示：").setMessage("Family v" + ver + "版本发布了，亲，去更新吧!\r\n" + data.getString("upgradeinfo")).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri CONTENT_URI_BROWSERS = Uri.parse(downurl.contains("http://") ? downurl : "http://www.family.example/app/family.apk");
                            intent.setData(CONTENT_URI_BROWSERS);
                            context.startActivity(intent);
                        }
                    }).setNegativeButton("以后更新", null).show();
                } else if (showIsNew) {
                    ToastUtil.show(context, "当前已是最新版本");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }
}
