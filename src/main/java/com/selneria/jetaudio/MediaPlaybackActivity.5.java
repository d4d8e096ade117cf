package com.selneria.jetaudio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import unnamed.AccentColors;
import unnamed.AndroidVersion;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ArtistNameUtils;
import unnamed.BitmapEffects;
import unnamed.DeviceUtils;
import unnamed.FacebookApi;
import unnamed.FacebookLoginCallback;
import unnamed.ThemeUtils;
import unnamed.TimeFormat;

public class MediaPlaybackActivity extends Activity_Base implements
        DialogInterface.OnDismissListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnCreateContextMenuListener, View.OnLongClickListener,
        Animation.AnimationListener, SeekBar.OnSeekBarChangeListener {

    static int flingVelocity;

    private ImageButton playPauseButton;

    private ImageButton nextButton3;

    private ImageButton nextButton2;

    private ImageButton repeatButton;

    private ImageButton eqButton;

    private ImageButton favoriteButton;

    private ImageButton editButton;

    private ImageButton deleteButton;

    private ImageButton addButton;

    private ImageButton menuButton;

    private ImageButton closeButton;

    private MediaPlaybackActivity.ArtworkHandler mAlbumArtHandler;

    private AppUtils.ServiceToken serviceToken;

    private boolean paused;

    private AudioManager audioManager;

    private ImageButton toggleButton;

    private ImageButton listButton;

    private boolean mSeeking = false;

    private boolean pendingTrackRefresh = false;

    private boolean keepWhenEmpty = false;

    private boolean mInitialized;

    private long lastEventTime = 0L;

    private RepeatingImageButton rewindButton;

    private RepeatingImageButton fastForwardButton;

    private RepeatingImageButton mSkipPrevButton;

    private RepeatingImageButton mSkipNextButton;

    private TextView artistView;

    private TextView albumView;

    private TextView queuePositionView;

    private ProgressBar progressBar;

    private View statusBarView;

    private boolean hideControls;

    private boolean hideProgress;

    private boolean hideVolume;

    private ImageButton repeatOneButton;

    private ImageButton lockButton;

    private int defaultLyricFontSize;

    private int artAnimationDirection;

    private TextView lyricsText;

    private ScrollView lyricsScroll;

    private ImageView lyricsBackground;

    private ImageButton toggleButtonAlt;

    private boolean toggleOn;

    private SeekBar volumeSeekBar;

    private SeekBar panBar;

    private SeekBar balanceSeekBar;

    private boolean volumeDragging;

    private boolean balanceDragging;

    private View contentView;

    private ImageView albumArt;

    private ImageView albumArtBackView;

    private TextView durationView;

    private TextView titleView;

    private long seekPosition;

    private long trackDuration;

    private Bitmap backgroundBitmap;

    private MediaPlaybackActivity.LyricsLoadTask mAlbumArtTask;

    private boolean loginPending;

    private FacebookLoginCallback mFacebookLoginCallback;

    private Bundle searchExtras;

    private int themeMode;

    private int backgroundMode;

    private boolean canPost;

    private FacebookApi mFacebookApi;

    // View ids of the touch seek grid: 3 rows of 10 columns
    private final int[][] effectIds;

    private int gridColumn;

    private int gridRow;

    static class TrackInfo {
        public long albumId;
        public long artistId;
        public long audioId;
        public boolean tagChanged;

        TrackInfo(long albumId, long artistId, long audioId, boolean tagChanged) {
            this.albumId = albumId;
            this.artistId = artistId;
            this.audioId = audioId;
            this.tagChanged = tagChanged;
        }
    }

    public static class Worker implements Runnable {
        private final Object lock = new Object();
        private Looper looper;

        /**
         * The constructor blocks until run() has prepared the looper, so getLooper() never returns
         * null once construction finishes. An interrupt does not end the wait; the loop just keeps
         * waiting.
         */
        public Worker(String name) {
            Thread thread = new Thread(null, this, name);
            // Priority 1 is Thread.MIN_PRIORITY.
            thread.setPriority(1);
            thread.start();
            // Wait until the worker thread has created its looper
            synchronized (lock) {
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
                }
            }
        }

        public Looper getLooper() {
            return looper;
        }

        /**
         * This does nothing if the looper was never created.
         */
        public void quit() {
            if (looper != null) {
                looper.quit();
            }
        }

        @Override
        public void run() {
            // Setting looper and notifying happen under the same lock the constructor waits on, so
            // the wakeup cannot be lost.
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            Looper.loop();
        }
    }

    /**
     * Lollipop and later tint through tint lists. Ice Cream Sandwich up to KitKat uses color
     * filters instead, cleared when no accent colors are returned. Older versions are left
     * untinted. The balance bar is optional in the layout, so it is null-checked.
     */
    private void applyTint() {
        if (AndroidVersion.isLollipopOrLater()) {
            ColorStateList colorStateList = AccentColors.getButtonTint(this);
            ColorStateList sliderColorState = AccentColors.getProgressTint(this);

            nextButton3.setImageTintList(colorStateList);
            nextButton2.setImageTintList(colorStateList);

            progressBar.setProgressTintList(sliderColorState);
            if (progressBar instanceof SeekBar) {
                ((SeekBar) progressBar).setThumbTintList(
                        AccentColors.getThumbTint(this));
            }

            volumeSeekBar.setProgressTintList(sliderColorState);
            if (balanceSeekBar != null) {
                balanceSeekBar.setProgressTintList(sliderColorState);
            }
            panBar.setProgressTintList(sliderColorState);

            repeatOneButton.setImageTintList(colorStateList);
            lockButton.setImageTintList(colorStateList);
        } else if (AndroidVersion.isIceCreamSandwichOrLater()) {
            int[] accentColor = AccentColors.getColors(this);
            if (accentColor == null) {
                nextButton3.setColorFilter(null);
                nextButton2.setColorFilter(null);

                repeatOneButton.setColorFilter(null);
                lockButton.setColorFilter(null);
            } else {
                nextButton3.setColorFilter(accentColor[0] );
                nextButton2.setColorFilter(accentColor[0] );

                repeatOneButton.setColorFilter(accentColor[0] );
                lockButton.setColorFilter(accentColor[0] );
            }

            tintProgressBar(progressBar, accentColor);

            if (progressBar instanceof SeekBar) {
                SeekBar bar = (SeekBar) progressBar;
                Drawable thumb = bar.getThumb();
                if (accentColor != null) {
                    thumb.setColorFilter(accentColor[2], PorterDuff.Mode.SRC_ATOP);
                } else {
                    thumb.setColorFilter(null);
                }
                // The thumb is set again so the filtered drawable is applied, and the thumb offset
                // is reset to the bar's left padding.
                bar.setThumb(thumb);
                bar.setThumbOffset(progressBar.getPaddingLeft());
            }

            tintProgressBar(volumeSeekBar, accentColor);
            if (balanceSeekBar != null) {
                tintProgressBar(balanceSeekBar, accentColor);
            }
            tintProgressBar(panBar, accentColor);
        }
    }

    /**
     * The tint is reapplied first because the button style can change at runtime. The preference
     * picks the new or the old drawables, and the landscape-only next/prev backgrounds are set
     * only in landscape.
     */
    private void applyButtonBackgrounds() {
        applyTint();

        boolean isNewButton = sharedPrefs.getBoolean("use_new_button", true);
        if (isNewButton) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nextButton3.setBackgroundResource(isTabletLayout() ? R.drawable.btn_next_landscape
                        : R.drawable.btn_next_landscape_phone);
                nextButton2.setBackgroundResource(isTabletLayout() ? R.drawable.btn_prev_landscape
                        : R.drawable.btn_prev_landscape_phone);
            }

            if (isTabletLayout()) {
                playPauseButton.setBackgroundResource(R.drawable.btn_play_tablet);
                fastForwardButton.setBackgroundResource(R.drawable.btn_ff_tablet);
                rewindButton.setBackgroundResource(R.drawable.btn_rw_tablet);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.btn_play);
                fastForwardButton.setBackgroundResource(R.drawable.btn_ff);
                rewindButton.setBackgroundResource(R.drawable.btn_rw);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nextButton3.setBackgroundResource(R.drawable.btn_next_landscape_2);
                nextButton2.setBackgroundResource(R.drawable.btn_prev_landscape_2);
            }

            playPauseButton.setBackgroundResource(R.drawable.btn_full_control_play);
            fastForwardButton.setBackgroundResource(R.drawable.btn_full_control_ff);
            rewindButton.setBackgroundResource(R.drawable.btn_full_control_rw);
        }

        if (isTabletLayout()) {
            menuButton.setImageResource(R.drawable.lock_toolbar_bg);
            eqButton.setImageResource(R.drawable.lock_toolbar_eq);
            repeatButton.setImageResource(R.drawable.lock_toolbar_repeat_off);
            addButton.setImageResource(R.drawable.lock_toolbar_add);
            deleteButton.setImageResource(R.drawable.lock_toolbar_delete);
            editButton.setImageResource(R.drawable.lock_toolbar_edit);
            listButton.setImageResource(R.drawable.lock_toolbar_playlist);
            favoriteButton.setImageResource(R.drawable.lock_toolbar_favorite);
        } else {
            menuButton.setImageResource(R.drawable.lock_toolbar_bg_phone);
            eqButton.setImageResource(R.drawable.lock_toolbar_eq_phone);
            repeatButton.setImageResource(R.drawable.lock_toolbar_repeat_off_phone);
            addButton.setImageResource(R.drawable.lock_toolbar_add_phone);
            deleteButton.setImageResource(R.drawable.lock_toolbar_delete_phone);
            editButton.setImageResource(R.drawable.lock_toolbar_edit_phone);
            listButton.setImageResource(R.drawable.lock_toolbar_playlist_phone);
            favoriteButton.setImageResource(R.drawable.lock_toolbar_favorite_phone);
        }
    }

    /**
     * The branches end the same way. In portrait all four views are GONE; in landscape the last
     * one is INVISIBLE, so it keeps its space in the layout.
     */
    private void updatePanelVisibility() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (themeMode == 0) {
                findViewById(2131755129).setVisibility(View.GONE);
                findViewById(2131755130).setVisibility(View.GONE);
                findViewById(2131755141).setVisibility(View.GONE);
                findViewById(2131755142).setVisibility(View.GONE);
                return;
            }
            if (themeMode != 1 && themeMode != 2 && themeMode != 6) {
                findViewById(2131755129).setVisibility(View.GONE);
                findViewById(2131755130).setVisibility(View.GONE);
                findViewById(2131755141).setVisibility(View.GONE);
                findViewById(2131755142).setVisibility(View.GONE);
                return;
            }
            findViewById(2131755129).setVisibility(View.GONE);
            findViewById(2131755130).setVisibility(View.GONE);
            findViewById(2131755141).setVisibility(View.GONE);
            findViewById(2131755142).setVisibility(View.GONE);
            return;
        }
        if (themeMode == 0) {
            findViewById(2131755129).setVisibility(View.GONE);
            findViewById(2131755130).setVisibility(View.GONE);
            findViewById(2131755141).setVisibility(View.GONE);
            findViewById(2131755142).setVisibility(View.INVISIBLE);
            return;
        }
        if (themeMode != 1 && themeMode != 2 && themeMode != 6) {
            if (themeMode == 4) {
                findViewById(2131755129).setVisibility(View.GONE);
                findViewById(2131755130).setVisibility(View.GONE);
                findViewById(2131755141).setVisibility(View.GONE);
                findViewById(2131755142).setVisibility(View.INVISIBLE);
                return;
            }
            findViewById(2131755129).setVisibility(View.GONE);
            findViewById(2131755130).setVisibility(View.GONE);
            findViewById(2131755141).setVisibility(View.GONE);
            findViewById(2131755142).setVisibility(View.INVISIBLE);
            return;
        }
        findViewById(2131755129).setVisibility(View.GONE);
        findViewById(2131755130).setVisibility(View.GONE);
        findViewById(2131755141).setVisibility(View.GONE);
        findViewById(2131755142).setVisibility(View.INVISIBLE);
    }

    // Converts a percentage to a music stream volume; only applies it when asked to
    private int setVolumePercent(int percent, boolean apply) {
        float current = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float max = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int round = Math.round(percent / 100.0F * max);
        AudioManager manager = this.audioManager;
        int volume;
        if (apply) {
            volume = round;
        } else {
            volume = (int) current;
        }
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        return Math.round(round / max * 100.0F);
    }

    /**
     * A negative repeatCount ends a held scan and clears the seek display. A negative delta makes
     * one plain step with no repeat handling.
     */
    private void scanForward(int repeatCount, long delta) {
        if (service == null) {
            return;
        }
        try {
            // The step in ms is (pref + 2) * 1000, so the default pref of 8 gives 10000.
            int step = (sharedPrefs.getInt("ff_time_value", 8) + 2) * 1000;
            if (delta < 0L) {
                service.seek(service.position() + step);
                refreshNow();
                return;
            }
            if (repeatCount >= 0) {
                mSeeking = true;
                long jump;
                // The jump grows the longer the button is held: step for the first 6 repeats, 20 s
                // up to 18, then 30 s.
                if (repeatCount < 6) {
                    jump = step;
                } else if (repeatCount < 18) {
                    jump = 20000L;
                } else {
                    jump = 30000L;
                }
                long newPosition = jump + service.position();
                // A jump that would reach or pass the end moves to the next track instead of
                // seeking.
                if (newPosition >= service.duration()) {
                    service.next();
                    return;
                }
                service.seek(newPosition);
                seekPosition = newPosition;
                showSeekPosition(true, newPosition);
                refreshNow();
                return;
            }
            seekPosition = -1L;
            mSeeking = false;
            showSeekPosition(false, 0L);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * Only MEDIA_PLAY_FROM_SEARCH intents start playback; their extras are kept in searchExtras.
     */
    private void handleSearchIntent(Intent intent) {
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("android.media.action.MEDIA_PLAY_FROM_SEARCH")) {
            searchExtras = intent.getExtras();
            playFromSearch();
        }
    }

    /**
     * Theme mode 2 passes non-null art through BitmapEffects.process. Both views always get the
     * same padding.
     */
    private void setAlbumArt(Bitmap bitmap) {
        int[] padding = getAlbumArtPadding();
        if (themeMode == 2 && bitmap != null) {
            albumArt.setPadding(padding[0], padding[1], padding[2], padding[3]);
            albumArtBackView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            albumArt.setImageBitmap(BitmapEffects.process(bitmap));
            return;
        }
        albumArt.setPadding(padding[0], padding[1], padding[2], padding[3]);
        albumArtBackView.setPadding(padding[0], padding[1], padding[2], padding[3]);
        albumArt.setImageBitmap(bitmap);
    }

    /**
     * Items 75 and 67 need Ice Cream Sandwich or later. Item 68 appears only for theme modes 0, 1,
     * 2 and 6, and item 77 only in portrait.
     */
    private void addSettingsSubMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu(0, 64, 0, getString(2131165789) + "...");
        subMenu.setHeaderTitle(getResources().getString(2131165789));
        if (AndroidVersion.isIceCreamSandwichOrLater()) {
            subMenu.add(0, 75, 0, 2131165725);
            subMenu.add(0, 67, 0, 2131165346);
        }
        if (themeMode == 0 || themeMode == 1 || themeMode == 2 || themeMode == 6) {
            subMenu.add(0, 68, 0, 2131165723);
        }
        subMenu.add(0, 69, 0, 2131165314);
        subMenu.add(0, 66, 0, 2131165731);
        subMenu.add(0, 65, 0, 2131165736);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            subMenu.add(0, 77, 0, 2131166063);
        }
        boolean available = DeviceUtils.isFeatureAvailable(this);
        MenuItem item = menu.findItem(67);
        if (item != null) {
            item.setEnabled(available);
        }
    }

    private void sendCommand(String command, int value) {
        AppUtils.sendCommand(this, command, value);
    }

    /**
     * The toast for the current state is shown only if its own flag is set.
     */
    private void updateToggleButtons(boolean showOnMessage, boolean showOffMessage) {
        toggleButton.setSelected(toggleOn);
        if (toggleButtonAlt != null) {
            toggleButtonAlt.setSelected(toggleOn);
        }
        if (toggleOn) {
            if (showOnMessage) {
                showToast(2131165654);
            }
        } else if (showOffMessage) {
            showToast(2131165653);
            return;
        }
    }

    /**
     * This only acts when the visibility actually changes. Hiding also cancels mAlbumArtTask.
     */
    private void showLyrics(boolean show, boolean animate) {
        if (show && lyricsText.getVisibility() != View.VISIBLE) {
            lyricsText.setVisibility(View.VISIBLE);
            lyricsScroll.setVisibility(View.VISIBLE);
            if (animate) {
                lyricsText.startAnimation(AnimationUtils.loadAnimation(this, 2130968580));
            }
            onLyricsVisibilityChanged(true);
        } else if (!show && lyricsText.getVisibility() == View.VISIBLE) {
            if (animate) {
                lyricsText.startAnimation(AnimationUtils.loadAnimation(this, 2130968582));
            }
            lyricsText.setVisibility(View.INVISIBLE);
            lyricsBackground.setVisibility(View.INVISIBLE);
            lyricsScroll.setVisibility(View.INVISIBLE);
            if (mAlbumArtTask != null) {
                mAlbumArtTask.cancel(true);
            }
            onLyricsVisibilityChanged(false);
            return;
        }
    }

    // Seeks a little forward or backward depending on where the touch moved in the grid
    private boolean seekByGrid(int viewId) {
        int none = 0;
        if (service == null) {
            return false;
        }
        for (int column = 0; column < 10; column++) {
            for (int row = 0; row < 3; row++) {
                if (effectIds[row][column] == viewId) {
                    int direction;
                    if (column == gridColumn && row == gridRow) {
                        direction = none;
                    } else if (row == 0 && gridRow == 0 && column > gridColumn) {
                        direction = 1;
                    } else if (row == 0 && gridRow == 0 && column < gridColumn) {
                        direction = -1;
                    } else if (row == 2 && gridRow == 2 && column > gridColumn) {
                        direction = -1;
                    } else if (row == 2 && gridRow == 2 && column < gridColumn) {
                        direction = 1;
                    } else if (row < gridRow && column <= 4) {
                        direction = 1;
                    } else if (row < gridRow && column >= 5) {
                        direction = -1;
                    } else if (row > gridRow && column <= 4) {
                        direction = -1;
                    } else {
                        direction = none;
                        if (row > gridRow) {
                            direction = none;
                            if (column >= 5) {
                                direction = 1;
                            }
                        }
                    }
                    gridColumn = column;
                    gridRow = row;
                    try {
                        service.seek(service.position() + direction * 5);
                    } catch (RemoteException e) {}
                    refreshNow();
                    return true;
                }
            }
        }
        // A touch outside the grid clears the last cell. The next grid cell is then compared
        // against row -1, so it counts as a move downward.
        gridColumn = -1;
        gridRow = -1;
        return false;
    }

    // Seeks to the part of the track that matches the touched column of the first row
    private boolean seekToGridPercent(int viewId) {
        if (service != null) {
            for (int column = 0; column < 10; column++) {
                if (effectIds[0][column] == viewId) {
                    int percent = column * 100 / 10;
                    try {
                        service.seek(service.duration() * percent / 100L);
                    } catch (RemoteException e) {}
                    refreshNow();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A RemoteException is swallowed and nothing is posted.
     */
    private void postTrackInfo(int type) {
        try {
            super.postTrackInfo(ArtistNameUtils.convert(service.getTrackName(), textEncoding),
                    ArtistNameUtils.convert(service.getArtistName(), textEncoding),
                    ArtistNameUtils.convert(service.getAlbumName(), textEncoding), -1L, -1L,
                    service.getAudioId(), type, null);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * A negative mode falls back to the stored preference. That value is kept as a string with
     * default "1", and a non-numeric value throws NumberFormatException.
     */
    private void setBackgroundMode(int mode) {
        int newMode = mode;
        if (mode < 0) {
            newMode = Integer.valueOf(sharedPrefs.getString("playbackwindow_background_picture_preferences2", "1"));
        }
        backgroundMode = newMode;
    }

    /**
     * The service gets 1 to mute and 0 to unmute.
     */
    private void setMute(boolean mute) {
        int value;
        if (mute) {
            value = 1;
        } else {
            value = 0;
        }
        sendCommand("mute", value);
    }

    private void updateVolumeBars(boolean showMessage) {
        // The volume is a percent of the stream maximum. The cast makes the division floating
        // point, so it does not truncate to 0 or 1. A bar being dragged is not overwritten.
        int round = Math.round((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100.0F);
        if (!volumeDragging) {
            volumeSeekBar.setProgress(round);
        }
        if (!balanceDragging && balanceSeekBar != null) {
            balanceSeekBar.setProgress(round);
        }
        if (showMessage) {
            showToast(String.format(getResources().getString(2131165909), Integer.valueOf(round)));
        }
    }

    /**
     * This does nothing when the service refuses the skip. With art animation on, the artwork is
     * not loaded here and the direction is set to -1. Otherwise the artwork loads at once and a
     * refresh is marked as pending.
     */
    private void skipTrack(boolean forward) {
        if (service != null) {
            try {
                if (!service.skip(forward)) {
                    return;
                }
                if (sharedPrefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
                    updateTrackInfo(false);
                    artAnimationDirection = -1;
                    return;
                }
                updateTrackInfo(true);
                pendingTrackRefresh = true;
                return;
            } catch (RemoteException e) {
                return;
            }
        }
    }

    private void onLyricsVisibilityChanged(boolean visible) {}

    /**
     * A missing path means nothing is loaded. The screen closes unless keepWhenEmpty is set, and a
     * remote failure always closes it.
     */
    private void updateTrackInfo(boolean loadArtwork) {
        if (service != null) {
            try {
                if (service.getPath() == null) {
                    if (!keepWhenEmpty) {
                        finish();
                        AppLog.log("FILE: Finish (updateTrackInfo) - no music playing");
                        return;
                    }
                    return;
                }
                updateTitleBar(false);
                long audioId = service.getAudioId();
                String trackName = ArtistNameUtils.convert(service.getTrackName(), getString(2131165986), textEncoding);
                titleView.setText(trackName);
                String artistName = ArtistNameUtils.convert(service.getArtistName(), getString(2131165985), textEncoding);
                artistView.setText(artistName);
                String albumName = ArtistNameUtils.convert(service.getAlbumName(), textEncoding);
                albumView.setSelected(false);
                albumView.setText(albumName);
                // Start the marquee after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlaybackActivity.this.albumView.setSelected(true);
                    }
                }, 2000L);
                if (!sharedPrefs.getBoolean("playbackwindow_hide_curpos_FLAG", false)) {
                    String queuePosition = service.getQueuePositionText();
                    queuePositionView.setText(queuePosition);
                    queuePositionView.setContentDescription(AppUtils.getPositionDescription(this, queuePosition));
                } else {
                    queuePositionView.setVisibility(View.GONE);
                    queuePositionView.setContentDescription(null);
                }
                long albumId = service.getAlbumId();
                long artistId = service.getArtistId();
                if (loadArtwork) {
                    // Pending artwork requests are dropped first, so only the latest track's art
                    // gets loaded.
                    mAlbumArtHandler.removeMessages(3);
                    mAlbumArtHandler.obtainMessage(3, new MediaPlaybackActivity.TrackInfo(albumId, artistId, audioId, false)).sendToTarget();
                }
                trackDuration = service.duration();
                durationView.setText(TimeFormat.formatTime((int) -trackDuration, false));
                durationView.setContentDescription(getResources().getText(2131165543) + String.valueOf(durationView.getText()));
                return;
            } catch (RemoteException e) {
                finish();
                AppLog.log("FILE: Finish (updateTrackInfo) - exception");
                return;
            }
        }
    }

    /**
     * This returns true for a light theme or for themeMode 3 or 4, whatever the device size.
     */
    boolean isTabletLayout() {
        if (!ThemeUtils.isLightTheme() && themeMode != 3 && themeMode != 4) {
            return false;
        }
        return true;
    }

    /**
     * When not logged in, the login is started and loginPending is set instead of posting. Posting
     * also needs canPost.
     */
    public void shareToFacebook() {
        if (mFacebookApi == null) {
            mFacebookApi = FacebookApi.getInstance(this);
        }
        if (mFacebookApi != null) {
            if (!mFacebookApi.isLoggedIn()) {
                loginPending = true;
                mFacebookApi.login(mFacebookLoginCallback);
                return;
            }
            if (!canPost) {
                showToast(getString(2131165450));
                return;
            }
            loginPending = false;
            postToFacebook();
        }
    }

    @Override
    protected void onDisplayModeChanged(int first, int second) {
        super.onDisplayModeChanged(first, second);
        refreshLayout();
    }

    @Override
    protected void onPreferenceBroadcast(String action, Intent intent) {
        super.onPreferenceBroadcast(action, intent);
        if (action.equalsIgnoreCase("CharacterSetChange")) {
            updateTrackInfo(false);
        } else {
            if (action.equalsIgnoreCase("LyricFontSizeChange")) {
                // The stored size is offset by 10 before use.
                lyricsText.setTextSize(sharedPrefs.getInt("LyricFontSize", defaultLyricFontSize) + 10);
                return;
            }
            if (action.equalsIgnoreCase("PlayerThemeChange")) {
                int playerTheme = Integer.valueOf(sharedPrefs.getString("player_theme_preferences2", "1"));
                int theme = intent.getIntExtra("theme", 0);
                // If the new theme keeps the same light or dark base, it is applied in place.
                // Otherwise the activity is recreated, which needs Honeycomb or later; on older
                // versions nothing happens.
                if (ThemeUtils.isLightTheme() == ThemeUtils.isLightTheme(theme)) {
                    ThemeUtils.applyTheme(this, theme);
                    themeMode = playerTheme;
                    updateLayout();
                    updateBackground();
                    refreshAll();
                    return;
                }
                if (AndroidVersion.isHoneycombOrLater()) {
                    recreate();
                    return;
                }
            } else {
                if (action.equalsIgnoreCase("PlayerAlbumartModeChange")) {
                    themeMode = intent.getIntExtra("mode", 0);
                    updateLayout();
                    updateBackground();
                    refreshAll();
                    return;
                }
                if (action.equalsIgnoreCase("PlayerBackgroundModeChange")) {
                    int mode = intent.getIntExtra("mode", -1);
                    // A missing or negative mode is ignored. Mode 2 loads the picture only if none
                    // is cached; any other mode drops the cached bitmap.
                    if (mode >= 0) {
                        setBackgroundMode(mode);
                        if (backgroundMode == 2) {
                            if (backgroundBitmap == null) {
                                loadBackgroundPicture();
                            }
                        } else {
                            backgroundBitmap = null;
                        }
                        updateBackground();
                        return;
                    }
                } else {
                    if (action.equalsIgnoreCase("PlayerBackgroundPictureChange")) {
                        loadBackgroundPicture();
                        updateBackground();
                        return;
                    }
                    if (action.equalsIgnoreCase("HideControlsChange")) {
                        hideControls = sharedPrefs.getBoolean("playbackwindow_hide_controls_FLAG", false);
                        hideProgress = sharedPrefs.getBoolean("playbackwindow_hide_progress_FLAG", false);
                        // The volume bar is hidden by default, while the controls and progress bar
                        // are shown.
                        hideVolume = sharedPrefs.getBoolean("playbackwindow_hide_volume_FLAG", true);
                        applyHideControls();
                        updateLayout();
                        updateBackground();
                        return;
                    }
                    if (action.equalsIgnoreCase("ButtonStyleChange")) {
                        applyButtonBackgrounds();
                        updatePlayPauseButton();
                        updateRepeatButton();
                        return;
                    }
                    if (action.equalsIgnoreCase("PlayerAccentColorChange")) {
                        AccentColors.colorMode = intent.getIntExtra("mode", 0);
                        applyTint();
                        return;
                    }
                    if (action.equalsIgnoreCase("TagChanged") && service != null) {
                        try {
                            long audioId = service.getAudioId();
                            long artistId = service.getArtistId();
                            long albumId = service.getAlbumId();
                            mAlbumArtHandler.removeMessages(3);
                            // tagChanged is true here, unlike the track-change request in
                            // updateTrackInfo.
                            mAlbumArtHandler.obtainMessage(3, new MediaPlaybackActivity.TrackInfo(albumId, artistId, audioId, true)).sendToTarget();
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Values above 100 and below 100 each get their own icon, exactly 100 returns -1, and a
     * non-numeric value throws NumberFormatException.
     */
    int getRateIcon(String value, boolean pressed) {
        if (Integer.valueOf(value).intValue() > 100) {
            if (pressed) {
                return 2130837922;
            }
            return 2130837920;
        }
        if (Integer.valueOf(value).intValue() < 100) {
            if (pressed) {
                return 2130838231;
            }
            return 2130838229;
        }
        return -1;
    }

    @Override
    protected boolean updateTitleBar(boolean force) {
        boolean updated = super.updateTitleBar(force);
        if (updated) {
            onLyricsVisibilityChanged(force);
        }
        return updated;
    }

    @Override
    protected void updateStatusBarSpacer(boolean force) {
        // This only applies on KitKat and later, with a top-padded content view and a spacer in
        // the layout. The spacer is sized to the status bar height.
        if (AndroidVersion.isKitKatOrLater() && (force || isStatusBarVisible()) && contentView.getPaddingTop() != 0 && statusBarView != null) {
            if (!isStatusBarVisible()) {
                statusBarView.setVisibility(View.INVISIBLE);
                return;
            }
            ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarView.setLayoutParams(layoutParams);
            statusBarView.setVisibility(View.VISIBLE);
            return;
        }
    }
}
