/*
 * Lets the user choose one of four sound-effect profiles, see the current audio route, switch
 * automatic profile selection on or off, and reset effect settings. All state lives in the shared
 * preferences held in prefs, under the keys "sfx_profile_current", "sfx_audio_route_current" and
 * "sfx_profile_auto_switch". onCreate loads prefs, draws the screen through refreshUi and
 * registers a receiver. A radio click stores the new profile and broadcasts the change, and that
 * broadcast makes the receiver call refreshUi again.
 */
package com.selneria.jetaudio.SFX;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selneria.jetaudio.R;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.FeatureFlags;
import unnamed.ResourceUtils;

public class SfxProfileManager extends Activity {
	/**
	 * Parallel to profileNameIds: index i is the profile number stored under
	 * "sfx_profile_current", so both arrays must keep the same order and length.
	 */
	private static final int[] profileRadioIds = { R.id.sfx_profile_radio_power, R.id.sfx_profile_radio_normal, R.id.sfx_profile_radio_night, R.id.sfx_profile_radio_ebook};
	private static final int[] profileNameIds = { R.string.sfx_profile_name_power, R.string.sfx_profile_name_normal, R.string.sfx_profile_name_night, R.string.sfx_profile_name_ebook};
	
	protected SharedPreferences prefs;
	private RadioGroup profileGroup;
	private CheckBox autoSwitchBox;
	private TextView routeText;
	private BroadcastReceiver profileReceiver = null;

	/**
	 * Counts profiles by the name array, so it matches the number of radios only while both arrays
	 * stay the same length.
	 */
	public static int getProfileCount() {
		return profileNameIds.length;
	}
	
	public static String getCurrentProfileName(Context context) {
		int pos = AppUtils.getIntPref(context, "sfx_profile_current", 0);
		// An out-of-range stored position gives an empty name instead of an exception; with four
		// names, a stored 4 or -1 returns "".
		if (pos < 0 || pos >= profileNameIds.length) return "";

		return context.getString(profileNameIds[pos]);
	}

	private void refreshUi() {
		int curProfile = prefs.getInt("sfx_profile_current", 0);
		// Unlike getCurrentProfileName, an out-of-range profile or route falls back to index 0, so
		// a radio is always checked and the route text always has a name; if the route array held
		// three names, a stored 7 would show routes[0].
		if (curProfile < 0 || curProfile >= profileRadioIds.length) curProfile = 0;
		
		int curRoute = prefs.getInt("sfx_audio_route_current", 0);
		String[] routes = getResources().getStringArray(R.array.sfx_audio_routes);
		if (curRoute < 0 || curRoute >= routes.length) curRoute = 0;
		
		profileGroup.check(profileRadioIds[curProfile]);
		
		if (null != routeText) {
			// The route string resource is a format pattern that receives the route name.
			routeText.setText(String.format(getString(R.string.sfx_profile_dialog_route), routes[curRoute]));
		}
	}
	
	public void onCheckBoxClicked(View view) {
		CheckBox checkBox = (CheckBox)view;
		// Only the automatic-switch box is saved, and commit writes it synchronously; clicks from
		// any other checkbox are ignored.
		if (view.getId() == R.id.sfx_profile_automatic_check) {
			prefs.edit().putBoolean("sfx_profile_auto_switch", checkBox.isChecked()).commit();
		}
	}

