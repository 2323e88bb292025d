/*
 * Shows the info layout as its own screen, and holds UriListener, which views one fixed URI with
 * an ACTION_VIEW intent. The listener serves both view clicks and dialog buttons, so a single
 * instance can back either kind of control.
 */
package main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.benjaminholfeld.speakitalianfree.R;

/**
 * Screen with the app's info text.
 */
public class Info extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}

	/**
	 * Opens its URI with an ACTION_VIEW intent, from a view or a dialog button.
	 */
	public static class UriListener implements View.OnClickListener, DialogInterface.OnClickListener {

		/**
		 * Kept for the listener's whole life, because the intent is started from it on every
		 * click.
		 */
		private Context context;
		private String uri;

		public UriListener(Context context, String uri) {
			this.context = context;
			this.uri = uri;
		}

		@Override
		public void onClick(View v) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The view argument is never read, so passing null is fine, and both kinds of click
			// open the same URI.
			onClick(null);
		}
	}
}
