/*
 * Drives TalkFree through Robolectric, using the same preferences file and "appLaunches" key as
 * the activity to fix how many launches came before, then builds the activity and checks views,
 * started intents, dialogs, toasts and shadow services. Helpers read button grids by row and
 * column, take the next started ACTION_VIEW intent, and press dialog buttons and then idle the
 * main looper. Each test seeds its own state (launch count, location enabled, media info) before
 * the activity is built, because the activity reads that state while it is being set up.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.benjaminholfeld.speakitalianfree.R;
import com.google.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * TalkFree's uses: start, phrases, categories, info, links, ad, launch dialogs and quit. The tests'
 * resource package adds src/test/res and src/test/assets to the app's data.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkFreeTest {

	/**
	 * commit writes synchronously, so the count is in place before setup runs onCreate and the
	 * activity reads it.
	 */
	private static TalkFree start(int previousLaunches) {
		RuntimeEnvironment.getApplication().getSharedPreferences(TalkFree.class.getName(), Context.MODE_PRIVATE)
				.edit().putInt("appLaunches", previousLaunches).commit();
		return Robolectric.buildActivity(TalkFree.class).setup().get();
	}

	private static TalkFree startAt(int trigger) {
		// One less than the trigger, because the launch being started counts itself: a trigger of
		// 5 stores 4, making this launch the fifth.
		return start(RuntimeEnvironment.getApplication().getResources().getInteger(trigger) - 1);
	}

	/**
	 * Each child of the phrases group must be a row group whose children are all Buttons, or the
	 * casts fail.
	 */
	private static List<List<String>> phraseRows(Activity activity) {
		ViewGroup phrases = activity.findViewById(R.id.phrasesViewGroup);
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < phrases.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) phrases.getChildAt(i);
			List<String> labels = new ArrayList<>();
			for (int j = 0; j < row.getChildCount(); j++) {
				labels.add(((Button) row.getChildAt(j)).getText().toString());
			}
			rows.add(labels);
		}
		return rows;
	}

	/** The button in the given row and column of a view group of button rows. */
	private static Button button(Activity activity, int groupId, int row, int column) {
		ViewGroup group = activity.findViewById(groupId);
		return (Button) ((ViewGroup) group.getChildAt(row)).getChildAt(column);
	}

	private static String foreignText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.foreignPhraseTextView)).getText().toString();
	}

	/**
	 * Consumes the next started intent; if none was started, the null intent fails the test with
	 * an exception.
	 */
	private static Uri nextViewedUri(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData();
	}

	@Test
	public void startShowsHeaderCategoriesAndFirstCategorysPhrasesInRows() {
		// A zero count makes this the first launch, which the launch-counting test shows opens no
		// dialog.
		TalkFree activity = start(0);
		assertTrue(activity.findViewById(R.id.header).isShown());
		ViewGroup categories = activity.findViewById(R.id.categoriesViewGroup);
		assertEquals(1, categories.getChildCount());
		// One row of three category buttons: Greetings, Numbers and the info entry; the current
		// category's button is disabled.
		assertEquals(3, ((ViewGroup) categories.getChildAt(0)).getChildCount());
		assertEquals("Greetings", button(activity, R.id.categoriesViewGroup, 0, 0).getText().toString());
		assertFalse(button(activity, R.id.categoriesViewGroup, 0, 0).isEnabled());
		assertTrue(button(activity, R.id.categoriesViewGroup, 0, 1).isEnabled());
		// untranslated.wav and untitled.wav get no button; two columns a row.
		assertEquals(Arrays.asList(Arrays.asList("Goodbye", "Hello"), Arrays.asList("Thank you")),
				phraseRows(activity));
	}

	@Test
	public void phraseTapPlaysItsClipFromStartAndShowsForeignTextUnlessClipFails() throws Exception {
		// Keys each asset clip by its offset in the packed assets, so media info can be given to
		// hello.wav alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		TalkFree activity = start(0);
		long helloOffset = activity.getAssets().openFd("greetings/hello.wav").getStartOffset();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("offset " + helloOffset),
				new ShadowMediaPlayer.MediaInfo(1000, 0));

		button(activity, R.id.phrasesViewGroup, 0, 1).performClick();
		assertEquals("Ciao", foreignText(activity));
		// The shadow player advances with looper time, so 500 ms of idling leaves it at 500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(500, activity.getMediaPlayer().getCurrentPosition());
		// A second tap on the playing phrase restarts it from 0 while it stays STARTED.
		button(activity, R.id.phrasesViewGroup, 0, 1).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.getMediaPlayer()).getState());
		assertEquals(0, activity.getMediaPlayer().getCurrentPosition());

		// thanks.wav is unknown to the player: the text stays.
		button(activity, R.id.phrasesViewGroup, 1, 0).performClick();
		// Reached only if the foreign text is set after the clip loads; thanks.wav has no media
		// info, so it never loads.
		assertEquals("Ciao", foreignText(activity));
	}

	@Test
	public void categoryTapShowsItsNameAndPhrasesInNumericOrderAndDisablesIt() {
		TalkFree activity = start(0);
		button(activity, R.id.categoriesViewGroup, 0, 1).performClick();
		// Numbers sort numerically, giving 2, 9, 10; plain string order would give 10, 2, 9.
		assertEquals("Category: Numbers", foreignText(activity));
		// "A dozen" is no number, so it is ordered as a string.
		assertEquals(Arrays.asList(Arrays.asList("2", "9"), Arrays.asList("10", "A dozen")),
				phraseRows(activity));
		assertFalse(button(activity, R.id.categoriesViewGroup, 0, 1).isEnabled());
		assertTrue(button(activity, R.id.categoriesViewGroup, 0, 0).isEnabled());
	}

	@Test
	public void infoCategoryOpensInfoScreenWithInfoText() {
		TalkFree activity = start(0);
		button(activity, R.id.categoriesViewGroup, 0, 2).performClick();
		// The info entry starts the Info screen instead of showing phrases.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Info.class.getName(), intent.getComponent().getClassName());
		Info info = Robolectric.buildActivity(Info.class, intent).setup().get();
		// The content view's first child is the root of the info layout, expected to be the info
		// TextView.
		ViewGroup content = info.findViewById(android.R.id.content);
		assertEquals(info.getString(R.string.infoText), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void headerAndFullVersionButtonsOpenTheirUris() {
		TalkFree activity = start(0);
		activity.findViewById(R.id.header).performClick();
		assertEquals(Uri.parse(activity.getString(R.string.headerUri)), nextViewedUri(activity));
		activity.findViewById(R.id.fullVersionLink).performClick();
		assertEquals(Uri.parse(activity.getString(R.string.fullVersionUri)), nextViewedUri(activity));
	}

	@Test
	public void adLoadsAtOnceWithoutCoarseProviderElseWithEachLocationFix() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// With location disabled, no coarse provider exists, so the ad has to load during setup.
		shadowOf(locationManager).setLocationEnabled(false);
		TalkFree activity = start(0);
		assertTrue(((ViewGroup) activity.findViewById(R.id.adContainer)).getChildAt(0) instanceof AdView);
		// The stand-in never has an ad, so each load shows the full-version link.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fullVersionViewGroup).getVisibility());

		shadowOf(locationManager).setLocationEnabled(true);
		Criteria coarse = new Criteria();
		coarse.setAccuracy(Criteria.ACCURACY_COARSE);
		String provider = locationManager.getBestProvider(coarse, true);
		// With a provider, no load happens before the first fix, so the full-version link stays
		// hidden.
		View fullVersion = start(0).findViewById(R.id.fullVersionViewGroup);
		assertEquals(View.GONE, fullVersion.getVisibility());
		for (int fix = 0; fix < 2; fix++) {
			// Reset before each fix, so VISIBLE afterwards proves a new load rather than one left
			// from the previous fix.
			fullVersion.setVisibility(View.GONE);
			shadowOf(locationManager).simulateLocation(new Location(provider));
			// Runs the location callback, which the shadow posts to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, fullVersion.getVisibility());
		}
	}

	@Test
	public void launchesAreCountedAndSavedOnPauseUntilBothTriggersPassed() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = context.getSharedPreferences(TalkFree.class.getName(), Context.MODE_PRIVATE);
		// No stored count reads as 0, so this first launch shows no dialog and pause saves 1.
		Robolectric.buildActivity(TalkFree.class).setup().pause();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, preferences.getInt("appLaunches", 0));

		startAt(R.integer.facebookTrigger);
		// Each trigger launch shows its own dialog, checked by title.
		assertEquals(context.getString(R.string.facebookTitle), latestDialogTitle());
		startAt(R.integer.rateTrigger);
		assertEquals(context.getString(R.string.rateTitle), latestDialogTitle());

		int rateTrigger = context.getResources().getInteger(R.integer.rateTrigger);
		// A count already at rateTrigger, past both triggers, stays unchanged after another launch
		// and pause.
		preferences.edit().putInt("appLaunches", rateTrigger).commit();
		Robolectric.buildActivity(TalkFree.class).setup().pause();
		assertEquals(rateTrigger, preferences.getInt("appLaunches", 0));
	}

	/** Presses a dialog button; the dialog handles the press on the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogTitle() {
		// Only valid when the latest dialog is an AlertDialog; any other dialog fails the cast.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void rateDialogOpensMarketPageOrCloses() {
		TalkFree activity = startAt(R.integer.rateTrigger);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), nextViewedUri(activity));

		// Shown again because the positive press dismissed it.
		dialog.show();
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// The negative button starts nothing, so no intent is pending.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void facebookDialogLogsInForResultAndThanksOnlyOnCompletion() {
		TalkFree activity = startAt(R.integer.facebookTrigger);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// The login starts an activity for a result; receiveResult feeds the outcome back through
		// the activity's onActivityResult.
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result reaches onCancel, which shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());

		dialog.show();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		login = shadowOf(activity).getNextStartedActivityForResult();
		// An OK result with an empty intent reaches onComplete and the thanks toast.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		assertEquals(activity.getString(R.string.facebookThanks), ShadowToast.getTextOfLatestToast());

		dialog.show();
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void destroyReleasesMediaPlayerAndStopsLocationUpdates() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLocationEnabled(true);
		ActivityController<TalkFree> controller = Robolectric.buildActivity(TalkFree.class).setup();
		// Kept so its state can still be read after the activity is destroyed.
		MediaPlayer mediaPlayer = controller.get().getMediaPlayer();
		// Setup registers for location updates when a provider is enabled.
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		controller.pause().stop().destroy();
		// END is the state a MediaPlayer enters after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}
}
