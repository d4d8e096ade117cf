package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.File;
import unnamed.FeatureFlags;
import unnamed.ColorUtils2;
import unnamed.AppUtils;
import unnamed.TimeFormat;
import unnamed.AndroidVersion;
import unnamed.PathUtils;
import unnamed.ArtistNameUtils;
import unnamed.AppLog;

public class MediaPlaybackActivity extends Activity_Base implements
        OnDismissListener, OnDoubleTapListener, OnGestureListener,
        OnClickListener, OnCreateContextMenuListener,
        OnLongClickListener, AnimationListener,
        OnSeekBarChangeListener {
    private boolean bound;
    private ImageButton closeButton;
    private int backgroundMode;
    private int hideProgressOption;
    private Editor prefsEditor;
    private ImageButton abRepeatButton;
    private boolean controlsHidden;
    private boolean coverShown;
    private long trackDuration;
    private Bitmap backgroundBitmap;
    static int flingDistance;
    static int flingVelocity;
    private int themeMode;
    private View bottomBarRight;
    private View extraPanelB;
    private View extraPanelA;
    private View controls2Layout;
    private TextView artistView2;
    private TextView albumText;
    private boolean controls2LayoutOn;
    private ImageView albumArtView2;
    private TextView durationView;
    private TextView currentTimeText;
    private TextView albumView2;
    private long pendingSeekPosition;
    private long remainingGapMs;
    private Animation bgSlideInAnim;
    private boolean paused2;
    private Animation bgSlideOutAnim;
    private Animation artSlideInAnim;
    private View controlsView2;
    private Animation artSlideOutAnim;
    private int artAnimationDirection;
    private ProgressBar progressBar;
    private Bitmap albumArt2;
    private View bottomBarLeft;
    private boolean isPreparing = false;
    private boolean isStartPending = false;
    private boolean hasTrack = false;
    private long lastPosition = 0L;
    private boolean lyricSearching;
    private View albumArtContainer;
    private ImageView albumArtBackView;
    private boolean isBuffering;
    private ImageButton playPauseButton;
    private ImageButton backButton;
    private View bottomBackground;
    private boolean compactMode;
    private RepeatingImageButton skipPrevButton2;
    private RepeatingImageButton skipNextButton2;
    private RepeatingImageButton fastForwardButton;
    private RepeatingImageButton rewindButton;

    /**
     * Plain holder of four values set by the constructor; the fields stay public and writable.
     */
    static class EstablishControlsTarget {
        public long startTime;
        public long time;
        public long targetTime;
        public boolean isForward;

        EstablishControlsTarget(long startTime, long time, long targetTime, boolean isForward) {
            this.startTime = startTime;
            this.time = time;
            this.targetTime = targetTime;
            this.isForward = isForward;
        }
    }

    private void showBackgroundModeDialog() {
        final int startMode = backgroundMode;
        // hideProgressOption tracks the current choice in the dialog so Cancel can tell whether
        // anything changed.
        hideProgressOption = startMode;
        String[] modeNames = AppUtils.getBackgroundModeNames(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131165723)
                .setNegativeButton(2131165364, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the mode that was active when the dialog opened
                        if (hideProgressOption != startMode) {
                            prefsEditor.putString(
                                    "playbackwindow_background_picture_preferences2",
                                    Integer.toString(startMode)).commit();
                            AppUtils.logEvent(MediaPlaybackActivity.this,
                                    "PlayerBackgroundModeChange", "mode",
                                    startMode);
                            return;
                        }
                    }
                })
                .setSingleChoiceItems(modeNames, startMode, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        hideProgressOption = which;
                                        // Every choice is committed at once, so OK has nothing
                                        // left to save.
                                        prefsEditor.putString(
                                                "playbackwindow_background_picture_preferences2",
                                                Integer.toString(which)).commit();
                                        AppUtils.logEvent(
                                                MediaPlaybackActivity.this,
                                                "PlayerBackgroundModeChange",
                                                "mode", which);
                                    }
                                })
                .setPositiveButton(2131165684, new DialogInterface.OnClickListener() {

                    // Choices are already saved, so OK only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only while paused2 is set and rewind, fast forward or play/pause holds focus.
     */
    private boolean isControlFocused() {
        if (paused2
                && (rewindButton.isFocused()
                || fastForwardButton.isFocused() || playPauseButton
                .isFocused()))
            return true;
        return false;
    }

    private void refreshPlaybackUi() {
        try {
            if (playbackService != null) {
                // A remote error skips the button and time refresh as well.
                playbackService.togglePause();
                updatePlayPauseButton();
                updateTimeDisplay();

                if (FeatureFlags.isDebugBuild()) {
                    showToastMessage("This version is debug build");
                }
            }
        } catch (RemoteException localRemoteException) {
            return;
        }
    }

    /**
     * Moves to the next track, then updates the track info. With art animation on it sets a
     * forward direction for the next art change; otherwise it marks a start as pending.
     */
    private void onPlaybackPrepared() {
        if (playbackService != null) {
            try {
                playbackService.next();
                if (sharedPrefs.getBoolean(
                        "playbackwindow_albumart_animation_FLAG", true)) {
                    updateTrackInfo(false);
                    artAnimationDirection = 1;
                } else {
                    updateTrackInfo(true);
                    isStartPending = true;
                }
                if (!FeatureFlags.isDebugBuild())
                    return;
                showToastMessage("This version is debug build");
                return;
            } catch (RemoteException localRemoteException) {
            }
        }
    }

    private void updateAbRepeatButton() {
        if (playbackService == null)
            return;
        try {
            long abStart = playbackService.getAbStart();
            long abEnd = playbackService.getAbEnd();
            // Three icons: start only, start and end, and neither; an end without a start shows
            // the same icon as neither.
            if ((abStart > 0) && (abEnd <= 0)) {
                abRepeatButton.setImageResource(2130838236);
            } else if ((abStart > 0) && (abEnd > 0)) {
                abRepeatButton.setImageResource(2130838237);
            } else {
                abRepeatButton.setImageResource(2130838238);
            }
        } catch (RemoteException mp) {
            mp.printStackTrace();
        }
    }

    /**
     * Any exception from the service is swallowed, leaving the button icon as it was.
     */
    private void onAbRepeatClicked() {
        if (playbackService == null)
            return;
        try {
            long abStart = playbackService.getAbStart();
            long abEnd = playbackService.getAbEnd();
            // Cycles three states: nothing set, start set, both set. A value of 0 or less counts
            // as unset.
            if ((abStart <= 0) && (abEnd <= 0)) {
                long current = playbackService.position();
                // The start lands 300 ms before the current position, clamped at 0, e.g. 12500
                // gives 12200.
                long target = Math.max(0, current - 300);
                playbackService.setAbStart(target);
                updateAbRepeatButton();
            } else if ((abStart > 0) && (abEnd <= 0)) {
                long current = playbackService.position();
                playbackService.startAbRepeat();
                // The end is 300 ms before the current position but never before the start, e.g.
                // start 12200 and position 12400 gives 12200; playback then jumps back to the
                // start.
                long endPoint = Math.max(abStart, current - 300);
                playbackService.setAbEnd(endPoint);
                playbackService.seek(abStart);
                updateAbRepeatButton();
            } else {
                playbackService.clearAbRepeat();
                playbackService.setAbStart(0);
                playbackService.setAbEnd(0);
                updateAbRepeatButton();
            }
        } catch (Exception ex) {
        }
    }

    private void onShuffleClicked() {
        if (playbackService == null)
            return;
        try {
            playbackService.toggleShuffle();
            int shuffle = playbackService.getShuffleMode();
            // Only modes 0 and 1 show a toast; the button is refreshed for any mode.
            if (shuffle == 1) {
                showToast(2131165912);
            } else if (shuffle == 0) {
                showToast(2131165911);
            }
            updateShuffleButton();
        } catch (RemoteException mp) {
        }
    }

    private void onRepeatClicked() {
        if (playbackService == null)
            return;
        try {
            playbackService.cycleRepeatMode();
            int mode = playbackService.getRepeatMode();
            if (mode == 2) {
                showToast(2131165804);
            } else if (mode == 1) {
                showToast(2131165805);
            } else if (mode == 3) {
                showToast(2131165807);
            } else {
                showToast(2131165806);
            }
            updateRepeatButton();
        } catch (RemoteException mp) {
        }
    }

    /**
     * Starts the file named by the launching intent's Uri. It looks the file up in the media
     * library, retries with legacy storage prefixes mapped onto the external storage path, and as
     * a last resort scans the file first.
     */
    private void startPlaybackFromIntent() {
        hasTrack = false;
        AppLog.log("FILE: startPlayback 1");

        Intent intent = getIntent();
        Uri filename = intent.getData();
        int curpos = intent.getIntExtra("FileIndex", 1);
        // A FileIndex of -1 means there is no file to start; a missing extra counts as 1.
        if (filename != null && filename.toString().length() > 0 && curpos != -1) {
            final String path;
            String scheme = filename.getScheme();
            AppLog.log("FILE: Scheme: " + scheme);
            if ("file".equals(scheme)) {
                path = filename.getPath();
                AppLog.log("FILE: File Scheme: " + path);
            } else if ("content".equals(scheme)) {
                path = AppUtils.getPathFromUri(this, filename);
                AppLog.log("FILE: Content Scheme: " + path);
            } else {
                path = filename.toString();
                AppLog.log("FILE: Uri Scheme: " + path + " -> " + filename.getPath());
            }
            // retry with the legacy /sdcard mount paths mapped onto the external storage path
            try {
                long mSongId = AppUtils.getSongIdForPath(this, path);
                if (mSongId <= 0 && AndroidVersion.isLegacyStorage()) {
                    String external = Environment.getExternalStorageDirectory().getPath();
                    File checkFile = new File("/mnt/sdcard");
                    String checkPath = checkFile.getCanonicalPath();
                    File fileFullPath = new File(path);
                    // A path without a parent folder throws here; the catch below swallows it and
                    // nothing is played.
                    String fileParentFolder = fileFullPath.getParentFile().getCanonicalPath();
                    String externalGuess = PathUtils.join(fileParentFolder, fileFullPath.getName());
                    AppLog.log("FILE: Try to find at: " + externalGuess);
                    // The canonical form of /mnt/sdcard is tried first, then the literal prefixes.
                    // The trailing slash in the checks keeps names like /sdcardX from matching,
                    // while the replaced prefix has no slash so the path keeps its own, e.g.
                    // /sdcard/Music/a.mp3 with /storage/emulated/0 becomes
                    // /storage/emulated/0/Music/a.mp3.
                    if (externalGuess.startsWith(checkPath)) {
                        externalGuess = ArtistNameUtils.replacePrefix(externalGuess, checkPath, external);
                    } else if (externalGuess.startsWith("/sdcard/")) {
                        externalGuess = ArtistNameUtils.replacePrefix(externalGuess, "/sdcard", external);
                    } else if (externalGuess.startsWith("/mnt/sdcard/")) {
                        externalGuess = ArtistNameUtils.replacePrefix(externalGuess, "/mnt/sdcard", external);
                    }
                    // The library is queried again only when the mapped path differs, ignoring
                    // case, and a file exists there.
                    if (path.compareToIgnoreCase(externalGuess) != 0) {
                        // try to find new file name
                        if (new File(externalGuess).exists()) {
                            AppLog.log("FILE: Invalid SongID: Try different file name: " + externalGuess);
                            mSongId = AppUtils.getSongIdForPath(this, externalGuess);
                        }
                    }
                }
                if (mSongId <= 0) {
                    AppLog.log("FILE: Invalid SongID: Now scanning");
                    // hasTrack stays true until the scan callback runs.
                    hasTrack = true;
                    MediaScannerConnection.OnScanCompletedListener fileScanListener = new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String scannedPath, Uri uri) {
                            hasTrack = false;
                            // Looks up the original path, not the mapped one or the path the
                            // scanner reports; when no song is found the activity finishes.
                            long mSongId = AppUtils.getSongIdForPath(MediaPlaybackActivity.this, path);
                            AppLog.log("FILE: Scan Done: " + mSongId);
                            if (mSongId > 0) {
                                AppUtils.playSongs(MediaPlaybackActivity.this, new long[]{
                                        mSongId
                                }, 0, false);
                            } else {
                                finish();
                                AppLog.log("FILE: Finish (scanDone) - no music found");
                            }
                        }
                    };
                    MediaScannerConnection.scanFile(this, new String[]{
                            path
                    }, null, fileScanListener);
                } else {
                    AppLog.log("FILE: Valid SongID");
                    AppUtils.playSongs(this, new long[]{
                            mSongId
                    }, 0, false);
                }
                // Replacing the intent drops its data, so a later call finds no Uri and does not
                // start the same file again. This is reached only when nothing above threw.
                setIntent(new Intent());

            } catch (Exception e) {
            }
        }
    }

    /**
     * Order matters: the pending voice query runs first, then the intent's file, then a restart if
     * bound was set, then track info and the first scheduled time refresh.
     */
    private void restorePlaybackState() {
        if (playbackService == null)
            return;
        runPendingVoiceQuery();
        startPlaybackFromIntent();
        if (bound) {
            // Cleared before restarting so the restart runs only once per set.
            bound = false;
            restartPlayback();
        }
        updateTrackInfo(true);
        long next = updateTimeDisplay();
        // The delay returned by updateTimeDisplay schedules the next refresh.
        queueNextRefresh(next);
        coverShown = (AppUtils.isPremiumUnlocked());
        updateMuteIcon(true, false);
    }

    private void updateRepeatButton() {
        if (playbackService == null)
            return;
        try {
            if (sharedPrefs.getBoolean("use_new_button", true)) {
                boolean orchidIcons = updateButtonIcons();
                int mode = playbackService.getRepeatMode();
                int skinId = orchidIcons ? 0 : 1;
                // Icons come from a table indexed first by skin (0 when updateButtonIcons returns
                // true, else 1), then by repeat mode, so the mode must be a valid index.
                backButton.setBackgroundResource(AppUtils.repeatIcons[skinId][mode]);
            } else {
                switch (playbackService.getRepeatMode()) {
                    case 1:
                        backButton.setBackgroundResource(2130838372);
                        break;
                    case 2:
                        backButton.setBackgroundResource(2130838370);
                        break;
                    case 3:
                        backButton.setBackgroundResource(2130838373);
                        break;
                    // Mode 0 and any unknown mode share the default icon.
                    default:
                        backButton.setBackgroundResource(2130838371);
                        break;
                }
            }
        } catch (RemoteException mp) {
            return;
        }
    }

    private void updateShuffleButton() {
        if (playbackService == null)
            return;
        try {
            if (sharedPrefs.getBoolean("use_new_button", true)) {
                int skinId = updateButtonIcons() ? 0 : 1;
                int mode = playbackService.getShuffleMode();
                // Same table layout as the repeat icons: skin first, then shuffle mode.
                closeButton.setBackgroundResource(AppUtils.shuffleIcons[skinId][mode]);
            } else {
                switch (playbackService.getShuffleMode()) {
                    case 0:
                        closeButton.setBackgroundResource(2130838374);
                        break;
                    case 2:
                        closeButton.setBackgroundResource(2130838375);
                        break;
                    // Every mode other than 0 gets the same icon as mode 2.
                    default:
                        closeButton.setBackgroundResource(2130838375);
                        break;
                }
            }
        } catch (RemoteException mp) {
        }
    }

    private void updatePlayPauseButton() {

        if (playbackService == null)
            return;
        try {
            boolean isPlaying = playbackService.isPlaying();
            int state = playbackService.getState();
            // State 4 leaves the button as it is.
            if (state == 4)
                return;
            // The button is selected exactly when not playing.
            if (isPlaying) {
                playPauseButton.setSelected(false);
            } else {
                playPauseButton.setSelected(true);
            }
        } catch (RemoteException mp) {
        }
    }

    /**
     * Refreshes the time texts and progress and returns the delay in ms before the next refresh.
     * The delay is 500 with no service, after a remote error, or while not playing; while playing
     * it is the time to the next whole second.
     */
    private long updateTimeDisplay() {
        long millisleft;
        long nowTime;
        if (playbackService == null) return 500L;
        try {
            // A gap value of 0 or more takes over the whole display: duration and progress go to
            // zero, the gap is shown negated, and the refresh is always 500 ms.
            if (remainingGapMs >= 0) {
                // counting down the gap before the next track starts
                this.currentTimeText.setText(TimeFormat.formatTime((int) remainingGapMs * -1, false));
                trackDuration = 0;
                durationView.setText(TimeFormat.formatTime(0, false));
                progressBar.setProgress(0);
                // In compact mode the time text visibility is never changed here.
                if (!compactMode) {
                    if (isBuffering) {
                        this.currentTimeText.setVisibility(View.VISIBLE);
                    } else if (playbackService.getPlaybackStatus() == 2) {
                        return 500L;
                    } else {
                        this.currentTimeText.setVisibility(
                                this.currentTimeText.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    }
                }
                return 500L;
            }
            // A pending seek position of 0 or more is shown in place of the service position.
            millisleft = pendingSeekPosition >= 0 ? pendingSeekPosition : playbackService.position();
            // Delay until the position reaches its next whole second, e.g. 65300 ms gives 1000 -
            // 300 = 700 ms, so the clock ticks on second boundaries while playing.
            long everySecondLong = 1000L - (millisleft % 1000L);
            // Without a known duration, or with a negative position, the time reads "--:--"; this
            // guard also keeps the division below from dividing by zero.
            if ((millisleft >= 0) && (trackDuration > 0)) {
                this.currentTimeText.setText(TimeFormat.formatTime((int) millisleft, false));
                this.currentTimeText.setContentDescription(getResources().getText(2131165529) + String.valueOf(this.currentTimeText.getText()));
                // Shows position minus duration, a negative remaining time, e.g. 65000 - 200000 =
                // -135000 ms.
                durationView.setText(TimeFormat.formatTime((int) (millisleft - trackDuration), false));
                durationView.setContentDescription(getResources().getText(2131165543) + String.valueOf(durationView.getText()));
                nowTime = millisleft;
                if (playbackService.isPlaying()) {
                    millisleft = everySecondLong;
                    if (!compactMode) {
                        this.currentTimeText.setVisibility(View.VISIBLE);
                        millisleft = everySecondLong;
                    }
                } else {
                    millisleft = 500L;
                    if (!compactMode) {
                        if (isBuffering) {
                            this.currentTimeText.setVisibility(View.VISIBLE);
                        } else if (playbackService.getPlaybackStatus() == 2) {
                            millisleft = 500L;
                        } else {
                            // blink the position while paused
                            this.currentTimeText.setVisibility(
                                    this.currentTimeText.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                            millisleft = 500L;
                        }
                    }
                }
                // Scales the position to parts per thousand of the duration, e.g. 65000 ms of
                // 200000 ms gives 65000 * 1000 / 200000 = 325.
                nowTime = (nowTime * 1000L) / trackDuration;
                progressBar.setProgress((int) nowTime);
                nowTime = millisleft;
            } else {
                this.currentTimeText.setText("--:--");
                progressBar.setProgress(0);
                millisleft = everySecondLong;
                nowTime = millisleft;
            }
        } catch (RemoteException rex) {
            nowTime = 500L;
        }
        return nowTime;
    }

    private void updateAlbumArt() {
        // Modes 1, 3, 4 and 5 show the album art behind the player, mode 2 a separate bitmap, and
        // any other mode none.
        if (backgroundMode == 1 ||
                backgroundMode == 3 ||
                backgroundMode == 4 || backgroundMode == 5) {
            setBackgroundArt(this.albumArt2);
        } else if (backgroundMode == 2) {
            setBackgroundArt(this.backgroundBitmap);
        } else {
            setBackgroundArt((Bitmap) null);
        }
    }

    /**
     * Returns {width, height, width, fullHeight} in pixels. Theme 2 uses its own sizes. In
     * portrait it takes autoSize wide and fullHeight high, less the base size while
     * controls2LayoutOn; in landscape it is a fullHeight square. Other themes start from a square
     * of the base size.
     */
    private int[] computeArtDimensions() {
        int portrait = getResources().getDimensionPixelSize(2131361808);
        int height = portrait;
        int width = portrait;
        int fullHeight = portrait;

        if (themeMode == 2) {
            int autoSize = getResources().getDimensionPixelSize(2131361807);
            fullHeight = getResources().getDimensionPixelSize(2131361806);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = autoSize;
                height = fullHeight;
                if (controls2LayoutOn) {
                    height -= portrait;
                }
            } else {
                width = fullHeight;
                height = fullHeight;
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && controls2LayoutOn) {

            height -= height;
        }

        return new int[]{
                width, height, width, fullHeight
        };
    }

    private void animateAlbumArtChange() {
        Bitmap oldbitmap;
        View animateView;
        View oldView;
        // Animates only when the preference is on and a direction was set. The direction is reset
        // to 0 afterwards, so later calls do not animate until a new direction is set.
        if (sharedPrefs.getBoolean("playbackwindow_albumart_animation_FLAG", true) == true
                && artAnimationDirection != 0) {
            animateView = null;
            oldView = null;
            if (themeMode == 3 ||
                    themeMode == 4 ||
                    themeMode == 5) {

                animateView = findViewById(2131755126);
                if (animateView != null) {
                    // The background view gets a new drawable built from artBitmaps[0] at that
                    // bitmap's density; with no bitmap the background is cleared.
                    if (AppUtils.artBitmaps[0] != null) {
                        Bitmap bbmp = Bitmap
                                .createBitmap(AppUtils.artBitmaps[0]);
                        if (bbmp != null) {
                            BitmapDrawable bd = new BitmapDrawable(bbmp);
                            bd.setAntiAlias(true);
                            bd.setGravity(285212689);
                            bd
                                    .setTargetDensity(AppUtils.artDensities[0]);
                            animateView.setBackgroundDrawable(bd);
                        }
                    } else {
                        animateView.setBackgroundDrawable(null);
                    }
                }
                oldView = albumArtContainer;
                setBackgroundArt(albumArt2);
            } else if (themeMode == 0 || themeMode == 1 || themeMode == 2) {
                try {
                    // A drawable that is not a BitmapDrawable throws here and is treated as no
                    // previous art.
                    BitmapDrawable bd = (BitmapDrawable) albumArtView2
                            .getDrawable();
                    if (bd != null) {
                        oldbitmap = bd.getBitmap();
                    } else {
                        oldbitmap = null;
                    }
                } catch (Exception ex) {
                    oldbitmap = null;
                }
                // The old art goes on the back view before the new art is set, so both are visible
                // while they slide; with no old art there is no animation.
                if (oldbitmap != null) {
                    animateView = albumArtBackView;
                    albumArtBackView.setImageBitmap(oldbitmap);
                }

                oldView = albumArtView2;
                setAlbumArt(albumArt2);
            } else {
                // Theme 6 clears the front art and skips the animation.
                if (themeMode == 6) {
                    albumArtView2.setImageBitmap(null);
                    updateAlbumArt();
                }
                animateView = null;
                oldView = null;
            }
            if (animateView != null) {
                // A positive direction plays the slide-in pair, a negative one the slide-out pair.
                if (artAnimationDirection > 0) {
                    oldView.startAnimation(artSlideInAnim);
                    animateView.setVisibility(View.VISIBLE);
                    animateView.startAnimation(bgSlideInAnim);

                } else if (artAnimationDirection < 0) {
                    oldView.startAnimation(artSlideOutAnim);
                    animateView.setVisibility(View.VISIBLE);
                    animateView.startAnimation(bgSlideOutAnim);
                }
            }
            artAnimationDirection = 0;
        } else {
            if (themeMode == 0 ||
                    themeMode == 1 ||
                    themeMode == 2) {

                setAlbumArt(albumArt2);
                updateAlbumArt();
            } else if (themeMode == 6) {
                albumArtView2.setImageBitmap(null);
                updateAlbumArt();
            } else {
                setBackgroundArt(albumArt2);
            }
        }
    }

    private void applyThemeColors() {
        View v;

        // Theme 0 is the only mode that paints the primary and accent colors; other modes mostly
        // go transparent.
        int playerBg = ColorUtils2.getPrimaryColor();
        int orientation = getResources().getConfiguration().orientation;

        bottomBackground.setBackgroundColor(0);

        if (extraPanelA != null) {
            if (themeMode == 0) {
                extraPanelA.setBackgroundResource(ColorUtils2.getBackgroundDrawable());
            } else {
                if (themeMode == 3) {
                    extraPanelA.setBackgroundColor(0);
                } else if (themeMode == 4) {
                    // 0x60000000 is black at alpha 0x60, 96 of 255, about 38% opaque.
                    extraPanelA.setBackgroundColor(0x60000000);
                } else {
                    extraPanelA.setBackgroundColor(0);
                }
            }
        }

        if (controlsView2 != null) {
            if (themeMode == 0
                    && orientation == Configuration.ORIENTATION_PORTRAIT) {
                controlsView2
                        .setBackgroundResource(ColorUtils2.getBottomDrawable());
            } else if (themeMode == 4) {
                controlsView2.setBackgroundColor(0x60000000);
            } else {
                controlsView2.setBackgroundColor(0);
            }
        }

        if (extraPanelB != null) {
            extraPanelB.setBackgroundColor(ColorUtils2.getBottomColor());
        }

        View v0 = findViewById(2131755132);
        if (v0 != null) {
            if (themeMode == 0) {
                v0.setBackgroundColor(playerBg);
            } else {
                v0.setBackgroundColor(0);
            }
        }

        if (controls2Layout != null) {
            if (themeMode == 0
                    && orientation == Configuration.ORIENTATION_PORTRAIT) {
                controls2Layout.setBackgroundColor(playerBg);
            } else if (themeMode == 3) {
                controls2Layout.setBackgroundColor(0);
            } else {
                controls2Layout.setBackgroundColor(0);
            }
        }

        // Hidden controls become INVISIBLE and keep their space in the layout. When shown, the
        // panel is GONE outside themes 0 and 4.
        if (!controlsHidden) {
            v = findViewById(2131755140);
            if (v != null) {
                if (themeMode == 0) {
                    v.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(playerBg);
                } else {
                    if (themeMode == 4) {
                        v.setVisibility(View.VISIBLE);
                        v.setBackgroundColor(0);
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            View controlPanel = findViewById(2131755140);
            if (controlPanel != null) {
                controlPanel.setVisibility(View.INVISIBLE);
            }
        }
        if (bottomBarLeft != null) {
            // setStatusBarColor exists only from Lollipop (API 21) on, so older versions skip it.
            // There, only theme 0 and themes 1, 2, 3 and 5 on a dark theme change bottomBarLeft;
            // others keep its old background.
            if (AndroidVersion.isLollipop()) {
                if (themeMode == 0) {
                    bottomBarLeft.setBackgroundColor(ColorUtils2.getAccentColor());
                } else {
                    bottomBarLeft.setBackgroundColor(0);
                }
                getWindow().setStatusBarColor(ColorUtils2.getStatusBarColor());
            } else if (themeMode == 0) {
                bottomBarLeft.setBackgroundColor(ColorUtils2.getAccentColor());
            } else if ((themeMode == 1
                    || themeMode == 2
                    || themeMode == 3 || themeMode == 5)
                    && (ColorUtils2
                    .isDarkTheme())) {
                bottomBarLeft
                        .setBackgroundColor(0);
            }
        }

        // Theme 4 and any theme above 5 leave bottomBarRight unchanged.
        if (bottomBarRight != null) {
            if (themeMode == 0) {
                bottomBarRight.setBackgroundColor(ColorUtils2.getAccentColor());
            } else if (themeMode == 1
                    || themeMode == 2
                    || themeMode == 5) {
                bottomBarRight.setBackgroundColor(0);
            } else if (themeMode == 3) {
                bottomBarRight.setBackgroundColor(0);
            }
        }

        if (albumArtContainer != null) {
            // Theme 3 keeps its container background.
            if (themeMode != 3) {
                albumArtContainer.setBackgroundColor(0);
            }
        }
        if (themeMode == 0 ||
                themeMode == 1 ||
                themeMode == 2) {

            albumArtView2.setVisibility(View.VISIBLE);
        } else {
            albumArtView2.setVisibility(View.VISIBLE);
            albumArtView2.setImageBitmap(null);
        }

        // A light theme with theme 3 or 4 uses bold texts.
        if (!ColorUtils2.isDarkTheme()
                && (themeMode == 3 || themeMode == 4)) {
            albumView2.setTypeface(null, Typeface.BOLD);
            artistView2.setTypeface(null, Typeface.BOLD);
            albumText.setTypeface(null, Typeface.BOLD);
            currentTimeText.setTypeface(null, Typeface.BOLD);
            durationView.setTypeface(null, Typeface.BOLD);
        } else {
            albumView2.setTypeface(null, Typeface.NORMAL);
            artistView2.setTypeface(null, Typeface.NORMAL);
            albumText.setTypeface(null, Typeface.NORMAL);
            currentTimeText.setTypeface(null, Typeface.NORMAL);
            durationView.setTypeface(null, Typeface.NORMAL);
        }
        // Button backgrounds and control visibility are refreshed last, after the colors above.
        applyButtonBackgrounds();
        updateControlVisibility();
    }

}
