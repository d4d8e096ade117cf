/*
 * Settings screen for an audio effect with three outputs, headphones, speakers and bluetooth, each
 * offering presets from its own asset folder, plus toggles for the global enable, hear, wide and
 * per-output headphone flag, and mode spinners for the last two. PresetLoader scans a folder for
 * .bgva/.bgvx files and reads its description.txt, and PresetAdapter shows the names with their
 * descriptions in the spinners. Every user action is written to the inherited sharedPrefs through
 * one shared editor and committed, then pushed to the effect through AppUtils.setEffectParam or
 * setEffectString. The stored selected-output index (0 headphones, 1 speakers, 2 bluetooth) is the
 * shared state that selectOutput, stepPreset, onClick and onItemSelected all read. onCreate must
 * look up every view before the first setControlsEnabled call, and a broadcast receiver keeps the
 * enable state in sync while the screen is open.
 */
package com.selneria.jetaudio.SFX;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import unnamed.AndroidVersion;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.DeviceUtils;
import unnamed.FeatureFlags;

public class JpBGVSettingWnd extends JpSfxSettingWnd_Base implements View.OnClickListener, AdapterView.OnItemSelectedListener {

   /**
    * One spinner and adapter pair per output, filled from the matching asset folder in
    * initPresetSpinners.
    */
   protected Spinner bluetoothSpinner;
   protected Spinner headphonesSpinner;
   protected Spinner speakersSpinner;
   protected PresetAdapter bluetoothAdapter;
   protected PresetAdapter headphonesAdapter;
   protected PresetAdapter speakersAdapter;

   private ImageButton bluetoothButton;
   private ImageButton headphonesButton;
   private ImageButton speakersButton;
   private ImageButton wideButton;
   private ImageButton headphoneButton;
   private ImageButton hearButton;