	public void onCloseClicked ( View view) {
		finish ();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// prefs must be set here, before refreshUi and the checkbox setup below, because both read
		// from it.
		prefs = getSharedPreferences(AppUtils.getSharedPreferencesName(this), Context.MODE_PRIVATE);

		ResourceUtils.applyTheme ( this );
		
		setContentView(R.layout.insert_effect_profile);
		setTitle(R.string.sfx_profile_dialog_title);

		profileGroup = (RadioGroup)findViewById(R.id.sfx_profile_button_group);
		autoSwitchBox = (CheckBox)findViewById(R.id.sfx_profile_automatic_check);
		routeText = (TextView)findViewById(R.id.sfx_profile_automatic_label);

		refreshUi();
		
		autoSwitchBox.setChecked(prefs.getBoolean("sfx_profile_auto_switch", false));

		/* refresh when the profile or the audio route changes */
		profileReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// Both actions only redraw from preferences, so the receiver needs no extras from
				// the intent.
				if(action.equals("com.selneria.jetaudio.sfxProfileChanged")) {
			        refreshUi();
			    }
				if(action.equals("com.selneria.jetaudio.audioRouteChanged")) {
			        refreshUi();
			    }
			}
			
		};
		registerReceiver(profileReceiver, new IntentFilter("com.selneria.jetaudio.sfxProfileChanged"), RECEIVER_NOT_EXPORTED);
        IntentFilter filters;
        filters = new IntentFilter();
        filters.addAction("com.selneria.jetaudio.sfxProfileChanged");
        filters.addAction("com.selneria.jetaudio.audioRouteChanged");
		registerReceiver(profileReceiver, filters, RECEIVER_NOT_EXPORTED);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/* stop our state receivers */
		AppLog.unregisterReceiverSafely(this, profileReceiver);
	}

	public void onRadioButtonClicked(View view) {
		// Reads the group's checked id instead of the clicked view, then finds its profile index
		// by linear search; for example, the night radio gives 2.
		final int viewId = profileGroup.getCheckedRadioButtonId();
		
		int newProfile;
		for (newProfile = 0; newProfile < profileRadioIds.length; newProfile++) {
			if (profileRadioIds[newProfile] == viewId) {
				break;
			}
		}
		// If no id matches, for example when no radio is checked, the stored profile is left
		// unchanged.
		if (newProfile >= profileRadioIds.length) {
			return;
		}
		
		final int oldProfile = prefs.getInt("sfx_profile_current", 0);
		// Saving and broadcasting only on a real change means tapping the current radio again does
		// nothing. The broadcast also reaches this screen's own receiver, which redraws it.
		// Switching from normal (1) to night (2) sends old_profile 1 and cur_profile 2.
		if (oldProfile != newProfile) {
			AppLog.log ( "SFX_PROFILE: profile changed to " + newProfile);
			prefs.edit().putInt("sfx_profile_current", newProfile).commit();
			Intent intent = new Intent("com.selneria.jetaudio.sfxProfileChanged");
			intent.putExtra("old_profile", oldProfile);
			intent.putExtra("cur_profile", newProfile);
			sendBroadcast(intent);
			AppUtils.notifyProfileChanged(this);
		}
	}

	public void onResetClicked(View view) {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.sfx_profile_reset))
		.setMessage(getString(R.string.sfx_profile_reset_message))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// All removals go into one editor and are committed once at the end, before
				// notifyProfileChanged. Equalizer and bass keys are always cleared; the other
				// groups are cleared only when their feature flag is on.
				Editor ed = prefs.edit();
			    ed.remove(AppUtils.getEqEnabledKey(SfxProfileManager.this));
				ed.remove(AppUtils.getPreampKey(SfxProfileManager.this));
				AppUtils.resetEqualizer(SfxProfileManager.this);
				ed.remove(AppUtils.getBassKey(SfxProfileManager.this));
				ed.remove(AppUtils.getBassGainKey(SfxProfileManager.this));
				AppUtils.resetBass(SfxProfileManager.this);
				if (FeatureFlags.hasAdvancedEffects()) {
					ed.remove(AppUtils.getVirtualizerKey(SfxProfileManager.this));
					ed.remove(AppUtils.getVirtualizerGainKey(SfxProfileManager.this));
					ed.remove(AppUtils.getTrebleKey(SfxProfileManager.this));
					ed.remove(AppUtils.getTrebleGainKey(SfxProfileManager.this));
					ed.remove(AppUtils.getLoudnessKey(SfxProfileManager.this));
					ed.remove(AppUtils.getLoudnessGainKey(SfxProfileManager.this));
					ed.remove(AppUtils.getHeadphoneKey(SfxProfileManager.this));
					// Each of bands 0, 1 and 2 has both a band key and a gain key to clear.
					ed.remove(AppUtils.getBandKey(SfxProfileManager.this, 0));
					ed.remove(AppUtils.getBandGainKey(SfxProfileManager.this, 0));
					ed.remove(AppUtils.getBandKey(SfxProfileManager.this, 1));
					ed.remove(AppUtils.getBandGainKey(SfxProfileManager.this, 1));
					ed.remove(AppUtils.getBandKey(SfxProfileManager.this, 2));
					ed.remove(AppUtils.getBandGainKey(SfxProfileManager.this, 2));
				}
				if (FeatureFlags.hasSurroundEffects()) {
					ed.remove(AppUtils.getSurroundKey(SfxProfileManager.this));
					ed.remove(AppUtils.getReverbKey(SfxProfileManager.this));
					AppUtils.resetReverb(SfxProfileManager.this);
				}
				if (FeatureFlags.hasXtalEffect()) {
				    // These are the toggle, depth and mode keys that JpXTALSettingWnd reads, so
				    // after a reset it falls back to its defaults: off, depth 50, mode 0.
				    ed.remove(AppUtils.getToggleKey(SfxProfileManager.this));
				    ed.remove(AppUtils.getXtalDepthKey(SfxProfileManager.this));
				    ed.remove(AppUtils.getXtalModeKey(SfxProfileManager.this));
				}
				ed.commit();
				AppUtils.notifyProfileChanged(SfxProfileManager.this);
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User clicked Cancel
			}
		})
		.show();
	}
}
