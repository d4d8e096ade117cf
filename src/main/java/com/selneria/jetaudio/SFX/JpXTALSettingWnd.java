package com.selneria.jetaudio.SFX;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selneria.jetaudio.R;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.DeviceUtils;
import unnamed.FeatureFlags;

/**
 * JpXTALSettingWnd.
 */
public class JpXTALSettingWnd extends JpSfxSettingWnd_Base implements OnClickListener,
OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

	/** The depth. */
	private int depth ;
	
	/** The mode. */
	private int mode ;
	
	/** The seek bar. */
	private ProgressBar seekBar;
	
	/** The value text. */
	private TextView valueText;
	
	/** The editor. */
	private Editor editor;
	
	/** The toggle button. */
	private ImageButton toggleButton;
	
	/** The mode spinner. */
	private Spinner modeSpinner;
	
	/** The state receiver. */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			/* check global state changed */
			final boolean xtalFlag = intent.getBooleanExtra("Flag", false);

			// A toggle broadcast from elsewhere updates only the UI; no preference is written
			// here.
			toggleButton.setSelected(xtalFlag);
			applyToggleState(xtalFlag);
		}
	};

	/**
	 * Hook called before saving.
	 */
	private void prepareSave() {}
	
	/**
	 * Puts the current depth into the editor.
	 */
	private void stageDepth() {
		// This only stages depth in the shared editor. The value is stored by the next commit() on
		// that editor, for example in onClick or onStopTrackingTouch.
		prepareSave();

		editor.putInt(AppUtils.getXtalDepthKey(this), depth);
	}

	/** {@inheritDoc} */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/* store the current depth */
		this.stageDepth();
	}
	
	/**
	 * Load default values.
	 */
	private void initDefaults()	{}

	/**
	 * Sets up the enable toggle button.
	 */
	private void initToggleButton() {
		// The toggle defaults to off when the preference is absent.
		final boolean xtalFlag = sharedPrefs.getBoolean(AppUtils.getToggleKey(this), false);

		toggleButton = (ImageButton) findViewById(R.id.prefs_enable);
		toggleButton.setBackgroundResource(R.drawable.muster_btn);
		toggleButton.setOnClickListener(this);
		toggleButton.setSelected(xtalFlag);
		applyToggleState(xtalFlag);
	}

	/**
	 * Load mode spinner.
	 */
	private void initModeSpinner() {
		modeSpinner = (Spinner) findViewById(R.id.prefs_mode);
		// Spinner positions 0 to 3 are the mode values that get stored and broadcast. Reordering
		// this list changes what a stored mode means.
		ArrayAdapter<String> effectAdapter = new ArrayAdapter<String>(this,
				R.layout.sfx_list_item, new String[] {
						"Crystalizer",
						"Crystalizer+",
						"Crystalizer HX",
						"Crystalizer HX+"
				}) {
		};
		effectAdapter
		.setDropDownViewResource(R.layout.effect_drop_down_list_item);
		modeSpinner.setAdapter(effectAdapter);

		modeSpinner.setOnItemSelectedListener(this);
		// mode must already be loaded from preferences before this call.
		modeSpinner.setSelection(this.mode);
	}

	/**
	 * Other extra settings UI.
	 */
	private void initExtras() {}

	/**
	 * Load depth slider.
	 */
	private void initDepthSlider() {
		valueText = (TextView) findViewById ( R.id.textview_percent_result);
		valueText.setOnClickListener(this);
		
		// The layout view must be a SeekBar. The field is typed ProgressBar, so SeekBar-only calls
		// need a cast.
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		((SeekBar)seekBar).setOnSeekBarChangeListener(this);

		((SeekBar) seekBar).setMax(100);
		// The thumb is chosen from the stored toggle, with depth already loaded so the redraw in
		// updateSeekBarThumb lands on the right value.
		final boolean xtalFlag = sharedPrefs.getBoolean(AppUtils.getToggleKey(this), false);
		updateSeekBarThumb(xtalFlag);

		valueText.setText(Integer.toString(depth));
		seekBar.setProgress(depth );
	}

	/**
	 * Broadcast parameter update.
	 */
	private void broadcastUpdate() {
		/* broadcast parameter change to global plugin effects */
		Intent intent = new Intent("com.selneria.jetaudio.soundsetting.UPDATE");
		// The command, Depth and Mode extra keys must match what the receiving side reads.
		intent.putExtra("command", "XTALCHANGE");
		intent.putExtra("Depth", depth);
		intent.putExtra ( "Mode", mode);

		sendBroadcast(intent);
	}

	/**
	 * Apply on toggle state.
	 * 
	 * @param xtalFlag the xtal flag
	 */
	private void applyToggleState(boolean xtalFlag) {
		updateSeekBarThumb(xtalFlag);
		// Text is lighter grey when the effect is on and darker grey when it is off.
		if (xtalFlag)
			valueText.setTextColor(0xffc0c0c0);
		else
			valueText.setTextColor(0xff808080);
	}

	/**
	 * Update seek bar thumb.
	 * 
	 * @param xtalFlag the xtal flag
	 */
	private void updateSeekBarThumb(boolean xtalFlag) {
		Drawable thumb;
		if (xtalFlag)
			thumb = getResources().getDrawable(R.drawable.slider_thumb_on);
		else
			thumb = getResources().getDrawable(R.drawable.slider_thumb_off);
		((SeekBar) seekBar).setThumb(thumb);
		((SeekBar) seekBar).setThumbOffset(seekBar.getPaddingLeft());
		/* change the progress so the new thumb is redrawn */
		seekBar.setProgress(depth > 0 ? 0 : 1);
		// setProgress with an unchanged value does not redraw the new thumb, so the previous line
		// steps to another value first. Depth 0 goes through 1, and any other depth goes through
		// 0.
		seekBar.setProgress(depth);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sfx_xtal);

		// One editor is reused for every write in this window, and each change commits it.
		editor = sharedPrefs.edit();

		ImageView iv = (ImageView) findViewById(R.id.imageview_title);
		if (null != iv) {
			iv.setImageResource(R.drawable.title_xtal);
			iv.setOnClickListener(this);
		}

		// Billing setup runs before the effect controls, and buyButton is assigned there.
		showLayoutStyleDialog();

		/* retrieve initial state from shared preferences */
		depth = sharedPrefs.getInt(AppUtils.getXtalDepthKey(this), 50);
		mode = sharedPrefs.getInt(AppUtils.getXtalModeKey(this), 0);

		// Order matters. mode and depth must be loaded first, and initDepthSlider must create
		// seekBar and valueText before initToggleButton calls applyToggleState.
		initDefaults();
		initModeSpinner();
		initExtras();
		initDepthSlider();
		initToggleButton();
		// This receiver is unregistered in onDestroy.
		registerReceiver(stateReceiver, 
				new IntentFilter("com.selneria.jetaudio.xtalInAppChanged"), RECEIVER_NOT_EXPORTED);
		final Configuration config = getResources().getConfiguration ();
		// Ads are set up only when the window is created in portrait.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupAds ( true);
		}
		applyWindowSettings();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		AppLog.unregisterReceiverSafely(this, stateReceiver);
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onProfileChanged(int oldProfile, int newProfile) {
		super.onProfileChanged(oldProfile, newProfile);

		// Values are reloaded after a profile switch. The spinner, bar and toggle are moved, but
		// nothing is broadcast from here.
		depth = sharedPrefs.getInt(AppUtils.getXtalDepthKey(this), 50);
		mode = sharedPrefs.getInt(AppUtils.getXtalModeKey(this), 0);

		modeSpinner.setSelection(mode);
		// valueText follows through onProgressChanged.
		seekBar.setProgress(depth);

		final boolean xtalFlag = sharedPrefs.getBoolean(AppUtils.getToggleKey(this), false);
		toggleButton.setSelected(xtalFlag);
		applyToggleState(xtalFlag);
	}

	/** {@inheritDoc} */
	@Override
	boolean updateButtonIcons() {
		return DeviceUtils.isXtalPurchased();
	}

	/** {@inheritDoc} */
	@Override
	String updateNavigationBarColor() {
		if (FeatureFlags.isGooglePlay()) {
			// Both stores use the same product id. Any other store gets an empty id, so
			// promptPurchase offers no purchase.
			return DeviceUtils.xtalProductId;
		} else if (FeatureFlags.isAmazonStore()) {
			return DeviceUtils.xtalProductId;
		}
		return "";
	}
	/** {@inheritDoc} */
	@Override
	String showAccentColorDialog() {
		return getString(R.string.plugin_get_title);
	}
	/** {@inheritDoc} */
	@Override
	String showThemeDialog() {
		return getString ( R.string.plugin_get_title);
	}
	/** {@inheritDoc} */
	@Override
	String showTextSizeDialog() {
		// With an empty url, promptPurchase does nothing once the plugin is purchased.
		return "";
	}

	/** {@inheritDoc} */
	@Override
	protected void showBackgroundFlagDialog () {
		super.showBackgroundFlagDialog ();
		// When purchased, the buy button is hidden entirely rather than relabelled.
		buyButton.setVisibility ( View.GONE );
	}
	
	/**
	 * On click.
	 * 
	 * @param v the view
	 */
	@Override
	public void onClick(View v) {
		v.isSelected();

		switch (v.getId()) {
		case R.id.prefs_enable:
			// The new state is the opposite of the button's current state. It is stored both
			// through the editor and as "XTAL_Flag".
			boolean toggleFlag = !toggleButton.isSelected();
			toggleButton.setSelected(toggleFlag);
			editor.putBoolean(AppUtils.getToggleKey(this), toggleFlag);
			editor.commit();
			AppUtils.setEffectParam( this, "XTAL_Flag", toggleFlag);
			// Parameters are broadcast only when the effect is switched on.
			if (toggleFlag) {
				prepareSave();
				broadcastUpdate();
			}
			applyToggleState(toggleFlag);
			break;
		case R.id.textview_percent_result:
			// Tapping the value resets depth to 50, then commits and broadcasts it.
			depth = 50;
			valueText.setText(Integer.toString(depth));
			seekBar.setProgress(depth );

			editor.putInt(AppUtils.getXtalDepthKey(this), this.depth);
			editor.commit();
			broadcastUpdate();
			break;
		case R.id.prefs_buy_plugin:
			promptPurchase(true);
			break;
		}
	}

	/**
	 * Called when an item in the mode spinner has been selected.
	 * 
	 * @param parent
	 *            The AdapterView where the selection happened
	 * @param view
	 *            The view that was selected
	 * @param pos
	 *            The position of the view in the list
	 * @param id
	 *            The row id of the item that was selected
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int pos, long id) {
		switch (parent.getId()) {
		case R.id.prefs_mode:
			// The spinner position is stored directly as the mode.
			this.mode = pos;
			editor.putInt(AppUtils.getXtalModeKey(this), mode);
			editor.commit();

			broadcastUpdate();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(
	 * android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Handle pause.
	 */
	@Override
	protected void onPause() {
		// Depth is staged in the editor when the window is left.
		this.stageDepth();
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android
	 * .widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		valueText.setText(Integer.toString(seekBar.getProgress()));
	}

	/**
	 * Handle resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selneria.jetaudio.SFX.JpSfxSettingWnd_Base#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android
	 * .widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android
	 * .widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Depth is saved and broadcast only when the drag ends. During the drag only the label
		// follows.
		depth = seekBar.getProgress();
		valueText.setText(Integer.toString(depth));

		editor.putInt(AppUtils.getXtalDepthKey(this), depth);
		editor.commit();
		broadcastUpdate();
	}

}
