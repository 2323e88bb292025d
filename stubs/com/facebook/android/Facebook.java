// Stand-in for the Facebook sign-in SDK, which is not rebuilt here: authorize starts a login
// activity for a result, and authorizeCallback tells the listener how that login ended.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	private static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
	private static final int LOGIN_REQUEST = 0xFB;

	private final String appId;
	private DialogListener listener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, DialogListener listener) {
		this.listener = listener;
		activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("appId", appId), LOGIN_REQUEST);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			listener.onComplete(data == null ? new Bundle() : data.getExtras());
		} else {
			listener.onCancel();
		}
	}

	/**
	 * The SDK's DialogListener also declares onError and onFacebookError; this stub's has only
	 * these two.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}
}
