/*
 * Screen for the AM3D effect: an on/off toggle and a 0-100 depth bar, read from and written to the
 * current profile's preferences and passed on with AppUtils.setEffectParam. onCreate builds the
 * views and then calls onProfileChanged once, which also reloads both controls on each profile
 * switch. The base-class hooks tie the screen to the visualizer unlocker purchase and its store
 * SKU.
 */
package com.selneria.jetaudio.SFX;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selneria.jetaudio.R;

import unnamed.AppUtils;
import unnamed.DeviceUtils;
import unnamed.FeatureFlags;

/**
 * The 3D surround (AM3D) plug-in's screen, in the XTAL screen's layout without its mode: on/off
 * and depth 0 to 100, kept per SFX profile and handed to the playback service as AM3D_Flag and
 * AM3D_Depth. The plug-in is sold as the visualizer unlocker.
 */
public class JpAM3DSettingWnd extends JpSfxSettingWnd_Base implements SeekBar.OnSeekBarChangeListener {
	private SeekBar seekBar;
	private TextView valueText;
	private ImageButton toggleButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sfx_xtal);
		((ImageView) findViewById(R.id.imageview_title)).setImageResource(R.drawable.btn_menu_amplify3d);
		// The shared XTAL layout's mode control has no use here and is hidden.
		findViewById(R.id.prefs_mode).setVisibility(View.GONE);
		showLayoutStyleDialog();

		toggleButton = (ImageButton) findViewById(R.id.prefs_enable);
		toggleButton.setBackgroundResource(R.drawable.muster_btn);
		toggleButton.setOnClickListener(this);
		valueText = (TextView) findViewById(R.id.textview_percent_result);
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(this);
		onProfileChanged(0, 0);
		applyWindowSettings();
	}

	@Override
	protected void onProfileChanged(int oldProfile, int newProfile) {
		super.onProfileChanged(oldProfile, newProfile);
		// Off and depth 50 when the profile has stored nothing.
		toggleButton.setSelected(sharedPrefs.getBoolean(AppUtils.prefKeyPrefix(this) + "AM3D_Flag", false));
		seekBar.setProgress(sharedPrefs.getInt(AppUtils.prefKeyPrefix(this) + "AM3D_Depth", 50));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prefs_enable:
			boolean on = !toggleButton.isSelected();
			toggleButton.setSelected(on);
			sharedPrefs.edit().putBoolean(AppUtils.prefKeyPrefix(this) + "AM3D_Flag", on).commit();
			// Turning on also sends the current depth, so the engine has it even if the bar was
			// never moved.
			AppUtils.setEffectParam(this, "AM3D_Flag", on);
			if (on)
				AppUtils.setEffectParam(this, "AM3D_Depth", seekBar.getProgress());
			break;
		case R.id.prefs_buy_plugin:
			promptPurchase(true);
			break;
		}
	}

	/**
	 * Only the label follows the drag; the value is stored and sent once, in onStopTrackingTouch.
	 */
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		valueText.setText(Integer.toString(progress));
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
		sharedPrefs.edit().putInt(AppUtils.prefKeyPrefix(this) + "AM3D_Depth", bar.getProgress()).commit();
		AppUtils.setEffectParam(this, "AM3D_Depth", bar.getProgress());
	}

	@Override
	boolean updateButtonIcons() {
		return DeviceUtils.isVisualizerUnlockerPurchased();
	}

	@Override
	String updateNavigationBarColor() {
		// An empty SKU outside Google Play and the Amazon store.
		return FeatureFlags.isGooglePlay() || FeatureFlags.isAmazonStore() ? DeviceUtils.VISUALIZER_UNLOCKER_SKU : "";
	}

	@Override
	String showAccentColorDialog() {
		return getString(R.string.sfx_am3d_title);
	}

	@Override
	String showThemeDialog() {
		return getString(R.string.sfx_am3d_title);
	}

	@Override
	String showTextSizeDialog() {
		return "";
	}

	@Override
	protected void showBackgroundFlagDialog() {
		super.showBackgroundFlagDialog();
		// The buy button is hidden after the base dialog setup runs.
		buyButton.setVisibility(View.GONE);
	}
}
