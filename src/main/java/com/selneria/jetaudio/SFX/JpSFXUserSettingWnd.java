/*
 * Runs an Android screen for sound-effect settings (wide, XBass, reverb, AGC and pitch) and keeps
 * the 19-slot int array userEqArray in step with toggle buttons, rotary knobs and mode spinners.
 * onCreate loads the active preset into the array, and the init methods then build the widgets
 * from it. Each user change goes straight to AppUtils.setEffectParam, while collectSettings copies
 * widget state back into the array just before savePreset stores it. Picking a preset saves the
 * old slot, records the new index in shared preferences, then loads the new slot, applies it to
 * the widgets and broadcasts the whole array. A receiver mirrors three flag changes broadcast
 * elsewhere, and the array is saved on pause and on configuration change.
 */
package com.selneria.jetaudio.SFX;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.Activity_Base;
import com.selneria.jetaudio.R;
import com.selneria.jetaudio.ui_component.JRotateImageButton;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.KnobEventListener;
import unnamed.TrialChecker;
import unnamed.QuickAction;

/**
 * Serves as the click, spinner-selection, checked-change and service-connection listener for its
 * own views; sharedPrefs, serviceBinding and the ads and window helpers are inherited from
 * Activity_Base.
 */
public class JpSFXUserSettingWnd extends Activity_Base implements OnClickListener, OnItemSelectedListener, OnCheckedChangeListener, ServiceConnection {


    /**
     * Opens the EQ screen, or shows popupMenu when that field is non-null.
     */
    private ImageButton eqButton;

    /**
     * A selected state on each of these buttons means the effect is on; collectSettings stores it
     * as 1 or 0.
     */
    private ImageButton wideButton;
    private ImageButton reverbButton;
    private ImageButton xBassButton;
    private ImageButton agcButton;
    private ImageButton pitchButton;

    /**
     * Its position is the preset slot index; the next and previous buttons cycle it through 0..3.
     */
    private Spinner presetSpinner;
    private Spinner xWideModeSpinner;
    private Spinner reverbModeSpinner;
    private Spinner xBassModeSpinner;

    /**
     * Knob positions are stored in userEqArray as they are, except for the pitch knob, which is
     * offset by 12.
     */
    private JRotateImageButton wideDepthKnob;
    private JRotateImageButton reverbDepthKnob;
    private JRotateImageButton xBassDepthKnob;


    private JRotateImageButton agcGainKnob;
    private TextView agcGainText;

    private JRotateImageButton pitchKnob;
    private TextView pitchModeText;


    private TextView wideDepthText;
    private TextView reverbDepthText;
    private TextView xBassDepthText;

    /**
     * Shared editor for the preset index and the note counter; it is created in onCreate, so
     * nothing may use it before then.
     */
    private SharedPreferences.Editor ed;
    /**
     * Slot layout: 4/5/18 wide flag, depth, mode; 6/7/12 XBass flag, depth, mode; 8/9/10 reverb
     * flag, depth, mode; 13/14 AGC flag, gain; 16/17 pitch flag and pitch value (-12..12). Other
     * slots are never written here and keep whatever the last load put there.
     */
    private int[] userEqArray = new int[19];


    private QuickAction popupMenu;

    private Button nextPresetButton;
    private Button prevPresetButton;

    private Button loadPresetButton;
    private Button applyButton;


    /**
     * Copies the current widget state into userEqArray in place, so the array matches the screen
     * before it is saved; it only writes slots it knows about.
     */
    private void collectSettings()
    {
        userEqArray[4] = wideButton.isSelected()? 1 : 0;
        userEqArray[5] = wideDepthKnob.getPos();
        userEqArray[18] = xWideModeSpinner.getSelectedItemPosition();

        userEqArray[6] = xBassButton.isSelected()? 1 : 0;
        userEqArray[7] = xBassDepthKnob.getPos();
        userEqArray[12] = xBassModeSpinner.getSelectedItemPosition();


        userEqArray[8] = reverbButton.isSelected()? 1 : 0;
        userEqArray[9] = reverbDepthKnob.getPos();
        userEqArray[10] = reverbModeSpinner.getSelectedItemPosition();

        userEqArray[13] = agcButton.isSelected()? 1 : 0;
        userEqArray[14] = agcGainKnob.getPos();

        userEqArray[16] = pitchButton.isSelected()? 1:0;
        // Stores the signed pitch, not the knob position: knob 15 becomes 3 and knob 0 becomes
        // -12.
        userEqArray[17] = pitchKnob.getPos()-12;
    }

