/*
 * Lets the user pick a playback speed percentage with a seek bar and preset buttons. The
 * constructor's type chooses a slow layout (base 50) or a fast layout (base 100). Bar progress is
 * an offset from baseValue, and moving the bar previews the speed at once through
 * AppUtils.setEffectParam. Select stores the value, while the Cancel button, back or an outside
 * tap restore the stored value. setDialogActive is turned on in the constructor and off on every
 * closing path.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * Tempo dialog
 */
public class SpeedDialog extends Dialog implements android.content.DialogInterface.OnCancelListener, android.view.View.OnClickListener {
	/**
	 * Speed percentage that progress 0 stands for: 50 in the slow layout, 100 in the fast one.
	 */
	private int baseValue;
	private SeekBar speedBar;
	private Activity activity;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Preset buttons; each carries its percentage as a string tag, which onClick parses.
	 */
	private final int slowButtonIds[] = {R.id.perc25, R.id.perc30, R.id.perc35, R.id.perc40, R.id.perc45, R.id.perc50};
	private final int fastButtonIds[] = {R.id.perc100, R.id.perc125, R.id.perc150, R.id.perc155, R.id.perc175, R.id.perc200};

	public SpeedDialog(Activity activity, int type) {
		super(activity, R.style.HoloTransparent);
		this.activity = activity;
		this.context = activity;
		prefs = context.getSharedPreferences(AppUtils.getSharedPreferencesName(context), Context.MODE_PRIVATE);
		
        // Has to be requested before setContentView.
        if (!AndroidVersion.showsDialogTitle()) requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (type == 0) {
			// slow down
			baseValue = 50;
			setContentView(R.layout.speed_dialog_slow);
		} else {
			// speed up
			baseValue = 100;
			setContentView(R.layout.speed_dialog_fast);
		}
        setOnCancelListener(this);
        speedBar = (SeekBar) findViewById(R.id.tempo);
        // Clears the default tint here; applyTint sets the accent tint in onCreate.
        if (AndroidVersion.isLollipopOrLater()) speedBar.setProgressTintList(null);
        // When speed control is off, the bar gets a plain background, an invisible thumb and is
        // disabled, but it still shows the stored value.
        if (!DeviceUtils.isSpeedControlEnabled(context)) {
        	speedBar.setBackgroundResource(R.drawable.seekbar_progress_background);
        }
        AppUtils.setDialogActive(activity, true);
        if (AndroidVersion.showsDialogTitle()) findViewById(R.id.hint).setVisibility(View.GONE);
        speedBar.setThumbOffset(speedBar.getPaddingLeft());
        if (!DeviceUtils.isSpeedControlEnabled(context)) {
        	Drawable thumb = context.getResources().getDrawable(R.drawable.seek_thumb);
        	thumb.setAlpha(0);
        	speedBar.setThumb(thumb);
        	speedBar.setEnabled(false);
        }
        setTitle(R.string.title_speed);
        setCancelable(true);
        ((Button)findViewById(R.id.cancel)).setOnClickListener(this);
        ((Button)findViewById(R.id.select)).setOnClickListener(this);

        final TextView speedLabel = (TextView)findViewById(R.id.speed_label);
		// Speed is stored as a string, default "100". Example: fast layout with "150" gives
		// progress 50; slow layout with "75" gives progress 25. This runs before the listener is
		// attached, so it applies no effect.
		String speedValue = prefs.getString("speed_option", "100");
        speedLabel.setText(speedValue + "%");
        speedBar.setProgress(Integer.valueOf(speedValue) - baseValue);
        speedBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						int value = seekBar.getProgress() + baseValue;
						speedLabel.setText(Integer.toString(value) + "%");
						// Programmatic changes, such as preset buttons, get no touch-release
						// event, so the effect is applied here instead.
						if (!fromUser) onStopTrackingTouch(seekBar);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int value = seekBar.getProgress() + baseValue;
						// Applies the dragged speed once the finger lifts, as a preview only;
						// nothing is saved.
						AppUtils.setEffectParam(context, "Speed", value);
					}
    		
    	});
        // Only the presets of the inflated layout exist in the view, so only that set is wired.
        if (type == 0) {
        	//slow down
	        for (int btnId : slowButtonIds) {
	        	findViewById(btnId).setOnClickListener(this);
	        }
        } else {
        	//speed up
	        for (int btnId : fastButtonIds) {
	        	findViewById(btnId).setOnClickListener(this);
	        }
        }
	}
	
	/**
	 * From Lollipop on, tint lists come from refreshed accent colours. On older Ice Cream
	 * Sandwich-era systems, colour filters are used instead: colors[0] on the progress layer and
	 * colors[2] on the thumb. Null colours clear the filters. The thumb is set again and its
	 * offset reapplied.
	 */
	private void applyTint() {
        if (AndroidVersion.isLollipopOrLater()) {
    		AccentColors.refreshAccents(context);
    		speedBar.setProgressTintList(AccentColors.getProgressTint(context));
    		if (speedBar instanceof SeekBar) {
    			speedBar.setThumbTintList(AccentColors.getThumbTint(context));
    		}
        } else if (AndroidVersion.isIceCreamSandwichOrLater()) {
        	int[] colors = AccentColors.getAccentColors(context);
        	tintProgress(speedBar, colors);
        	if (speedBar instanceof SeekBar) {
    			SeekBar tempo = speedBar;
    	        Drawable thumb = tempo.getThumb();
    	        if (colors != null) {
    	        	thumb.setColorFilter(colors[2], PorterDuff.Mode.SRC_ATOP);
    	        } else {
    		        thumb.setColorFilter(null);
    	        }
    	        tempo.setThumb(thumb);
                tempo.setThumbOffset(speedBar.getPaddingLeft());
    		}
        }
	}
	
	/**
	 * Expects the progress drawable to be a LayerDrawable whose progress layer is a ClipDrawable;
	 * SRC_IN recolours only that layer's pixels.
	 */
	private void tintProgress(ProgressBar tempo, int[] values) {
        LayerDrawable ld = (LayerDrawable)tempo.getProgressDrawable();
        Drawable progress = ld.findDrawableByLayerId(android.R.id.progress);
        if (values != null) {
        	((ClipDrawable)progress).setColorFilter(values[0], PorterDuff.Mode.SRC_IN);
        } else {
        	((ClipDrawable)progress).setColorFilter(null);
        }
        tempo.setProgressDrawable(ld);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tinting waits for onCreate, when the dialog's views are in place.
		applyTint();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		AppUtils.setDialogActive(activity, false);
		int value = Integer.valueOf(prefs.getString("speed_option", "100"));
		AppUtils.setEffectParam(context, "Speed", value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel: {
				AppUtils.setDialogActive(activity, false);
				int value = Integer.valueOf(prefs.getString("speed_option", "100"));
				AppUtils.setEffectParam(context, "Speed", value);
				dismiss();
				break;
			}
			case R.id.select:
				// Only values from 50 to 200 are saved. Example: fast layout, progress 75 gives
				// 175, stored as speed_option and speed_fast_option. Exactly 100 updates only
				// speed_option.
				int curValue = speedBar.getProgress() + baseValue;
				if (curValue >= 50 && curValue <= 200) {
					String newValue = Integer.toString(curValue);
					Editor ed = prefs.edit();
					ed.putString("speed_option", newValue);
					if (curValue < 100) {
						ed.putString("speed_slow_option", newValue);
					} else if (curValue > 100) {
						ed.putString("speed_fast_option", newValue);
					}
					ed.commit();
					AppUtils.setEffectParam(context, "Speed", curValue);
				}
				AppUtils.setDialogActive(activity, false);
				dismiss();
				break;
			default:
				//speed buttons
				for (int btnId : slowButtonIds) {
					if (btnId == v.getId()) {
			        	int progress;
						try {
							String value = (String) v.getTag();
							progress = Integer.parseInt(value) - baseValue;
						} catch (NumberFormatException e) {
			        		progress = 100;
			        	}
			        	speedBar.setEnabled(true);
			        	speedBar.setProgress(progress);
			        	if (!DeviceUtils.isSpeedControlEnabled(context)) speedBar.setEnabled(false);
					}
				}
				for (int btnId : fastButtonIds) {
					if (btnId == v.getId()) {
			        	int progress;
			        	try {
			        		String value = (String) v.getTag();
			        		progress = Integer.parseInt(value) - baseValue;
			        	} catch (NumberFormatException e) {
			        		progress = 100;
			        	}
			        	speedBar.setEnabled(true);
			        	speedBar.setProgress(progress);
			        	if (!DeviceUtils.isSpeedControlEnabled(context)) speedBar.setEnabled(false);
					}
				}
				break;
		}
	}
}
