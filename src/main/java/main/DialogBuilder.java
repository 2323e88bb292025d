/*
 * Builds TalkFree's two launch dialogs and keeps one Facebook object for the activity's life, so
 * the login started by the facebook dialog and the result later passed to authorizeCallback reach
 * the same object and its listener. The rate dialog reuses Info.UriListener to view the app's
 * market page. Both negative buttons have null listeners, so pressing them only dismisses. The
 * login's outcome reaches the thanks toast only if the activity hands its activity result on
 * through authorizeCallback.
 */
package main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.benjaminholfeld.speakitalianfree.R;
import com.facebook.android.Facebook;

/**
 * Builds the rate and facebook dialogs that TalkFree shows on its trigger launches.
 */
public class DialogBuilder {

	private TalkFree activity;
	private Facebook facebook;

	public DialogBuilder(TalkFree activity) {
		this.activity = activity;
		// Created once here rather than per dialog, because authorize stores the listener that
		// authorizeCallback later calls.
		this.facebook = new Facebook(activity.getString(R.string.facebookAppId));
	}

	/**
	 * Dialog asking for a rating; its rate button opens the app's market page.
	 */
	public Dialog createRateDialog() {
		String uri = "market://details?id=" + activity.getPackageName();
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.rateTitle)
				.setMessage(R.string.rateMessage)
				.setPositiveButton(R.string.rate, new Info.UriListener(activity, uri))
				.setNegativeButton(R.string.notNow, null)
				.create();
	}

	/**
	 * Dialog inviting a facebook login; its log-in button starts the login from the activity.
	 */
	public Dialog createFacebookDialog() {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.facebookTitle)
				.setMessage(R.string.facebookMessage)
				.setPositiveButton(R.string.facebookLogin, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						facebook.authorize(activity, new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								Toast.makeText(activity, R.string.facebookThanks, Toast.LENGTH_SHORT).show();
							}
							@Override
							public void onCancel() {}
						});
					}
				})
				.setNegativeButton(R.string.notNow, null)
				.create();
	}

	/**
	 * Hands the activity result of the facebook login on to facebook.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