    /**
     * Updates only the button and knob highlight for pitch, XBass and wide flags changed
     * elsewhere; it sends nothing back and leaves userEqArray unchanged.
     */
    private BroadcastReceiver soundChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("name");
            if (msg != null) {
                // The boolean extra is keyed by the flag's own name; if it is missing the default
                // false turns the effect display off.
                boolean updated = intent.getBooleanExtra(msg, false);
                if (msg.compareToIgnoreCase("Pitch_Flag") == 0) {
                    pitchButton.setSelected(updated);
                    setKnobSelected(pitchKnob, updated);
                } else if (msg.compareToIgnoreCase("XBass_Flag") == 0) {
                    xBassButton.setSelected(updated);
                    setKnobSelected(xBassDepthKnob, updated);
                } else if (msg.compareToIgnoreCase("Wide_Flag") == 0) {
                    wideButton.setSelected(updated);
                    setKnobSelected(wideDepthKnob, updated);
                }
            }
        }
    };

    /**
     * Wires the help button only when the layout contains it.
     */
    private void setupHelpButton() {

        final Button button = (Button) findViewById(R.id.sfx_bands_menu_SFX_BANDS_MENU);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Builds one message from title/body string pairs for each effect, separated
                    // by blank lines, and ends with the note text.
                    String help = "";

                    help += JpSFXUserSettingWnd.this.getString(R.string.tutor_webview_title_xbass) + ": ";
                    help += JpSFXUserSettingWnd.this.getString(R.string.tutor_html_xbass) + "\n\n";
                    help += JpSFXUserSettingWnd.this.getString(R.string.tutor_webview_title_pitch) + ": ";
                    help += JpSFXUserSettingWnd.this.getString(R.string.tutor_html_pitch) + "\n\n";
                    help += JpSFXUserSettingWnd.this.getString(R.string.tutor_webview_title_reverb) + ": ";
                    help += JpSFXUserSettingWnd.this.getString(R.string.tutor_html_reverb) + "\n\n";
                    help += JpSFXUserSettingWnd.this.getString(R.string.tutor_webview_title_wide) + ": ";
                    help += JpSFXUserSettingWnd.this.getString(R.string.tutor_html_wide) + "\n\n";
                    help += "* " + JpSFXUserSettingWnd.this.getString(R.string.infoNoteHelp);


                    // An info dialog with no buttons; it closes through the dialog's normal cancel
                    // behaviour.
                    new AlertDialog.Builder(JpSFXUserSettingWnd.this)
                            .setTitle(getString(R.string.tutor_webview_title))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(help)
                            .show();

                }
            });
        }
    }

    /**
     * Fills the preset spinner from the SFX_PRESETS array and selects the slot saved in
     * preferences.
     */
    private void initPresetSpinner() {
        presetSpinner = (Spinner) findViewById(R.id.sfx_preset_spinner_SFX_PRESET_SPINNER);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                R.layout.app_spinner_string,
                getResources().getStringArray(R.array.SFX_PRESETS)) {
        };

        adapter.setDropDownViewResource(R.layout.app_simple_spinner_dropdown_item);
        presetSpinner.setAdapter(adapter);
        String def = sharedPrefs.getString( AppUtils.getPresetPrefKey(this), "0");
        // The stored value is a numeric string; a non-numeric value would make parseInt throw
        // here.
        presetSpinner.setSelection(Integer.parseInt(def));

        // The listener is attached after the first setSelection call.
        presetSpinner.setOnItemSelectedListener(this);
    }

    private void initButtons() {

        applyButton = (Button) findViewById(R.id.apply_btn_APPLY_BTN);
        applyButton.setOnClickListener(this);

        // This button opens the preset list dialog that onClick builds.
        loadPresetButton = (Button) findViewById(R.id.LANGUAGE_BTN_LANGUAGE_BTN);
        loadPresetButton.setOnClickListener(this);

        nextPresetButton = (Button) findViewById(R.id.next_preset_btn_NEXT_PRESET_BTN);
        nextPresetButton.setOnClickListener(this);
        prevPresetButton = (Button) findViewById(R.id.prev_preset_btn_PREV_PRESET_BTN);
        prevPresetButton.setOnClickListener(this);

        eqButton = (ImageButton) findViewById(R.id.EQ_BTN_EQ_BTN);
        eqButton.setOnClickListener(this);

    }

    /**
     * Reads mode slots 12, 18 and 10 from userEqArray, so the array must already be loaded.
     */
    private void initModeSpinners() {
        xBassModeSpinner = (Spinner) findViewById(R.id.xbass_mode_sound_SFX_XBASS_MODE);
        ArrayAdapter< String > adapter = new ArrayAdapter<String>(
                this,
                R.layout.app_spinner_string,
                new String[]{"X-Bass", "X-Bass 2", "X-Bass 3"}) {
        };

        adapter.setDropDownViewResource(R.layout.app_simple_spinner_dropdown_item);
        xBassModeSpinner.setAdapter(adapter);
        xBassModeSpinner.setOnItemSelectedListener(this);
        // The listener is attached before the initial selection, so this programmatic selection
        // goes through onItemSelected.
        xBassModeSpinner.setSelection(userEqArray[12], true);

        xWideModeSpinner = (Spinner) findViewById(R.id.xwide_mode_sound_SFX_XWIDE_MODE);
        adapter = new ArrayAdapter<String>(
                this,
                R.layout.app_spinner_string,
                new String[]{"X-Wide", "X-Wide 2", "X-Wide 3"}) {
        };

        adapter.setDropDownViewResource(R.layout.app_simple_spinner_dropdown_item);
        xWideModeSpinner.setAdapter(adapter);
        xWideModeSpinner.setOnItemSelectedListener(this);
        xWideModeSpinner.setSelection(userEqArray[18], true);

        reverbModeSpinner = (Spinner) findViewById(R.id.reverb_mode_sound_SFX_REVERB_MODE);
        adapter = new ArrayAdapter<String>(
                this,
                R.layout.app_spinner_string,
                getResources().getStringArray(R.array.SFX_ROOM_SIZE)) {
        };

        adapter.setDropDownViewResource(R.layout.app_simple_spinner_dropdown_item);
        reverbModeSpinner.setAdapter(adapter);
        reverbModeSpinner.setOnItemSelectedListener(this);
        reverbModeSpinner.setSelection(userEqArray[10], true);
    }

    /**
     * Finds each effect toggle, routes its clicks to onClick and sets its state from the loaded
     * flags.
     */
    private void initEffectButtons() {
        wideButton = (ImageButton) findViewById(R.id.audiowide_sound_SFX_WIDE);
        wideButton.setOnClickListener(this);
        reverbButton = (ImageButton) findViewById(R.id.reverb_sound_SFX_REVERB);
        reverbButton.setOnClickListener(this);
        xBassButton = (ImageButton) findViewById(R.id.xbass_sound_SFX_XBASS);
        xBassButton.setOnClickListener(this);


        agcButton = (ImageButton) findViewById(R.id.agc_sound_SFX_AGC);
        agcButton.setOnClickListener(this);

        pitchButton = (ImageButton) findViewById(R.id.pitch_sound_SFX_PITCH);
        pitchButton.setOnClickListener(this);



        // Any flag value above 0 counts as on.
        wideButton.setSelected(userEqArray[4] > 0);
        reverbButton.setSelected(userEqArray[8] > 0);
        xBassButton.setSelected(userEqArray[6] > 0);
        agcButton.setSelected(userEqArray[13] > 0);
        pitchButton.setSelected(userEqArray[16] > 0);

    }

    /**
     * Pushes the loaded depth, gain and pitch values into the knobs and their labels; initKnobs
     * must already have found these views.
     */
    private void showKnobValues() {
        int pos =  userEqArray[5];
        wideDepthKnob.setPos(pos);
        wideDepthText.setText(Integer
                .toString(pos));

        // Tapping a label resets its knob to the default in onClick.
        wideDepthText.setOnClickListener(this);

        pos =  userEqArray[9];
        reverbDepthKnob.setPos(pos);
        reverbDepthText.setText(Integer.toString(pos));
        reverbDepthText.setOnClickListener(this);

        pos =   userEqArray[7];
        xBassDepthKnob.setPos(pos);
        xBassDepthText.setText(Integer.toString(pos));
        xBassDepthText.setOnClickListener(this);


        pos =   userEqArray[14];
        agcGainKnob.setPos(pos);
        agcGainText.setText(Integer.toString(pos));
        agcGainText.setOnClickListener(this);

        pos =   userEqArray[17];
        pitchModeText.setText(Integer.toString(pos));
        pitchModeText.setOnClickListener(this);
        // Pitch is stored signed, and the knob takes it plus 12: a stored -5 puts the knob at 7.
        pitchKnob.setPos(pos+12);
    }



    /**
     * Finds every knob and label and attaches listeners; each one echoes the position into its
     * label and sends it as an effect parameter.
     */
    private void initKnobs() {


        wideDepthKnob = (JRotateImageButton) findViewById(R.id.audiowide_knob7_SFX_WIDE_DEPTH);

        wideDepthText = (TextView) findViewById(R.id.audiowide_text_SFX_WIDE_DEPTH_TEXT);
        wideDepthKnob.setEventNotifier(new KnobEventListener() {
            @Override
            public void onTouchStateChanged(boolean selected) {
            }

            @Override
            public void onPositionChanged(int pos, boolean finished) {
                // The depth labels show the raw knob position, the same value sent to the effect.
                wideDepthText.setText(Integer.toString(pos));
                setEffectParam("Wide_Depth", pos);
            }
        });


        reverbDepthKnob = (JRotateImageButton) findViewById(R.id.knob7_reverb_SFX_REVERB_DEPTH);

        reverbDepthText = (TextView) findViewById(R.id.text_reverb_SFX_REVERB_DEPTH_TEXT);
        reverbDepthKnob.setEventNotifier(new KnobEventListener() {
            @Override
            public void onTouchStateChanged(boolean selected) {
            }

            @Override
            public void onPositionChanged(int pos, boolean finished) {
                reverbDepthText.setText(Integer.toString(pos));
                setEffectParam("Reverb_Depth",  pos);
            }
        });

        xBassDepthKnob = (JRotateImageButton) findViewById(R.id.xbass_knob7_SFX_XBASS_DEPTH);

        xBassDepthText = (TextView) findViewById(R.id.xbass_text_SFX_XBASS_DEPTH_TEXT);
        xBassDepthKnob.setEventNotifier(new KnobEventListener() {
            @Override
            public void onTouchStateChanged(boolean selected) {
            }

            @Override
            public void onPositionChanged(int pos, boolean finished) {
                xBassDepthText.setText(Integer.toString(pos));
                setEffectParam("XBass_Depth", pos);
            }
        });

        agcGainKnob = (JRotateImageButton) findViewById(R.id.agc_knob7_SFX_AGC_GAIN);
        agcGainText = (TextView) findViewById(R.id.agc_text_SFX_AGC_GAIN_TEXT);
        agcGainKnob.setEventNotifier(new KnobEventListener() {
            @Override
            public void onTouchStateChanged(boolean selected) {
            }

            @Override
            public void onPositionChanged(int pos, boolean finished) {
                agcGainText.setText(Integer.toString(pos));
                setEffectParam("AGC_Gain",  pos);
            }
        });


        // Knob range 0..24 maps to a pitch of -12..+12
        pitchKnob = (JRotateImageButton) findViewById(R.id.pitch_knob7_SFX_PITCH_MODE);
        // Gives the pitch knob positions 0..24, which onPositionChanged shifts by 12.
        pitchKnob.setMaxRange(24);
        pitchModeText = (TextView) findViewById(R.id.pitch_text_SFX_PITCH_MODE_TEXT);
        pitchKnob.setEventNotifier(new KnobEventListener() {
            @Override
            public void onTouchStateChanged(boolean selected) {
            }

            @Override
            public void onPositionChanged(int pos, boolean finished) {
                // Knob 0 becomes -12 and knob 24 becomes +12.
                pos -= 12;
                pitchModeText.setText(Integer.toString(pos));
                // Only intermediate positions are sent; the callback with finished set to true
                // updates the label alone.
                if (!finished) {
                    setEffectParam("Pitch_Mode", pos);
                }
            }
        });


    }



    /**
     * Shows the note toast at most twice over the app's life: counter 0 and counter 1 each show it
     * and add one, and from 2 on it is skipped.
     */
    private void showDistortionNote() {
        int noteCount = sharedPrefs.getInt("SoundDistortionMsgCounter",
                0);
        if (noteCount < 2) {
            Toast.makeText(this, R.string.infoNoteHelp, Toast.LENGTH_LONG).show();
            ed.putInt("SoundDistortionMsgCounter", noteCount + 1);
            // commit writes synchronously, so the counter is stored before a second quick tap
            // reads it.
            ed.commit();
        }
    }

    /**
     * Informs the user only; the Yes button does nothing more, and the caller reverts the spinner.
     */
    private void showExtSfxDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.MsgTitleAttention)
                .setMessage(getString(R.string.MsgVersionExt))
                .setPositiveButton(getString(R.string.MsgYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }
    /**
     * Mirrors an effect's on/off state onto its knob's selected state.
     */
    private void setKnobSelected(JRotateImageButton imgBtn, boolean selected) {
        if (selected) {
            imgBtn.setSelected(true);
        } else {
            imgBtn.setSelected(false);
        }
    }

    private void broadcastSettings(int[] settings) {
        // Sends the whole settings array in one broadcast with the SFXCHANGE_ALL command under the
        // VALUES extra.
        Intent broadcastIntent = new Intent("com.selneria.jetaudio.soundsetting.UPDATE");
        broadcastIntent.putExtra("command", "SFXCHANGE_ALL");
        broadcastIntent.putExtra("VALUES", settings);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Drives every widget from the given array (same slot layout as collectSettings) and, when
     * sendcmd is set, broadcasts the array so the new values take effect together.
     */
    private void applySettings(int[] settings, boolean sendcmd) {
        wideDepthKnob.setPos(settings[5]);
        wideDepthText.setText(Integer.toString(settings[5]));

        wideButton.setSelected(settings[4]> 0);
        setKnobSelected(wideDepthKnob, wideButton.isSelected());

        xBassDepthKnob.setPos(settings[7]);
        xBassDepthText.setText(Integer.toString(settings[7]));

        xBassButton.setSelected(settings[6]> 0);
        setKnobSelected(xBassDepthKnob, xBassButton.isSelected());


        reverbDepthKnob.setPos(settings[9]);
        reverbDepthText.setText(Integer.toString(settings[9]));

        reverbButton.setSelected(settings[8]> 0);
        // The second argument asks the spinner to animate the change.
        reverbModeSpinner.setSelection(settings[10], true);
        setKnobSelected(reverbDepthKnob, reverbButton.isSelected());

        xBassModeSpinner.setSelection(settings[12], true);


        agcGainKnob.setPos(settings[14]);
        agcGainText.setText(Integer.toString(settings[14]));

        agcButton.setSelected(settings[13]> 0);
        setKnobSelected(agcGainKnob, agcButton.isSelected());



        // Slot 17 holds the signed pitch, so the knob gets it plus 12: pitch 0 puts the knob at
        // 12.
        pitchKnob.setPos(settings[17]+12);
        pitchModeText.setText(Integer.toString(settings[17]));

        pitchButton.setSelected(settings[16]> 0);
        setKnobSelected(pitchKnob, pitchButton.isSelected());
        xWideModeSpinner.setSelection(settings[18], true);

        if (sendcmd) {
            broadcastSettings(settings);
        }

    }

    /**
     * The int overload stores a value and the boolean overload a flag, both through
     * AppUtils.setEffectParam.
     */
    private void setEffectParam(String fieldName, int value) {
      AppUtils.setEffectParam(this, fieldName, value);
    }

    private void setEffectParam(String fieldName, boolean value) {
        AppUtils.setEffectParam(this, fieldName, value);
    }

    /**
     * Reads the widgets into userEqArray first, so the slot receives what is on screen, then
     * stores it under slot pos.
     */
    private void savePreset(int pos)
    {
        collectSettings();
        AppUtils.saveSfxPreset(this, pos, userEqArray);
    }

    /**
     * The preset index key depends on the active profile, so this rereads the index and then loads
     * and broadcasts that slot.
     */
    @Override
    protected void onProfileChanged(int oldProfile, int newProfile) {
        super.onProfileChanged(oldProfile, newProfile);
        String def = sharedPrefs.getString( AppUtils.getPresetPrefKey(this), "0");
        int i = Integer.parseInt(def);
        presetSpinner.setSelection(i);
        userEqArray = AppUtils.loadSfxPreset(this,  i);
        applySettings(userEqArray, true);

    }
    /**
     * Follows the same per-effect steps as the toggle branches of onClick but takes the state from
     * isChecked; this path shows no distortion note for XBass.
     */
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.audiowide_sound_SFX_WIDE:
                // The depth is sent only when turning on, so the effect starts with the knob's
                // current value.
                setEffectParam("Wide_Flag", isChecked);
                if (isChecked) {
                    setEffectParam("Wide_Depth", wideDepthKnob.getPos());
                }
                setKnobSelected(wideDepthKnob, isChecked);
                break;
            case R.id.reverb_sound_SFX_REVERB:
                setEffectParam("Reverb_Flag", isChecked);
                if (isChecked) {
                    setEffectParam("Reverb_Mode", reverbModeSpinner.getSelectedItemPosition());
                    setEffectParam("Reverb_Depth", reverbDepthKnob.getPos());
                }
                setKnobSelected(reverbDepthKnob, isChecked);
                break;
            case R.id.xbass_sound_SFX_XBASS:
                setEffectParam("XBass_Flag", isChecked);
                 if (isChecked) {
                        setEffectParam("XBass_Depth", xBassDepthKnob.getPos());
                 }
                setKnobSelected(xBassDepthKnob, isChecked);
                break;

            case R.id.agc_sound_SFX_AGC:
                setEffectParam("AGC_Flag", isChecked);
                setKnobSelected(agcGainKnob, isChecked);
                break;

            case R.id.pitch_sound_SFX_PITCH:
                setEffectParam("Pitch_Flag", isChecked);
                if (isChecked) {
                    // Converts the knob position to the signed pitch, as elsewhere.
                    setEffectParam("Pitch_Mode",  pitchKnob.getPos()-12);
                }
                setKnobSelected(pitchKnob, isChecked);
                break;

       }
    }

    /**
     * Handle button click events
     */
    @Override
    public void onClick(View v) {
        // Reads the state before the toggle; each effect case below flips it.
        boolean isSelected = v.isSelected();
        switch (v.getId()) {

            case R.id.audiowide_sound_SFX_WIDE:
                v.setSelected(isSelected == false);
                setEffectParam("Wide_Flag", v.isSelected());
                // Reads the new state after the flip, so the depth is sent only when the effect
                // turns on.
                if (v.isSelected()) {
                    setEffectParam("Wide_Depth", wideDepthKnob.getPos());
                }
                setKnobSelected(wideDepthKnob, v.isSelected());
                break;

            case R.id.reverb_sound_SFX_REVERB:
                v.setSelected(isSelected == false);
                setEffectParam("Reverb_Flag", v.isSelected());
                if (v.isSelected()) {
                    setEffectParam("Reverb_Mode", reverbModeSpinner.getSelectedItemPosition());
                    setEffectParam("Reverb_Depth", reverbDepthKnob.getPos());
                }
                setKnobSelected(reverbDepthKnob, v.isSelected());
                break;

            case R.id.xbass_sound_SFX_XBASS:
                v.setSelected(isSelected == false);
                setEffectParam("XBass_Flag", v.isSelected());
                if (v.isSelected()) {
                    setEffectParam("XBass_Depth", xBassDepthKnob.getPos());
                    // The distortion note is shown only when XBass is turned on.
                    showDistortionNote();
                }
                setKnobSelected(xBassDepthKnob, v.isSelected());
                break;

            case R.id.agc_sound_SFX_AGC:
                v.setSelected(isSelected == false);
                setEffectParam("AGC_Flag", v.isSelected());
                setKnobSelected(agcGainKnob, v.isSelected());
                break;

            case R.id.pitch_sound_SFX_PITCH:
                v.setSelected(isSelected == false);
                setEffectParam("Pitch_Flag", v.isSelected());
                if (v.isSelected()) {
                    setEffectParam("Pitch_Mode", pitchKnob.getPos()-12);
                }
                setKnobSelected(pitchKnob, v.isSelected());
                break;

            // Tapping a value text resets its knob to the default
            case R.id.audiowide_text_SFX_WIDE_DEPTH_TEXT:
                // 50 is the reset default for each depth and gain knob.
                wideDepthKnob.setPos(50);
                wideDepthText.setText("50");
                setEffectParam("Wide_Depth", 50);
                break;

            case R.id.text_reverb_SFX_REVERB_DEPTH_TEXT:
                reverbDepthKnob.setPos(50);
                reverbDepthText.setText("50");
                setEffectParam("Reverb_Depth", 50);
                break;

            case R.id.xbass_text_SFX_XBASS_DEPTH_TEXT:
                xBassDepthKnob.setPos(50);
                xBassDepthText.setText("50");
                setEffectParam("XBass_Depth", 50);
                break;

            case R.id.agc_text_SFX_AGC_GAIN_TEXT:
                agcGainKnob.setPos(50);
                agcGainText.setText("50");
                // isShown is true only when the knob and all its ancestors are visible, so a
                // hidden AGC section changes only its widgets.
                if (agcGainKnob.isShown()) {
                    setEffectParam("AGC_Gain", 50);
                }
                break;

            case R.id.pitch_text_SFX_PITCH_MODE_TEXT:
                // Knob position 12 equals pitch 0.
                pitchKnob.setPos(12);
                pitchModeText.setText("0");
                setEffectParam("Pitch_Mode", 0);
                break;


            // The order matters here. applySettings puts the reset values into the widgets before
            // savePreset reads the widgets back into userEqArray and stores them under the
            // current preset. Saving first would store the old values.
            case R.id.apply_btn_APPLY_BTN:
                // resetSfxValues changes userEqArray in place; applySettings then broadcasts the
                // reset values.
                AppUtils.resetSfxValues(userEqArray);
                applySettings(userEqArray, true);
                savePreset(presetSpinner.getSelectedItemPosition());
                break;


            case R.id.next_preset_btn_NEXT_PRESET_BTN:
                // Wraps forward through four slots: from 3 the next index 4 becomes 0.
                int i = presetSpinner.getSelectedItemPosition() + 1;
                if (i > 3) i = 0;
                // Changing the selection goes through onItemSelected, which saves the old slot and
                // loads the new one.
                presetSpinner.setSelection(i);
                break;
            case R.id.prev_preset_btn_PREV_PRESET_BTN:
                // Wraps backward: from 0 the index -1 becomes 3.
                int j = presetSpinner.getSelectedItemPosition() - 1;
                if (j < 0) j = 3;
                presetSpinner.setSelection(j);
                break;
            case R.id.LANGUAGE_BTN_LANGUAGE_BTN:
            {
                // Lists the preset names; tapping one stores the current settings in that slot,
                // and Cancel does nothing.
                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setTitle(R.string.app_dlg_preset_title)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        })
                        .setItems(R.array.SFX_PRESETS, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Brings userEqArray up to date before it is written to the tapped
                                // slot.
                                collectSettings();
                                String[] values = getResources().getStringArray(R.array.SFX_PRESETS_VALUES);
                                if (which >= 0) {
                                    try {

                                        // Writes the current settings into the tapped slot; the
                                        // spinner's selected preset does not change.
                                        AppUtils.saveSfxPreset(JpSFXUserSettingWnd.this, which, userEqArray);

                                        // The toast takes its name from SFX_PRESETS_VALUES at the
                                        // same index; any exception is printed and the dialog
                                        // still closes.
                                        Toast.makeText(JpSFXUserSettingWnd.this, String.format(JpSFXUserSettingWnd.this.getString(R.string.sound_load_preset), values[which]), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                dialog.dismiss();
                            }
                        });


                AlertDialog dlg = b.create();
                //Show the dialog
                dlg.show();

             break;
        }
            // If there is no popupMenu, the EQ screen is opened with CLEAR_TOP, so an existing
            // instance in the task is brought forward and any screens above it are dropped.
            case R.id.EQ_BTN_EQ_BTN:
                // popupMenu is not assigned anywhere in this class, so with its default null the
                // else branch runs.
                if (popupMenu != null) {
                    popupMenu.showAt(v);
                } else {
                    Intent myIntent = new Intent();
                    myIntent.setClass(getApplicationContext(), JpEQUserBandSettingWnd.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Saves the on-screen settings to the selected slot when the configuration changes.
        savePreset(presetSpinner.getSelectedItemPosition());

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The knobs must be found (initKnobs) before showKnobValues sets their positions, and
        // userEqArray must be loaded before any of the init and show calls read it.
        // Otherwise these calls hit null views or default zeros.
        serviceBinding = AppUtils.bindToService(this, this);

        // The layout must be set before any findViewById call in the init methods.
        setContentView(R.layout.jp_sfx_user_setting_wnd);

        // Creates the shared editor used by onItemSelected and showDistortionNote.
        ed = sharedPrefs.edit();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; onDestroy
        // unregisters it.
        registerReceiver(soundChangeReceiver, new IntentFilter("com.selneria.jetaudio.SFXSettingChanged"), RECEIVER_NOT_EXPORTED);

        // The -1 index is passed to loadSfxPreset as it is, and the result replaces the array's
        // initial zeros.
        userEqArray = AppUtils.loadSfxPreset(this, -1);

        setupHelpButton();

        initPresetSpinner();
        initModeSpinners();
        initEffectButtons();
        initKnobs();
        showKnobValues();

        initButtons();

        // Ads are set up only when the screen starts in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupAds(true);
        }

        applyWindowSettings();
        // The interstitial is prepared only in the trial version.
        if (TrialChecker.isTrialVersion(this, false)) {

            prepareInterstitial();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver before the base teardown runs.
        AppLog.unregisterReceiverSafely(this, soundChangeReceiver);
        super.onDestroy();

    }

    /**
     * Handles all four spinners by view id; after any case it recolours the first child of the
     * spinner.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int pos,
                               long id) {
        switch (parent.getId()) {

            case R.id.reverb_mode_sound_SFX_REVERB_MODE:
                setEffectParam("Reverb_Mode", pos);
                break;

            case R.id.sfx_preset_spinner_SFX_PRESET_SPINNER:
            {
                // The stored index is the slot being left, which may differ from pos.
                String prefName = AppUtils.getPresetPrefKey(this);
                String def = sharedPrefs.getString(prefName, "0");
                int i = Integer.parseInt(def);
                // Saves the old slot before switching: going from slot 1 to 2 writes the screen to
                // slot 1, then loads slot 2.
                savePreset(i);

                // A negative position leaves the stored index and the widgets unchanged.
                if (pos >= 0) {
                    ed.putString(prefName, Integer.toString(pos));
                    ed.commit();
                    // Replaces the array with the loaded slot and broadcasts it, so the effect
                    // follows the new preset at once.
                    userEqArray = AppUtils.loadSfxPreset(this,  pos);
                    applySettings(userEqArray, true);
                }

            }
            break;

                case R.id.xwide_mode_sound_SFX_XWIDE_MODE:
                    // The third mode (position 2) is allowed only when ext_sfx_FLAG is set.
                    // Otherwise the spinner returns to the mode last held in userEqArray, which is
                    // refreshed only by collectSettings or a preset load.
                    if (pos == 2 && !sharedPrefs.getBoolean("ext_sfx_FLAG", false)) {
                        showExtSfxDialog();
                        xWideModeSpinner.setSelection(userEqArray[18], true);
                    } else {
                        setEffectParam("XWide_Mode", pos);
                    }

                    break;
                case R.id.xbass_mode_sound_SFX_XBASS_MODE:
                    // Same gating as the wide mode: position 2 without ext_sfx_FLAG shows the
                    // dialog and reverts to slot 12.
                    if (pos == 2 && !sharedPrefs.getBoolean("ext_sfx_FLAG", false)) {
                        showExtSfxDialog();
                        xBassModeSpinner.setSelection(userEqArray[12], true);
                    } else {
                        setEffectParam("XBass_Mode", pos);
                    }

                    break;


        }
        // The first child is the spinner's displayed item; it can be null before layout, hence the
        // check.
        View textView = parent.getChildAt(0);
        if (textView != null) {
            ((TextView) textView).setTextColor(0xffe0e0e0);
        }
    }


    @Override
    protected void onPause() {
        // Saves the current settings to the selected slot before the base pause runs.
        savePreset(presetSpinner.getSelectedItemPosition());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Nothing to do; keeping the last selection needs no action.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
