/*
 * Runs an equalizer screen with band sliders, a preamp slider, a preset spinner, an on/off switch
 * and two rotary knobs, one for the music volume and one that steps presets. The shared array
 * bandValues holds 20 levels, each being slider progress minus 10. In 10-band mode, visible slider
 * i owns even slot 2i, and the odd slots are filled from their even neighbours. Releasing a
 * slider, picking a preset or pressing load writes bandValues, then showBandValues redraws it and
 * sendEqualizer broadcasts it. Preamp, EQ flag, preset index and band mode are kept in shared
 * preferences. onCreate must create prefsEditor, bandBars and valueLabels before any handler that
 * uses them can fire.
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
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selneria.jetaudio.Activity_Base;
import com.selneria.jetaudio.R;
import com.selneria.jetaudio.ui_component.JRotateImageButton;
import com.selneria.jetaudio.ui_component.VerticalSeekBar;

import unnamed.ActionItem;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.DeviceUtils;
import unnamed.EqPresets;
import unnamed.FeatureFlags;
import unnamed.KnobEventListener;
import unnamed.TrialChecker;
import unnamed.QuickAction;

/**
 * Equalizer screen with 10 or 20 band sliders, preamp and preset selection.
 */
public class JpEQUserBandSettingWnd extends Activity_Base 
	implements ServiceConnection,  	OnClickListener, OnItemSelectedListener, OnSeekBarChangeListener, VerticalSeekBar.OnVerticalSeekBarChangeListener
{			       
	/**
	 * Editor over the inherited sharedPrefs, created in onCreate; settings written through it take
	 * effect only after commit(), so each writer commits right away.
	 */
	private SharedPreferences.Editor prefsEditor;
	private AudioManager audioManager;
	/**
	 * Set by the volume knob's touch callback. While it is true, volumeReceiver leaves the knob
	 * where the finger holds it instead of snapping it to the volume the drag just set.
	 */
	private boolean volumeDragging;
	    
	private JRotateImageButton volumeKnob;
	private TextView preampResetLabel;
	private ProgressBar preampBar;
	private TextView presetLoadButton;
	private Button saveButton;
	private Button nextPresetButton;
	private Button prevPresetButton;
	private ToggleButton proBandToggle;
	private boolean proBandMode; //false:10band, true:20band
	private ImageButton eqFlagButton;
	private ImageButton menuButton;
	private QuickAction popupMenu;
	private Spinner presetSpinner;
	/**
	 * Rotary knob whose ±1 click events move the preset spinner one entry, wrapping over its 37
	 * positions.
	 */
	private JRotateImageButton bandKnob;

	private TextView preampValueText;
	/**
	 * Captions for the 10 sliders in normal mode, in slider order; entry i goes on label i.
	 */
	private final String[] bandLabels = {"60", "100", "240", "500", "1K", "1.8K", "3.4K", "5.7K", "9K", "13K"};
	/**
	 * Captions for all 20 sliders in 20-band mode, in the same slider order as the view id arrays.
	 */
	private final String[] proBandLabels = {"30", "60", "100", "160", "240", "350", "500", "700", "1K", "1.4K", "1.8K", "2.4K", "3.4K", "4.4K", "5.7K", "7.2K", "9k", "11K", "13K", "16K"};
	/**
	 * Label ids in band order. In 10-band mode only the first 10 get captions, and clicking a
	 * label resets its band to 0 through onClick.
	 */
	private final int[] labelViewIds = {
			R.id.lblBand1,R.id.lblBand2,R.id.lblBand3,R.id.lblBand4,R.id.lblBand5,
			R.id.lblBand6,R.id.lblBand7,R.id.lblBand8,R.id.lblBand9,R.id.lblBand10,
			R.id.lblBand11,R.id.lblBand12,R.id.lblBand13,R.id.lblBand14,R.id.lblBand15,
			R.id.lblBand16,R.id.lblBand17,R.id.lblBand18,R.id.lblBand19,R.id.lblBand20
	};
	/**
	 * Value-text ids in the same band order as labelViewIds. onClick treats a click on a value
	 * text like a click on the label with the same index.
	 */
	private final int[] valueViewIds = {
			R.id.lblValBand1,R.id.lblValBand2,R.id.lblValBand3,R.id.lblValBand4,R.id.lblValBand5,
			R.id.lblValBand6,R.id.lblValBand7,R.id.lblValBand8,R.id.lblValBand9,R.id.lblValBand10,
			R.id.lblValBand11,R.id.lblValBand12,R.id.lblValBand13,R.id.lblValBand14,R.id.lblValBand15,
			R.id.lblValBand16,R.id.lblValBand17,R.id.lblValBand18,R.id.lblValBand19,R.id.lblValBand20
	};
	/**
	 * Slider ids in band order. The change handlers take the band number from each slider's tag
	 * string rather than from its place in this array.
	 */
	private final int[] bandSeekBarIds = {
			R.id.bar1,R.id.bar2,R.id.bar3,R.id.bar4,R.id.bar5,
			R.id.bar6,R.id.bar7,R.id.bar8,R.id.bar9,R.id.bar10,
			R.id.bar11,R.id.bar12,R.id.bar13,R.id.bar14,R.id.bar15,
			R.id.bar16,R.id.bar17,R.id.bar18,R.id.bar19,R.id.bar20
	};
	/**
	 * Typed as ProgressBar so one array can hold horizontal SeekBars (portrait) or
	 * VerticalSeekBars (landscape). onCreate picks the element class, and later code casts by the
	 * current orientation.
	 */
	private ProgressBar[] bandBars;
	private TextView[] valueLabels;
	/**
	 * Levels in slider units minus 10, so progress 0..20 shows as -10..10. In 10-band mode slider
	 * i reads and writes slot 2i.
	 */
	private int[] bandValues = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	// Follow system music volume changes unless the volume knob is being dragged
	private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to music-stream volume changes and ignores them while the knob is
			// dragged.
			if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")
					&& intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC
					&& !volumeDragging) {
				int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Scales the stream index to the knob's 0..100 range, truncating. For example,
				// volume 7 of maximum 15 gives 700/15 = 46.67, which becomes 46.
				volumeKnob.setPos((int) (volume * 100.0f / maxVolume));
			}
		}
	};


    /**
     * Build the sound effect popup menu
     */
    private void buildSfxMenu() {

		// Builds the menu without showing it; the menu button shows it. Ids 0, 2, 1 and 4 open an
		// effect screen with request code 16 and CLEAR_TOP, id 5 the sound profiles, and id 9
		// shows debug info. Items behind a feature flag are absent when that flag is off.
		popupMenu = new QuickAction(this);
		ActionItem item      = null;
		item = new ActionItem(0, getString(R.string.userSFX), getResources().getDrawable(R.drawable.btn_menu_composer), true);
		popupMenu.addActionItem(item);
		if( FeatureFlags.isAm3dEnabled() )
		{
			item = new ActionItem(2, getString(R.string.Amplify3d), getResources().getDrawable(R.drawable.btn_menu_amplify3d), true);
			popupMenu.addActionItem(item);
		}
		if( FeatureFlags.isBgvEnabled() )
		{
			item = new ActionItem(1, getString(R.string.BeatGeneratorSVE), getResources().getDrawable(R.drawable.btn_menu_beatgenerator), true);
			popupMenu.addActionItem(item);
		}
		if( FeatureFlags.isXtalEnabled() )
		{
			item = new ActionItem(4, getString(R.string.XTalSoundEffect), getResources().getDrawable(R.drawable.btn_menu_xtal), true);
			popupMenu.addActionItem(item);
		}
		item = new ActionItem(5, getString(R.string.sfx_profile_dialog_title), getResources().getDrawable(R.drawable.ic_action_equalizer), true);
		popupMenu.addActionItem(item);

		item = new ActionItem(9, getString(R.string.AnotherApp), getResources().getDrawable(R.drawable.btn_menu_anotherapp), false);
		popupMenu.addActionItem(item);
		
		// Long clicks are ignored. Only a plain click dispatches on the item id given when the
		// item was added.
		popupMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			
			@Override
			public void onItemLongClick(QuickAction source, int pos, int actionId) {

				
			}
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {

				Intent intent = new Intent();
				switch (actionId)
				{
				case 0:
					intent.setClass(getApplicationContext(),JpSFXUserSettingWnd.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 16);
					break;
				case 2:
					
					intent.setClass(getApplicationContext(),JpAM3DSettingWnd.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 16);
					break;
				case 1:
					intent.setClass(getApplicationContext(),JpBGVSettingWnd.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 16);
					break;
				case 4:
					intent.setClass(getApplicationContext(),JpXTALSettingWnd.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 16);
					break;
				case 5:
					startActivity(intent.setClass(getApplicationContext(), SfxProfileManager.class));
					break;
				case 9:
					showDebugInfo();
					break;
				}
			}
		});	
	}

    /**
     * EQ ON/OFF 상태에 따라 해당하는 버튼 이미지로 업데이트
     */
    private void updateButtonIcons()
    {
        // The orientation is needed because applySliderStyle casts each bar to the slider class
        // the current layout uses.
        int orientation = getResources().getConfiguration().orientation;

        // EQ flag button
        if(eqFlagButton.isSelected())
        {
            // The knob images follow the switch state. applySliderStyle then swaps every slider
            // thumb and redraws the stored levels.
            bandKnob.setImageResource(R.drawable.btn_band_knob_on);
            bandKnob.set_drwNormalImage(R.drawable.btn_band_knob_on_normal);
            bandKnob.set_drwPressedImage(R.drawable.btn_band_knob_on_pressed);
            applySliderStyle(orientation, true, proBandMode);
        }
        else
        {
            bandKnob.setImageResource(R.drawable.btn_band_knob_off);
            bandKnob.set_drwNormalImage(R.drawable.btn_band_knob_off_normal);
            bandKnob.set_drwPressedImage(R.drawable.btn_band_knob_off_pressed);
            applySliderStyle(orientation, false, proBandMode);
        }
    }

    /**
     * Connect the band value labels
     */
    private void findValueLabels() {

        // valueLabels must already be allocated at valueViewIds.length. onCreate does this just
        // before calling here.
        for (int i = 0; i < JpEQUserBandSettingWnd.this.valueViewIds.length; i++) {
            JpEQUserBandSettingWnd.this.valueLabels[i] = (TextView) JpEQUserBandSettingWnd.this.findViewById(JpEQUserBandSettingWnd.this.valueViewIds[i]);

        }
    }

    /**
     * Show the distortion warning, at most twice
     */
    private void showDistortionWarning() {

        // The counter survives restarts, so the toast appears only while the stored count is 0 or
        // 1. The third and later loud settings stay silent.
        int value = sharedPrefs.getInt("EqDistortionMsgCounter", 0);
        if (value < 2)
        {
            Toast.makeText(JpEQUserBandSettingWnd.this, R.string.eq_distortion_warning, Toast.LENGTH_LONG).show();
            prefsEditor.putInt("EqDistortionMsgCounter", value + 1);
            prefsEditor.commit();
        }
    }

    /**
     * Gives every one of the 20 bars the thumb for the EQ state. When the EQ is on, the thumb is
     * an animated drawable sized to the static knob. When it is off, the thumb is the static off
     * knob.
     */
    private void applySliderStyle( int orientation, boolean eqEnabled, boolean isProBand )
    {
        Drawable drawable = null;
        AnimationDrawable animationDrawable = null;
        ImageView imageView = null;

        for (int i = 0; i < bandSeekBarIds.length; i++)
        {

            // Landscape uses the horizontal-knob drawables and VerticalSeekBar casts. Portrait
            // uses the vertical-knob drawables and SeekBar casts.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Start animation
                if(eqEnabled == true)
                {
                    drawable = getResources().getDrawable(R.drawable.seekbar_horizontal_knob);
                    // This ImageView is never shown. It only inflates the frame animation from a
                    // background resource, so the AnimationDrawable can be taken out and used as a
                    // thumb.
                    imageView = new ImageView(getApplicationContext());
                    imageView.setBackgroundResource(R.drawable.thumb_breath2_horizontal);
                    animationDrawable = (AnimationDrawable) imageView.getBackground();
                    // The animation gets its bounds from the static knob's intrinsic size, so the
                    // animated thumb is the same size as the still one.
                    animationDrawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));

                }
                // Set non-eqEnabled drawable
                else
                {
                    drawable = getResources().getDrawable(R.drawable.seekbar_horizontal_knob2);
                    drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                }

                ((VerticalSeekBar) this.bandBars[i]).setThumb(eqEnabled ? animationDrawable : drawable);
                // Offsetting the thumb by the padding keeps it inside the padded track. It is
                // reapplied because setThumb was just called.
                int offset = ((VerticalSeekBar) this.bandBars[i]).getPaddingTop();
                ((VerticalSeekBar) this.bandBars[i]).setThumbOffset(offset);
                ((VerticalSeekBar) this.bandBars[i]).setProgress(((VerticalSeekBar) this.bandBars[i]).getMax());
                ((VerticalSeekBar) this.bandBars[i]).setProgress(10);

                // imageView is non-null only after an enabled pass built the animation, and it
                // starts only after it is installed as the thumb.
                if( eqEnabled && imageView != null)
                {
                    animationDrawable.start();  // Start animation
                }
            }
            else
            {
                // Start animation
                if(eqEnabled == true)
                {
                    drawable =  getResources().getDrawable(R.drawable.seekbar_vertical_knob);
                    imageView = new ImageView(getApplicationContext());
                    imageView.setBackgroundResource(R.drawable.thumb_breath2);
                    animationDrawable = (AnimationDrawable) imageView.getBackground();
                    animationDrawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                }
                // Set non-eqEnabled drawable
                else
                {
                    drawable = getResources().getDrawable(R.drawable.seekbar_vertical_knob2);
                    drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                }

                ((SeekBar) this.bandBars[i]).setThumb(eqEnabled ? animationDrawable : drawable);
                // The same offset step as in landscape, but horizontal bars are padded on the
                // left.
                int offset = ((SeekBar) this.bandBars[i]).getPaddingLeft();
                ((SeekBar) this.bandBars[i]).setThumbOffset(offset);
                ((SeekBar) this.bandBars[i]).setProgress(((SeekBar) this.bandBars[i]).getMax());
                ((SeekBar) this.bandBars[i]).setProgress(10);

                if( eqEnabled && imageView != null)
                {
                    animationDrawable.start();  // Start animation
                }

            }
        }

        // Restores the real levels and value labels after the temporary progress changes above.
        showBandValues( this.bandValues, this.proBandMode );
    }

    private void broadcastEqValues( int[] values )
    {
        // 이퀼라이저 변경으로 인한 브로드캐스트 전달
        Intent broadcast_intent = new Intent("com.selneria.jetaudio.soundsetting.UPDATE");
        // Receivers recognise this change by command "EQCHANGE" and read the level array from
        // "EQVALUES".
        broadcast_intent.putExtra("command", "EQCHANGE");
        broadcast_intent.putExtra("EQVALUES", values);
        sendBroadcast(broadcast_intent);
    }

    /**
     * In 20-band mode the array is sent unchanged. In 10-band mode a new 20-entry array is built
     * from the even slots only, and whatever the odd slots held is ignored.
     */
    private void sendEqualizer( int[] values, boolean isProBand )
    {
        if( isProBand )
        {
            broadcastEqValues(values);
        }
        else
        {
            // The first pass copies each even slot into both itself and the next odd slot. The
            // second pass overwrites those odd slots.
            int[] bandVals = new int[20];
            for(int i=0; i<10; i++)
            {
                bandVals[i*2+0] = values[i*2];
                bandVals[i*2+1] = values[i*2];
            }

            for(int i=0; i<10; i++)
            {
                int index = i * 2;
                // Slot 1 copies slot 0, slot 19 is half of slot 18, and every other odd slot is
                // the truncated mean of its two even neighbours. For example, slots 2=6 and 4=-3
                // give slot 3 = 3/2 = 1, and slot 18=5 gives slot 19 = 2.
                if(i == 0)
                {
                    bandVals[index+1] = bandVals[index];
                }
                else if(i == 9)
                {
                    bandVals[index+1] = bandVals[index] / 2;
                }
                else
                {
                    bandVals[index+1] = (bandVals[index] + bandVals[index + 2]) / 2;
                }
            }
            broadcastEqValues(bandVals);
        }

    }

    private void setEffectParam(String name, int value)
    {
        // Names passed from this screen are "Preamp" with a level of -10..10 and "EQ_Flag" with 1
        // or 0.
        AppUtils.setEffectParam( this, name, value);
    }

    private void setBandLabels( boolean replaceHandlers, boolean isProBand )
    {
        // 20-band mode covers all 20 labels, and 10-band mode covers only the first half. Labels
        // 11..20 keep whatever text they had while hidden.
        int labelsCount = 0;
        if(isProBand)
        {
            labelsCount = this.labelViewIds.length;
        }
        else
        {
            labelsCount = this.labelViewIds.length / 2;
        }


        for (int i = 0; i < labelsCount; i++)
        {
            // Connect label to button handler
            if(replaceHandlers)
                findViewById(this.labelViewIds[i]).setOnClickListener(this);

            // Set label
            TextView tvBand = (TextView) findViewById(this.labelViewIds[i]);

            if(isProBand)
            {
                tvBand.setText(this.proBandLabels[i]);
            }
            else
            {
                tvBand.setText(this.bandLabels[i]);
            }
        }
    }

    // Display band levels on screen
    private void showBandValues(int[] values, boolean isProBand )
    {
        // In 20-band mode slider i shows slot i. In 10-band mode slider i shows slot 2i, and bars
        // 11..20 are left untouched. For example, slot 4 = -3 puts slider 3 at progress 7 with
        // label "-3".
        int bandCount = 0;
        if(isProBand)
        {
            bandCount = 20;
            for (int i = 0; i < bandCount; i++)
            {
                // Set bar
                this.bandBars[i].setProgress(values[i] + 10);

                // Set value
                this.valueLabels[i].setText(Integer.toString(values[i]));
            }
        }
        else
        {
            bandCount = 10;
            for( int i=0; i<bandCount; i++ )
            {
                int index = i*2;
                // Set bar
                this.bandBars[i].setProgress(values[index] + 10);

                // Set value
                this.valueLabels[i].setText(Integer.toString(values[index]));
            }
        }

        // Set the preamp little bar
        int preamp = sharedPrefs.getInt( AppUtils.getPreampKey( this),10);
        preampValueText.setText(Integer.toString(preamp - 10) );
        preampBar.setProgress( preamp );


    }
	
	// Change system volume
	private void setSystemVolume(int volume)
	{
		float current_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Maps knob 0..100 onto the stream's index range, truncating. For example, 50 with a
		// maximum of 15 gives 7.5, which becomes 7. Flag 0 shows no system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(max_volume * (volume /100.0f))  , 0);
	}

    private void initPortraitSliders( int orientation )
    {
        // Connect screen items to XML
        this.preampBar = (SeekBar) findViewById(R.id.PreampBar);
        for (int i = 0; i < this.bandSeekBarIds.length; i++)
        {
            this.bandBars[i] = (SeekBar) findViewById(this.bandSeekBarIds[i]);
        }
        configureSliders(orientation);
    }

    private void initVerticalSliders( int orientation )
    {
        // Connect screen items to XML
        this.preampBar = (VerticalSeekBar) findViewById(R.id.PreampBar);
        for (int i = 0; i < this.bandSeekBarIds.length; i++)
        {
            this.bandBars[i] = (VerticalSeekBar) findViewById(this.bandSeekBarIds[i]);
        }
        configureSliders(orientation);
    }

	private void configureSliders( int orientation )
	{
		// Set the band value sliders
		for (int i = 0; i < 20; i++)
		{
            // Range 0..20 with 10 as level 0, matching the progress minus 10 used by every
            // handler.
            this.bandBars[i].setMax(20);

            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Set the seek bars dynamically
                ((VerticalSeekBar) this.bandBars[i]).setOnSeekBarChangeListener(this);
                int offset = ((VerticalSeekBar) this.bandBars[i]).getPaddingTop();
                ((VerticalSeekBar) this.bandBars[i]).setThumbOffset( offset );
            }
            else
            {
                // Set the seek bars dynamically
                ((SeekBar) this.bandBars[i]).setOnSeekBarChangeListener(this);
                int offset = ((SeekBar) this.bandBars[i]).getPaddingLeft();
                ((SeekBar) this.bandBars[i]).setThumbOffset( offset );
            }
        }

        // The preamp bar gets the same 0..20 range and is restored from the stored raw progress,
        // defaulting to 10 (level 0).
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Set the seek bars dynamically
            ((VerticalSeekBar)this.preampBar).setOnSeekBarChangeListener(this);
            ((VerticalSeekBar)this.preampBar).setMax(20);
            // Restored the Preamp setting
            ((VerticalSeekBar)this.preampBar).setProgress(sharedPrefs.getInt( AppUtils.getPreampKey( this),10));
            int offset = ((VerticalSeekBar) this.preampBar).getPaddingTop();
            ((VerticalSeekBar) this.preampBar).setThumbOffset( offset );
        }
        else
        {
            // Set the seek bars dynamically
            ((SeekBar)this.preampBar).setOnSeekBarChangeListener(this);
            ((SeekBar)this.preampBar).setMax(20);
            // Restored the Preamp setting
            ((SeekBar)this.preampBar).setProgress(sharedPrefs.getInt( AppUtils.getPreampKey( this),10));

            int offset = ((SeekBar) this.preampBar).getPaddingLeft();
            ((SeekBar) this.preampBar).setThumbOffset( offset );
        }

	}

    @Override
    protected void onProfileChanged(int previousProfileId, int nextProfileId)
    {
        // After the base class switches profile, every per-profile value is reread through the
        // AppUtils key helpers, which resolve keys for the current context.
        super.onProfileChanged(previousProfileId, nextProfileId);

        // Restored the Preamp setting
        int preamp = sharedPrefs.getInt( AppUtils.getPreampKey( this),10);
        preampValueText.setText(Integer.toString(preamp - 10) );
        preampBar.setProgress( preamp );

        this.eqFlagButton.setSelected(sharedPrefs.getBoolean( AppUtils.getEqEnabledKey( this), true));
        updateButtonIcons();

        // The preset index is stored as a string with default "32", so a stored value that is not
        // a number makes parseInt throw.
        int spinnerValue = Integer.parseInt(sharedPrefs.getString( AppUtils.getEqPresetKey( this), Integer.toString(32)));
        int[] bandValues = AppUtils.loadEqPreset( this, spinnerValue );

        // Change internal combobox
        this.presetSpinner.setSelection( spinnerValue );
        // Copies into the existing array instead of replacing it, so the loaded preset must have
        // at least 20 entries.
        for (int i = 0; i < 20; i++)
        {
            this.bandValues[i] = bandValues[i];
        }

        showBandValues( this.bandValues, this.proBandMode );
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar)
    {
        //do nothing
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser)
    {
        // While dragging, only the value texts follow the slider. Levels are stored, broadcast and
        // saved only on release.
        switch(seekBar.getId()) {

            case R.id.PreampBar:
            {
                // Set the progress label
                preampValueText.setText(Integer.toString(seekBar.getProgress() - 10));
            }
            break;

            case R.id.bar1:
            case R.id.bar2:
            case R.id.bar3:
            case R.id.bar4:
            case R.id.bar5:
            case R.id.bar6:
            case R.id.bar7:
            case R.id.bar8:
            case R.id.bar9:
            case R.id.bar10:
            case R.id.bar11:
            case R.id.bar12:
            case R.id.bar13:
            case R.id.bar14:
            case R.id.bar15:
            case R.id.bar16:
            case R.id.bar17:
            case R.id.bar18:
            case R.id.bar19:
            case R.id.bar20:
            {
                // Get the bar ID
                final int bandIndex = Integer.parseInt((String) seekBar.getTag());
                // Set the progress label
                valueLabels[bandIndex - 1].setText(Integer.toString(seekBar.getProgress() - 10));
            }
            break;
        }
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar)
    {
        int progress = seekBar.getProgress();


        switch(seekBar.getId())
        {

            case R.id.PreampBar:
            {
                // The preamp is stored as raw progress 0..20, but the effect and label get
                // progress minus 10.
                prefsEditor.putInt( AppUtils.getPreampKey( this), progress).commit();
                int preampVal = progress - 10;
                setEffectParam("Preamp", preampVal);

                // Set the progress label
                preampValueText.setText(Integer.toString(preampVal));
            }
            break;

            case R.id.bar1:
            case R.id.bar2:
            case R.id.bar3:
            case R.id.bar4:
            case R.id.bar5:
            case R.id.bar6:
            case R.id.bar7:
            case R.id.bar8:
            case R.id.bar9:
            case R.id.bar10:
            case R.id.bar11:
            case R.id.bar12:
            case R.id.bar13:
            case R.id.bar14:
            case R.id.bar15:
            case R.id.bar16:
            case R.id.bar17:
            case R.id.bar18:
            case R.id.bar19:
            case R.id.bar20:
            {

                // Get the bar ID
                final int bandIndex = Integer.parseInt((String) seekBar.getTag()) - 1;
                int bandLevel = progress - 10;
                if( this.proBandMode )
                {
                    this.bandValues[bandIndex] = bandLevel;
                }
                else
                {
                    // Slider k writes slot 2k and refreshes the odd slots beside it. Slot 2k+1
                    // becomes the mean with slot 2k+2, or half of slot 2k for the last slider.
                    // Slot 2k-1 becomes the mean with slot 2k-2, except for the first slider. For
                    // example, slider 3 set to 6 with slots 4=2 and 8=-4 gives slot 7 = 1 and slot
                    // 5 = 4.
                    int index = bandIndex*2;
                    this.bandValues[index] = bandLevel;
                    if(bandIndex == 9)
                    {
                        this.bandValues[index+1] = this.bandValues[index]/2;
                        this.bandValues[index-1] = (this.bandValues[index]+this.bandValues[index-2])/2;
                    }
                    else
                    {
                        this.bandValues[index+1] = (this.bandValues[index]+this.bandValues[index+2])/2;
                        if(bandIndex > 0)
                        {
                            this.bandValues[index-1] = (this.bandValues[index]+this.bandValues[index-2])/2;
                        }
                    }
                }

                // Set the progress label
                valueLabels[bandIndex].setText(Integer.toString( bandLevel ));
                // The whole array is broadcast, not just the moved band, and sendEqualizer redoes
                // the odd slots for 10-band mode.
                sendEqualizer(this.bandValues, this.proBandMode);

                // Levels 5 through 10 trigger the limited distortion toast.
                if(bandLevel > 4)
                {
                    showDistortionWarning();
                }
            }
            // This save is still inside the band case, so only band sliders reach it. It writes
            // into the preset at the spinner's current position and only prints failures.
            try
            {
                // Store the values in the selected preset
                AppUtils.saveEqPreset(JpEQUserBandSettingWnd.this, presetSpinner.getSelectedItemPosition(), this.bandValues);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            break;
        }
    }

	// Set visiblity of second set of bands
	protected void setBandsVisible( boolean isProBand)
	{
		// Configure bands 11 to 20
		final int rawViews[] = {
				R.id.raw11, R.id.raw12, R.id.raw13, R.id.raw14, R.id.raw15,
				R.id.raw16, R.id.raw17, R.id.raw18, R.id.raw19, R.id.raw20
		};
	
		// Slide in the top bands
		if(isProBand == true)
		{
			// Set visible
			for(int i=0; i<rawViews.length; i++)
			{
				// Rows raw11..raw20 hold bands 11..20. Each row gets the slide animation and its
				// visibility in the same pass, and onCreate does the same for the stored mode.
				RelativeLayout rl = (RelativeLayout) findViewById(rawViews[i]);
				rl.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slowslidein));
				rl.setVisibility(View.VISIBLE);
			}
		}
		// Slide out the top bands
		else
		{
			// Set invisible
			for(int i=0; i<rawViews.length; i++)
			{
				RelativeLayout rl = (RelativeLayout) findViewById(rawViews[i]);
				rl.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slowslideout));
				rl.setVisibility(View.GONE);
			}
		}
	}


    @Override
    public void onClick(View button)
    {
        // Load resets the selected preset to its built-in default and overwrites the stored copy
        // of that preset.
        if(button.getId() == R.id.btnLoadPreset)
		{

			try
			{
				final int spinnerValue = presetSpinner.getSelectedItemPosition();
                // Cloning keeps later slider edits out of the shared defaults table.
                bandValues = EqPresets.Defaults.values[spinnerValue].clone();
				AppUtils.saveEqPreset( JpEQUserBandSettingWnd.this, spinnerValue, bandValues );

			}
			catch(Exception e)
			{
				// If the lookup or save throws, the levels fall back to built-in preset 32 without
				// saving. The redraw and broadcast below run either way.
				e.printStackTrace();
				// Restore from built-in list
                bandValues = EqPresets.Defaults.values[32].clone();
			}
			showBandValues( this.bandValues, this.proBandMode);
			sendEqualizer(this.bandValues, this.proBandMode);
		}
		else if(button.getId() == R.id.PreampVal || button.getId() == R.id.btnPreampReset)
		{
			// Reset the pre-amp 
			prefsEditor.putInt( AppUtils.getPreampKey( this), preampBar.getMax()/2).commit();
			preampBar.setProgress( sharedPrefs.getInt( AppUtils.getPreampKey( this), 10 ));
            preampValueText.setText(Integer.toString(0));
			setEffectParam("Preamp", 0);
		}

        else if(button.getId() == R.id.btnPrevPreset)
        {
            // Previous wraps from position 0 to 36. For positions above 0, the % 37 leaves the
            // index unchanged.
            if( (presetSpinner.getSelectedItemPosition() - 1) < 0 )
            {
                presetSpinner.setSelection(36);
            }
            else
            {
                presetSpinner.setSelection( ((presetSpinner.getSelectedItemPosition() - 1) % 37) );

            }
            // Turns the band knob one click in the same direction as the button.
            bandKnob.moveByClicks( -1 );
        }
        else if(button.getId() == R.id.btnNextPreset)
        {
            // Next wraps from 36 to 0, so the spinner is assumed to hold 37 entries.
            presetSpinner.setSelection((presetSpinner.getSelectedItemPosition() + 1) % 37);
            bandKnob.moveByClicks( 1 );
        }
        else if(button.getId() == R.id.btnMenuB)
		{
			// popupMenu exists only when onCreate built it under the SFX menu flag. Otherwise the
			// button opens the user SFX screen directly.
			if(popupMenu != null)
			{
				popupMenu.showAt(button);
			}
			else
			{
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),JpSFXUserSettingWnd.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
		}

        else
        {
            // Any other registered view is a band label or value text. Only the visible band count
            // is searched.
            final int orientation = getResources().getConfiguration().orientation;
            int max = (this.proBandMode == false ? 10 : 20);

            // Reset the band whose label was clicked
            for(int i=0; i<max; i++)
            {
                if( button.getId() == this.labelViewIds[i] || button.getId() == this.valueViewIds[i])
                {
                    // Setting progress 10 and then calling the release handler as if the user let
                    // go there stores level 0, rebroadcasts, saves the preset and updates the
                    // label. The cast picks the handler overload for this orientation.
                    this.bandBars[i].setProgress( 10 );

                    if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        onStopTrackingTouch((VerticalSeekBar) this.bandBars[i]);
                    }
                    else
                    {
                        onStopTrackingTouch((SeekBar) this.bandBars[i]);
                    }
                }
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reattaches the click listener to all 20 band labels, including those hidden in 10-band
        // mode.
        for (int i = 0; i < this.labelViewIds.length; i++)
        {
            findViewById(this.labelViewIds[i]).setOnClickListener(this);
        }
    }


	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

        // The activity is its own ServiceConnection. The binding is kept in the inherited
        // serviceBinding field.
        serviceBinding = AppUtils.bindToService( this, this);


        // Set content
		setContentView(R.layout.userbandsetting);

        // This must come before any listener below can fire, since those handlers commit through
        // prefsEditor.
        prefsEditor = sharedPrefs.edit();

        /* if pro band is unavailable, hide it
         */
        if( FeatureFlags.isProBandEnabled( getApplicationContext()) == false )
        {
            View proBandView = findViewById(R.id.togProBandMode);
            proBandView.setVisibility(View.GONE);

        }


        // The stored mode is restored even when the toggle was just hidden.
        proBandMode = sharedPrefs.getBoolean("pEQ_ProBand_Mode", false);

        proBandToggle = (ToggleButton) findViewById(R.id.togProBandMode);
        proBandToggle.setChecked( proBandMode );
        proBandToggle.setOnCheckedChangeListener( new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                //20bands
                if(isChecked == true && !DeviceUtils.isProBandAllowed(getApplicationContext())){
                    proBandMode = false;
                    AppUtils.showMessage(JpEQUserBandSettingWnd.this, getString(R.string.noProBand));
                    proBandToggle.setChecked( false );
                    return;
                }

                // The mode is persisted first. Rows, labels and sliders are then redone and the
                // levels rebroadcast, because the same bandValues expands differently in each
                // mode.
                prefsEditor.putBoolean("pEQ_ProBand_Mode", isChecked).commit();
                proBandMode = isChecked;

                setBandsVisible( isChecked );
                // Update the labels for the new mode
                setBandLabels( false, isChecked );
                showBandValues( bandValues, isChecked );
                sendEqualizer(bandValues, isChecked );

                if(isChecked == true)
                {
                    Toast.makeText(JpEQUserBandSettingWnd.this, getString(R.string.proBand), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(JpEQUserBandSettingWnd.this, getString(R.string.normalBand), Toast.LENGTH_LONG).show();
                }

            }
        });

		// Connect to the audio manager
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Connect up the volume rotary
		volumeKnob = (JRotateImageButton) findViewById(R.id.imgVolumeKnob);
        volumeKnob.setEventNotifier(new KnobEventListener(){

            @Override
            public void onClicksChanged( int rotVolume ){
                //do nothing
            }


            // Respond on change
            @Override
            public void onPositionChanged(int rotVolume, boolean irrelevant){
                // Knob position 0..100 becomes the music stream volume through setSystemVolume.
                setSystemVolume(rotVolume);
            }

            @Override
            public void onTouchStateChanged(boolean dragging)
            {
                volumeDragging = dragging;
            }

        });

        // Set the initial value
        float current_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts the knob at the current volume share. For example, 5 of 15 gives 33.
        volumeKnob.setPos((int) (current_volume * 100.0f / max_volume));

        bandKnob = (JRotateImageButton) findViewById(R.id.imgBandKnob);
        bandKnob.setNumClicks( 8 );
        bandKnob.setEventNotifier(new KnobEventListener()
        {
            @Override
            public void onClicksChanged(int stepCount)
            {
                // Only single steps of +1 or -1 move the spinner, with the same wrapping as the
                // next and previous buttons. Other counts are ignored.
                if(stepCount == 1)
                {
                    presetSpinner.setSelection( (presetSpinner.getSelectedItemPosition() + 1) % 37);
                }
                else if( stepCount == -1)
                {
                    if( (presetSpinner.getSelectedItemPosition() - 1) < 0 )
                    {
                        presetSpinner.setSelection(36);
                    }
                    else
                    {
                        presetSpinner.setSelection( ((presetSpinner.getSelectedItemPosition() - 1) % 37) );
                    }

                }
            }

            @Override
            public void onPositionChanged(int stepCount, boolean dragging)
            {
                //do nothing
            }

            @Override
            public void onTouchStateChanged(boolean dragging)
            {
                //do nothing
            }

        });

        // Set preamp
        preampValueText = (TextView) findViewById(R.id.PreampVal);
        preampValueText.setOnClickListener(this);


        // Connect up the band value labels
        valueLabels = new TextView[this.valueViewIds.length];
        findValueLabels();

        final int orientation = getResources().getConfiguration().orientation;
        // The array's element class must match the layout's slider class, because later code casts
        // elements by orientation.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.bandBars = new VerticalSeekBar[bandSeekBarIds.length];
            initVerticalSliders( orientation );
        }
        else
        {
            this.bandBars = new SeekBar[bandSeekBarIds.length];
            initPortraitSliders( orientation );
        }

		// Reveal the bands with an animation if needed
		setBandsVisible( proBandMode);

	    // Connect up the preamp reset
	    preampResetLabel = (TextView) findViewById(R.id.btnPreampReset);
	    preampResetLabel.setOnClickListener(this);

		// Set the band names
		setBandLabels(true, this.proBandMode );

	    // Connect value labels
        for (int i = 0; i < this.valueViewIds.length; i++)
        {
            findViewById(this.valueViewIds[i]).setOnClickListener(this);
        }

       
	    // Set up user band spinner and associated button
	    presetSpinner = (Spinner) findViewById(R.id.PresetSpinner);

	    // Create an ArrayAdapter using the string array and a default
	    // layout
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
	    		this,
	            R.layout.user_bandsetting_spinner_row,
	            getResources().getStringArray(R.array.spinnerArray)
	    		) {
 

    	};
     
    // Specify the layout to use when the list of choices appears
    	dataAdapter.setDropDownViewResource(R.layout.user_bandsetting_spinner_dropdown);
     
        // Apply the adapter to the spinner
        presetSpinner.setAdapter(dataAdapter);

        // Set stored value
        presetSpinner.setSelection( Integer.parseInt(sharedPrefs.getString( AppUtils.getEqPresetKey( this), Integer.toString(32))) );
        
        // Catch selection
        presetSpinner.setOnItemSelectedListener(this);
        
	    // Connect up the load button
	    presetLoadButton = (Button) findViewById(R.id.btnLoadPreset);
	    presetLoadButton.setOnClickListener(this);

	    // Connect up the save button
	    saveButton = (Button) findViewById(R.id.btnSavePreset);
	    // The save dialog writes the current levels into user slot which+33, so the first listed
	    // item goes to spinner position 33, and the toast names that position's entry.
	    saveButton.setOnClickListener(new OnClickListener()
	    {
	        @Override
	        public void onClick(View view)
	        {

	        	// Show menu
	        	new AlertDialog.Builder(JpEQUserBandSettingWnd.this)
	        	.setTitle(R.string.saveDialogTitle)
	        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					
					}})
	           .setItems(R.array.UserButtons, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) 
	               {
	            	   // Save the preset
	            	   AppUtils.saveEqPreset( JpEQUserBandSettingWnd.this, which+33, bandValues );
	            	   String[] presetNames = getResources().getStringArray(R.array.spinnerArray);
	            	   String message = String.format(getString(R.string.savePresetNotify), presetNames[which + 33]);
	               		Toast.makeText(JpEQUserBandSettingWnd.this, message, Toast.LENGTH_LONG).show();

	               		dialog.dismiss();
	           }
	           })

	           .create().show();
	        }

	    });
	    
	    // Set the EQ flag
	    eqFlagButton = (ImageButton) findViewById(R.id.imgOffOnButton);
	    // The EQ counts as on when no value is stored for the current key.
	    eqFlagButton.setSelected(sharedPrefs.getBoolean( AppUtils.getEqEnabledKey( this), true));
	    eqFlagButton.setOnClickListener( new OnClickListener(){
	    	@Override
	    	public void onClick(View button)
	    	{
	    		// Flips the switch, then stores the flag together with the current preset id and
	    		// commits. The effect gets 1 or 0, and the thumbs are restyled.
	    		button.setSelected( (button.isSelected() == false ? true : false) );

				boolean isEqEnabled = button.isSelected();
	    		prefsEditor.putBoolean( AppUtils.getEqEnabledKey( JpEQUserBandSettingWnd.this), isEqEnabled);
	    		// For an ArrayAdapter the item id equals its position, so this matches the index
	    		// onItemSelected stores.
	    		prefsEditor.putString( AppUtils.getEqPresetKey( JpEQUserBandSettingWnd.this ), Integer.toString( (int) presetSpinner.getSelectedItemId() ) );
	    		prefsEditor.commit();

                setEffectParam( "EQ_Flag", isEqEnabled == true ? 1 : 0 );

				updateButtonIcons();
            }
		});

	    // Set the EQ next button
	    nextPresetButton = (Button) findViewById(R.id.btnNextPreset);
	    nextPresetButton.setOnClickListener(this);

		// Set the EQ previous button
	    prevPresetButton = (Button) findViewById(R.id.btnPrevPreset);
	    prevPresetButton.setOnClickListener(this);

	    menuButton = (ImageButton) findViewById(R.id.btnMenuB);
	    menuButton.setOnClickListener(this);

        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
        {
            // Ads are set up only when the screen starts in portrait.
            setupAds( true );
        }

        updateButtonIcons();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // The volume receiver registered here is removed in onDestroy.
        registerReceiver(this.volumeReceiver, filter);

        applyWindowSettings();

        // Sound effect popup menu
        if(FeatureFlags.isSfxMenuEnabled()){
            buildSfxMenu();
        }

        if(TrialChecker.isTrialVersion( this, false) == true )
        {
            // The interstitial is prepared only for trial installs.
            prepareInterstitial( );
        }

	}//onCreate

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) 
	{		

		// Switch behaviour on the parent
        switch (parent.getId())
        {
        case R.id.PresetSpinner:

        	// Save the spinner ID
        	prefsEditor.putString( AppUtils.getEqPresetKey( this), Integer.toString((int) id));
        	prefsEditor.commit();

            int spinnerVal =(int) id;

        	try
        	{
				// Copies the stored copy of the preset into bandValues. If it throws, the array is
				// replaced with a clone of the built-in default at that index.
				int[] values = AppUtils.loadEqPreset( this, spinnerVal );
				for (int i = 0; i < 20; i++)
				{
					this.bandValues[i] = values[i];
				}
        	}
        	catch(Exception e)
        	{
				this.bandValues = EqPresets.Defaults.values[spinnerVal].clone();
			}

			presetLoadButton.setEnabled(true);
			showBandValues( this.bandValues, this.proBandMode );
			sendEqualizer(this.bandValues, this.proBandMode);



        	// Child 0 of the spinner is the view of the selected row, and its text is turned
        	// white. It may be null before layout, hence the check.
        	TextView selectValue = (TextView) parent.getChildAt(0);

			if (selectValue != null)
			{
				selectValue.setTextColor(Color.WHITE);
			}
            break;
		}
	}//onItemSelected

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}//onNothingSelected

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
        // Unregisters the volume receiver registered in onCreate, through the AppLog helper.
        AppLog.unregisterReceiverSafely( this, this.volumeReceiver );
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}//onStartTrackingTouch


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
        // Portrait twin of the VerticalSeekBar handler. Any change to one must be made in both.
        switch(seekBar.getId()) {

            case R.id.PreampBar:
            {
                // Set the progress label
                preampValueText.setText(Integer.toString(seekBar.getProgress() - 10));
            }
            break;

            case R.id.bar1:
            case R.id.bar2:
            case R.id.bar3:
            case R.id.bar4:
            case R.id.bar5:
            case R.id.bar6:
            case R.id.bar7:
            case R.id.bar8:
            case R.id.bar9:
            case R.id.bar10:
            case R.id.bar11:
            case R.id.bar12:
            case R.id.bar13:
            case R.id.bar14:
            case R.id.bar15:
            case R.id.bar16:
            case R.id.bar17:
            case R.id.bar18:
            case R.id.bar19:
            case R.id.bar20:
            {
                // Get the bar ID
                final int bandIndex = Integer.parseInt((String) seekBar.getTag());
                // Set the progress label
                valueLabels[bandIndex - 1].setText(Integer.toString(seekBar.getProgress() - 10));
            }
            break;
        }
	}//onProgressChanged

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
        int progress = seekBar.getProgress();

		switch(seekBar.getId())
		{

		case R.id.PreampBar:
		{
			// Same raw-progress storage and minus-10 effect value as the landscape preamp case.
			prefsEditor.putInt( AppUtils.getPreampKey( this), progress).commit();
			int preampVal = progress - 10;
			setEffectParam("Preamp", preampVal);

			// Set the progress label
			preampValueText.setText(Integer.toString(preampVal));
		}
		break;

		case R.id.bar1:
		case R.id.bar2:
		case R.id.bar3:
		case R.id.bar4:
		case R.id.bar5:
		case R.id.bar6:
		case R.id.bar7:
		case R.id.bar8:
		case R.id.bar9:
		case R.id.bar10:
		case R.id.bar11:
		case R.id.bar12:
		case R.id.bar13:
		case R.id.bar14:
		case R.id.bar15:
		case R.id.bar16:
		case R.id.bar17:
		case R.id.bar18:
		case R.id.bar19:
		case R.id.bar20:
		{

			// Get the bar ID
			final int bandIndex = Integer.parseInt((String) seekBar.getTag()) - 1;
			int bandLevel = progress - 10;
            // The same 10-band slot update as the landscape handler. For example, the last slider
            // at level 7 sets slot 19 to 3 and slot 17 to the mean of slots 18 and 16.
            if( this.proBandMode )
            {
                this.bandValues[bandIndex] = bandLevel;
            }
            else
            {
                int index = bandIndex*2;
                this.bandValues[index] = bandLevel;
                if(bandIndex == 9)
                {
                    this.bandValues[index+1] = this.bandValues[index]/2;
                    this.bandValues[index-1] = (this.bandValues[index]+this.bandValues[index-2])/2;
                }
                else
                {
                    this.bandValues[index+1] = (this.bandValues[index]+this.bandValues[index+2])/2;
                    if(bandIndex > 0)
                    {
                        this.bandValues[index-1] = (this.bandValues[index]+this.bandValues[index-2])/2;
                    }
                }
            }

			// Set the progress label
			valueLabels[bandIndex].setText(Integer.toString( bandLevel ));
			sendEqualizer(this.bandValues, this.proBandMode);

			if(bandLevel > 4)
			{
                showDistortionWarning();
			}

            // Store the values in the selected preset
            try
            {
                // Saves into the preset at the spinner's current position, so moving a slider
                // changes that preset's stored copy. Errors are only printed.
                AppUtils.saveEqPreset(JpEQUserBandSettingWnd.this, presetSpinner.getSelectedItemPosition(), this.bandValues);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
		}
		break;
		}
	}//onStopTrackingTouch

}//JpEQUserBandSettingWnd