   private Button nextButton;
   private Button prevButton;
   private ImageButton enableButton;
   private Spinner hpModeSpinner;
   private Spinner wideModeSpinner;

   
   /**
    * Created once in onCreate and shared by every handler. Each write path ends in commit, so
    * stored values are persisted before the effect is told.
    */
   private Editor prefsEditor;

   
   /**
    * Mirrors an enable state broadcast from elsewhere in the app onto the enable button and the
    * control states. It does not write preferences or push BGV_Flag itself.
    */
   private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean bGlobalFlag = intent.getBooleanExtra("Flag", false);
         enableButton.setSelected(bGlobalFlag);
         setControlsEnabled(bGlobalFlag);
      }
   };
   
   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Pairs with the registerReceiver call in onCreate.
      AppLog.unregisterReceiverSafely(this, stateReceiver);
   }


   /**
    * The info button is optional in the layout. When it is present, it opens a plain dialog with
    * the guideline text and no buttons.
    */
   private void setupInfoButton(){
      final Button info = (Button) findViewById(R.id.ftBtnInfo);
      if (info != null) {
         info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               String warning = getString(R.string.bass_Guidelines_1);

               new AlertDialog.Builder(JpBGVSettingWnd.this)
                .setTitle(getString(R.string.title_profiles))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(warning)
                .show();
            }
         });
      }
   }

   /**
    * Each output gets a fresh PresetLoader, so each folder is scanned and its descriptions read
    * once per screen creation.
    */
   private void initPresetSpinners() {
      bluetoothSpinner = (Spinner) findViewById(R.id.spinBluetooth);
      headphonesSpinner = (Spinner) findViewById(R.id.spinHeadphones);
      speakersSpinner = (Spinner) findViewById(R.id.spinSpeakers);

      PresetLoader loader = new PresetLoader("BGV_Profiles/Bluetooth");
      bluetoothAdapter = new PresetAdapter(this, R.layout.bgv_preset_item, loader.getPresetNames(), loader.getDescriptions());
      bluetoothSpinner.setAdapter(bluetoothAdapter);
      bluetoothSpinner.setOnItemSelectedListener(this);
      
      loader = new PresetLoader("BGV_Profiles/Headphones");
      headphonesAdapter = new PresetAdapter(this, R.layout.bgv_preset_item, loader.getPresetNames(), loader.getDescriptions());
      headphonesSpinner.setAdapter(headphonesAdapter);
      headphonesSpinner.setOnItemSelectedListener(this);
      
      loader = new PresetLoader("BGV_Profiles/Speakers");
      speakersAdapter = new PresetAdapter(this, R.layout.bgv_preset_item, loader.getPresetNames(), loader.getDescriptions());
      speakersSpinner.setAdapter(speakersAdapter);
      speakersSpinner.setOnItemSelectedListener(this);
      
      // Runs last because it needs all three adapters in place.
      initDefaults();
   }   

   /**
    * Restores each output's stored preset name, with a built-in name when none is stored.
    * findPosition returns 0 for an unknown name, so a missing or renamed preset falls back to the
    * first entry. setSelection may fire onItemSelected, which writes the name back and pushes the
    * profile if that output's button is selected.
    */
   private void initDefaults(){
      int sel = bluetoothAdapter.findPosition(sharedPrefs.getString(AppUtils.bluetoothPresetKey(this), "[Las Vegas General]"));
      bluetoothSpinner.setSelection(sel);
      bluetoothAdapter.setHighlightedIndex(sel);

      sel = headphonesAdapter.findPosition(sharedPrefs.getString(AppUtils.headphonesPresetKey(this), "[Phoenix Headphones]"));
      headphonesSpinner.setSelection(sel);
      headphonesAdapter.setHighlightedIndex(sel);

      sel = speakersAdapter.findPosition(sharedPrefs.getString(AppUtils.speakersPresetKey(this), "[Toledo Speakers]"));
      speakersSpinner.setSelection(sel);
      speakersAdapter.setHighlightedIndex(sel);
   }
   
   private void initOutputButtons(){
      bluetoothButton = (ImageButton) findViewById(R.id.btnBgaSpkBT);
      bluetoothButton.setOnClickListener(this);

      headphonesButton = (ImageButton) findViewById(R.id.btnBgaHeadphones);
      headphonesButton.setOnClickListener(this);

      speakersButton = (ImageButton) findViewById(R.id.btnBgaSpeakers);
      speakersButton.setOnClickListener(this);
   }

   /**
    * The counter only ever goes from 0 to 1, so the dialog logic runs on the first resume only,
    * even when no dialog ends up being shown.
    */
   private void showWarningOnce(){
      // show the warning message only one time
      int n = sharedPrefs.getInt("Bgv_WarningMsgCounter", 0);
      if (n < 1){
         final String profiles = getString(R.string.action_accent_color);
         String warning = String.format(getString(R.string.bgv_Guidelines_1), profiles);
         String warning2 = "";

         // warning2 stays empty on an unlocked device.
         if (!DeviceUtils.isUnlocked()){
            warning2 = String.format(getString(R.string.information_dialog_msg2), 30, profiles);
         }

         // When the formatted guideline contains "CPU usage", it is replaced by a fixed prompt,
         // with warning2 appended after a blank line when that is non-empty. Otherwise only
         // warning2 is used, so an unlocked device sees no dialog in that branch.
         if (warning.contains("CPU usage")){
            if (!TextUtils.isEmpty(warning2)){
               warning = "Push the B button to enhance your audio.\n\n";
               warning+= warning2;
            }else
               warning = "Push the B button to enhance your audio.";
         }else
            warning = warning2;

         if (!TextUtils.isEmpty(warning)){
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_profiles))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(warning)
                    .setNegativeButton(getString(R.string.button_dismiss), null)
                    .show();
         }

         // Incremented whether or not a dialog was shown.
         prefsEditor.putInt("Bgv_WarningMsgCounter", n + 1);
         prefsEditor.commit();
      }
   }

   /**
    * Full opacity when state is true, half when false. Before Honeycomb, View.setAlpha is not
    * available, so a zero-duration AlphaAnimation with fillAfter holds the same alpha instead.
    */
   private void applyDimming(View view, boolean state) {
      if (state) {
         if (AndroidVersion.isHoneycombOrLater()) {
            view.setAlpha(1f);
         } else {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
            animation.setDuration(0);
            animation.setFillAfter(true);

            view.startAnimation(animation);
         }
      } else {
         if (AndroidVersion.isHoneycombOrLater()) {
            view.setAlpha(0.5f);
         } else {
            AlphaAnimation animation = new AlphaAnimation(0.5f, 0.5f);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
         }
      }
   }


   // index: 0 = headphones, 1 = speakers, 2 = bluetooth
   private void selectOutput(int index, boolean save) {
      // The order of these arrays must match the index convention above, the presetKeys and
      // outputFolders arrays below and the cases in stepPreset, since one index addresses all
      // of them.
      View[] btnArray = new View[] { headphonesButton, speakersButton, bluetoothButton };
      // Out-of-range indexes leave both flag arrays all false. All buttons then show unselected
      // and nothing is pushed, though the flags and the index are still stored.
      View[] spnArray = new View[] { headphonesSpinner, speakersSpinner, bluetoothSpinner };
      boolean[] bSelected = new boolean[] { false, false, false };
      boolean[] bChosen = new boolean[] { false, false, false };
      
      // Read from preferences rather than the enable button, so callers must commit the new flag
      // before calling here, as the enable branch of onClick does.
      int global = sharedPrefs.getBoolean(AppUtils.bgvEnabledKey(this), false)? 1 : 0;
      // Output buttons light up only while the global flag is on. bChosen marks the chosen output
      // regardless, so saving still pushes its profile when the effect is off.
      if (0 != global){
        if (index >= 0 && index < bSelected.length) 
           bSelected[index] = true;
      }
      if (index >= 0 && index < bChosen.length) 
         bChosen[index] = true;

      for (int i = 0; i < bSelected.length; i++) {
         ((ImageButton) btnArray[i]).setSelected(bSelected[i]);
         applyDimming(spnArray[i], bSelected[i]);
      }
      
      // The headphone flag and mode are stored per output, so switching outputs reloads both for
      // the new index.
      boolean headphones = sharedPrefs.getBoolean(AppUtils.hpFlagKey(this, index), false);
      if (null != headphoneButton)
         headphoneButton.setSelected(headphones);
      int hpMode = sharedPrefs.getInt(AppUtils.hpModeKey(this, index), 0);
      // Per the note on onItemSelected, this may fire the mode listener, which stores the same
      // value under the current selected-output key.
      if (null != hpModeSpinner)
         hpModeSpinner.setSelection(hpMode, true);
      
      // With save false, only the visuals are refreshed. setControlsEnabled relies on this so that
      // it pushes nothing.
      if (save) {
         String[] presetKeys = new String[] { "BGV_headphone_preset", "BGV_speaker_preset", "BGV_bluetooth_preset" };
         String[] outputFolders = new String[] { "Headphones", "Speakers", "Bluetooth" };
         for (int i = 0; i < bChosen.length; i++) {
            if (bChosen[i]) {
               // Reads the stored preset name for the chosen output and pushes it as
               // "<folder>/<name>". For example, a stored speakers name N becomes "Speakers/N",
               // and with nothing stored, "Speakers/" is pushed.
               String prefName = AppUtils.prefKeyPrefix(JpBGVSettingWnd.this) + presetKeys[i];
               String profileName = sharedPrefs.getString(prefName, "");
               setBgvProfile(outputFolders[i] + "/" + profileName);
            }
         }

         setFlagParam("BGV_HP_Flag", headphones);
         setEffectParam("BGV_HP_Mode", hpMode);
         // Stores the index last, so the next read of the selected output sees the new choice.
         prefsEditor.putInt(AppUtils.selectedOutputKey(this), index);
         prefsEditor.commit();
      }
   }

   private void setEffectParam(String key, int value) {
      AppUtils.setEffectParam(this, key, value);
   }

   private void setFlagParam(String key, boolean bValue) {
      // The effect takes flags as integers: true is 1 and false is 0.
      AppUtils.setEffectParam(this, key, bValue ? 1 : 0);
   }

   /**
    * A mode spinner is shown at full opacity only when the effect is on and its own flag is on.
    * The headphone flag is read for the given output, while the wide flag is shared by all
    * outputs.
    */
   private void dimModeSpinners(int index) {
      boolean bGlobalFlag = sharedPrefs.getBoolean(AppUtils.bgvEnabledKey(this), false);
      boolean bWideFlag = sharedPrefs.getBoolean(AppUtils.wideEnabledKey(this), false);
      boolean bHpFlag = sharedPrefs.getBoolean(AppUtils.hpFlagKey(this, index), false);

      if (null != hpModeSpinner)
         applyDimming(hpModeSpinner, bGlobalFlag && bHpFlag);

      if (null != wideModeSpinner)
         applyDimming(wideModeSpinner, bGlobalFlag && bWideFlag);
   }

   // Steps the preset of the selected output by offset, wrapping around at both ends
   private void stepPreset(int offset) {
      // Defaults to 0, the headphones output, when no output has been stored yet.
      int n = sharedPrefs.getInt(AppUtils.selectedOutputKey(this), 0);

      switch (n) {
         case 0: {
            // Wraps at both ends for the ±1 offsets used here. For example, with 5 presets, +1
            // from position 4 gives 5, which becomes 0, and −1 from position 0 gives −1, which
            // becomes 4.
            int position = headphonesSpinner.getSelectedItemPosition() + offset;
            if (position >= headphonesSpinner.getCount())
               position = 0;
            else if (position < 0)
               position = headphonesSpinner.getCount() - 1;
            // Changing the selection goes through onItemSelected, which stores the name and pushes
            // the profile when the output is active. The highlight is set here as well so the
            // dropdown marks the new row.
            headphonesSpinner.setSelection(position);
            headphonesAdapter.setHighlightedIndex(position);
         }
         break;

         case 1: {
            int position = speakersSpinner.getSelectedItemPosition() + offset;
            if (position >= speakersSpinner.getCount())
               position = 0;
            else if (position < 0)
               position = speakersSpinner.getCount() - 1;
            speakersSpinner.setSelection(position);
            speakersAdapter.setHighlightedIndex(position);
         }
         break;

         case 2: {
            int position = bluetoothSpinner.getSelectedItemPosition() + offset;
            if (position >= bluetoothSpinner.getCount())
               position = 0;
            else if (position < 0)
               position = bluetoothSpinner.getCount() - 1;
            bluetoothSpinner.setSelection(position);
            bluetoothAdapter.setHighlightedIndex(position);
         }
         break;

         default:
            break;
      }
   }

   private void setBgvProfile(String profile) {
      AppUtils.setEffectString(this, "BGV_Profile", profile);
   }

   /**
    * globalFlag is the stored enable state read by onCreate. Most of these views are optional in
    * the layout and are skipped when absent.
    */
   private void initViews(boolean globalFlag) {
      boolean bGlobalFlag;
      boolean bWideFlag;

      enableButton = (ImageButton) findViewById(R.id.ftBtnJBGVSSsettEnable);
      enableButton.setOnClickListener(this);
      bGlobalFlag = globalFlag;
      enableButton.setSelected(bGlobalFlag);

      nextButton = (Button) findViewById(R.id.ftBtnJBGVSSswipe_next);
      if (null != nextButton)
         nextButton.setOnClickListener(this);

      prevButton = (Button) findViewById(R.id.ftBtnJBGVSSswipe_prev);
      if (null != prevButton)
         prevButton.setOnClickListener(this);

      boolean bHearFlag = sharedPrefs.getBoolean(AppUtils.hearEnabledKey(this), false);
      hearButton = (ImageButton) findViewById(R.id.btnJBGVSShear);
      if (null != hearButton) {
         hearButton.setOnClickListener(this);
         hearButton.setSelected(bHearFlag);
      }

      bWideFlag = sharedPrefs.getBoolean(AppUtils.wideEnabledKey(this), false);
      wideButton = (ImageButton) findViewById(R.id.btnJBGVSSwide);
      if (null != wideButton) {
         wideButton.setOnClickListener(this);
         wideButton.setSelected(bWideFlag);
      }

      headphoneButton = (ImageButton) findViewById(R.id.btnJBGVSSProfileHP);
      if (null != headphoneButton)
         headphoneButton.setOnClickListener(this);
      
      // The headphone mode spinner's adapter overrides getView to apply this size from an integer
      // resource to the closed spinner's text. The wide spinner keeps the layout's text size.
      final int textSize = getResources().getInteger(R.integer.action_bar_text_size);
      hpModeSpinner = (Spinner) findViewById(R.id.spinJBGVSShpm);
      if (null != hpModeSpinner) {
         ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.JBGVSShpmode)) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
               TextView tv = (TextView) super.getView(position, convertView, parent);
               tv.setTextSize(textSize);
               return tv;
            }
         };
         adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
         hpModeSpinner.setAdapter(adapter);
         hpModeSpinner.setOnItemSelectedListener(this);
      }

      wideModeSpinner = (Spinner) findViewById(R.id.spinJBGVSSwide);
      if (null != wideModeSpinner) {
         ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.JBGVSSwidemode));
         adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
         wideModeSpinner.setAdapter(adapter);
         // Wide mode is stored under one key for all outputs, unlike the per-output headphone
         // mode.
         wideModeSpinner.setSelection(sharedPrefs.getInt("BGV_WIDE_Mode", 0));
         wideModeSpinner.setOnItemSelectedListener(this);
      }

      // The warning button is always shown, and clicks on it go to promptPurchase through onClick.
      findViewById(R.id.btnJBGVSSWarning).setVisibility(View.VISIBLE);
      findViewById(R.id.btnJBGVSSWarning).setOnClickListener(this);
   }

   /**
    * Enables the output and toggle buttons when the flag is on and disables them when it is off.
    * It then refreshes the dimming and selection visuals for the stored output without saving, so
    * when the flag is off every output button shows unselected.
    */
   private void setControlsEnabled(boolean bGlobalFlag) {
      bluetoothButton.setEnabled(bGlobalFlag);
      headphonesButton.setEnabled(bGlobalFlag);
      speakersButton.setEnabled(bGlobalFlag);
      if (null != nextButton)
         nextButton.setEnabled(bGlobalFlag);
      if (null != prevButton)
         prevButton.setEnabled(bGlobalFlag);

      if (null != headphoneButton) {
         headphoneButton.setEnabled(bGlobalFlag);
      }
      if (null != wideButton) {
         wideButton.setEnabled(bGlobalFlag);
      }
      
      int selected = sharedPrefs.getInt(AppUtils.selectedOutputKey(this), 0);
      dimModeSpinners(selected);
      selectOutput(selected, false);
   }

   @Override
   public void onClick(View v) {
      boolean enableFlag = false;
      boolean disableFlag = false;
      boolean bToggleFlag = false;
      boolean bHpFlag = false;
      int index = -1;
      boolean bGlobalFlag = false;

      // The stored output is read before the switch, because the headphone flag and the enable
      // branches both act on it.
      index = sharedPrefs.getInt(AppUtils.selectedOutputKey(this), 0);

      switch (v.getId()) {
         case R.id.btnBgaSpkBT: {
            selectOutput(2, true);
         }
         break;

         case R.id.btnBgaHeadphones: {
            selectOutput(0, true);
         }
         break;

         case R.id.btnBgaSpeakers: {
            selectOutput(1, true);
         }
         break;

         case R.id.btnJBGVSShear: {
            // Each toggle branch flips the button's selected state, stores it, and pushes it as a
            // flag. The enableFlag and disableFlag pair simply picks the opposite of the current
            // state.
            boolean bStatusFlag = hearButton.isSelected();

            if (!bStatusFlag) enableFlag = true;
            else disableFlag = true;

            if (enableFlag) hearButton.setSelected(true);
            else if (disableFlag) hearButton.setSelected(false);

            bToggleFlag = hearButton.isSelected();

            prefsEditor.putBoolean(AppUtils.hearEnabledKey(this), bToggleFlag);
            prefsEditor.commit();

            setFlagParam("BGV_HEAR_Flag", bToggleFlag);
         }
         break;

         case R.id.btnJBGVSSwide: {

            boolean bStatusFlag = wideButton.isSelected();

            if (!bStatusFlag) enableFlag = true;
            else disableFlag = true;

            if (enableFlag) wideButton.setSelected(true);
            else if (disableFlag) wideButton.setSelected(false);

            bToggleFlag = wideButton.isSelected();

            prefsEditor.putBoolean(AppUtils.wideEnabledKey(this), bToggleFlag);
            prefsEditor.commit();

            // The wide mode spinner's opacity depends on this flag, so it is refreshed right after
            // the commit.
            dimModeSpinners(index);
            setFlagParam("BGV_WIDE_Flag", bToggleFlag);
         }
         break;

         case R.id.btnJBGVSSProfileHP: {
            boolean bStatusFlag = headphoneButton.isSelected();

            if (!bStatusFlag) enableFlag = true;
            else disableFlag = true;

            if (enableFlag) headphoneButton.setSelected(true);
            else if (disableFlag) headphoneButton.setSelected(false);

            bHpFlag = headphoneButton.isSelected();

            // Stored under the current output's key, so each output remembers its own headphone
            // flag.
            prefsEditor.putBoolean(AppUtils.hpFlagKey(this, index), bHpFlag);
            prefsEditor.commit();
            
            dimModeSpinners(index);
            setFlagParam("BGV_HP_Flag", bHpFlag);
         }
         break;

         case R.id.ftBtnJBGVSSsettEnable: {
            bGlobalFlag = enableButton.isSelected();

            if (!bGlobalFlag) enableFlag = true;
            else disableFlag = true;

            if (enableFlag) enableButton.setSelected(true);
            else if (disableFlag) enableButton.setSelected(false);

            bGlobalFlag = enableButton.isSelected();

            prefsEditor.putBoolean(AppUtils.bgvEnabledKey(this), bGlobalFlag);
            prefsEditor.commit();
            
            // Turning the effect on pushes the chosen output's profile and headphone settings
            // before BGV_Flag. Turning it off only clears the flag.
            if (bGlobalFlag) {
               selectOutput(index, true);
            }

            setFlagParam("BGV_Flag", bGlobalFlag);
            // Selects or clears the output button again, which decides whether later preset
            // changes are pushed.
            setControlsEnabled(bGlobalFlag);
         }
         break;

         case R.id.ftBtnJBGVSSswipe_next: {
            stepPreset(1);
         }
         break;

         case R.id.ftBtnJBGVSSswipe_prev: {
            stepPreset(-1);
         }
         break;

         case R.id.logoView: {
            // Opens the logo's web page in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bongioviacoustics.com")));
         }
         break;

         case R.id.btnJBGVSSWarning:
         case R.id.prefs_buy_plugin: {
            promptPurchase(true);
         }
         break;

         default:
            break;
      }
   }

   @Override
   boolean updateButtonIcons() {
      return DeviceUtils.isUnlocked();
   }

   @Override
   String updateNavigationBarColor() {
      if (FeatureFlags.isGooglePlay())
         return DeviceUtils.storeProductId;
      else if (FeatureFlags.isAmazonStore())
         return DeviceUtils.storeProductId;
      else
         return "";
   }

   @Override
   String showAccentColorDialog() {
      return getString(R.string.action_accent_color);
   }

   @Override
   String showThemeDialog() {
      return getString(R.string.title_profiles);
   }

   @Override
   String showTextSizeDialog() {
      return "http://www.bongioviacoustics.com";
   }

   @Override
   protected void onProfileChanged(int oldProfile, int newProfile) {
      super.onProfileChanged(oldProfile, newProfile);

      boolean bGlobalFlag = false;

      // Reloads every toggle from preferences so the screen shows the state that now applies,
      // after the base class has handled the change.
      bGlobalFlag = sharedPrefs.getBoolean(AppUtils.bgvEnabledKey(this), false);
      enableButton.setSelected(bGlobalFlag);
      boolean bStatusFlag = sharedPrefs.getBoolean(AppUtils.hearEnabledKey(this), false);

      if (null != hearButton)
         hearButton.setSelected(bStatusFlag);

      bStatusFlag = sharedPrefs.getBoolean(AppUtils.wideEnabledKey(this), false);
      if (null != wideButton)
         wideButton.setSelected(bStatusFlag);

      setControlsEnabled(bGlobalFlag);

      // Runs after setControlsEnabled, so output buttons already reflect the new enable state when
      // the restored selections reach onItemSelected.
      initDefaults();
   }


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.jv_bgva_settings_wnd);

      // Must exist before any handler runs, since the listeners set up below all write through it.
      prefsEditor = sharedPrefs.edit();

      ImageView logoView = (ImageView) findViewById(R.id.logoView);
      if (null != logoView) {
         logoView.setOnClickListener(this);
      }

      showLayoutStyleDialog();
      boolean globalFlag = sharedPrefs.getBoolean(AppUtils.bgvEnabledKey(this), false);

      // Buttons and spinners must be looked up before setControlsEnabled, which dereferences all
      // of them through selectOutput.
      initOutputButtons();
      initPresetSpinners();
      initViews(globalFlag);
      setControlsEnabled(globalFlag);

      setupInfoButton();

      // Not exported, so only broadcasts from within the app reach the receiver.
      registerReceiver(stateReceiver, new IntentFilter("com.selneria.jetaudio.bgvInAppChanged"), RECEIVER_NOT_EXPORTED);
      
      // Ads are set up only when the screen starts in portrait.
      if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
         setupAds(true);
      applyWindowSettings();
   }


   /**
    * This also runs for programmatic setSelection calls, from initDefaults and stepPreset.
    * Every change stores the preset name, but the profile is pushed only when that output's button
    * is selected. That happens only while the effect is enabled and that output is the chosen one.
    */
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      int currentOutput;
      // A single commit at the end covers every branch. An unknown parent leaves nothing pending
      // to commit.
      switch (parent.getId()) {
         case R.id.spinBluetooth: {
            prefsEditor.putString(AppUtils.bluetoothPresetKey(this), bluetoothAdapter.getItemName(position));
            bluetoothAdapter.setHighlightedIndex(position);
            if (bluetoothButton.isSelected()) {
               if (FeatureFlags.isDebugMode())
                  Toast.makeText(JpBGVSettingWnd.this, bluetoothAdapter.getItemName(position) + " is set", Toast.LENGTH_SHORT).show();
               setBgvProfile("Bluetooth/" + bluetoothAdapter.getItemName(position));
            }
         }
         break;
         case R.id.spinHeadphones: {
            prefsEditor.putString(AppUtils.headphonesPresetKey(this), headphonesAdapter.getItemName(position));
            headphonesAdapter.setHighlightedIndex(position);
            if (headphonesButton.isSelected()) {
               if (FeatureFlags.isDebugMode())
                  Toast.makeText(JpBGVSettingWnd.this, headphonesAdapter.getItemName(position) + " is set", Toast.LENGTH_SHORT).show();
               setBgvProfile("Headphones/" + headphonesAdapter.getItemName(position));
            }
         }
         break;
         case R.id.spinSpeakers: {
            prefsEditor.putString(AppUtils.speakersPresetKey(this), speakersAdapter.getItemName(position));
            speakersAdapter.setHighlightedIndex(position);
            if (speakersButton.isSelected()) {
               if (FeatureFlags.isDebugMode())
                  Toast.makeText(JpBGVSettingWnd.this, speakersAdapter.getItemName(position) + " is set", Toast.LENGTH_SHORT).show();
               setBgvProfile("Speakers/" + speakersAdapter.getItemName(position));
            }
         }
         break;

         case R.id.spinJBGVSShpm: {
            currentOutput = sharedPrefs.getInt(AppUtils.selectedOutputKey(this), 0);

            // Stored under the output that is currently selected, matching the key selectOutput
            // reads back for that index.
            prefsEditor.putInt(AppUtils.hpModeKey(this, currentOutput), position);
            setEffectParam("BGV_HP_Mode", position);
         }
         break;
         case R.id.spinJBGVSSwide: {

            prefsEditor.putInt("BGV_WIDE_Mode", position);
            // Maps the spinner position to an even effect value: position 0 gives 2, 1 gives 4 and
            // 2 gives 6.
            setEffectParam("BGV_WIDE_Value", (position * 2) + 2);
         }
         break;

      }

      prefsEditor.commit();
   }
   @Override
   public void onNothingSelected(AdapterView<?> adapterView) {
   }

   /**
    * Keeps its own copy of the names so the lookups by position and by name do not depend on the
    * ArrayAdapter's storage. highlightedIndex is −1 when no row is marked.
    */
   public class PresetAdapter extends ArrayAdapter<String> {
      private ArrayList<String> items = new ArrayList<String>();
      private Map<String, String> descriptions = null;
      private int highlightedIndex = -1;

      public PresetAdapter(Context context, int textViewResourceId, String[] stringArray, Map<String, String> description) {
         super(context, textViewResourceId, stringArray);
         items.addAll(Arrays.asList(stringArray.clone()));
         descriptions = description;
      }

      /**
       * Returns 0 for an unknown name, so callers always get a valid position when the list is not
       * empty.
       */
      public int findPosition(String strName){
         int n = items.indexOf(strName);
         if (n >= 0)
            return n;
         else
            return 0;
      }

      /**
       * Returns an empty string for an out-of-range position instead of throwing.
       */
      public String getItemName(int pos){
         try{
            return items.get(pos);
         }catch(Exception e){ }

         return "";
      }

      public void setHighlightedIndex(int index) {
         highlightedIndex = index;
      }

      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
         // A new row is inflated on every call and convertView is ignored, so a highlight
         // background from an earlier row never carries over to an unmarked one.
         LayoutInflater inflater = getLayoutInflater();
         convertView = inflater.inflate(R.layout.bgv_preset_dropdown_item, parent, false);
         String name = items.get(position);
         TextView item = (TextView) convertView.findViewById(R.id.itemView);

         if (highlightedIndex == position)
            convertView.setBackgroundResource(R.drawable.holo_blue_light);
         item.setText(name);

         TextView view = (TextView) convertView.findViewById(R.id.text1);
         if (null != view) {
            try {
               // Descriptions are keyed by preset name without its extension, which is how both
               // PresetLoader methods strip the names.
               view.setText(descriptions.get(name));
            } catch (java.lang.ArrayIndexOutOfBoundsException e) {
               view.setText("");
            }
         }

         return convertView;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         LayoutInflater inflater = getLayoutInflater();
         convertView = inflater.inflate(R.layout.bgv_preset_item, parent, false);

         String name = items.get(position);
         TextView item = (TextView) convertView.findViewById(R.id.itemView);

         item.setText(name);

         TextView view = (TextView) convertView.findViewById(R.id.text1);
         if (null != view) {
            try {
               view.setText(descriptions.get(name));
            } catch (java.lang.ArrayIndexOutOfBoundsException e) {
               view.setText("");
            }
         }

         return convertView;
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onResume() {
      super.onResume();

      showWarningOnce();
   }

   /**
    * Uses the activity's assets through the inner-class link. The constructor fills presetNames
    * and descriptions once, and the getters return the results.
    */
   public class PresetLoader {

      private String presetFolder;
      private Map<String, String> labels = new HashMap();
      /**
       * Sorts names case-insensitively, so "beta" comes before "Gamma".
       */
      class NameComparator implements Comparator {
         public int compareNames(String str1, String str2){
            return str1.compareToIgnoreCase(str2);
         }
         public int compare(Object obj1, Object obj2){
            return compareNames((String) obj1, (String) obj2);
         }
      }

      public PresetLoader(String folder) {
         presetFolder = folder;
         // presetNames and descriptions are declared below the constructor, but Java runs all
         // field initializers before the constructor body, so both are ready here.
         scanPresets(presetFolder);
         loadDescriptions(presetFolder);
      }

      private ArrayList<String> presetNames = new ArrayList<String>();
      private Map<String, String> descriptions = new HashMap();

      // Each line of description.txt is "<preset file>:<description>"
      private void loadDescriptions(String folder){
         try{
            // The reader is opened with UTF-8. A missing file or a read error ends up in the
            // IOException catch below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(folder + "/description.txt"), "UTF-8"));
            String fileName = "";
            String descriptionLine = "";
            String line;
            while ((line = reader.readLine()) != null)
            {
               // Tabs are removed, then the line is split at its last colon. For example,
               // "Rock.bgva: Punchy" gives the key "Rock" and the description "Punchy". A line
               // with no colon, or one that starts with the colon, becomes a key with an empty
               // description.
               line = line.replaceAll("\t", "");
               final int n = line.lastIndexOf(":");
               if (0 < n){
                  fileName = line.substring(0, n);
                  fileName = fileName.trim();
                  descriptionLine = line.substring(n+1);
                  descriptionLine = descriptionLine.trim();
               }else{
                  fileName = line;
                  descriptionLine = "";
               }
               // Strips the extension the same way scanPresets does, so keys match the displayed
               // names. A repeated key keeps the later line.
               if (fileName.endsWith("bgva") || fileName.endsWith("bgvx")) {
                  int dotIndex = fileName.lastIndexOf(".");
                  if (dotIndex != -1) {
                     fileName = fileName.substring(0, dotIndex);
                  }
               }
               descriptions.put(fileName, descriptionLine);
            }
            reader.close();
         }catch(IOException e){
            // a missing description file leaves the descriptions empty
         }
      }

      public void scanPresets(String strPath) {
         String filename;
         try {
            AssetManager assetManager = getAssets();
            // Only names ending in bgva or bgvx are kept, cut at the last dot. For example,
            // "Rock.bgva" is listed as "Rock". Other assets in the folder, including
            // description.txt, are skipped.
            String[] presetList = assetManager.list(strPath);
            if (presetList != null) {
               Arrays.sort(presetList, new NameComparator());
               for (String file : presetList) {
                  filename = file;
                  try {
                     if (file.endsWith("bgva") || file.endsWith("bgvx")) {
                        int dotIndex = filename.lastIndexOf(".");
                        if (dotIndex != -1) {
                           filename = filename.substring(0, dotIndex);
                        }

                        presetNames.add(filename);
                     }
                  } catch (Exception ex) {
                     ex.printStackTrace();
                     break;
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      public String[] getPresetNames() {
         // Returns a new array in sorted order. The PresetAdapter built from it keeps its own
         // copy.
         return presetNames.toArray(new String[presetNames.size()]);
      }

      public Map<String, String> getDescriptions() {
         // Returns the live map rather than a copy, and PresetAdapter keeps that same reference.
         return descriptions;
      }
   }
}
