/*
 * Robolectric tests of the sound screens: the EQ, SFX, BGV, XTAL and AM3D settings and the profile
 * manager, run against a MediaPlaybackService started by TestHost over stubs/music. The screens
 * send SOUND_SETTING_ACTION broadcasts with a "command" extra. Tests read the latest one back with
 * sent, alongside the service's equalizer and effectEngine and the app's shared preferences.
 * Purchases are simulated with BillingHelper.setOwned followed by DeviceUtils.init, and @After
 * clears the two products these tests buy. Each helper idles the main looper after acting, so
 * queued broadcasts and posted callbacks have run before any check.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selneria.jetaudio.SFX.JpAM3DSettingWnd;
import com.selneria.jetaudio.SFX.JpBGVSettingWnd;
import com.selneria.jetaudio.SFX.JpEQUserBandSettingWnd;
import com.selneria.jetaudio.SFX.JpSFXUserSettingWnd;
import com.selneria.jetaudio.SFX.JpXTALSettingWnd;
import com.selneria.jetaudio.SFX.SfxProfileManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEqualizer;

import unnamed.AppUtils;
import unnamed.BillingHelper;
import unnamed.DeviceUtils;
import unnamed.EqPresets;

/** The sound screens, started as the player's EQ button starts them, against the playback service. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The running service; its equalizer and effectEngine are where the screens' settings are
     * expected to arrive.
     */
    private MediaPlaybackService s;
    private SharedPreferences prefs;

    @Before
    public void host() {
        s = TestHost.start(app, new File("stubs/music"));
        // The same preferences file the app uses, so the test sees the keys the screens store.
        prefs = app.getSharedPreferences(AppUtils.getSharedPreferencesName(app), Context.MODE_PRIVATE);
    }

    @After
    public void unpaid() {
        BillingHelper.setOwned(DeviceUtils.SOUND_UNLOCKER_SKU, false);
        // storeProductId is the product the BGV test buys; both resets are followed by init so
        // DeviceUtils reads them again.
        BillingHelper.setOwned(DeviceUtils.storeProductId, false);
        DeviceUtils.init(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup runs create, start and resume, so the screen has loaded its stored values before
        // it is returned.
        T a = Robolectric.buildActivity(screen).setup().get();
        idle();
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Turns a knob by the finger from its top to angle degrees clockwise (drawn 96 px wide). */
    private static void turn(View knob, double angle) {
        long t = SystemClock.uptimeMillis();
        // Point at angle degrees clockwise on a circle of radius 48 around the centre (48, 48).
        // For example, 0 gives (48, 0), the top, and 135 gives about (81.9, 81.9).
        float x = 48 + (float) (48 * Math.sin(Math.toRadians(angle))), y = 48 - (float) (48 * Math.cos(Math.toRadians(angle)));
        // Every event starts at the top point (48, 0) and shares timestamp t, so the knob sees a
        // pure angle change from 0 degrees.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 48, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The last sound setting sent with that command. */
    private Intent sent(String command) {
        // Searches from newest to oldest so the latest setting wins. It returns null when none
        // matches, which makes callers that read an extra throw.
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (AppUtils.SOUND_SETTING_ACTION.equals(all.get(i).getAction())
                    && command.equals(all.get(i).getStringExtra("command"))) {
                return all.get(i);
            }
        }
        return null;
    }

    private static void chooseInDialog(int item) {
        // Clicks a list item of the latest AlertDialog, such as the slot list the save button
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void eqBandsInTenAndTwentyBandMode() {
        JpEQUserBandSettingWnd eq = start(JpEQUserBandSettingWnd.class);
        SeekBar bar = eq.findViewById(R.id.bar2);
        // Progress reads as a level 10 lower, so 16 becomes +6 here and progress 0 becomes -10 in
        // the twenty-band check below.
        bar.setProgress(16);
        eq.onStopTrackingTouch(bar);
        idle();
        int[] bands = sent("EQCHANGE").getIntArrayExtra("EQVALUES");
        assertEquals(6, bands[2]); // bar 2 of 10 is band slot 2; slot 3 lies between it and slot 4
        assertEquals(3, bands[3]);
        // Preset 32 is the one selected when the screen opens, so a bar edit is stored into it.
        assertEquals(6, AppUtils.loadEqPreset(app, 32)[2]);
        // Moving a band switches the service's equalizer on.
        assertTrue(s.equalizer.getEnabled());

        ToggleButton twenty = eq.findViewById(R.id.togProBandMode);
        // The toggle's listener undoes the check at once when the pro band is not allowed.
        twenty.setChecked(true); // not bought: refused
        assertFalse(twenty.isChecked());
        BillingHelper.setOwned(DeviceUtils.SOUND_UNLOCKER_SKU, true);
        DeviceUtils.init(app);
        // After the purchase and init, the same check is kept and the twenty-band row shows.
        twenty.setChecked(true);
        assertEquals(View.VISIBLE, eq.findViewById(R.id.raw20).getVisibility());
        bar = eq.findViewById(R.id.bar20);
        bar.setProgress(0);
        eq.onStopTrackingTouch(bar);
        idle();
        // bar20 is the last of twenty bands, so it lands at index 19.
        assertEquals(-10, sent("EQCHANGE").getIntArrayExtra("EQVALUES")[19]);
    }

    /** A device's equalizer range, +-15 dB (Robolectric's answers 0..0). */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Implementation
        protected short[] getBandLevelRange() {
            // Levels in millibels, so 1500 is 15 dB.
            return new short[] {-1500, 1500};
        }
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void preampRaisesEveryBandAndIsReset() {
        JpEQUserBandSettingWnd eq = start(JpEQUserBandSettingWnd.class);
        SeekBar preamp = eq.findViewById(R.id.PreampBar);
        // With the level range set above, progress 15 lifts every band to 500 millibels, i.e. +5
        // dB over the flat preset.
        preamp.setProgress(15);
        eq.onStopTrackingTouch(preamp);
        idle();
        for (short b = 0; b < s.equalizer.getNumberOfBands(); b++) {
            assertEquals(500, s.equalizer.getBandLevel(b)); // the flat preset, 5 dB up
        }
        click(eq, R.id.btnPreampReset);
        // Reset returns the preamp to 0 dB and shows "0" in its label.
        assertEquals(0, s.equalizer.getBandLevel((short) 0));
        assertEquals("0", ((TextView) eq.findViewById(R.id.PreampVal)).getText().toString());
    }

    @Test
    public void eqOnOff() {
        JpEQUserBandSettingWnd eq = start(JpEQUserBandSettingWnd.class);
        click(eq, R.id.imgOffOnButton);
        assertFalse(s.equalizer.getEnabled());
        // The defaults passed to get and getBoolean are the opposite of the expected value, so a
        // missing key fails the check.
        assertEquals(0, s.effectEngine.get("EQ_Flag", 1));
        assertFalse(prefs.getBoolean(AppUtils.getEqEnabledKey(app), true));
    }

    @Test
    public void presetsChooseStepRestoreAndSave() {
        JpEQUserBandSettingWnd eq = start(JpEQUserBandSettingWnd.class);
        Spinner presets = eq.findViewById(R.id.PresetSpinner);
        // Preset 32 is the initial selection; the knob and the step buttons move the selection by
        // one.
        assertEquals(32, presets.getSelectedItemPosition());
        // 50 degrees passes one 45-degree click and no second, so the selection moves exactly one
        // step.
        turn(eq.findViewById(R.id.imgBandKnob), 50); // one click of 8 (45 degrees each)
        assertEquals(33, presets.getSelectedItemPosition());
        click(eq, R.id.btnPrevPreset);
        click(eq, R.id.btnPrevPreset);
        // 33 minus two steps gives 31. The defaults of preset 31 are then sent and its number is
        // stored as a string.
        assertEquals(31, presets.getSelectedItemPosition());
        assertArrayEquals(EqPresets.Defaults.values[31], sent("EQCHANGE").getIntArrayExtra("EQVALUES"));
        assertEquals("31", prefs.getString(AppUtils.getEqPresetKey(app), null));

        SeekBar bar = eq.findViewById(R.id.bar1);
        bar.setProgress(20);
        eq.onStopTrackingTouch(bar);
        // Progress 20 gives +10, stored into slot 0 of the current preset 31.
        assertEquals(10, AppUtils.loadEqPreset(app, 31)[0]);
        click(eq, R.id.btnSavePreset);
        chooseInDialog(1);
        // Item 1 of the save dialog stores the current values into preset slot 34.
        assertEquals(10, AppUtils.loadEqPreset(app, 34)[0]);
        click(eq, R.id.btnLoadPreset);
        // Load puts preset 31 back to its defaults in storage and sends them again.
        assertArrayEquals(EqPresets.Defaults.values[31], AppUtils.loadEqPreset(app, 31));
        assertArrayEquals(EqPresets.Defaults.values[31], sent("EQCHANGE").getIntArrayExtra("EQVALUES"));
    }

    @Test
    public void volumeKnobSetsTheSystemVolume() {
        JpEQUserBandSettingWnd eq = start(JpEQUserBandSettingWnd.class);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume and knob both start at 0, so the turn alone sets the level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        com.selneria.jetaudio.ui_component.JRotateImageButton knob = eq.findViewById(R.id.imgVolumeKnob);
        knob.setPos(0);
        turn(knob, 135); // half of the knob's 270 degrees
        // 135 of 270 degrees is half the knob's 0..100 range. The stream volume follows by integer
        // halving: a maximum of 15 gives 7.
        assertEquals(50, knob.getPos());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void effectMenuOpensTheOtherScreens() {
        JpEQUserBandSettingWnd eq = start(JpEQUserBandSettingWnd.class);
        // Popup items 0 to 3 open these screens in this order; item 4 opens the profile manager
        // and item 5 shows debug info.
        Class<?>[] screens = {JpSFXUserSettingWnd.class, JpAM3DSettingWnd.class, JpBGVSettingWnd.class, JpXTALSettingWnd.class};
        for (int i = 0; i < screens.length; i++) {
            click(eq, R.id.btnMenuB);
            // The menu is opened again on each pass, because choosing an item starts a screen and
            // a fresh popup is needed.
            PopupWindow menu = shadowOf(app).getLatestPopupWindow();
            ((ViewGroup) menu.getContentView()).getChildAt(i).performClick();
            assertEquals(screens[i].getName(), shadowOf(eq).getNextStartedActivity().getComponent().getClassName());
        }
        click(eq, R.id.btnMenuB);
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(5).performClick(); // debug info
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void sfxEffectsPresetsAndReset() {
        JpSFXUserSettingWnd sfx = start(JpSFXUserSettingWnd.class);
        click(sfx, R.id.audiowide_sound_SFX_WIDE);
        assertEquals(1, s.effectEngine.get("Wide_Flag", 0));
        // The depth starts at 50, the value that apply restores below, so 50 + 11 = 61.
        turn(sfx.findViewById(R.id.audiowide_knob7_SFX_WIDE_DEPTH), 30); // 30 of 270 degrees: 11 of 100 steps
        assertEquals(61, s.effectEngine.get("Wide_Depth", 0));
        ((Spinner) sfx.findViewById(R.id.reverb_mode_sound_SFX_REVERB_MODE)).setSelection(3);
        idle();
        assertEquals(3, s.effectEngine.get("Reverb_Mode", 0));
        ((Spinner) sfx.findViewById(R.id.xbass_mode_sound_SFX_XBASS_MODE)).setSelection(2); // needs the extended effects
        idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Without the extended effects the choice is refused: a dialog shows and the selection
        // snaps back to 0.
        assertEquals(0, ((Spinner) sfx.findViewById(R.id.xbass_mode_sound_SFX_XBASS_MODE)).getSelectedItemPosition());

        click(sfx, R.id.next_preset_btn_NEXT_PRESET_BTN); // the screen's values go to slot 0, slot 1 comes up
        // In a stored SFX slot, index 4 holds the wide flag and index 5 the wide depth.
        assertEquals(1, AppUtils.loadSfxPreset(app, 0)[4]);
        assertEquals(61, AppUtils.loadSfxPreset(app, 0)[5]);
        // The slot now loaded has wide off, and all of its values are sent at once.
        assertEquals(0, sent("SFXCHANGE_ALL").getIntArrayExtra("VALUES")[4]);
        click(sfx, R.id.prev_preset_btn_PREV_PRESET_BTN);
        // Stepping back reloads slot 0 with the values just saved.
        assertTrue(sfx.findViewById(R.id.audiowide_sound_SFX_WIDE).isSelected());
        click(sfx, R.id.apply_btn_APPLY_BTN);
        assertFalse(sfx.findViewById(R.id.audiowide_sound_SFX_WIDE).isSelected());
        // Apply resets the slot to its defaults, restoring depth 50 and wide off, then stores and
        // sends them.
        assertEquals(50, AppUtils.loadSfxPreset(app, 0)[5]);
        assertEquals(0, sent("SFXCHANGE_ALL").getIntArrayExtra("VALUES")[4]);
    }

    @Test
    public void openingTheSfxScreenKeepsTheStoredSlot() {
        // A default slot with index 17 set to -5, which the screen shows as pitch, and index 16
        // set to 1.
        int[] v = AppUtils.resetSfxValues(new int[19]);
        v[16] = 1;
        v[17] = -5;
        AppUtils.saveSfxPreset(app, 2, v);
        // Makes slot 2 the one the screen loads on open.
        prefs.edit().putString(AppUtils.getPresetPrefKey(app), "2").commit();
        org.robolectric.android.controller.ActivityController<JpSFXUserSettingWnd> c =
                Robolectric.buildActivity(JpSFXUserSettingWnd.class).setup();
        idle();
        // Pausing lets the screen store its values; slot 2 must come back unchanged, proving the
        // screen loaded the stored slot rather than defaults.
        JpSFXUserSettingWnd sfx = c.pause().get();
        assertArrayEquals(v, AppUtils.loadSfxPreset(app, 2));
        assertEquals("-5", ((TextView) sfx.findViewById(R.id.pitch_text_SFX_PITCH_MODE_TEXT)).getText().toString());
    }

    @Test
    public void bgvEnableOutputPresetAndFlags() {
        JpBGVSettingWnd bgv = start(JpBGVSettingWnd.class);
        click(bgv, R.id.ftBtnJBGVSSsettEnable);
        assertEquals(1, s.effectEngine.get("BGV_Flag", 0));
        click(bgv, R.id.btnBgaHeadphones);
        // Choosing an output selects that output's first profile, and swipe next moves to the
        // following profile in the same output.
        assertEquals("Headphones/[Phoenix Headphones]", s.effectEngine.getText("BGV_Profile"));
        click(bgv, R.id.ftBtnJBGVSSswipe_next);
        assertEquals("Headphones/[Earbuds Bright]", s.effectEngine.getText("BGV_Profile"));
        click(bgv, R.id.btnBgaSpeakers);
        assertEquals("Speakers/[Toledo Speakers]", s.effectEngine.getText("BGV_Profile"));
        click(bgv, R.id.btnJBGVSShear);
        assertEquals(1, s.effectEngine.get("BGV_HEAR_Flag", 0));
        click(bgv, R.id.btnJBGVSSProfileHP);
        assertEquals(1, s.effectEngine.get("BGV_HP_Flag", 0));
        ((Spinner) bgv.findViewById(R.id.spinJBGVSSwide)).setSelection(2);
        idle();
        // Spinner position 2 is sent as width value 6.
        assertEquals(6, s.effectEngine.get("BGV_WIDE_Value", 0));
    }

    @Test
    public void xtalEnableDepthAndMode() {
        JpXTALSettingWnd xtal = start(JpXTALSettingWnd.class);
        click(xtal, R.id.prefs_enable);
        assertEquals(1, s.effectEngine.get("XTAL_Flag", 0));
        // Enabling starts the depth at 50.
        assertEquals(50, s.effectEngine.get("XTAL_Depth", 0));
        SeekBar depth = xtal.findViewById(R.id.seek_bar);
        depth.setProgress(70);
        xtal.onStopTrackingTouch(depth);
        ((Spinner) xtal.findViewById(R.id.prefs_mode)).setSelection(3);
        idle();
        // The depth is read at stop-tracking and the mode on selection, both before the final
        // idle.
        assertEquals(70, s.effectEngine.get("XTAL_Depth", 0));
        assertEquals(3, s.effectEngine.get("XTAL_Mode", 0));
    }

    @Test
    public void unpaidPlugInEffectsSwitchOffAfterTheirTrial() {
        // Both screens are open at once, so the trial timers of both effects run side by side.
        Activity bgv = start(JpBGVSettingWnd.class), xtal = start(JpXTALSettingWnd.class);
        click(bgv, R.id.ftBtnJBGVSSsettEnable);
        click(xtal, R.id.prefs_enable);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(29));
        assertTrue(bgv.findViewById(R.id.ftBtnJBGVSSsettEnable).isSelected());
        assertEquals(1, s.effectEngine.get("XTAL_Flag", 0));
        // The effects are still on at 29 s and off by 31 s, so the unpaid trial ends inside that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(0, s.effectEngine.get("BGV_Flag", 1));
        assertEquals(0, s.effectEngine.get("XTAL_Flag", 1));
        assertFalse(bgv.findViewById(R.id.ftBtnJBGVSSsettEnable).isSelected());
        assertFalse(xtal.findViewById(R.id.prefs_enable).isSelected());
        // Both stored enable keys are false as well, so the effects stay off after a restart.
        assertFalse(prefs.getBoolean(AppUtils.bgvEnabledKey(app), true) || prefs.getBoolean(AppUtils.getToggleKey(app), true));

        BillingHelper.setOwned(DeviceUtils.storeProductId, true); // bought: it stays on
        DeviceUtils.init(app);
        click(bgv, R.id.ftBtnJBGVSSsettEnable);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        // With the product owned, the 31 s that ended the trial before leave BGV on.
        assertEquals(1, s.effectEngine.get("BGV_Flag", 0));
        assertTrue(bgv.findViewById(R.id.ftBtnJBGVSSsettEnable).isSelected());
    }

    @Test
    public void buyButtonsEndUnpaid() {
        // BGV is listed twice so that both of its buy buttons are tried: index 0 uses the warning
        // button and the others use prefs_buy_plugin.
        Class<?>[] screens = {JpBGVSettingWnd.class, JpBGVSettingWnd.class, JpXTALSettingWnd.class, JpAM3DSettingWnd.class};
        for (int i = 0; i < screens.length; i++) {
            Activity a = start(screens[i].asSubclass(Activity.class));
            int button = i == 0 ? R.id.btnJBGVSSWarning : R.id.prefs_buy_plugin;
            assertTrue(a.findViewById(button).isEnabled());
            click(a, button);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // Confirms the purchase; the next dialog reports that the purchase ended unpaid.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(a.getString(R.string.purchase_unpaid),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // None of the products these screens sell became owned.
            assertFalse(DeviceUtils.isUnlocked() || DeviceUtils.isXtalPurchased() || DeviceUtils.isVisualizerUnlockerPurchased());
        }
    }

    @Test
    public void profilesOpenFromTheEffectMenuSwitchReloadTheScreensAndReset() {
        JpEQUserBandSettingWnd eq = start(JpEQUserBandSettingWnd.class);
        // Turns EQ off while profile 0 is current, so the next check can show that profiles keep
        // separate settings.
        click(eq, R.id.imgOffOnButton); // profile 0: EQ off
        click(eq, R.id.btnMenuB);
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(4).performClick();
        Intent opened = shadowOf(eq).getNextStartedActivity();
        assertEquals(SfxProfileManager.class.getName(), opened.getComponent().getClassName());
        SfxProfileManager profiles = Robolectric.buildActivity(SfxProfileManager.class, opened).setup().get();
        profiles.findViewById(R.id.sfx_profile_radio_night).performClick();
        idle();
        assertEquals(2, prefs.getInt("sfx_profile_current", 0));
        // The open EQ screen reloads on the switch and shows profile 2's own EQ state, which is
        // on.
        assertTrue(eq.findViewById(R.id.imgOffOnButton).isSelected()); // profile 2 has its own flag
        assertEquals(1, s.effectEngine.get("EQ_Flag", 0));

        click(eq, R.id.imgOffOnButton);
        // Passes null as the clicked view; the reset then waits for its confirm dialog.
        profiles.onResetClicked(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean(AppUtils.getEqEnabledKey(app), true));
        // After the reset, EQ is on again both in preferences and in the engine.
        assertEquals(1, s.effectEngine.get("EQ_Flag", 0));
    }

    @Test
    public void profileFollowsTheAudioOutput() {
        SfxProfileManager profiles = start(SfxProfileManager.class);
        // Turns on automatic mode, so the profile follows the headset plug broadcasts.
        profiles.findViewById(R.id.sfx_profile_automatic_check).performClick();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        // The ebook choice is remembered for headphones.
        profiles.findViewById(R.id.sfx_profile_radio_ebook).performClick(); // chosen on headphones
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(0, prefs.getInt("sfx_profile_current", -1));
        // Unplugging switches to the speaker profile, number 0, shown as the power radio.
        assertTrue(((android.widget.RadioButton) profiles.findViewById(R.id.sfx_profile_radio_power)).isChecked());
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        // Plugging back in restores the ebook choice made on headphones, profile 3, and the label
        // names the output.
        assertEquals(3, prefs.getInt("sfx_profile_current", -1));
        assertEquals("Current output: Headphones",
                ((TextView) profiles.findViewById(R.id.sfx_profile_automatic_label)).getText().toString());
    }
}
