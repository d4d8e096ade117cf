package com.selneria.jetaudio;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.selneria.jetaudio.SFX.JpEQUserBandSettingWnd;
import com.selneria.jetaudio.SFX.JpSFXUserSettingWnd;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.utils.TimerAlarm.JTimerTaskDialog;
import unnamed.TrialChecker;
import unnamed.FeatureFlags;
import unnamed.ColorUtils2;
import unnamed.AppUtils;
import unnamed.SearchUtils;
import unnamed.TrackUtils;
import unnamed.MultiTouchDetector;
import unnamed.AndroidVersion;
import unnamed.AppLog;
import unnamed.ViewHandler;
import unnamed.OverlayView;
import unnamed.PublishPermission;
import unnamed.FacebookApi;
import unnamed.FacebookSessionConfig;

/**
 * The activity which displays the media playback screen.
 */
public class MediaPlaybackActivity extends Activity_Base
        implements OnDismissListener, OnGestureListener, OnDoubleTapListener, View.OnLongClickListener,
        View.OnClickListener, View.OnCreateContextMenuListener, Animation.AnimationListener, SeekBar.OnSeekBarChangeListener {

    static int flingDistance, flingVelocity;
    private GestureDetector gestureDetector;

    // Facebook session keys
    public static String accessTokenKey = "FACEBOOK_ACCESS_TOKEN_V3";
    public static String accessExpireKey = "FACEBOOK_ACCESS_EXPIRE_V3";
    private FacebookApi facebookApi;

    private boolean isBuffering;

    // Playback controls
    private boolean hasTrack = false;
    private ImageButton playPauseButton, addButton, repeatButton, deleteButton, editButton, eqButton, backButton, menuButton, nextButton3;
    private RepeatingImageButton rewindButton;
    private ViewHandler menuView;

    private boolean slowSpeedChk = false;
    private boolean bgvChk = false;
    private static String defaultMidBitrate = "80";
    private static String defaultLowBitrate = "120";
    private SharedPreferences.Editor prefsEditor;

    private Dialog activeDialog;

    // Background panels
    private View bottomBarRight, bottomPanel;
    private MultiTouchDetector multiTouchListener;

    // Animations
    private Animation artSlideInAnim, artSlideOutAnim, bgSlideInAnim, bgSlideOutAnim;
    private AudioManager audioManager;
    private int themeMode, defaultLyricFontSize;
    private boolean controlsHidden, compactMode, controlsVisible;
    private boolean muted;
    private int keyMode;
    private int touchedViewId;

    private View controlsView;
    private JViewFlipper viewFlipper2;
    private SeekBar panBar;

    private OverlayView adController;
    private ImageView albumArtView2;
    private ImageView albumArtBackView;

    private ArtworkHandler albumArtHandler;
    private LooperThread looperThread;

    private BroadcastReceiver gapCountReceiver;
    private BroadcastReceiver playbackReceiver;

    static class ArtworkRequest {
        public long startTime, endTime,duration;
        public boolean active;

        ArtworkRequest(long start, long end, long duration, boolean isActive) {
            this.startTime = start;
            this.endTime = end;
            this.duration = duration;
            this.active = isActive;
        }
    }

    /**
     * Starts a minimum-priority worker thread that runs its own Looper. The constructor blocks
     * until that looper exists, so getLooper() never returns null once construction has returned.
     */
    public static class LooperThread implements Runnable {
        private final Object lock = new Object();
        private Looper looper;
        public LooperThread(String s) {
            Thread t = new Thread(null, this, s);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // The while loop re-checks looper under the lock. This covers run() notifying before
            // this thread reaches wait(), and it covers spurious wakeups. An interrupt is
            // swallowed and the wait simply resumes.
            synchronized (lock) {
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        // ignorable
                    }
                }
            }
        }

        public Looper getLooper() {
            return looper;
        }

        /**
         * Looper.quit() drops any messages still queued and ends the thread's loop. The looper is
         * null only if construction never completed.
         */
        public void quit() {
            if (looper != null) {
                looper.quit();
            }
        }

        @Override
        public void run() {
            // Prepare and publish the looper while holding the lock, so the waiting constructor
            // sees the field set when notifyAll wakes it.
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            // loop() blocks until quit, so it must run outside the synchronized block; otherwise
            // the constructor could never re-acquire the lock.
            Looper.loop();
        }
    }

    @Override
    protected void applyNavBarPadding(boolean forced) {
        // Returns early when the platform has no nav bar, when not forced and not inset, when
        // bottomPanel has no bottom padding, or when there is no right bar. bottomPanel is
        // dereferenced before bottomBarRight is null-checked, so it must already be set.
        if (!AndroidVersion.supportsNavBar() || !forced && !isNavBarInset() || bottomPanel.getPaddingBottom() == 0 || bottomBarRight == null)
            return;

        // When forced without a nav bar inset, the right bar is hidden rather than resized.
        if (!isNavBarInset()) {
            bottomBarRight.setVisibility(View.INVISIBLE);
            return;
        }

        // The right bar's height tracks the navigation bar height so it fills the area beside it.
        ViewGroup.LayoutParams params = bottomBarRight.getLayoutParams();
        params.height = navigationBarHeight;
        bottomBarRight.setLayoutParams(params);
        bottomBarRight.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Session currentSession;

        // The Facebook helper sees every result before the request-code dispatch below.
        if (facebookApi != null) {
            facebookApi.handleResult(this, requestCode, resultCode, intent);
        }

        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    try {
                        // A null data Uri ends handling without adding anything.
                        Uri uri = intent.getData();
                        if (uri == null) {
                            break;
                        }
                        long currentTrackId = AppUtils.getCurrentId();
                        // The last path segment is taken as the playlist id; for example, a last
                        // segment "12" adds to playlist 12. A non-numeric segment throws, and the
                        // catch drops the result. Only the current track is added.
                        long playlistId =  Long.valueOf(uri.getLastPathSegment());
                        long[] ids = new long[1];
                        ids[0] = currentTrackId;
                        AppUtils.addToPlaylist(this, ids, playlistId);
                        return;
                    }catch (Exception e){
                        return;
                    }
                }
                break;

            // Facebook authorization result
            case 64206:
                if (resultCode == RESULT_OK) {
                    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
                    currentSession = Session.getActiveSession();

                    if ((currentSession != null) && !currentSession.isClosed()) {
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The background slide animations share this listener but need no cleanup here; only the
        // album-art transitions are handled.
        if (animation == artSlideInAnim || animation == artSlideOutAnim) { // Target album art slide transitions
            if (albumArtBackView != null) {
                albumArtBackView.setImageBitmap(null);
                albumArtBackView.setVisibility(View.INVISIBLE);
            }

            View blackPanel = findViewById(R.id.top_panel);

            if (blackPanel != null) {
                blackPanel.setBackgroundDrawable(null);
                blackPanel.setVisibility(View.INVISIBLE);
            }

            // Reload the album art shortly after the transition for the first three themes
            if (themeMode == 0 || themeMode == 1 || themeMode == 2) {
                // The Handler is created on the thread running this callback, so updateAlbumArt
                // runs there 50 ms later. Any exception it throws is swallowed so the deferred
                // refresh cannot crash the activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateAlbumArt();
                        } catch (Exception ignored) {}
                    }

                }, 50);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Ignore
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Ignore
    }

    @Override
    public void onBackPressed() {
        // The base class may consume the back press first; nothing below runs in that case.
        if (handleBackPress(false))
            return;

        // Go back to root tab state if not going back to the root activity
        if (isTaskRoot()) {
            int tabId = AppUtils.getPrefInt(this, "active_tab", 0);
            AppUtils.openTab(this, tabId);
            finish();
        } else {
            super.onBackPressed();
        }

        // The exit transition is applied on both paths, including after finish().
        overridePendingTransition(R.anim.album_art_out, R.anim.background_slide_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shuffle_button:
                onShuffleClicked();
                break;

            case R.id.jump_keys_btn:
                refreshAlbumArt(false);
                break;

            case R.id.vol_keys_btn:
                refreshPlaybackUi();
                break;

            case R.id.open_equalizer_btn:
                onPlaybackPrepared();
                break;

            case R.id.repeat_btn:
                onRepeatClicked();
                break;

            case R.id.back_btn:
                onBackPressed();
                break;

            case R.id.favorite_btn:
                onLifecycleHook();
                break;

            case R.id.sort_btn:
                openContextMenu(v);
                break;

            case R.id.eq_button:
                Intent openInt2 = new Intent();
                openInt2.setClass(getApplicationContext(), JpEQUserBandSettingWnd.class);
                startActivity(openInt2);
                break;

            case R.id.options_playback:
                if (menuView != null) {
                    showLayoutStyleDialog();
                    menuView.showAt(v);
                } else {
                    Intent openInt3 = new Intent();
                    openInt3.setClass(getApplicationContext(), JpSFXUserSettingWnd.class);
                    startActivityForResult(openInt3, 16);
                }

                break;

            case R.id.repeat2_btn:
                onRepeat2Clicked();
                break;

            case R.id.timer_btn:
                Intent timerIntent = new Intent();
                timerIntent.setClass(this, JTimerTaskDialog.class);
                startActivity(timerIntent);
                break;

            case R.id.menu_btn:
                openContextMenu(v);
                break;

            case R.id.mute_btn:
            case R.id.mute_btn2:
                // Both mute buttons share one flag; it is flipped first, then applied and
                // reflected in the icon.
                muted = !muted;
                setMuted(muted);
                updateMuteIcon(true, true);
                break;

            case R.id.pan_button:
                // The bar and the preference store 100, while the value applied and shown is 0. A
                // progress of 100 therefore means balance 0.
                prefsEditor.putInt("pan_value", 100);
                prefsEditor.commit();

                loadDownloadResults("pan", 0);
                panBar.setProgress(100);
                showToastMessage(String.format(getResources().getString(R.string.t_set_balance), 0));
                break;

            case R.id.skip_button:
                viewFlipper2.showNext();
                break;

            case R.id.last_artwork:
                seekBy(-1, -10000L);
                break;

            case R.id.options_speed:
                // The two speed toggles are mutually exclusive: turning one on clears the other's
                // flag. The preset string is parsed, so "80" is passed as 80. Turning a toggle off
                // resets the speed instead of storing a value.
                slowSpeedChk = !slowSpeedChk;
                bgvChk = false;

                if (slowSpeedChk) {
                    loadDownloadResults("Speed", Integer.valueOf(defaultMidBitrate));
                    prefsEditor.putString("speed_option", defaultMidBitrate);
                    prefsEditor.commit();
                } else {
                    resetSpeed();
                }

                applySpeedSettings();
                applyActionBarStyle();
                break;

            case R.id.ab_repeat_btn:
                onAbRepeatClicked();
                break;

            case R.id.options_speed2:
                // Mirrors options_speed, using the "120" preset.
                bgvChk = !bgvChk;
                slowSpeedChk = false;

                if (bgvChk) {
                    loadDownloadResults("Speed", Integer.valueOf(defaultLowBitrate));
                    prefsEditor.putString("speed_option", defaultLowBitrate);
                    prefsEditor.commit();
                } else {
                    resetSpeed();
                }

                applySpeedSettings();
                applyActionBarStyle();
                break;

            case R.id.last_artwork2:
                seekBy2(-1, -10000L);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.log("MAIN : onConfigurationChanged");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The flag is set for every selected item, including ones nobody handles.
        contextMenuActive = true;

        // Let the base class handle the menu items it knows first
        if (super.onContextItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case 50:
                showNowPlaying(3);
                return true;

            case 51:
                showNowPlaying(2);
                return true;

            case 52:
                // A failure reading the current track from the service is swallowed, and the item
                // still counts as handled.
                try {
                    editTagsWithTheme(playbackService.getTrackId(), playbackService.getTrackName(), ColorUtils2.getAccent());
                } catch (Exception ignored) {}

                return true;

            case 53:
                shareCurrentTrack();
                return true;

            case 54:
                showPurchaseReminder(false);
                return true;

            case 55:
                downloadLyrics();
                return true;

            case 59:
                showAlbumArtModeDialog();
                return true;

            case 65:
                showThemeDialog2();
                return true;

            case 66:
                showBackgroundModeDialog();
                return true;

            case 67:
                toggleLyrics();
                return true;

            case 68:
                showAccentColorDialog2();
                return true;

            case 69:
                showHideControlsDialog2();
                return true;

            case 75:
                showHideVolumeDialog();
                return true;

            case 77:
                openTrackSearch();
                return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Theme preferences are stored as strings and parsed. A non-numeric value throws here; the
        // defaults are "1" and "3".
        themeMode = Integer.valueOf(sharedPrefs.getString("player_theme_preferences2", "1"));
        ColorUtils2.applyTheme(this, Integer.valueOf(sharedPrefs.getString("playbackwindow_background_preferences", "3")));

        // setTheme only affects views inflated after it, so it must stay ahead of the layout setup
        // below.
        if (ColorUtils2.isDarkTheme()) {
            if (ColorUtils2.themeIndex == 1) {
                setTheme(R.style.Theme_Black);
            } else {
                setTheme(R.style.Theme_Dark);
            }
        } else {
            setTheme(R.style.Theme_Light);
        }

        setBackgroundMode(-1);

        // One editor is shared by the click handlers, and each commits synchronously.
        prefsEditor = sharedPrefs.edit();
        defaultLyricFontSize = getResources().getInteger(R.integer.default_font);
        controlsHidden = sharedPrefs.getBoolean("playbackwindow_hide_controls_FLAG", false);
        compactMode = sharedPrefs.getBoolean("playbackwindow_hide_progress_FLAG", false);
        controlsVisible = sharedPrefs.getBoolean("playbackwindow_hide_volume_FLAG", true);

        showBackgroundColorDialog();
        setupLayout();
        ColorUtils2.initTheme(this);
        applyThemeColors((Bitmap)null);
        updateControlsVisibility();

        keyMode = 1;
        gestureDetector = new GestureDetector(this, this);
        // Two-finger double tap toggles repeat and three-finger double tap toggles shuffle. These
        // are the same actions as the bottom corner zones in onDoubleTap.
        multiTouchListener = new MultiTouchDetector() {
            @Override
            public void onTwoFingerDoubleTap(int pId) {
                AppLog.log("MT: onTwoFinger Double Tap");
                onRepeatClicked();
            }

            @Override
            public void onThreeFingerDoubleTap(int pId) {
                AppLog.log("MT: onThreeFinger Double Tap");
                onShuffleClicked();
            }
        };

        // Load the transition animations
        artSlideInAnim = AnimationUtils.loadAnimation(this, R.anim.album_art_in);
        artSlideInAnim.setAnimationListener(this);
        artSlideOutAnim = AnimationUtils.loadAnimation(this, R.anim.album_art_out);
        artSlideOutAnim.setAnimationListener(this);
        bgSlideInAnim = AnimationUtils.loadAnimation(this, R.anim.background_slide_in);
        bgSlideInAnim.setAnimationListener(this);
        bgSlideOutAnim = AnimationUtils.loadAnimation(this, R.anim.background_slide_out);
        bgSlideOutAnim.setAnimationListener(this);
        audioManager = (AudioManager)	getSystemService(AUDIO_SERVICE);
        muted = AppUtils.getCoverSetting();
        updateMuteIcon(true, false);

        // Both receivers are registered here and unregistered in onDestroy.
        registerReceiver(gapCountReceiver, new IntentFilter("com.selneria.jetaudio.gapcount"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selneria.jetaudio.am3dInAppChanged");
        filter.addAction("com.selneria.jetaudio.maxxInAppChanged");
        filter.addAction("com.selneria.jetaudio.bgvInAppChanged");
        filter.addAction("com.selneria.jetaudio.xtalInAppChanged");
        registerReceiver(playbackReceiver, filter);

        showBackgroundFlagDialog();
        // Constructing the worker blocks the UI thread until the looper is ready. It must come
        // before the handler below, which is bound to that looper.
        looperThread = new LooperThread("album art worker");
        albumArtHandler = new ArtworkHandler(looperThread.getLooper());
        handleAutoStart(getIntent());
        applyControlLayout();
        loadLyricPreference();

        if (FeatureFlags.isPlus())
            showTextSizeDialog();

        setupAds(false);
        setupSearchBar(false);

        registerForContextMenu(editButton);
        registerForContextMenu(menuButton);

        showPurchaseReminder(true);
        checkInventoryPeriodically();
        loadBackgroundPicture();
        handleSearchIntent(getIntent());

        // Configure the Facebook session
        PublishPermission publishName = PublishPermission.PUBLISH_ACTION;
        String key = "jetaudio_basic";

        // The session tag distinguishes the plus edition from the basic one.
        if (FeatureFlags.isPlus(this))
            key = "jetaudio_plus";

        FacebookApi.startSession(new FacebookSessionConfig.Builder().setTitle(getResources().getString(R.string.fb_share_sub)).setTag(key)
                .setPermissions(new PublishPermission[]{publishName}).setAudience(SessionDefaultAudience.FRIENDS).setAllowSharing(false).build());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        long mTrackId = AppUtils.getCurrentId();
        MenuItem item;
        String trackName;
        SubMenu subMenu;

        // If the service cannot supply a name, an empty name is used, which also decides the
        // enabled state of the tag-editing items.
        try {
            trackName = playbackService.getTrackName();
        } catch (Exception e) {
            trackName = "";
        }

        switch (v.getId()) {
            case R.id.menu_btn:
                subMenu = menu.addSubMenu(0, 1, 0, R.string.sort);
                AppUtils.addMenuItems(this, subMenu, true);

                menu.add(0, 10, 0, R.string.ui_tag_editor).setEnabled(TrackUtils.isPlayable(trackName));
                menu.add(0, 51, 0, R.string.view_top_plays);

                if (FeatureFlags.isPlus(this))
                    menu.add(0, 50, 0, R.string.add_to_playlist);

                menu.add(0, 52, 0, R.string.adv_edit).setEnabled(SearchUtils.isSearchable(trackName));

                if (!FeatureFlags.isTrial() && !FeatureFlags.isLite()) {
                    subMenu = menu.addSubMenu(0, 19, 0, R.string.tab_switcher);
                    subMenu.setHeaderTitle(getResources().getString(R.string.highlight_order));
                    AppUtils.addSubMenuItems(this, subMenu);
                }

                subMenu = menu.addSubMenu(0, 15, 0, R.string.highlight_theme);
                subMenu.setHeaderTitle(getResources().getString(R.string.ui_theme));
                AppUtils.addSubMenuItemsSorted(this, subMenu, true);

                menu.add(0, 27, 0, R.string.ui_search);
                // Only positive track ids get the add-to-library item, and only when the track is
                // not already saved. The label depends on whether it is saved online.
                if (mTrackId > 0){
                    if (!AppUtils.isSaved(this, mTrackId)) {
                        if (AppUtils.isSavedOnline(this, mTrackId)) {
                            item = menu.add(0, 2, 0, R.string.add_to_library_sub);
                            item.setIcon(R.drawable.ic_action_content_save);
                        } else {
                            item = menu.add(0, 2, 0, R.string.add_to_library);
                            item.setIcon(R.drawable.ic_action_content_save);
                        }
                    }
                }

                menu.add(0, 14, 0, R.string.eq);
                addOverflowMenuItems(menu);

                if (!TrialChecker.valid)
                    menu.add(0, 29, 0, R.string.about).setIcon(R.drawable.ic_action_about);

                menu.setHeaderTitle(AppUtils.getTitle(charset));
                break;

            case R.id.controls_view:
            case R.id.now_playing_btn: {
                if (!FeatureFlags.isLite() && FeatureFlags.canInstall(getApplicationContext())) {
                    menu.add(0, 55, 0, R.string.download_lyrics);
                }

                subMenu = menu.addSubMenu(0, 1, 0, R.string.sort);
                AppUtils.addMenuItems(this, subMenu, true);

                menu.add(0, 51, 0, R.string.view_top_plays);

                if (FeatureFlags.isPlus(this))
                    menu.add(0, 50, 0, R.string.add_to_playlist);

                menu.add(0, 52, 0, R.string.adv_edit).setEnabled(SearchUtils.isSearchable(trackName));
                menu.add(0, 27, 0, R.string.ui_search);
                menu.setHeaderTitle(AppUtils.getTitle(charset));
                break;
            }

            case R.id.sort_btn:
                AppUtils.addMenuItems(this, menu, true);
                menu.setHeaderTitle(R.string.sort);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        SubMenu subMenu;
        MenuItem item;
        long trackId = AppUtils.getCurrentId();

        // The options menu is built only for a track id of 0 or more. Returning false otherwise
        // keeps the menu from being shown.
        if (trackId >= 0) {
            String trackName;

            try {
                trackName = playbackService.getTrackName();
            } catch (Exception ignored) {
                trackName = "";
            }

            if (FeatureFlags.isPremium(this)) {
                item = menu.add(0, 54, 0, R.string.active_disable);
                item.setIcon(R.drawable.ic_action_remove_circle_grey);
            }

            subMenu = menu.addSubMenu(0, 1, 0, R.string.sort);
            subMenu.setIcon(R.drawable.ic_action_sort_amount_desc);

            item = menu.add(0, 10, 0, R.string.ui_tag_editor);
            item.setIcon(R.drawable.ic_action_edit).setEnabled(TrackUtils.isPlayable(trackName));

            if (!AppUtils.isSaved(this, trackId)) {
                if (AppUtils.isSavedOnline(this, trackId)) {
                    item = menu.add(0, 2, 0, R.string.add_to_library);
                    item.setIcon(R.drawable.ic_action_content_save);
                } else {
                    item = menu.add(0, 2, 0, R.string.add_to_library);
                    item.setIcon(R.drawable.ic_action_content_save);
                }
            }

            if (!FeatureFlags.isTrial() && !FeatureFlags.isLite()) {
                subMenu = menu.addSubMenu(0, 19, 0, R.string.tab_switcher);
                subMenu.setIcon(R.drawable.ic_action_keyboard_tab);
            }

            item = menu.add(0, 14, 0, R.string.eq);
            item.setIcon(R.drawable.ic_action_equalizer);

            addOverflowMenuItems(menu);

            subMenu = menu.addSubMenu(0, 13, 0, this.getString(R.string.recently_played) + "...");
            subMenu.setIcon(R.drawable.ic_action_movie);
            subMenu.setHeaderTitle(getResources().getString(R.string.recently_played));
            AppUtils.addHistoryItems(this, subMenu);

            if (!TrialChecker.valid) {
                item = menu.add(0, 29, 0, R.string.about);
                item.setIcon(R.drawable.ic_action_about);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the album-art worker thread; any artwork messages still queued are discarded.
        looperThread.quit();
        AppLog.safeUnregisterReceiver(this, playbackReceiver);
        AppLog.safeUnregisterReceiver(this, gapCountReceiver);

        if (adController != null)
            adController.release();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only dismissal of the tracked dialog re-triggers the background flag dialog; other
        // dialogs are ignored.
        if (dialog == activeDialog) {
            showBackgroundFlagDialog();
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        boolean openShuffleDialog = false;
        int viewId = touchedViewId;
        AppLog.log("MT: onDoubleTap: ");

        // Corner hit-testing only applies while the controls are hidden. Otherwise every double
        // tap takes the default action.
        if (controlsHidden) {
            int rawX = (int) event.getX();
            int rawY = (int) event.getY();
            int[] firstLocals = new int[2]; firstLocals[0] = 0; firstLocals[1] = 0;
            int[] secondLocals = new int[2]; secondLocals[0] = 0; secondLocals[1] = 0;
            int offset,offsetY = 0;

            if (viewId == R.id.art_panel) {
                offset = 0;
            } else if (viewId == R.id.controls_view) {
                // Offset of the album art inside the controls view
                controlsView.getLocationOnScreen(firstLocals);
                albumArtView2.getLocationOnScreen(secondLocals);
                offset = secondLocals[0] - firstLocals[0];
                offsetY = secondLocals[1] - firstLocals[1];
            } else {
                offset = 0;
            }

            int x = rawX + offset;
            int y = rawY + offsetY;

            // Get the view data
            int layoutWidth = controlsView.getWidth();
            int layoutHeight = controlsView.getHeight();
            // Each corner zone is a square of width/4, measured from the bottom edge and a side
            // edge. With an 800x1200 view, borderOffset is 200: a tap with y > 1000 and x < 200
            // toggles shuffle, and x > 600 toggles repeat. Any other tap falls through.
            int borderOffset = layoutWidth / 4;
            // Determine which bottom corner of the screen was touched
            if (y > (layoutHeight - borderOffset)) {
                if (x < borderOffset) {
                    onShuffleClicked();
                    openShuffleDialog = true;
                } else if (x > (layoutWidth - borderOffset)) {
                    onRepeatClicked();
                    openShuffleDialog = true;
                }
            }
        }

        // If no corner was hit, run the default double-tap action
        if (!openShuffleDialog) {
            refreshPlaybackUi();
        }

        // Double taps are always consumed.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without a playback service the fling is not consumed.
        if (playbackService == null) return false;
        AppLog.log("MT: onFling " + e1.getPointerCount() +", " +  e2.getPointerCount());

        // While isBuffering is set, flings are not consumed.
        if (isBuffering) {
            AppLog.log("MT: onFling: MultiTouch detected");
            return false;
        }

        // Fling thresholds are computed once and cached in statics shared by every instance; 0
        // means not yet computed. 70 dp at density 2.0 gives 140 px.
        if (flingDistance == 0) {
            flingDistance = (int)(70 * getResources().getDisplayMetrics().density);
        }

        if (flingVelocity == 0) {
            flingVelocity = ViewConfiguration.get(getApplicationContext()).getScaledMinimumFlingVelocity();
        }

        // Picks the dominant axis of the gesture; equal movement on both axes counts as
        // horizontal.
        boolean xSwipe = Math.abs(e2.getX() - e1.getX()) >= Math.abs(e2.getY() - e1.getY());

        try {
            // A right-to-left fling calls onPlaybackPrepared and a left-to-right fling calls
            // refreshAlbumArt(true). Both require more than flingDistance of travel and speed
            // above flingVelocity. If Fling_Flag is off, the fling is still consumed but nothing
            // runs.
            if ((xSwipe && e1.getX() - e2.getX() > flingDistance && Math.abs(velocityX) > flingVelocity)) {
                if (sharedPrefs.getBoolean("Fling_Flag",true))
                    onPlaybackPrepared();
                return true;
            } else if ((xSwipe && e2.getX() - e1.getX() > flingDistance && Math.abs(velocityX) > flingVelocity)) {
                if (sharedPrefs.getBoolean("Fling_Flag",true))
                    refreshAlbumArt(true);
                return true;
            } else if ((!xSwipe && e1.getY() - e2.getY() > flingDistance && Math.abs(velocityY) > flingVelocity)) {
                if (sharedPrefs.getBoolean("twitter_use", false))
                    playbackService.shareOnTwitter();

                if (!FeatureFlags.isLite() && sharedPrefs.getBoolean("facebook_use", false))
                    updateNavigationBarColor();

                return true;
            }

            else if(!xSwipe && e2.getY() - e1.getY() > flingDistance && Math.abs(velocityY) > flingVelocity) {
                if (sharedPrefs.getBoolean("Swip_up_down_Flag",true))
                    onLifecycleHook();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

}
