package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.utils.TimerAlarm.JAlarmReceiver;
import unnamed.AccentColors;
import unnamed.AndroidVersion;
import unnamed.AppUtils;
import unnamed.FeatureFlags;
import unnamed.SpeedDialog;
import unnamed.ViewHandler;

public class MediaPlaybackActivity extends Activity_Base implements DialogInterface.OnDismissListener,
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnCreateContextMenuListener, View.OnLongClickListener, Animation.AnimationListener,
        SeekBar.OnSeekBarChangeListener {

    static class ArtworkRequest {
        public long startTime;
        public long endTime;
        public long duration;
        public boolean active;

        ArtworkRequest(long s, long e, long d, boolean a) {
            startTime = s;
            endTime = e;
            duration = d;
            active = a;
        }
    }

    /**
     * These are static, so they are shared by every instance and keep the last values loaded by
     * loadSpeedSettings. defaultHighBitrate is never reassigned here and stays "100".
     */
    private static String defaultLowBitrate = "120";
    private static String defaultMidBitrate = "80";
    private static String defaultHighBitrate = "100";

    private final Handler uiHandler;

    private ImageButton addButton;
    private ImageButton favoriteButton;
    private ImageButton nextButton3, nextButton2;
    private ImageButton repeatButton;
    private ImageButton menuButton, deleteButton, editButton;
    private ImageButton eqButton;
    private ImageButton lyricsButton;
    private ImageButton playPauseButton;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ImageButton abRepeatButton, listButton;
    private SharedPreferences.Editor prefsEditor;
    private ImageButton repeatOneButton, lockButton;

    private boolean isSlowSpeed;
    private boolean bgvEnabled;

    private RepeatingImageButton rewindButton, fastForwardButton;

    private RepeatingImageButton skipPrevButton;

    private RepeatingImageButton skipNextButton;

    private TextView lyricsText;

    private ImageView albumArt;
    private ImageView albumArtView2;
    private ImageView albumArtBackView;

    private TextView infoText;

    private TextView artistView2;
    private TextView albumView, albumText, durationView, currentTimeText, albumView2;

    private View bottomPanel, controlsView, controls2Layout, albumArtContainer;
    private View controlsView2;

    private View extraPanelA, extraPanelB, extraPanelE, bottomBackground, bottomBarLeft, bottomBarRight;
    private boolean paused2;
    private ProgressBar progressBar;
    private ViewHandler menuView;
    private SeekBar volumeSeekBar;

    private SeekBar balanceSeekBar, panBar;
    private JViewFlipper viewFlipper2;
    private boolean bound;
    private AudioManager audioManager;
    private ScrollView lyricsScroll;
    private ImageButton backButton2;
    private long pendingSeekPosition;
    private boolean isBuffering;
    private Dialog activeDialog;


    private boolean isPreparing = false;
    private boolean isStartPending = false;
    private boolean isStopped;

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;
    private RepeatingImageButton.OnRepeatListener seekBackListener;
    private RepeatingImageButton.OnRepeatListener seekForwardListener;
    private RepeatingImageButton.OnRepeatListener rewindListener;
    private RepeatingImageButton.OnRepeatListener forwardListener;

    private int hideProgressOption;


    /**
     * This refreshes the menu labels with a check-mark or blank suffix taken from the stored
     * flags. It does nothing while menuView is null.
     */
    private void showLayoutStyleDialog() {
        if (menuView == null) {
            return;
        }
        getString(2131165685);
        getString(2131165683);
        String indicator = "    \u2713";
        String uncheck = "      ";
        if (FeatureFlags.isHideBottomBarAvailable()) {
            // Menu items are addressed by fixed position. A null item view is skipped.
            View hideBottomBar = menuView.getItemView(2);
            if (hideBottomBar != null) {
                TextView hideBottomText = (TextView) hideBottomBar.findViewById(R.id.menu_item_text);
                String text = getString(R.string.hide_bottom_bar);
                if (sharedPrefs.getBoolean(AppUtils.getHideBottomBarKey(this), false)) {
                    text += indicator;
                } else {
                    text += uncheck;
                }
                hideBottomText.setText(text);
            }
        }
        if (FeatureFlags.isHideExtraSpaceAvailable()) {
            View hideExtraSpace = menuView.getItemView(1);
            if (hideExtraSpace != null) {
                TextView hideExtraText = (TextView) hideExtraSpace.findViewById(R.id.menu_item_text);
                String text = getString(R.string.hide_extra_space);
                if (sharedPrefs.getBoolean(AppUtils.getHideExtraSpaceKey(this), false)) {
                    text += indicator;
                } else {
                    text += uncheck;
                }
                hideExtraText.setText(text);
            }
        }
        if (FeatureFlags.isSimpleLayoutAvailable()) {
            View simpleLayout = menuView.getItemView(4);
            if (simpleLayout != null) {
                TextView simpleLayoutText = (TextView) simpleLayout.findViewById(R.id.menu_item_text);
                String text = getString(R.string.simple_layout);
                if (sharedPrefs.getBoolean(AppUtils.getSimpleLayoutKey(this), false)) {
                    text += indicator;
                } else {
                    text += uncheck;
                }
                simpleLayoutText.setText(text);
            }
        }

        View sfxItem = menuView.getItemView(10);
        if (sfxItem != null) {
            ImageView sfxImage = (ImageView) sfxItem.findViewById(R.id.menu_item_image);
            if (sfxImage != null) {
                // Profiles 1 to 3 pick their own icon. Any other value, including the default 0,
                // shows the speaker icon.
                int profile = sharedPrefs.getInt("sfx_profile_current", 0);
                boolean autoSwitch = sharedPrefs.getBoolean("sfx_profile_auto_switch", false);
                // With auto-switch on, the icon is tinted with the accent color, or with a fixed
                // color when no accent is available. The API level decides between a tint list and
                // a color filter. With neither, the icon is not tinted.
                if (autoSwitch) {
                    if (AndroidVersion.supportsImageTint()) {
                        ColorStateList tint = AccentColors.getTintList(this);
                        if (tint == null) {
                            tint = new ColorStateList(
                                    new int[][]{new int[0]},
                                    new int[]{0xFF0CB0C4});
                        }
                        sfxImage.setImageTintList(tint);
                    } else if (AndroidVersion.supportsColorFilter()) {
                        int[] ac = AccentColors.getColors(this);
                        if (ac != null) {
                            sfxImage.setColorFilter(ac[0]);
                        } else {
                            sfxImage.setColorFilter(0xFF0CB0C4);
                        }
                    }
                } else {
                    // Clearing the tint stops an earlier auto-switch tint from lingering on the
                    // reused view.
                    if (AndroidVersion.supportsImageTint()) {
                        sfxImage.setImageTintList(null);
                    } else if (AndroidVersion.supportsColorFilter()) {
                        sfxImage.setColorFilter(null);
                    }
                }
                switch (profile) {
                    case 1:
                        sfxImage.setImageDrawable(getResources().getDrawable(R.drawable.menu_sfx_headphone_48dp));
                        break;
                    case 2:
                        sfxImage.setImageDrawable(getResources().getDrawable(R.drawable.menu_sfx_car_48dp));
                        break;
                    case 3:
                        sfxImage.setImageDrawable(getResources().getDrawable(R.drawable.menu_sfx_small_speaker_48dp));
                        break;
                    default:
                        sfxImage.setImageDrawable(getResources().getDrawable(R.drawable.menu_sfx_speaker_48dp));
                        break;
                }
            }
        }
    }

    /**
     * This inflates media_playback and binds every view field. It has to run before any code reads
     * those fields. Views checked for null here, the balance bar and the lyrics back button, may
     * be missing from a layout variant. The others are assumed to exist.
     */
    private void showBackgroundColorDialog() {
        setContentView(R.layout.media_playback);

        currentTimeText = (TextView) findViewById(R.id.playback_current_time);
        durationView = (TextView) findViewById(R.id.playback_duration);

        progressBar = (ProgressBar) findViewById(R.id.playback_seekbar);

        albumArtView2 = (ImageView) findViewById(R.id.album);

        albumArtBackView = (ImageView) findViewById(R.id.album_art_back);
        albumArtContainer = findViewById(R.id.album_art_container);
        // Returning true consumes the touch, so handleTouch receives the whole gesture sequence.
        albumArtView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                handleTouch(v, ev);
                return true;
            }
        });

        albumView2 = (TextView) findViewById(R.id.album_name2);
        albumView = ((TextView) findViewById(R.id.album_name));
        artistView2 = (TextView) findViewById(R.id.artist_name);
        albumText = (TextView) findViewById(R.id.album_text);
        albumView2.setOnLongClickListener(this);
        albumView.setOnLongClickListener(this);
        artistView2.setSelected(true);
        rewindButton = (RepeatingImageButton) findViewById(R.id.rew);
        rewindButton.setOnClickListener(this);
        // The listener field is read at call time, so it must be assigned before this method runs.
        // Repeats fire every 500 ms while the button is held.
        rewindButton.setOnRepeatListener(rewindListener, 500L);
        fastForwardButton = (RepeatingImageButton) findViewById(R.id.ffwd);
        fastForwardButton.setOnClickListener(this);
        fastForwardButton.setOnRepeatListener(forwardListener, 500L);
        playPauseButton = (ImageButton) findViewById(R.id.pause);
        playPauseButton.requestFocus();
        playPauseButton.setOnClickListener(this);

        playPauseButton.setOnLongClickListener(this);
        skipPrevButton = (RepeatingImageButton) findViewById(R.id.prev);

        skipPrevButton.setOnRepeatListener(seekBackListener, 500L);
        skipPrevButton.setOnClickListener(this);
        skipNextButton = (RepeatingImageButton) findViewById(R.id.next);

        skipNextButton.setOnRepeatListener(seekForwardListener, 500L);
        skipNextButton.setOnClickListener(this);
        nextButton3 = (ImageButton) findViewById(R.id.next3);
        nextButton3.setOnClickListener(this);
        nextButton2 = (ImageButton) findViewById(R.id.next2);
        nextButton2.setOnClickListener(this);

        repeatButton = (ImageButton) findViewById(R.id.repeat);
        repeatButton.setOnClickListener(this);

        menuButton = (ImageButton) findViewById(R.id.menu);
        menuButton.setOnClickListener(this);
        eqButton = (ImageButton) findViewById(R.id.eq);
        eqButton.setOnClickListener(this);
        favoriteButton = (ImageButton) findViewById(R.id.favorite);
        favoriteButton.setOnClickListener(this);

        editButton = (ImageButton) findViewById(R.id.edit_tag);
        editButton.setOnClickListener(this);
        deleteButton = (ImageButton) findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        addButton = (ImageButton) findViewById(R.id.SearchButton);
        addButton.setOnClickListener(this);

        lyricsText = (TextView) findViewById(R.id.lyricstxt);
        lyricsText.setOnClickListener(this);
        lyricsText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                handleTouch(v, ev);
                return true;
            }
        });

        lyricsScroll = (ScrollView) findViewById(R.id.lyricsscroll);

        albumArt = (ImageView) findViewById(R.id.lyrics_view);
        infoText = (TextView) findViewById(R.id.lyrics_info);

        // hide the search area if search is not supported
        if (FeatureFlags.isSearchDisabled() || !FeatureFlags.isSearchAvailable(getApplicationContext())) {
            findViewById(R.id.search_layout).setVisibility(View.GONE);
        }

        // using dpad instead of touchscreen
        paused2 = (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD);

        backButton = (ImageButton) findViewById(R.id.controls_back);
        backButton.setOnClickListener(this);
        closeButton = (ImageButton) findViewById(R.id.controls_close);
        closeButton.setOnClickListener(this);

        if (progressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) progressBar;
            seeker.setOnSeekBarChangeListener(seekBarChangeListener);
        }
        // Playback progress uses a fixed 0 to 1000 scale, whatever the track length.
        progressBar.setMax(1000);

        controlsView = findViewById(R.id.controls1_layout);
        bottomPanel = findViewById(R.id.bottom_panel);
        controlsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                handleTouch(v, ev);
                return true;
            }
        });
        // The listener removes itself, so applyStatusBarLayout(false) runs once, after the first
        // layout has given the views their sizes.
        ViewTreeObserver vto = controlsView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                applyStatusBarLayout(false);
                controlsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        controlsView2 = findViewById(R.id.controls2);
        extraPanelA = findViewById(R.id.controls3);
        extraPanelB = findViewById(R.id.controls4);

        controls2Layout = findViewById(R.id.controls2_layout);
        bottomBackground = findViewById(R.id.bottom_bg);
        extraPanelE = findViewById(R.id.controls5);

        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek);
        volumeSeekBar.setMax(100);
        balanceSeekBar = (SeekBar) findViewById(R.id.balance_seek);
        if (balanceSeekBar != null) {
            balanceSeekBar.setMax(100);
        }
        panBar = (SeekBar) findViewById(R.id.pan_seek);
        // The pan range is 0 to 200. The default of 100 is mid-range.
        panBar.setMax(200);
        panBar.setProgress(sharedPrefs.getInt("pan_value", 100));

        if (progressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) progressBar;
            // The thumb offset is set to the left padding so the thumb lines up with the ends of
            // the track.
            seeker.setThumbOffset(progressBar.getPaddingLeft());
        }
        volumeSeekBar.setThumbOffset(volumeSeekBar.getPaddingLeft());
        if (balanceSeekBar != null) {
            balanceSeekBar.setThumbOffset(balanceSeekBar.getPaddingLeft());
        }
        panBar.setThumbOffset(panBar.getPaddingLeft());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        lyricsButton = (ImageButton) findViewById(R.id.lyrics_show);

        backButton2 = (ImageButton) findViewById(R.id.lyrics_back);
        viewFlipper2 = (JViewFlipper) findViewById(R.id.view_flipper);
        viewFlipper2.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        viewFlipper2.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

        lyricsButton.setOnClickListener(this);
        if (backButton2 != null)
            backButton2.setOnClickListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        if (balanceSeekBar != null) {
            balanceSeekBar.setOnSeekBarChangeListener(this);
        }
        updateVolumeBars(false);
        panBar.setOnSeekBarChangeListener(this);

        abRepeatButton = (ImageButton) findViewById(R.id.ab_repeat_button);
        abRepeatButton.setOnClickListener(this);
        abRepeatButton.setOnLongClickListener(this);
        repeatOneButton = (ImageButton) findViewById(R.id.repeat_one_button);
        repeatOneButton.setOnClickListener(this);
        repeatOneButton.setOnLongClickListener(this);

        lockButton = (ImageButton) findViewById(R.id.lock_button);
        lockButton.setOnClickListener(this);
        lockButton.setOnLongClickListener(this);

        listButton = (ImageButton) findViewById(R.id.list_button);
        listButton.setOnClickListener(this);

        bottomBarLeft = findViewById(R.id.bottom_bar_left);
        bottomBarRight = findViewById(R.id.bottom_bar_right);

        setupActionBar(-1, false, -1);
        applyWindowSettings();
    }

    /**
     * speed_option is a percentage where 100 is normal. A value above 100 becomes the fast value
     * and sets bgvEnabled. A value below 100 becomes the slow value and sets isSlowSpeed. For
     * example, "150" sets defaultLowBitrate to "150", bgvEnabled to true and isSlowSpeed to false.
     */
    private void loadSpeedSettings() {
        String speed = sharedPrefs.getString("speed_option", "100");
        defaultLowBitrate = sharedPrefs.getString("speed_fast_option", "120");
        defaultMidBitrate = sharedPrefs.getString("speed_slow_option", "80");
        // fall back to the defaults if any stored value is not a number
        try {
            Integer.valueOf(speed).intValue();
            Integer.valueOf(defaultLowBitrate).intValue();
            Integer.valueOf(defaultMidBitrate).intValue();
        } catch (Exception e) {
            speed = "100";
            defaultLowBitrate = "120";
            defaultMidBitrate = "80";
            prefsEditor.putString("speed_option", "100");
            prefsEditor.commit();
        }
        if (Integer.valueOf(speed).intValue() > 100) {
            defaultLowBitrate = speed;
            isSlowSpeed = false;
            bgvEnabled = true;
        } else if (Integer.valueOf(speed).intValue() < 100) {
            defaultMidBitrate = speed;
            isSlowSpeed = true;
            bgvEnabled = false;
        } else {
            isSlowSpeed = false;
            bgvEnabled = false;
        }
        applySpeedSettings();
    }

    /**
     * Mode 0 of SpeedDialog is used here. activeDialog tracks the open dialog, and this activity
     * receives the dismissal.
     */
    private void showAlbumArtMenu() {

        SpeedDialog sd = new SpeedDialog(this, 0);
        activeDialog = sd;
        sd.setOnDismissListener(this);
        sd.show();
    }

    private void showSpeedDialog() {

        SpeedDialog sd = new SpeedDialog(this, 1);
        activeDialog = sd;
        sd.setOnDismissListener(this);
        sd.show();
    }

    private void applyActionBarStyle() {

        // The hint is shown at most four times in total, while the stored counter is 0 to 3, and
        // the counter survives restarts.
        final int counter = sharedPrefs.getInt("SpeedAdjustMsgCounter", 0);
        if (counter < 4) {

            showToastMessage(getResources().getString(R.string.speed_adjust_message));
            prefsEditor.putInt("SpeedAdjustMsgCounter", counter + 1);
            prefsEditor.commit();
        }
    }

    private void initDefaults() {
        toggleLyrics();
    }

    /**
     * overridePendingTransition must come right after startActivity to apply the slide-up to this
     * launch.
     */
    private void onLifecycleHook() {
        startActivity(new Intent("android.intent.action.EDIT").setClass(
                getApplicationContext(),
                com.selneria.jetaudio.TrackBrowserActivity.class).putExtra(
                "playlist", "nowplaying").putExtra("slide_up_animation", true)
                .putExtra("withtabs", false));
        overridePendingTransition(R.anim.activity_slide_up, 0);
    }

    /**
     * Only the flags and speed_option are reset. defaultLowBitrate and defaultMidBitrate keep
     * their last values, so the fast and slow labels still show them.
     */
    private void resetSpeed() {

        isSlowSpeed = false;
        bgvEnabled = false;

        prefsEditor.putString("speed_option", "100");
        prefsEditor.commit();

        int defSpeed = 100;
        loadDownloadResults("Speed", defSpeed);
        applySpeedSettings();
    }

    /**
     * The arguments are icon resources for slow, normal and fast, in that order. The normal icon
     * is always requested as inactive.
     */
    private void applySpeedSettings() {
        updateSpeedLabels(getIconResource(defaultMidBitrate, isSlowSpeed),
                getIconResource(defaultHighBitrate, false),
                getIconResource(defaultLowBitrate, bgvEnabled));
    }

    /**
     * A repeat mode of 0 is replaced by 2 after the restart. Message 11 is posted 60 s later. A
     * RemoteException leaves the UI untouched.
     */
    private void restartPlayback() {
        try {
            if (playbackService != null) {
                AppUtils.prepareRestart(getApplicationContext());

                playbackService.restart();
                if (playbackService.getRepeatMode() == 0) {
                    playbackService.setRepeatMode(2);
                }
                updateRepeatButton();

                uiHandler.sendEmptyMessageDelayed(11, 60000L);
            }

        } catch (RemoteException e) {

        }
    }

    /**
     * This broadcasts action 1 to JAlarmReceiver.
     */
    private void sendAlarmBroadcast() {

        final Intent intent = new Intent(this.getApplicationContext(),
                JAlarmReceiver.class);
        intent.putExtra("action", 1);
        this.sendBroadcast(intent);
    }

    /**
     * Choice 0 hides the progress bar and choice 1 shows it. Every tap is saved and broadcast at
     * once. Cancel writes back the value read on entry, and only if the selection moved from it.
     * Done keeps whatever was last tapped.
     */
    private void showHideControlsDialog() {
        final boolean hideProgress = sharedPrefs.getBoolean("playbackwindow_hide_progress_FLAG", false);

        final int initialChoice;
        if (hideProgress) {
            initialChoice = 0;
        } else {
            initialChoice = 1;
        }
        // This field is shared with the listeners below so that Cancel can tell whether anything
        // changed.
        hideProgressOption = initialChoice;

        final String hideControlsText = getString(R.string.hide_progress_bar);
        final String showControlsText = getString(R.string.show_progress_bar);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setTitle(getString(R.string.progress_bar) + "?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (hideProgressOption != initialChoice) {

                            sharedPrefs.edit()
                                    .putBoolean("playbackwindow_hide_progress_FLAG", hideProgress)
                                    .commit();
                            AppUtils.notifyChange(MediaPlaybackActivity.this,
                                    "HideControlsChange");

                        }

                    }
                })
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                boolean hideControls = (which == 0);
                hideProgressOption = which;

                sharedPrefs.edit()
                        .putBoolean("playbackwindow_hide_progress_FLAG", hideControls)
                        .commit();
                AppUtils.notifyChange(MediaPlaybackActivity.this, "HideControlsChange");

            }
        };

        dialogBuilder.setSingleChoiceItems(new String[]{hideControlsText,
                showControlsText}, initialChoice, listener);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The selection of repeatOneButton follows the active slow icon, and lockButton follows the
     * active fast icon. A percentage label shows when either the off or the on variant is passed
     * and is hidden for any other icon. Each label view may be absent from the layout.
     */
    private void updateSpeedLabels(int slow, int speed, int fast) {
        final TextView fastText = (TextView) findViewById(R.id.fast_play_bps);
        final TextView slowText = (TextView) findViewById(R.id.slow_play_bps);

        if (slow == R.drawable.ic_jsfx_mono_on) {
            repeatOneButton.setSelected(true);
        } else {
            repeatOneButton.setSelected(false);
        }

        if (fast == R.drawable.ic_jsfx_speed_on) {
            lockButton.setSelected(true);
        } else {
            lockButton.setSelected(false);
        }
        if (fast == R.drawable.ic_jsfx_bgv_off
                || fast == R.drawable.ic_jsfx_speed_on) {
            if (fastText != null) {
                fastText.setVisibility(View.VISIBLE);
                // Going through Integer normalises the stored text, so "080" is shown as "80%".
                fastText.setText(Integer.valueOf(defaultLowBitrate) + "%");
            }
        } else {
            if (fastText != null) {
                fastText.setVisibility(View.INVISIBLE);
            }
        }

        if (slow == R.drawable.ic_jsfx_70bps_off
                || slow == R.drawable.ic_jsfx_mono_on) {
            if (slowText != null) {
                slowText.setVisibility(View.VISIBLE);
                slowText.setText(Integer.valueOf(defaultMidBitrate) + "%");
            }
        } else {
            if (slowText != null) {
                slowText.setVisibility(View.INVISIBLE);

            }
        }

    }

    /**
     * Both branches move the position backward. The skip length is the stored "rew_time_value"
     * plus 2 seconds: the default 8 gives 10 s, or 10000 ms. A negative delta steps back once.
     * Otherwise a repeatCount of 0 or more is one tick of a held button, and a negative count ends
     * the hold.
     */
    private void seekBy(int repeatCount, long delta) {
        if (playbackService == null)
            return;
        try {
            int skipSec = sharedPrefs.getInt("rew_time_value", 8) + 2;
            int skipMs = skipSec * 1000;

            if (delta < 0) {

                playbackService.seek(playbackService.position() - skipMs);
                updateTimeDisplay();

            } else {
                if (repeatCount >= 0) {

                    isPreparing = true;
                    long step;
                    // The step grows the longer the button is held: ticks 0 to 5 use the skip
                    // length, ticks 6 to 17 use 20 s, and later ticks use 30 s.
                    if (repeatCount < 6) {
                        step = -skipMs;
                    } else if (repeatCount < 18) {
                        step = -20000L;
                    } else {
                        step = -30000L;
                    }
                    long newpos = playbackService.position() + step;
                    // went back past the start: continue from the end of the previous track
                    if (newpos < 0) {
                        playbackService.prev();
                        long dur = playbackService.duration();
                        newpos = dur + step;
                    }
                    playbackService.seek(newpos);

                    // pendingSeekPosition and isPreparing stay set for the whole hold and are
                    // cleared only by the terminating negative repeatCount below.
                    pendingSeekPosition = newpos;
                    showTimeOverlay(true, newpos);

                    updateTimeDisplay();

                } else {

                    // -1 marks "no seek in progress" for the overlay state.
                    pendingSeekPosition = -1;
                    isPreparing = false;
                    showTimeOverlay(false, 0);
                }

            }

        } catch (RemoteException ex) {
        }
    }



    /**
     * The pending message 1 is removed first, so at most one progress update is queued. Nothing is
     * scheduled while stopped or buffering.
     */
    private void scheduleProgressUpdate(long delay) {
        if (!isStopped && !isBuffering) {

            Message msg = uiHandler.obtainMessage(1);
            uiHandler.removeMessages(1);

            uiHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * This runs only when the "autoplaybackstart" extra is true and the action matches, ignoring
     * case. The extra is cleared on the intent so the same intent cannot trigger the start again.
     */
    private void handleAutoStart(Intent intent) {
        final boolean autoPlay = intent.getBooleanExtra("autoplaybackstart",
                false);

        String extraAction = intent.getAction();
        boolean isAutoPlay = autoPlay
                && (extraAction != null && extraAction
                .equalsIgnoreCase("com.selneria.jetaudio.start_playback"));

        if (isAutoPlay) {
            intent.putExtra("autoplaybackstart", false);
            AppUtils.putLong(getApplicationContext(), "com.selneria.jetaudio.timertime", -1L);

            // With a service present, message 10 is posted after 500 ms. Without one, only the
            // bound flag is set.
            if (playbackService != null) {
                uiHandler.sendEmptyMessageDelayed(10, 500L);
            } else {
                bound = true;
            }

        }
    }

}
