/*
 * Shows a phrasebook screen: category buttons along one group and, for the active category, a grid
 * of phrase buttons built from the audio files in the asset folder of that name. Each file's name,
 * minus its extension, selects a string-array resource that gives the button text and the foreign
 * text. Tapping a phrase plays its file through the one shared MediaPlayer and shows the foreign
 * text, while tapping a category rebuilds both groups through initButtons. onCreate also counts
 * launches in preferences to show a facebook or rating dialog once, and adds a banner ad that
 * reveals the full-version group if loading fails.
 */
package main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.benjaminholfeld.speakitalianfree.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TalkFree extends Activity {

	private static final String DEBUG_TAG = "TalkFree";

	/**
	 * Loaded from R.array.categories; each entry must name both an asset folder and a string
	 * resource, and the first entry is the starting category.
	 */
	private String[] categories = null;
	/**
	 * Asset folder name of the phrases shown; it is also compared with "numbers" for sorting and
	 * by CategoryButton to disable its own button.
	 */
	private String activeCategory = null;
	/**
	 * One player is shared by every PhraseButton, so starting a phrase stops the previous one; it
	 * is released in onDestroy.
	 */
	private MediaPlayer mediaPlayer = null;
	private TextView foreignPhraseTextView = null;
	private LinearLayout phrasesViewGroup = null;
	private LinearLayout categoriesViewGroup = null;
	private SharedPreferences preferences = null;
	private int appLaunches = 0;
	private Resources r; 
	private DialogBuilder builder;
	private int facebookTrigger;
	private int rateTrigger;
	/**
	 * Stays null when no enabled location provider exists, which tells onDestroy whether updates
	 * must be removed.
	 */
	private LocationListener locationListener = null;

	public MediaPlayer getMediaPlayer() {
		return this.mediaPlayer;
	}

	public TextView getForeignPhraseTextView() {
		return foreignPhraseTextView;
	}

	public String getActiveCategory() {
		return activeCategory;
	}

	public void setActiveCategory(String activeCategory) {
		this.activeCategory = activeCategory;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getPreferences(MODE_PRIVATE);
		r = getResources();

		setContentView(R.layout.main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		categories = getResources().getStringArray(R.array.categories);
		
		foreignPhraseTextView = findViewById(R.id.foreignPhraseTextView);

		ImageButton header = findViewById(R.id.header);
		header.setOnClickListener(new Info.UriListener(this, getResources().getString(R.string.headerUri)));

		initMediaPlayer();
		initButtons(categories[0]);
		initAd();
		
		// Must be created before checkAppLaunches, which calls it to build the dialogs.
		builder = new DialogBuilder(this);
		
		checkAppLaunches();
	}

	/**
	 * Count this app launch.
	 * On the launch matching the facebook trigger --> display facebook login dialog.
	 * On the launch matching the rate trigger --> display rating dialog.
	 */
	private void checkAppLaunches() {
		
		// A missing key yields 0, so the first launch counts as 1.
		appLaunches = preferences.getInt("appLaunches", 0);
		appLaunches++;

		facebookTrigger = getResources().getInteger(R.integer.facebookTrigger);
		rateTrigger = getResources().getInteger(R.integer.rateTrigger);
		assert rateTrigger != facebookTrigger;
		Log.d(TalkFree.DEBUG_TAG, "appLaunches: " + appLaunches);
		// Because onPause stops saving once both triggers are passed, each trigger value is
		// reached at most once. With triggers 3 and 5, the stored count stays at 5 and every later
		// launch computes 6.
		if (appLaunches == facebookTrigger) {
			Dialog dialog = builder.createFacebookDialog();
			dialog.show();
		} else if (appLaunches == rateTrigger) {
			Dialog dialog = builder.createRateDialog();
			dialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed on to the dialog builder as well as the superclass.
		builder.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Set active category to given category, and init phrase- and category-buttons.
	 */
	public void initButtons(String category) {
		// The category is set first because both init methods read it, and CategoryButton disables
		// the button that matches it.
		setActiveCategory(category);
		initPhraseButtons();
		initCategoryButtons();
	}
	
	/**
	 * Initialize MediaPlayer.
	 */
	private void initMediaPlayer() {
		try {
			mediaPlayer = new MediaPlayer();
			if (mediaPlayer == null) {
				throw new RuntimeException("mediaplayer is null");
			}
		} catch (RuntimeException e) {
			Log.e(TalkFree.DEBUG_TAG, "RuntimeException: " + e.getMessage());
		}
	}

	/**
	 * Initialize the PhraseButtons with the phrases from the active category.
	 */
	private void initPhraseButtons() {
		assert categories != null;
		assert activeCategory != null;

		// The view lookup is cached, and old rows are cleared so a category switch does not append
		// to the previous grid.
		if (phrasesViewGroup == null) {
			phrasesViewGroup = findViewById(R.id.phrasesViewGroup);
		}
		if (phrasesViewGroup.getChildCount() > 0) {
			phrasesViewGroup.removeAllViews();
		}

		String[] phraseFiles = null;
		try {
			// Entries are file names relative to the category folder; they are joined back into
			// "category/file" for playback.
			phraseFiles = getAssets().list(activeCategory);
			if (phraseFiles == null || phraseFiles.length == 0) {
				throw new RuntimeException("no phrases found for category: " + activeCategory);
			}
		} catch (IOException e) {
			Log.e(TalkFree.DEBUG_TAG, "IOException: " + e.getMessage());
		} catch (RuntimeException e) {
			Log.e(TalkFree.DEBUG_TAG, "RuntimeException: " + e.getMessage());
		}

		Map<String, Button> buttonMap = new HashMap<String, Button>();
		for (String phraseFile : phraseFiles) {
			String fileName = this.activeCategory + "/" + phraseFile;
			// strip the file extension to get the resource key
			String phraseKey = phraseFile.substring(0, (phraseFile.length() - 4));
			// A result of 0 means no string-array with that name exists, and the file gets no
			// button.
			int id = this.getResources().getIdentifier(phraseKey, "array", this.getPackageName());

			if (id == 0) {
				Log.d(DEBUG_TAG, "NOT FOUND " + phraseKey);
			} else {
				String[] phraseValues = this.getResources().getStringArray(id);
				// Entry 0 is the button text and entry 1 the foreign text; shorter arrays are
				// skipped.
				if (phraseValues.length >= 2) {
					String phrase = phraseValues[0];
					String foreignPhrase = phraseValues[1];
					PhraseButton phraseButton = new PhraseButton(this, fileName, phrase, foreignPhrase);
					// Keyed by button text, so two files with the same text leave only the later
					// button.
					buttonMap.put(phrase, phraseButton);
				}
			}
		}

		ArrayList<String> phrases = new ArrayList<String>(buttonMap.keySet());
		// In "numbers", "2" and "10" compare as 2 < 10 rather than as strings, where "10" would
		// sort first. If either side is not an integer, the string order is used.
		Collections.sort(phrases, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				int i;
				if (activeCategory.equals("numbers")) {
					// sort numbers numerically
					try {
						i = (new Integer(s1)).compareTo(Integer.parseInt(s2));
					} catch (NumberFormatException nfe) {
						i = s1.compareTo(s2);
					}
				} else {
					// sort everything else alphabetically
					i = s1.compareTo(s2);
				}
				return i;
			}
		});

		// Buttons are laid out in rows of `columns`. With 3 columns and 7 phrases, rows are added
		// at i=3 and i=6, and the final row holding one button is added after the loop.
		LinearLayout row = new ButtonRow(this);
		int columns = this.getResources().getInteger(R.integer.columsPhrases);
		for (int i = 0; i < phrases.size(); i++) {
			if (i != 0 && i % columns == 0) {
				phrasesViewGroup.addView(row);
				row = new ButtonRow(this);
			}
			Button phraseButton = buttonMap.get(phrases.get(i));
			row.addView(phraseButton);
		}
		// This skips adding an empty row when the category has no buttons.
		if (row.getChildCount() > 0) {
			phrasesViewGroup.addView(row);
		}
	}
	
	/**
	 * Initialize the CategoryButtons with the available categories.
	 */
	private void initCategoryButtons() {
		assert categories != null && categories.length > 0;
		assert activeCategory != null;

		if (categoriesViewGroup == null) {
			categoriesViewGroup = findViewById(R.id.categoriesViewGroup);
		}
		if (categoriesViewGroup.getChildCount() > 0) {
			categoriesViewGroup.removeAllViews();
		}

		LinearLayout categoryButtonRow = new ButtonRow(this);
		// All categories share a single row, each button weighted equally.
		for (int i = 0; i < categories.length; i++) {
			String category = categories[i];
			CategoryButton categoryButton = new CategoryButton(this, category);
			categoryButtonRow.addView(categoryButton);
		}
		categoriesViewGroup.addView(categoryButtonRow);
		
		// The link listener is set again on each rebuild; the link sits in the group that only
		// becomes visible when the ad fails.
		Button fullVersionLink = findViewById(R.id.fullVersionLink);
		String uri = this.getResources().getString(R.string.fullVersionUri);
		fullVersionLink.setOnClickListener(new Info.UriListener(
				this, 
				uri
		));
	}

	/**
	 * Initialize the AdMob ad.
	 */
	private void initAd() {
		// Create the adView
		LinearLayout adContainer = this.findViewById(R.id.adContainer);
		// Declared final so the ad listener can show this group when no ad is received.
		final LinearLayout fullVersionViewGroup = findViewById(R.id.fullVersionViewGroup);
		String admobID = this.getResources().getString(R.string.admobID);
		final AdView adView = new AdView(this, AdSize.BANNER, admobID);
		adView.setAdListener(new AdListener() {
			@Override
			public void onReceiveAd(Ad ad) {}
			@Override
			public void onPresentScreen(Ad ad) {}
			@Override
			public void onLeaveApplication(Ad ad) {}
			@Override
			public void onDismissScreen(Ad ad) {}
			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				fullVersionViewGroup.setVisibility(View.VISIBLE);
			}
		});
		adContainer.addView(adView);

		// Initiate a request to load it with an ad, using the location if a provider is available
		final AdRequest adRequest = new AdRequest();
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Only enabled providers are considered; with none, the ad loads at once without a
		// location.
		String provider = lm.getBestProvider(criteria, true);
		if (provider == null) {
			adView.loadAd(adRequest);
		} else {
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					adRequest.setLocation(location);
					// Each location update sets the location and loads a new ad. Minimum time and
					// distance of 0 let updates arrive as often as the provider sends them, until
					// onDestroy removes the listener.
					adView.loadAd(adRequest);
				}

				@Override
				public void onProviderDisabled(String provider) {}
				@Override
				public void onProviderEnabled(String provider) {}
				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {}
			};
			lm.requestLocationUpdates(provider, 0, 0, locationListener);
		}

	}
	
	@Override
	/**
	 * Save appLaunches in preferences while a dialog trigger has not yet been passed.
	 */
	protected void onPause() {
		super.onPause();
		// Saving stops once the count exceeds both triggers, so the stored value never moves past
		// the later trigger.
		if (appLaunches <= rateTrigger || appLaunches <= facebookTrigger) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			prefEditor.putInt("appLaunches", appLaunches);
			prefEditor.commit();
		}
	}
	
	@Override
	/**
	 * Release the media player and stop the location updates.
	 */
	protected void onDestroy() {
		super.onDestroy();
		// The player is released here, so no PhraseButton may play after the activity is
		// destroyed.
		mediaPlayer.release();
		if (locationListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
	}

	/**
	 * A horizontal row filling the parent's width, used for both the phrase grid and the category
	 * strip.
	 */
	public static class ButtonRow extends LinearLayout {
		public ButtonRow(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Button for a phrase category.
	 */
	public class CategoryButton extends Button implements View.OnClickListener {

		private Context context;
		private String category = null;
		private String displayCategory = null;
		private final String categoryName;

		public CategoryButton(Context context, String category) {
			super(context);
			this.context = context;
			this.category = category;
			
			// The active category's button is disabled so it cannot be reselected.
			if (getActiveCategory().equals(category)) {
				setEnabled(false);
			}
			
			// The label comes from the string resource named exactly like the category.
			displayCategory = r.getString(r.getIdentifier(category, "string", getPackageName()));
			categoryName = r.getString(R.string.categoryName);
			
			setTextColor(Color.WHITE);
			setText(displayCategory);
			setLayoutParams(new LinearLayout.LayoutParams(		
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT, 
					1.0f));
			setBackgroundResource(R.drawable.category_button);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// "info" opens the Info activity instead of loading phrases. Any other category shows
			// its label and rebuilds both groups, which also replaces this button.
			if (category.equals("info")) {
				TalkFree.this.startActivity(new Intent(context, Info.class));
			} else {
				getForeignPhraseTextView().setText(categoryName + ": " + displayCategory);
				initButtons(category);
			}			
		}
	}

	/**
	 * Button for single phrase.
	 */
	public class PhraseButton extends Button implements View.OnClickListener {

		private static final String TAG = "PhraseButton";
		private String fileName = null;
		private String foreignPhrase = null;

		/**
		 * fileName is the asset path "category/file" built in initPhraseButtons; phrase is only
		 * the button text.
		 */
		public PhraseButton(Context context, String fileName, String phrase, String foreignPhrase) {
			super(context);
			setText(phrase);
			this.fileName = fileName;
			this.foreignPhrase = foreignPhrase;
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT, 
					1.0f));
			setBackgroundResource(R.drawable.phrase_button);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			setTextColor(Color.BLACK);
			this.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			try {
				// Stopping and then resetting returns the player to its idle state, the only state
				// in which a new data source can be set.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				AssetManager am = v.getContext().getAssets();
				// The descriptor covers just this file's bytes inside the package, so its offset
				// and length are passed to the player. It is closed once the source is set, even
				// on failure.
				AssetFileDescriptor afd = am.openFd(this.fileName);
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
				// prepare blocks until the file is ready, so start follows directly.
				mediaPlayer.prepare();
				mediaPlayer.start();
				// The foreign text is shown only after playback starts. Any of the caught failures
				// is logged and leaves the previous text unchanged.
				foreignPhraseTextView.setText(foreignPhrase);
			} catch(IOException ioe) {
				Log.d(TAG, "IOException: " + ioe.getMessage());
			} catch (IllegalStateException ise) {
				Log.d(TAG, "IllegalStateException: " + ise.getMessage());
			} catch (IllegalArgumentException iae) {
				Log.d(TAG, "IllegalArgumentException: " + iae.getMessage());
			}
		}
	}
}
