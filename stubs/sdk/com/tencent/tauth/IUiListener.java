// Stand-in for the QQ SDK's IUiListener (com.tencent.tauth): the result of a QQ sign-in.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
