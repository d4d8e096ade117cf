/*
 * Runs the full-screen player. It binds to the playback service in onStart, shows the playing
 * track's names, times, artwork and lyrics, and turns buttons, keys, taps, flings and multi-finger
 * drags into service calls such as seek, next, previous, and the repeat, shuffle, A-B and speed
 * settings. A main-thread message 1 reschedules itself to drive the time display. Artwork is
 * decoded on a separate looper thread and handed back as message 4, and web lyrics come from an
 * AsyncTask. The theme, background and tint methods rebuild the player's looks from shared
 * preferences whenever a settings broadcast reaches onBroadcastCommand, and the option dialogs
 * write those preferences and send the broadcasts themselves. Seeks in progress share
 * pendingSeekPosition, and most methods return early while playbackService is null, as it is
 * before binding and after onStop.
 */
package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.selneria.jetaudio.dialog.CreatePlaylist;
import com.selneria.jetaudio.SFX.JpEQUserBandSettingWnd;
import com.selneria.jetaudio.SFX.JpSFXUserSettingWnd;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.utils.TimerAlarm.JAlarmReceiver;
import com.selneria.jetaudio.utils.TimerAlarm.JTimerTaskDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import unnamed.AccentColors;
import unnamed.InfoDownloadTask;
import unnamed.AndroidVersion;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ArtistNameUtils;
import unnamed.BitmapEffects;
import unnamed.PlayerColorStyle;
import unnamed.ColorUtils;
import unnamed.DeviceUtils;
import unnamed.FacebookApi;
import unnamed.FacebookCallback;
import unnamed.FacebookLoginCallback;
import unnamed.FacebookPhotoPost;
import unnamed.FacebookPrivacy;
import unnamed.FacebookSessionConfig;
import unnamed.FacebookStatusPost;
import unnamed.FeatureFlags;
import unnamed.HttpUtils;
import unnamed.InventoryHelper;
import unnamed.MultiTouchDetector;
import unnamed.OverlayView;
import unnamed.PaletteExtractor;
import unnamed.PlaybackService;
import unnamed.PublishPermission;
import unnamed.SpeedDialog;
import unnamed.TimeFormat;
import unnamed.TrialChecker;
import unnamed.QuickAction;

/**
 * The activity which displays the media playback screen.
 */
public class MediaPlaybackActivity extends Activity_Base implements DialogInterface.OnDismissListener,
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnCreateContextMenuListener, View.OnLongClickListener, Animation.AnimationListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * A value object for one artwork load: the track's album, artist and audio ids, plus whether
     * the load must run even when those ids match the last load. updateTrackInfo and the
     * TagChanged broadcast both send it as message 3 to ArtworkHandler, which reads the four
     * fields on the worker thread.
     */
    static class ArtworkRequest {
        public long albumId;
        public long artistId;
        public long audioId;
        public boolean force;

        ArtworkRequest(long albumId, long artistId, long audioId, boolean force) {
            this.albumId = albumId;
            this.artistId = artistId;
            this.audioId = audioId;
            this.force = force;
        }
    }

    /**
     * These are static, so they are shared by every instance and keep the last values loaded by
     * loadSpeedSettings. normalSpeed is never reassigned here and stays "100".
     */
    private static String fastSpeed = "120";
    private static String slowSpeed = "80";
    private static String normalSpeed = "100";

    /**
     * 1 refreshes the time display and schedules the next refresh, 2 closes the screen when the
     * service cannot be bound, 4 shows the artwork the worker loaded, 10 starts the playback an
     * alarm or widget asked for, 11 (a minute after that start) refreshes the track shown.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // updateTimeDisplay returns how long until the shown time next changes, and
                    // that delay schedules the next message 1. The refresh keeps itself going
                    // until scheduleProgressUpdate declines (stopped or touch seeking) or the
                    // screen-off receiver removes the queued message.
                    scheduleProgressUpdate(updateTimeDisplay());
                    break;
                case 2:
                    finish();
                    break;
                case 4:
                    // The bitmap comes from the artwork worker and is null for a track without
                    // art. animateAlbumArtChange reads this field rather than the message, so the
                    // field must be set before the call.
                    albumArtBitmap = (Bitmap) msg.obj;
                    animateAlbumArtChange();
                    break;
                case 10:
                    restartPlayback();
                    break;
                case 11:
                    updateTrackInfo(false);
                    break;
            }
        }
    };

    private ImageButton addButton;
    private ImageButton favoriteButton;
    private ImageButton toolbarNextButton, toolbarPrevButton;
    private ImageButton toolbarRepeatButton;
    private ImageButton menuButton, deleteButton, editButton;
    private ImageButton eqButton;
    private ImageButton lyricsButton;
    private ImageButton playPauseButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageButton abRepeatButton, listButton;
    /**
     * Created once in onCreate, before anything that writes preferences through it. Each write
     * made through it is committed immediately after.
     */
    private SharedPreferences.Editor prefsEditor;
    private ImageButton slowSpeedButton, fastSpeedButton;

    /**
     * At most one of isSlowSpeed and isFastSpeed is true. loadSpeedSettings, resetSpeed and the
     * two speed buttons always set both flags together.
     */
    private boolean isSlowSpeed;
    private boolean isFastSpeed;

    /**
     * Both hold-to-scan buttons get their repeat listeners in bindViews, which relies on the
     * instance initializer having created those listener objects before onCreate runs.
     */
    private RepeatingImageButton rewindButton, fastForwardButton;

    private RepeatingImageButton skipPrevButton;

    private RepeatingImageButton skipNextButton;

    private TextView lyricsText;

    private ImageView lyricsIcon;
    private ImageView albumArtView;
    private ImageView albumArtBackView;

    private TextView infoText;

    private TextView albumView;
    private TextView titleView, queuePositionText, durationView, currentTimeText, artistView;

    private View bottomPanel, controlsView, progressPanel, albumArtContainer;
    private View progressRow;

    private View toolbarPanel, podcastPanel, volumePanel, bottomBackground, bottomBarLeft, bottomBarRight;
    /**
     * True when the device reports D-pad navigation. isControlFocused, and through it the left and
     * right key handling in onKeyDown and onKeyUp, only take effect then.
     */
    private boolean dpadNavigation;
    private ProgressBar progressBar;
    private QuickAction menuView;
    private SeekBar volumeSeekBar;

    private SeekBar altVolumeSeekBar, panBar;
    private JViewFlipper viewFlipper;
    /**
     * Set when an auto-start intent arrives before the service is bound. restorePlaybackState
     * clears it and restarts playback once the connection is made.
     */
    private boolean restartPending;
    private AudioManager audioManager;
    private ScrollView lyricsScroll;
    private ImageButton lyricsBackButton;
    /**
     * A target position in ms, or -1 for none. Held keys, a progress-bar drag and a multi-finger
     * scroll all write it, and updateTimeDisplay shows it in place of the service position while
     * it is 0 or more.
     */
    private long pendingSeekPosition = -1;
    /**
     * True from the first two- or three-finger scroll until that touch ends, when handleTouch
     * seeks to the pending position. While it is true, scheduleProgressUpdate queues nothing and
     * onFling returns without acting.
     */
    private boolean isTouchSeeking;
    /**
     * The speed dialog shown last. onDismiss compares the dismissed dialog against it to decide
     * whether to reload the speed settings.
     */
    private Dialog activeDialog;


    /**
     * Set while a key or button hold is scanning or the progress bar is being dragged. onKeyUp
     * uses it to tell a short tap from the end of a hold.
     */
    private boolean isSeeking = false;
    private boolean isStartPending = false;
    private boolean isStopped;

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;
    private RepeatingImageButton.OnRepeatListener seekBackListener;
    private RepeatingImageButton.OnRepeatListener seekForwardListener;
    private RepeatingImageButton.OnRepeatListener rewindListener;
    private RepeatingImageButton.OnRepeatListener forwardListener;

    /**
     * The row picked in whichever option dialog is open. Each dialog's Cancel handler compares it
     * with the choice the dialog opened with to decide whether to restore anything.
     */
    private int dialogChoice;

    /**
     * Set only by the theme-3 gradient path: the primary color at alpha 192 in portrait, 0 in
     * landscape.
     */
    private int controlsColor;
    /**
     * Comes from playbackwindow_background_picture_preferences2. Mode 2 uses the chosen picture,
     * modes 1, 3, 4 and 5 use the album art, and modes 3, 4 and 5 also select blur radii 4, 8 and
     * 14 in applyThemeColors. Other values use no bitmap.
     */
    private int backgroundMode;
    /**
     * The album art layout mode from player_theme_preferences2. applyThemeColors,
     * animateAlbumArtChange, computeArtDimensions and the panel methods all branch on its values 0
     * to 6.
     */
    private int themeMode;
    /**
     * The current track's artwork as delivered by message 4. It is null when the track has none or
     * no load has finished yet.
     */
    private Bitmap albumArtBitmap;
    /**
     * The decoded custom background picture. It is loaded only in background mode 2 and dropped
     * when the background mode broadcast picks another mode.
     */
    private Bitmap backgroundBitmap;

	private MultiTouchDetector multiTouchListener;

	private GestureDetector gestureDetector;

	/**
	 * Id of the view the last touch started on. onDoubleTap and onSingleTapConfirmed use it to
	 * shift tap coordinates into the album art's frame.
	 */
	private int touchedViewId;

	/**
	 * Horizontal scroll in pixels gathered since the last applied touch-seek step. It resets after
	 * each applied step and at the end of every touch.
	 */
	private float pendingScroll;
	private MediaPlaybackActivity.LyricsLoadTask lyricsTask;

	/**
	 * Extras of a play-from-search intent, kept until a bound service accepts the query in
	 * runPendingVoiceQuery.
	 */
	private Bundle pendingVoiceQuery;

    public static String accessTokenKey = "FACEBOOK_ACCESS_TOKEN_V3";
    public static String accessExpireKey = "FACEBOOK_ACCESS_EXPIRE_V3";

    /**
     * The worker thread whose looper runs ArtworkHandler. It is started in onCreate and quit in
     * onDestroy.
     */
    private MediaPlaybackActivity.LooperThread looperThread;
    private MediaPlaybackActivity.ArtworkHandler albumArtHandler;
    private AppUtils.ServiceToken serviceToken;

    /**
     * These three mirror the hide-controls, hide-progress and hide-volume preferences. They are
     * read in onCreate and read again on every HideControlsChange broadcast.
     */
    private boolean controlsHidden;
    private boolean compactMode;
    private boolean volumeHidden;

    private boolean paused;

    /**
     * 0 means the sizes are not captured yet. updateLyricTextSizes stores the layout's text sizes
     * here on its first call and scales from those later.
     */
    private float baseTitleSize = 0;

	private float baseArtistSize = 0;
	private float baseAlbumSize = 0;
	private float basePositionSize = 0;
    private View landscapeLyricsView;

    private boolean podcastControlsOn;
	private boolean progressPanelOn;
	private boolean lyricsVisible;
	private int defaultLyricFontSize;
    private boolean mIsPlaying;

	private FacebookApi facebookApi;

    private OverlayView adController;

    //FACEBOOK//
	private ProgressDialog progressDialog;
	private boolean facebookPosting;
	private FacebookCallback coverCallback;
    //END FACEBOOK STUFF//
    private boolean coverShown;
    /**
     * Current track length in ms. updateTrackInfo refreshes it, and so does the start of a touch
     * seek. The gap countdown sets it to 0, which makes updateTimeDisplay skip the progress
     * mapping.
     */
    private long trackDuration;
    /**
     * Static and computed on the first fling, so later instances reuse the values derived from the
     * first display density seen.
     */
    static int flingDistance;
    static int flingVelocity;
    /**
     * Remaining gap before the next track in ms, taken from the gap broadcast, or -1 for no gap.
     * While it is 0 or more, updateTimeDisplay shows the countdown instead of the position.
     */
    private long remainingGapMs = -1;
    private Animation bgSlideInAnim;
    private Animation bgSlideOutAnim;
    private Animation artSlideInAnim;
    private Animation artSlideOutAnim;
    /**
     * 1 after next, -1 after previous, 0 otherwise. The next artwork delivery picks its slide
     * direction from this value and then resets it to 0.
     */
    private int artAnimationDirection;
    /**
     * True while a media scan for an opened file is running, so that updateTrackInfo does not
     * close the screen just because no path is loaded yet.
     */
    private boolean scanPending = false;
    /**
     * Starts at 0 and is set to -1 when a key-hold scan ends. onKeyUp takes its tap path only
     * while it is 0 or more.
     */
    private long lastPosition = 0L;
    private boolean lyricSearching;

    private ImageButton muteButton;

    private boolean mInitialized;

    private long lastEventTime = 0L;

    private View statusBarView;

    private ImageButton altMuteButton;

    /**
     * Mirrors the mute state kept by AppUtils; both mute buttons show it as their selected state.
     */
    private boolean muted;

    /**
     * True while the user drags the first volume bar, so updateVolumeBars leaves its thumb where
     * the finger is. The next field does the same for the second bar.
     */
    private boolean volumeDragging;

    private boolean altVolumeDragging;

    private View contentView;

    private boolean loginPending;

    private FacebookLoginCallback mFacebookLoginCallback;

    private boolean canPost;

    // Key codes of the keyboard's rows: digits, then the two letter rows, 10 columns each
    private final int[][] keyCodeRows = {
            {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
                    KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9},
            {KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_T,
                    KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P},
            {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_G,
                    KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_SEMICOLON}};

    /**
     * Last cell pressed in keyCodeRows, which seekByGrid uses to work out the direction of the
     * next key. Both start at 0, the KEYCODE_0 cell, and become -1 after a key outside the grid.
     */
    private int gridColumn;

    private int gridRow;
    /**
     * 0 makes grid keys step-seek according to how the pressed cell moved, and 1 (set in onCreate)
     * makes the digit row jump to tenths of the track. The slash key flips between them.
     */
    private int keyMode;

    private BroadcastReceiver gapCountReceiver;
    private BroadcastReceiver playbackReceiver;
	private String currentLyrics;
	private Spanned lyricsSpanned;
	private long seekStartPosition;
	private boolean albumArtPending;
	private BroadcastReceiver screenReceiver;
	/**
	 * Created in the instance initializer together with the receivers and seek listeners, so these
	 * objects exist before onCreate and onStart register or wire them.
	 */
	private ServiceConnection serviceConnection;

    /**
     * Starts a minimum-priority thread that prepares a looper and loops on it, so messages sent to
     * a Handler built on that looper run off the main thread.
     */
    public static class LooperThread implements Runnable {
        private final Object lock = new Object();
        private Looper looper;

        public LooperThread(String name) {
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // The constructor blocks until run has published the looper, so getLooper never
            // returns null once construction finishes. An interrupt only repeats the wait.
            synchronized (lock) {
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }

        public Looper getLooper() {
            return looper;
        }

        /**
         * Quitting the looper ends Looper.loop in run and so ends the thread. Messages still
         * queued are dropped rather than handled.
         */
        public void quit() {
            if (null != looper) {
                looper.quit();
            }
        }

        @Override
        public void run() {
            // Preparing and publishing the looper under the lock, then notifying, pairs with the
            // wait loop in the constructor.
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }

            // Blocks here handling messages until quit is called.
            Looper.loop();
        }
    }


	/**
	 * Fetches lyrics for one track from the lyrics server and shows them in lyricsText. loadLyrics
	 * starts it only when the playing file has no lyrics of its own and the search setting is on.
	 */
	public class LyricsLoadTask extends AsyncTask<String, Void, Void> {
		private Context context;
		private String title;
		private String artist;
		private String album;

		public LyricsLoadTask(Context context, String title, String artist, String album) {
			this.context = context;
			this.title = title;
			this.artist = artist;
			this.album = album;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the activity's progress indicator; onPostExecute hides it again.
			AppUtils.setProgressVisible(MediaPlaybackActivity.this, true);
		}


		@Override
		protected Void doInBackground(String... params) {
			// The result goes into the activity field rather than the task result, because
			// onPostExecute and the reuse check in fetchLyrics both read that field.
			lyricsSpanned = fetchLyrics(title, artist, album);
			return null;
		}

		/**
		 * Builds the request URL from the lyrics_server setting. If the URL matches the last
		 * request and a result exists, that result is returned. Otherwise it downloads the page,
		 * keeps only the text between two marker comments, and parses it as HTML. An unknown title
		 * or an encoding failure returns null.
		 */
		private Spanned fetchLyrics(String title, String artist, String album) {
			String url = null;
			// the lyrics server (a setting; the default is the app's own)
			String server = sharedPrefs.getString("lyrics_server", "http://lyrics.example");
			try {
				// With a known artist the query carries both title and singer. With only the title
				// known it carries the title alone. An unknown title returns null without a
				// request.
				if(!ArtistNameUtils.isUnknown(title) && !ArtistNameUtils.isUnknown(artist))
					url = server + "/player/lyrics.html?title=" + URLEncoder.encode(title, "UTF-8") + "&singer=" + URLEncoder.encode(artist, "UTF-8") + "&v=6&utf8=1&bgcolor=000000&fgcolor=FFFFFF";
				else if(!ArtistNameUtils.isUnknown(title) && ArtistNameUtils.isUnknown(artist))
					url = server + "/player/lyrics.html?title=" + URLEncoder.encode(title, "UTF-8") + "&v=6&utf8=1&bgcolor=000000&fgcolor=FFFFFF";
				else
					return null;
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// This is reached with a null url only when encoding threw, which leaves url unset.
			if(url == null)
				return null;

			// check if we are reusing same lyrics
			if(currentLyrics != null && currentLyrics.equalsIgnoreCase(url) && lyricsSpanned != null)
				return lyricsSpanned;

			// Stored before the download, so the next call compares against this request even if
			// the download fails.
			currentLyrics = url;

			// A failed request or absent markers give null here. That becomes an empty string, and
			// then an empty Spanned, which onPostExecute shows as not found.
			String lyrics = HttpUtils.extractBetween(HttpUtils.request(url, "GET"), "<!-- google_ad_section_start-->","<!-- google_ad_section_end-->");
			lyrics = (lyrics == null) ? "" : lyrics.trim();

			StringBuilder sb = new StringBuilder();
			sb.append(lyrics);
			return Html.fromHtml(sb.toString());
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Both a null result and empty text show the not-found string. Otherwise the stored
			// size plus 10 is applied, so a stored 6 gives a 16 text size.
			if(lyricsSpanned == null || lyricsSpanned.length() == 0)
				lyricsText.setText(getString(2131165659));
			else {
				lyricsText.setTextSize(Activity_Base.sharedPrefs.getInt("LyricFontSize", MediaPlaybackActivity.this.defaultLyricFontSize) + 10);
				lyricsText.setText(lyricsSpanned);
			}
			AppUtils.setProgressVisible(MediaPlaybackActivity.this, false);
		}
	}

	/**
	 * Runs on the worker looper. It loads artwork off the main thread and posts each bitmap to
	 * uiHandler as message 4.
	 */
	public class ArtworkHandler extends Handler {

		public ArtworkHandler(Looper l) {
			super(l);
		}

		/**
		 * Ids of the last request that was loaded. A message 3 carrying the same three ids is
		 * skipped unless its force flag is set.
		 */
		private long lastAlbumId = -1, lastArtistId = -1, lastAudioId = -1;
		public Bitmap loadArtwork(long albumId, long artistId, long audioId) {
			Bitmap b = null;
			try {
				{
					if(b == null) {
						// Newer API levels decode at 500 px square and older ones at 250. The
						// quality argument passes 1 for the high-quality setting and 2 otherwise.
						int size = AndroidVersion.isNewApi() ? 500 : 250;
						if(playbackService != null) {
							b = AppUtils.getArtwork(MediaPlaybackActivity.this,
									playbackService.getPath(), audioId,
									albumId, artistId, size, size,
									PlayerColorStyle.isHighQuality() ? 1 : 2, false);

						}
					}
				}
			}
			catch(Exception ex) {
			}
			// Any exception, or no bound service, returns null, which the UI treats the same as a
			// track without art.
			return b;
		}
		@Override
		public void handleMessage(Message msg) {
			long albumId = ((ArtworkRequest)msg.obj).albumId;
			long artistId = ((ArtworkRequest)msg.obj).artistId;
			long audioId = ((ArtworkRequest)msg.obj).audioId;
			boolean force = ((ArtworkRequest)msg.obj).force;
			// reload only when the request changed, unless forced
			if((msg.what == 3 && (lastAlbumId != albumId || lastArtistId != artistId || lastAudioId != audioId)) || force) {
				Bitmap b = loadArtwork(albumId, artistId, audioId);
				// A track without art sends null, so its previous cover goes.
				Message artMessage = uiHandler.obtainMessage(4, b);
				// Dropping an older, undelivered bitmap first means that after quick skips only
				// the newest load reaches the UI.
				uiHandler.removeMessages(4);
				uiHandler.sendMessage(artMessage);
				// The ids are recorded only after a load. A forced reload of the same track still
				// updates them, and a following unforced request for that track is then skipped.
				lastAlbumId = albumId; lastArtistId = artistId; lastAudioId = audioId;
				albumArtPending = true;
			}
		}
	}


    /**
     * Redraws the options popup from preferences. Each layout item's text gets a check mark when
     * its flag is on and spaces otherwise. The sound item's icon follows the stored sound profile
     * and is tinted while auto switching is on.
     */
    private void refreshLayoutMenu() {
        if (menuView == null) {
            return;
        }
        getString(2131165685);
        getString(2131165683);
        String indicator = "    \u2713";
        String uncheck = "      ";
        // Each layout item is updated only when its feature flag reports that the option exists.
        if (FeatureFlags.isHideBottomBarAvailable()) {
            // Menu items are addressed by their action ids. A null item view is skipped.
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

        // Action id 10 is the sound settings item that setupLayout adds.
        View sfxItem = menuView.getItemView(10);
        if (sfxItem != null) {
            ImageView sfxImage = (ImageView) sfxItem.findViewById(R.id.menu_item_image);
            if (sfxImage != null) {
                int profile = sharedPrefs.getInt("sfx_profile_current", 0);
                boolean autoSwitch = sharedPrefs.getBoolean("sfx_profile_auto_switch", false);
                // On Lollipop and later the image is tinted with the accent tint list, falling
                // back to a single fixed color. Ice Cream Sandwich up to KitKat use a color filter
                // instead. Turning auto switch off clears whichever of the two applies.
                if (autoSwitch) {
                    if (AndroidVersion.isLollipopOrLater()) {
                        ColorStateList tint = AccentColors.getButtonTint(this);
                        if (tint == null) {
                            tint = new ColorStateList(
                                    new int[][]{new int[0]},
                                    new int[]{0xFF0CB0C4});
                        }
                        sfxImage.setImageTintList(tint);
                    } else if (AndroidVersion.isIceCreamSandwichOrLater()) {
                        int[] ac = AccentColors.getAccentColors(this);
                        if (ac != null) {
                            sfxImage.setColorFilter(ac[0]);
                        } else {
                            sfxImage.setColorFilter(0xFF0CB0C4);
                        }
                    }
                } else {
                    if (AndroidVersion.isLollipopOrLater()) {
                        sfxImage.setImageTintList(null);
                    } else if (AndroidVersion.isIceCreamSandwichOrLater()) {
                        sfxImage.setColorFilter(null);
                    }
                }
                // Profiles 1 to 3 each have their own drawable. Any other value, including the
                // default 0, shows the speaker drawable.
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
     * those fields. Views checked for null here, the second volume bar and the lyrics back button, may
     * be missing from a layout variant. The others are assumed to exist.
     */
    private void bindViews() {
        setContentView(R.layout.media_playback);

        currentTimeText = (TextView) findViewById(R.id.playback_current_time);
        durationView = (TextView) findViewById(R.id.playback_duration);

        progressBar = (ProgressBar) findViewById(R.id.playback_seekbar);

        albumArtView = (ImageView) findViewById(R.id.album);

        albumArtBackView = (ImageView) findViewById(R.id.album_art_back);
        albumArtContainer = findViewById(R.id.album_art_container);
        // Touches on the art, the lyrics text and the controls area all go through handleTouch,
        // which feeds the multi-touch and gesture detectors. Returning true keeps the rest of each
        // touch stream coming to this listener.
        albumArtView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                handleTouch(v, ev);
                return true;
            }
        });

        artistView = (TextView) findViewById(R.id.album_name2);
        titleView = ((TextView) findViewById(R.id.album_name));
        albumView = (TextView) findViewById(R.id.artist_name);
        queuePositionText = (TextView) findViewById(R.id.album_text);
        // Long clicks on the title and artist views reach onLongClick, which starts a search for
        // the pressed name.
        artistView.setOnLongClickListener(this);
        titleView.setOnLongClickListener(this);
        // Selecting the album view lets its text scroll as a marquee. updateTrackInfo turns
        // selection off and back on around each title change.
        albumView.setSelected(true);
        rewindButton = (RepeatingImageButton) findViewById(R.id.rew);
        rewindButton.setOnClickListener(this);
        // A hold repeats every 500 ms and calls seekBy or scanForward with the repeat count. A
        // plain click goes through onClick instead.
        rewindButton.setOnRepeatListener(rewindListener, 500L);
        fastForwardButton = (RepeatingImageButton) findViewById(R.id.ffwd);
        fastForwardButton.setOnClickListener(this);
        fastForwardButton.setOnRepeatListener(forwardListener, 500L);
        playPauseButton = (ImageButton) findViewById(R.id.pause);
        playPauseButton.requestFocus();
        playPauseButton.setOnClickListener(this);

        playPauseButton.setOnLongClickListener(this);
        skipPrevButton = (RepeatingImageButton) findViewById(R.id.prev);

        // The previous and next buttons share the rewind and forward repeat listeners, so holding
        // them scans the same way.
        skipPrevButton.setOnRepeatListener(seekBackListener, 500L);
        skipPrevButton.setOnClickListener(this);
        skipNextButton = (RepeatingImageButton) findViewById(R.id.next);

        skipNextButton.setOnRepeatListener(seekForwardListener, 500L);
        skipNextButton.setOnClickListener(this);
        toolbarNextButton = (ImageButton) findViewById(R.id.next3);
        toolbarNextButton.setOnClickListener(this);
        toolbarPrevButton = (ImageButton) findViewById(R.id.next2);
        toolbarPrevButton.setOnClickListener(this);

        toolbarRepeatButton = (ImageButton) findViewById(R.id.repeat);
        toolbarRepeatButton.setOnClickListener(this);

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

        lyricsIcon = (ImageView) findViewById(R.id.lyrics_view);
        infoText = (TextView) findViewById(R.id.lyrics_info);

        // hide the search area if search is not supported
        if (FeatureFlags.isSearchDisabled() || !FeatureFlags.isSearchAvailable(getApplicationContext())) {
            findViewById(R.id.search_layout).setVisibility(View.GONE);
        }

        // using dpad instead of touchscreen
        dpadNavigation = (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD);

        repeatButton = (ImageButton) findViewById(R.id.controls_back);
        repeatButton.setOnClickListener(this);
        shuffleButton = (ImageButton) findViewById(R.id.controls_close);
        shuffleButton.setOnClickListener(this);

        // Only a SeekBar layout variant accepts drags; a plain ProgressBar only displays progress.
        if (progressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) progressBar;
            seeker.setOnSeekBarChangeListener(seekBarChangeListener);
        }
        // 1000 steps matches updateTimeDisplay, which sets position * 1000 / duration, and the
        // drag listener, which maps progress back to ms the same way.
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
        ViewTreeObserver vto = controlsView.getViewTreeObserver();
        // The listener removes itself on its first call. applyStatusBarLayout therefore runs once,
        // after the first layout, when view sizes are known.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                applyStatusBarLayout(false);
                controlsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        progressRow = findViewById(R.id.controls2);
        toolbarPanel = findViewById(R.id.controls3);
        podcastPanel = findViewById(R.id.controls4);

        progressPanel = findViewById(R.id.controls2_layout);
        bottomBackground = findViewById(R.id.bottom_bg);
        volumePanel = findViewById(R.id.controls5);

        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek);
        volumeSeekBar.setMax(100);
        altVolumeSeekBar = (SeekBar) findViewById(R.id.balance_seek);
        if (altVolumeSeekBar != null) {
            altVolumeSeekBar.setMax(100);
        }
        panBar = (SeekBar) findViewById(R.id.pan_seek);
        // The bar has 200 steps with 100 in the middle. The pan command sends progress minus 100,
        // so values run from -100 to 100 with 0 centered.
        panBar.setMax(200);
        panBar.setProgress(sharedPrefs.getInt("pan_value", 100));

        if (progressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) progressBar;
            // Setting each thumb offset to the bar's left padding keeps the thumb inside the
            // padded track.
            seeker.setThumbOffset(progressBar.getPaddingLeft());
        }
        volumeSeekBar.setThumbOffset(volumeSeekBar.getPaddingLeft());
        if (altVolumeSeekBar != null) {
            altVolumeSeekBar.setThumbOffset(altVolumeSeekBar.getPaddingLeft());
        }
        panBar.setThumbOffset(panBar.getPaddingLeft());
        // updateVolumeBars, a few lines below, reads the stream volume through this manager, so
        // the manager must be set first.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        lyricsButton = (ImageButton) findViewById(R.id.lyrics_show);

        lyricsBackButton = (ImageButton) findViewById(R.id.lyrics_back);
        // The flipper swaps between the art page and the lyrics page. The lyrics show and back
        // buttons both call showNext.
        viewFlipper = (JViewFlipper) findViewById(R.id.view_flipper);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

        lyricsButton.setOnClickListener(this);
        if (lyricsBackButton != null)
            lyricsBackButton.setOnClickListener(this);
        // The two volume bars and the balance bar report to the activity's own SeekBar callbacks,
        // which tell them apart by view id. The progress bar uses seekBarChangeListener instead.
        volumeSeekBar.setOnSeekBarChangeListener(this);
        if (altVolumeSeekBar != null) {
            altVolumeSeekBar.setOnSeekBarChangeListener(this);
        }
        updateVolumeBars(false);
        panBar.setOnSeekBarChangeListener(this);

        abRepeatButton = (ImageButton) findViewById(R.id.ab_repeat_button);
        abRepeatButton.setOnClickListener(this);
        abRepeatButton.setOnLongClickListener(this);
        slowSpeedButton = (ImageButton) findViewById(R.id.repeat_one_button);
        slowSpeedButton.setOnClickListener(this);
        slowSpeedButton.setOnLongClickListener(this);

        fastSpeedButton = (ImageButton) findViewById(R.id.lock_button);
        fastSpeedButton.setOnClickListener(this);
        fastSpeedButton.setOnLongClickListener(this);

        listButton = (ImageButton) findViewById(R.id.list_button);
        listButton.setOnClickListener(this);

        bottomBarLeft = findViewById(R.id.bottom_bar_left);
        bottomBarRight = findViewById(R.id.bottom_bar_right);

        setupActionBar(-1, false, -1);
        applyWindowSettings();
    }

    /**
     * speed_option is a percentage where 100 is normal. A value above 100 becomes the fast value
     * and sets isFastSpeed. A value below 100 becomes the slow value and sets isSlowSpeed. For
     * example, "150" sets fastSpeed to "150", isFastSpeed to true and isSlowSpeed to false.
     */
    private void loadSpeedSettings() {
        String speed = sharedPrefs.getString("speed_option", "100");
        fastSpeed = sharedPrefs.getString("speed_fast_option", "120");
        slowSpeed = sharedPrefs.getString("speed_slow_option", "80");
        // fall back to the defaults if any stored value is not a number
        try {
            Integer.valueOf(speed).intValue();
            Integer.valueOf(fastSpeed).intValue();
            Integer.valueOf(slowSpeed).intValue();
        } catch (Exception e) {
            speed = "100";
            fastSpeed = "120";
            slowSpeed = "80";
            prefsEditor.putString("speed_option", "100");
            prefsEditor.commit();
        }
        // For example, a speed of 80 becomes slowSpeed and sets isSlowSpeed. A speed of 100 clears
        // both flags and keeps the stored fast and slow presets.
        if (Integer.valueOf(speed).intValue() > 100) {
            fastSpeed = speed;
            isSlowSpeed = false;
            isFastSpeed = true;
        } else if (Integer.valueOf(speed).intValue() < 100) {
            slowSpeed = speed;
            isSlowSpeed = true;
            isFastSpeed = false;
        } else {
            isSlowSpeed = false;
            isFastSpeed = false;
        }
        // The playback service plays every track at the stored speed.
        sendCommand("Speed", Integer.valueOf(speed));
        applySpeedSettings();
    }

    /**
     * Opens the slow preset editor. Recording it as activeDialog makes its dismissal reload the
     * speed settings, so the new preset appears on the button.
     */
    private void showSlowSpeedDialog() {

        SpeedDialog sd = new SpeedDialog(this, 0);
        activeDialog = sd;
        sd.setOnDismissListener(this);
        sd.show();
    }

    /**
     * The same flow as the slow dialog, with mode 1 for the fast preset.
     */
    private void showFastSpeedDialog() {

        SpeedDialog sd = new SpeedDialog(this, 1);
        activeDialog = sd;
        sd.setOnDismissListener(this);
        sd.show();
    }

    /**
     * The hint toast appears on at most four speed button presses in total, counted in preferences
     * across launches.
     */
    private void showSpeedAdjustHint() {

        final int counter = sharedPrefs.getInt("SpeedAdjustMsgCounter", 0);
        if (counter < 4) {

            showToastMessage(getResources().getString(R.string.speed_adjust_message));
            prefsEditor.putInt("SpeedAdjustMsgCounter", counter + 1);
            prefsEditor.commit();
        }
    }

    /**
     * Only flips the lyrics view, going through the same purchase check as a tap.
     */
    private void initDefaults() {
        toggleLyrics();
    }

    /**
     * Opens the track browser on the now-playing list without tabs and slides it up from the
     * bottom.
     */
    private void openNowPlaying() {
        startActivity(new Intent("android.intent.action.EDIT").setClass(
                getApplicationContext(),
                com.selneria.jetaudio.TrackBrowserActivity.class).putExtra(
                "playlist", "nowplaying").putExtra("slide_up_animation", true)
                .putExtra("withtabs", false));
        overridePendingTransition(R.anim.activity_slide_up, 0);
    }

    /**
     * Only the flags and speed_option are reset. fastSpeed and slowSpeed keep
     * their last values, so the fast and slow labels still show them.
     */
    private void resetSpeed() {

        isSlowSpeed = false;
        isFastSpeed = false;

        prefsEditor.putString("speed_option", "100");
        prefsEditor.commit();

        sendCommand("Speed", 100);
        applySpeedSettings();
    }

    /**
     * normalSpeed is always "100", for which getRateIcon returns -1, so the middle argument
     * matches none of the drawables that updateSpeedLabels checks.
     */
    private void applySpeedSettings() {
        updateSpeedLabels(getRateIcon(slowSpeed, isSlowSpeed),
                getRateIcon(normalSpeed, false),
                getRateIcon(fastSpeed, isFastSpeed));
    }

    /**
     * Restarts playback for an auto-start request, switching repeat mode 0 to 2, then queues
     * message 11 to refresh the track info a minute later. A remote failure is ignored.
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

                // Message 11 calls updateTrackInfo(false), which refreshes the text without a new
                // artwork request.
                uiHandler.sendEmptyMessageDelayed(11, 60000L);
            }

        } catch (RemoteException e) {

        }
    }

    /**
     * Sends action 1 to JAlarmReceiver. onStop calls this every time the screen stops.
     */
    private void sendAlarmBroadcast() {

        final Intent intent = new Intent(this.getApplicationContext(),
                JAlarmReceiver.class);
        intent.putExtra("action", 1);
        this.sendBroadcast(intent);
    }

    /**
     * Offers hide and show for the progress bar. Picking a row saves the flag and broadcasts
     * HideControlsChange at once, so the screen changes while the dialog is still open. Cancel
     * writes back the starting flag if the pick changed it, and Done keeps the pick.
     */
    private void showHideProgressDialog() {
        final boolean hideProgress = sharedPrefs.getBoolean("playbackwindow_hide_progress_FLAG", false);

        final int initialChoice;
        if (hideProgress) {
            initialChoice = 0;
        } else {
            initialChoice = 1;
        }
        // Row 0 means hide and row 1 means show, the same order as the item list built below.
        dialogChoice = initialChoice;

        final String hideProgressText = getString(R.string.hide_progress_bar);
        final String showProgressText = getString(R.string.show_progress_bar);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setTitle(getString(R.string.progress_bar) + "?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (dialogChoice != initialChoice) {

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

                boolean hide = (which == 0);
                dialogChoice = which;

                sharedPrefs.edit()
                        .putBoolean("playbackwindow_hide_progress_FLAG", hide)
                        .commit();
                AppUtils.notifyChange(MediaPlaybackActivity.this, "HideControlsChange");

            }
        };

        dialogBuilder.setSingleChoiceItems(new String[]{hideProgressText,
                showProgressText}, initialChoice, listener);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The selection of slowSpeedButton follows the active slow icon, and fastSpeedButton follows the
     * active fast icon. A percentage label shows when either the off or the on variant is passed
     * and is hidden for any other icon. Each label view may be absent from the layout.
     */
    private void updateSpeedLabels(int slow, int speed, int fast) {
        final TextView fastText = (TextView) findViewById(R.id.fast_play_bps);
        final TextView slowText = (TextView) findViewById(R.id.slow_play_bps);

        if (slow == R.drawable.ic_jsfx_mono_on) {
            slowSpeedButton.setSelected(true);
        } else {
            slowSpeedButton.setSelected(false);
        }

        if (fast == R.drawable.ic_jsfx_speed_on) {
            fastSpeedButton.setSelected(true);
        } else {
            fastSpeedButton.setSelected(false);
        }
        if (fast == R.drawable.ic_jsfx_bgv_off
                || fast == R.drawable.ic_jsfx_speed_on) {
            if (fastText != null) {
                fastText.setVisibility(View.VISIBLE);
                // The label shows the preset percentage; for example, fastSpeed "120" gives
                // "120%".
                fastText.setText(Integer.valueOf(fastSpeed) + "%");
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
                slowText.setText(Integer.valueOf(slowSpeed) + "%");
            }
        } else {
            if (slowText != null) {
                slowText.setVisibility(View.INVISIBLE);

            }
        }

    }

    /**
     * Steps backwards. A negative delta is a single press: one jump of rew_time_value plus 2
     * seconds. Anything else is a hold: repeat counts 0 to 5 jump that far, counts 6 to 17 jump 20
     * s, and later counts jump 30 s. A count of -1 ends the hold.
     */
    private void seekBy(int repeatCount, long delta) {
        if (playbackService == null)
            return;
        try {
            // The stored value is 2 below the jump in seconds, so the default 8 gives 10 s, or
            // 10000 ms.
            int skipSec = sharedPrefs.getInt("rew_time_value", 8) + 2;
            int skipMs = skipSec * 1000;

            if (delta < 0) {

                // A single press seeks directly without touching pendingSeekPosition, and a result
                // below 0 is passed to the service as it is.
                playbackService.seek(playbackService.position() - skipMs);
                updateTimeDisplay();

            } else {
                if (repeatCount >= 0) {

                    isSeeking = true;
                    long step;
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
                        // Example: at 4000 ms with a 10 s step, newpos is -6000. The previous
                        // track is loaded, and since duration() now reports that track, the seek
                        // lands 10 s before its end.
                        playbackService.prev();
                        long dur = playbackService.duration();
                        newpos = dur + step;
                    }
                    playbackService.seek(newpos);

                    // pendingSeekPosition and isSeeking stay set for the whole hold and are
                    // cleared only by the terminating negative repeatCount below.
                    pendingSeekPosition = newpos;
                    showTimeOverlay(true, newpos);

                    updateTimeDisplay();

                } else {

                    // The count -1 call ends the hold. It clears the pending position, hides the
                    // overlay, and lets the normal position display resume.
                    pendingSeekPosition = -1;
                    isSeeking = false;
                    showTimeOverlay(false, 0);
                }

            }

        } catch (RemoteException ex) {
        }
    }



    /**
     * Queues the next time refresh after delay ms. Any refresh already queued is removed first, so
     * at most one message 1 is pending. Nothing is queued while the screen is stopped or a touch
     * seek is in progress.
     */
    private void scheduleProgressUpdate(long delay) {
        if (!isStopped && !isTouchSeeking) {

            Message msg = uiHandler.obtainMessage(1);
            uiHandler.removeMessages(1);

            uiHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Acts only on intents whose action is the start-playback action, compared ignoring case, and
     * whose autoplaybackstart extra is true.
     */
    private void handleAutoStart(Intent intent) {
        final boolean autoPlay = intent.getBooleanExtra("autoplaybackstart",
                false);

        String extraAction = intent.getAction();
        boolean isAutoPlay = autoPlay
                && (extraAction != null && extraAction
                .equalsIgnoreCase("com.selneria.jetaudio.start_playback"));

        if (isAutoPlay) {
            // Clearing the extra on the intent keeps a later pass over the same intent from
            // starting playback again. The stored timer time is set to -1.
            intent.putExtra("autoplaybackstart", false);
            AppUtils.putLong(getApplicationContext(), "com.selneria.jetaudio.timertime", -1L);

            // With a service present, message 10 is posted after 500 ms. Without one, only the
            // restartPending flag is set.
            if (playbackService != null) {
                uiHandler.sendEmptyMessageDelayed(10, 500L);
            } else {
                restartPending = true;
            }

        }
    }

    /**
     * Paints the bottom panel and the art container for the current themeMode and color style.
     * Modes 0, 1, 2 and 6 put a dimmed, optionally blurred bitmap under a tinted panel. Mode 3
     * draws a two-color gradient from the art. Mode 4 tints the toolbar and progress rows. Mode 5
     * uses the bitmap at full strength. Any other mode changes nothing, and an exception leaves
     * the views as painted so far.
     */
    private void applyThemeColors(Bitmap bitmap) {
        try {
            int defaultColor = PlayerColorStyle.defaultColor();
            int orientation = getResources().getConfiguration().orientation;
            boolean noArt = true;
            // noArt ends up false only when albumArtBitmap is usable and a bitmap was passed in;
            // every other combination, including a null bitmap, takes the no-art branches below.
            if (AppUtils.isUsable(albumArtBitmap) && bitmap != null) {
                noArt = false;
            }

            View panel = bottomPanel;
            View container = albumArtContainer;
            // Both views come from the layout; if either is null, nothing is painted.
            if (panel == null || container == null) {
                return;
            }

            if (themeMode == 0 || themeMode == 1 || themeMode == 2 || themeMode == 6) {
                int[] palette = null;
                int blurRadius;
                // Background modes 3, 4 and 5 blur with radius 4, 8 and 14. Without usable art the
                // radius drops to 0, so the flat fallback color is not blurred.
                if (backgroundMode == 3) {
                    blurRadius = 4;
                } else if (backgroundMode == 4) {
                    blurRadius = 8;
                } else if (backgroundMode == 5) {
                    blurRadius = 14;
                } else {
                    blurRadius = 0;
                }
                if (noArt) {
                    blurRadius = 0;
                }

                // Only the palette-based styles need colors taken from the album art
                if (albumArtBitmap != null && !noArt) {
                    // Palette rule: the palette is non-null wherever it is read below. It is
                    // extracted for color styles 2, 3, 7 and 8 when art exists, and without art it
                    // holds three copies of the default color. The other styles never read it.
                    if (PlayerColorStyle.styleIndex == 2 || PlayerColorStyle.styleIndex == 3
                            || PlayerColorStyle.styleIndex == 7 || PlayerColorStyle.styleIndex == 8) {
                        palette = PaletteExtractor.extractPalette(albumArtBitmap, 3);
                    }
                } else {
                    palette = new int[3];
                    for (int k = 0; k < palette.length; k++) {
                        palette[k] = defaultColor;
                    }
                }

                float artOpacity;
                // Opacity of the art layer: 0.8 in theme 0 and 0.6 in the others when a custom
                // picture is loaded, and 0.5 and 0.3 without one.
                if (backgroundBitmap != null) {
                    artOpacity = themeMode == 0 ? 0.6F + 0.2F : 0.6F;
                } else {
                    artOpacity = themeMode == 0 ? 0.3F + 0.2F : 0.3F;
                }

                // Dim starts at 0.5 on dark styles and 0.6 on light ones, plus 0.3 while blurring;
                // for example, a light style with blur dims by 0.9.
                float baseDim = 0.5F;
                if (!PlayerColorStyle.isDarkTheme()) {
                    baseDim = 0.6F;
                }
                float dimAmount = baseDim;
                if (blurRadius > 0) {
                    dimAmount = baseDim + 0.3F;
                }

                int color;
                switch (PlayerColorStyle.styleIndex) {
                    case 0:
                        color = noArt ? -13619152 : -1607454672;
                        if (themeMode == 0) {
                            color = -1607454672;
                        }
                        // Theme 6 passes the panel color through adjustAlpha with 0, and a blurred
                        // background passes it with -64. Every style in this block except 3 and 5
                        // repeats that step.
                        if (themeMode == 6) {
                            color = ColorUtils.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.applyBackgroundEffect(container, bitmap, dimAmount, artOpacity, blurRadius, (int[]) null, 0);
                        // Every style returns after painting, so the later theme blocks never run
                        // for these modes.
                        return;
                    case 1:
                        color = noArt ? -7303024 : -1601138544;
                        if (themeMode == 0) {
                            color = -1593835521;
                        }
                        if (themeMode == 6) {
                            color = ColorUtils.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.applyBackgroundEffect(container, bitmap, dimAmount, artOpacity, blurRadius, (int[]) null, 0);
                        return;
                    case 2:
                        // Style 2 derives the panel color from the first palette color. The mask
                        // keeps its RGB and forces the alpha byte to 0xA0, which is 160 of 255.
                        color = ColorUtils.blendWithGray(ColorUtils.adjustSaturation(
                                ColorUtils.darken(palette[0], themeMode == 0 ? 0.5F : 0.4F), 0.2F), 0.6F) & 0xffffff | 0xa0000000;
                        if (noArt) {
                            color = ColorUtils.withAlpha(color, 255);
                        }
                        if (themeMode == 6) {
                            color = ColorUtils.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.applyBackgroundEffect(container, bitmap, dimAmount, artOpacity, blurRadius, (int[]) null, 0);
                        return;
                    case 3:
                        panel.setBackgroundColor(0);
                        // Style 3 leaves the panel clear and passes the whole palette to the
                        // background effect.
                        this.applyBackgroundEffect(container, bitmap, dimAmount, artOpacity, blurRadius, palette, 0);
                        return;
                    case 4:
                        color = -1610612736;
                        if (themeMode == 6) {
                            color = ColorUtils.adjustAlpha(-1610612736, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils.adjustAlpha(-1610612736, -64);
                        }
                        panel.setBackgroundColor(color);
                        // Style 4 without a bitmap fills the container with a flat color and skips
                        // the effect.
                        if (bitmap == null) {
                            container.setBackgroundColor(-14671840);
                            return;
                        }
                        this.applyBackgroundEffect(container, bitmap, dimAmount, artOpacity, blurRadius, (int[]) null, 0);
                        return;
                    case 5:
                        panel.setBackgroundColor(0);
                        if (bitmap == null) {
                            container.setBackgroundColor(defaultColor);
                            return;
                        }
                        // Style 5 raises the art opacity by 0.1; for example, 0.6 becomes 0.7.
                        this.applyBackgroundEffect(container, bitmap, dimAmount, artOpacity + 0.1F, blurRadius, (int[]) null, 0);
                        return;
                    case 6:
                        color = themeMode == 0 ? -789516048 : -521080592;
                        if (noArt) {
                            color = ColorUtils.withAlpha(color, 255);
                        }
                        if (themeMode == 6) {
                            color = ColorUtils.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.applyBackgroundEffect(container, bitmap, dimAmount, 1.0F, blurRadius, (int[]) null, 0);
                        return;
                    case 7:
                        // Style 7 works like style 2 with stronger parameters and forces alpha
                        // 0xE0, which is 224 of 255.
                        color = ColorUtils.blendWithGray(ColorUtils.adjustSaturation(
                                ColorUtils.darken(palette[0], 0.9F), 0.9F), 0.05F) & 0xffffff | 0xe0000000;
                        if (noArt) {
                            color = ColorUtils.withAlpha(color, 255);
                        }
                        if (themeMode == 6) {
                            color = ColorUtils.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.applyBackgroundEffect(container, bitmap, dimAmount, 1.0F, blurRadius, (int[]) null, 0);
                        return;
                    case 8:
                        color = noArt ? -986896 : -1594822416;
                        if (themeMode == 6) {
                            color = ColorUtils.adjustAlpha(color, 0);
                        } else if (blurRadius > 0) {
                            color = ColorUtils.adjustAlpha(color, -64);
                        }
                        panel.setBackgroundColor(color);
                        this.applyBackgroundEffect(container, bitmap, dimAmount, 1.0F, blurRadius, palette, 0);
                        return;
                    default:
                        return;
                }
            }

            if (themeMode == 3) {
                panel.setBackgroundColor(0);
                // pick is 0 or 1 with about equal chance, so each call may choose a different
                // gradient recipe. Pick 0 samples one color with extractPaletteAt, and pick 1
                // takes the first two colors of a two-color palette.
                int pick = (int) (Math.random() * 2.0);
                int sampleMode = 2;
                // In landscape the sample is taken with mode 1 instead of 2.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    sampleMode = 1;
                }

                int primaryColor;
                int secondaryColor;
                int gradientMode;
                switch (PlayerColorStyle.styleIndex) {
                    case 1:
                        secondaryColor = -9408400;
                        gradientMode = 0;
                        primaryColor = -9408400;
                        break;
                    case 2:
                    case 3: {
                        int first;
                        int second;
                        // Without usable art, both gradient colors fall back to one fixed gray.
                        if (albumArtBitmap != null && !noArt) {
                            if (pick == 0) {
                                int base = ColorUtils.adjustSaturation(PaletteExtractor.extractPaletteAt(albumArtBitmap, 0.0F, sampleMode), 0.2F);
                                if (PlayerColorStyle.styleIndex == 2) {
                                    second = ColorUtils.darken(base, 0.5F);
                                    first = second;
                                } else {
                                    first = ColorUtils.darken(base, 0.6F);
                                    second = ColorUtils.adjustBrightness(first, -0.2F);
                                }
                            } else {
                                int[] colors = PaletteExtractor.extractPalette(albumArtBitmap, 2);
                                if (PlayerColorStyle.styleIndex == 2) {
                                    second = ColorUtils.darken(colors[0], 0.5F);
                                    first = second;
                                } else {
                                    first = ColorUtils.darken(colors[0], 0.6F);
                                    second = ColorUtils.darken(colors[1], 0.4F);
                                }
                            }
                        } else {
                            second = -12566464;
                            first = -12566464;
                        }
                        // Style 3 switches the gradient to mode 3; the other styles in this block
                        // draw mode 0.
                        gradientMode = 0;
                        primaryColor = first;
                        secondaryColor = second;
                        if (PlayerColorStyle.styleIndex == 3) {
                            gradientMode = 3;
                        }
                        break;
                    }
                    case 4:
                        secondaryColor = -14671840;
                        gradientMode = 0;
                        primaryColor = -14671840;
                        break;
                    case 5:
                        secondaryColor = PlayerColorStyle.accentColor();
                        gradientMode = 0;
                        primaryColor = secondaryColor;
                        break;
                    case 6:
                        secondaryColor = -986896;
                        gradientMode = 0;
                        primaryColor = -986896;
                        break;
                    case 7:
                    case 8: {
                        int first;
                        int second;
                        if (albumArtBitmap != null && !noArt) {
                            int lightSecond;
                            int lightFirst;
                            if (pick == 0) {
                                int base = ColorUtils.lighten(PaletteExtractor.extractPaletteAt(albumArtBitmap, 0.0F, sampleMode), 0.9F);
                                if (PlayerColorStyle.styleIndex == 7) {
                                    lightSecond = ColorUtils.adjustSaturation(base, 0.9F);
                                    lightFirst = lightSecond;
                                } else {
                                    lightFirst = ColorUtils.lighten(base, 0.9F);
                                    lightSecond = ColorUtils.adjustBrightness(lightFirst, -0.2F);
                                }
                            } else {
                                int[] colors = PaletteExtractor.extractPalette(albumArtBitmap, 2);
                                if (PlayerColorStyle.styleIndex == 7) {
                                    lightSecond = ColorUtils.lighten(colors[0], 0.9F);
                                    lightFirst = lightSecond;
                                } else {
                                    lightFirst = ColorUtils.lighten(colors[0], 0.9F);
                                    lightSecond = ColorUtils.lighten(colors[1], 0.9F);
                                }
                            }
                            first = ColorUtils.blendWithGray(lightFirst, 0.2F);
                            second = ColorUtils.blendWithGray(lightSecond, 0.2F);
                        } else {
                            second = -986896;
                            first = -986896;
                        }
                        gradientMode = 0;
                        primaryColor = first;
                        secondaryColor = second;
                        if (PlayerColorStyle.styleIndex == 3) {
                            gradientMode = 3;
                        }
                        break;
                    }
                    default:
                        secondaryColor = -12566464;
                        gradientMode = 0;
                        primaryColor = -12566464;
                        break;
                }

                // In portrait the gradient starts below the controls, and
                // also below the status bar when it is inset, e.g. 120 px of controls plus a 24 px
                // bar gives an offset of 144.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int controlsHeight = 0;
                    if (progressRow != null) {
                        controlsHeight = progressRow.getHeight();
                    }
                    int topOffset = controlsHeight;
                    if (isStatusBarInset()) {
                        topOffset = controlsHeight + statusBarHeight;
                    }
                    // Portrait also tints the progress panel with the primary color at alpha 192
                    // and records that color in controlsColor.
                    controlsColor = ColorUtils.withAlpha(primaryColor, 192);
                    progressPanel.setBackgroundColor(controlsColor);
                    AppUtils.applyArtBackground(this, container, albumArtBitmap, topOffset, primaryColor, secondaryColor, 0, gradientMode, PlayerColorStyle.accentColor());
                    return;
                }

                // Landscape leaves the progress panel as it is and resets controlsColor to 0.
                controlsColor = 0;
                int artWidth = 0;
                if (albumArtBitmap != null) {
                    int startTop = 0;
                    int endTop = 0;
                    View startView = findViewById(R.id.media_edge_start);
                    if (startView != null) {
                        startTop = startView.getTop();
                    }
                    View endView = findViewById(R.id.media_edge_end);
                    if (endView != null) {
                        endTop = endView.getTop();
                    }
                    // In landscape the art width is the lower of the two edge views' tops, capped
                    // at the art view's width. If albumArtBitmap is null or neither edge view is found,
                    // the width stays 0.
                    artWidth = Math.min(Math.max(startTop, endTop), albumArtView.getWidth());
                }
                AppUtils.applyArtBackground(this, container, albumArtBitmap, 0, primaryColor, secondaryColor, artWidth, gradientMode, PlayerColorStyle.accentColor());
                return;
            }

            if (themeMode == 4) {
                // Theme 4 passes an opacity argument of 1.0 in portrait and 0.5 in landscape,
                // together with a fill color chosen per style.
                float artScale = 1.0F;
                panel.setBackgroundColor(0);
                int[] palette;
                if (albumArtBitmap != null && !noArt) {
                    if (PlayerColorStyle.styleIndex != 2 && PlayerColorStyle.styleIndex != 3
                            && PlayerColorStyle.styleIndex != 7 && PlayerColorStyle.styleIndex != 8) {
                        palette = null;
                    } else {
                        palette = PaletteExtractor.extractPalette(albumArtBitmap, 3);
                    }
                } else {
                    palette = new int[3];
                    for (int k = 0; k < palette.length; k++) {
                        palette[k] = defaultColor;
                    }
                }

                int panelColor = 0;
                panel.setBackgroundColor(0);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    artScale = 0.5F;
                }

                switch (PlayerColorStyle.styleIndex) {
                    case 0:
                        panelColor = ColorUtils.withAlpha(-11513776, 128);
                        this.applyBackgroundEffect(container, bitmap, 0.6F, artScale, 0, (int[]) null, -12566464);
                        break;
                    case 1:
                        panelColor = ColorUtils.withAlpha(-8355712, 128);
                        this.applyBackgroundEffect(container, bitmap, 0.6F, artScale, 0, (int[]) null, -9408400);
                        break;
                    case 2:
                        panelColor = ColorUtils.withAlpha(ColorUtils.darken(ColorUtils.blendWithGray(palette[0], 0.3F), 0.5F), 128);
                        this.applyBackgroundEffect(container, bitmap, 0.6F, artScale, 0, (int[]) null, -12566464);
                        break;
                    case 3:
                        // Styles 3 and 8 choose one of the three palette colors at random, index 0
                        // to 2, so the tint can change on every call.
                        panelColor = ColorUtils.withAlpha(ColorUtils.darken(ColorUtils.blendWithGray(palette[(int) (Math.random() * 3.0)], 0.3F), 0.5F), 128);
                        this.applyBackgroundEffect(container, bitmap, 0.6F, artScale, 0, (int[]) null, -12566464);
                        break;
                    case 4:
                        panelColor = ColorUtils.withAlpha(-14671840, 128);
                        this.applyBackgroundEffect(container, bitmap, 0.6F, artScale, 0, (int[]) null, -14671840);
                        break;
                    case 5:
                        // Style 5 always uses opacity 0.5 with the accent color as fill, and
                        // leaves panelColor at 0.
                        this.applyBackgroundEffect(container, bitmap, 0.6F, 0.5F, 0, (int[]) null, PlayerColorStyle.accentColor());
                        panelColor = 0;
                        break;
                    case 6: {
                        int tint = ColorUtils.withAlpha(-4144960, 128);
                        this.applyBackgroundEffect(container, bitmap, 0.6F, artScale, 0, (int[]) null, noArt ? -986896 : -789516048);
                        panelColor = tint;
                        break;
                    }
                    case 7: {
                        int tint = ColorUtils.withAlpha(ColorUtils.blendWithGray(ColorUtils.lighten(palette[0], 0.8F), 0.3F), 128);
                        this.applyBackgroundEffect(container, bitmap, 0.6F, artScale, 0, (int[]) null, noArt ? -986896 : -789516048);
                        panelColor = tint;
                        break;
                    }
                    case 8: {
                        int tint = ColorUtils.withAlpha(ColorUtils.blendWithGray(ColorUtils.lighten(palette[(int) (Math.random() * 3.0)], 0.8F), 0.3F), 128);
                        this.applyBackgroundEffect(container, bitmap, 0.6F, artScale, 0, (int[]) null, noArt ? -986896 : -789516048);
                        panelColor = tint;
                        break;
                    }
                    default:
                        break;
                }

                // The same half-transparent tint covers the toolbar. Portrait also applies it to
                // both progress rows and both bottom bars, while landscape clears the progress
                // rows and tints only the right bar.
                toolbarPanel.setBackgroundColor(panelColor);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    progressPanel.setBackgroundColor(panelColor);
                    progressRow.setBackgroundColor(panelColor);
                    if (bottomBarLeft != null) {
                        bottomBarLeft.setBackgroundColor(panelColor);
                    }
                    if (bottomBarRight != null) {
                        bottomBarRight.setBackgroundColor(panelColor);
                    }
                    return;
                }
                progressPanel.setBackgroundColor(0);
                progressRow.setBackgroundColor(0);
                if (bottomBarRight != null) {
                    bottomBarRight.setBackgroundColor(panelColor);
                }
                return;
            }

            // Only theme 5 reaches the block below; any other mode returns here with nothing
            // painted.
            if (themeMode != 5) {
                return;
            }

            int[] palette = null;
            if (albumArtBitmap != null && !noArt) {
                if (PlayerColorStyle.styleIndex == 2 || PlayerColorStyle.styleIndex == 3
                        || PlayerColorStyle.styleIndex == 7 || PlayerColorStyle.styleIndex == 8) {
                    palette = PaletteExtractor.extractPalette(albumArtBitmap, 3);
                }
            } else {
                palette = new int[3];
                for (int k = 0; k < palette.length; k++) {
                    palette[k] = defaultColor;
                }
            }

            int color;
            switch (PlayerColorStyle.styleIndex) {
                case 0:
                    color = -1607454672;
                    // In theme 5 the panel keeps the semi-transparent color. The fill passed to
                    // the effect is the withAlpha 255 variant when there is no art.
                    panel.setBackgroundColor(-1607454672);
                    if (noArt) {
                        color = ColorUtils.withAlpha(-1607454672, 255);
                    }
                    this.applyBackgroundEffect(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                case 1:
                    color = -1601138544;
                    panel.setBackgroundColor(-1601138544);
                    if (noArt) {
                        color = ColorUtils.withAlpha(-1601138544, 255);
                    }
                    this.applyBackgroundEffect(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                case 2: {
                    int base = ColorUtils.blendWithGray(ColorUtils.adjustSaturation(ColorUtils.darken(palette[0], 0.4F), 0.2F), 0.6F) & 0xffffff | 0xa0000000;
                    panel.setBackgroundColor(base);
                    color = base;
                    if (noArt) {
                        color = ColorUtils.withAlpha(base, 255);
                    }
                    this.applyBackgroundEffect(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                }
                case 3:
                    panel.setBackgroundColor(0);
                    this.applyBackgroundEffect(container, bitmap, 1.0F, 1.0F, 0, palette, 65793);
                    return;
                case 4:
                    panel.setBackgroundColor(-1610612736);
                    if (bitmap == null) {
                        container.setBackgroundColor(-14671840);
                        return;
                    }
                    this.applyBackgroundEffect(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, 65793);
                    return;
                case 5:
                    panel.setBackgroundColor(0);
                    if (bitmap == null) {
                        container.setBackgroundColor(defaultColor);
                        return;
                    }
                    this.applyBackgroundEffect(container, bitmap, 0.5F, 0.5F, 0, (int[]) null, 65793);
                    return;
                case 6:
                    color = -1594822416;
                    panel.setBackgroundColor(-1594822416);
                    if (noArt) {
                        color = ColorUtils.withAlpha(-1594822416, 255);
                    }
                    this.applyBackgroundEffect(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                case 7: {
                    int base = ColorUtils.blendWithGray(ColorUtils.adjustSaturation(ColorUtils.darken(palette[0], 0.9F), 0.9F), 0.05F) & 0xffffff | 0xa0000000;
                    panel.setBackgroundColor(base);
                    color = base;
                    if (noArt) {
                        color = ColorUtils.withAlpha(base, 255);
                    }
                    this.applyBackgroundEffect(container, bitmap, 1.0F, 1.0F, 0, (int[]) null, color);
                    return;
                }
                case 8:
                    color = -1594822416;
                    panel.setBackgroundColor(-1594822416);
                    if (noArt) {
                        color = ColorUtils.withAlpha(-1594822416, 255);
                    }
                    this.applyBackgroundEffect(container, bitmap, 1.0F, 1.0F, 0, palette, color);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reorders the arguments for AppUtils.applyBackgroundEffect, which takes blur before dim and
	 * opacity. It also inserts a fixed 0 and appends the current effect style.
	 */
	private void applyBackgroundEffect(View view, Bitmap art,
			float dim, float opacity, int blur,
			int[] palette, int fill) {
		AppUtils.applyBackgroundEffect(this, view, art, blur,
				dim, opacity, 0, palette, fill,
				PlayerColorStyle.getEffectStyle());
	}

    /**
     * Colors the progress layer of a bar's layered drawable with color[0] in SRC_IN mode, or
     * clears its filter when given null. It casts to LayerDrawable and ClipDrawable, so a bar with
     * any other drawable structure throws ClassCastException.
     */
    private void tintProgressBar(ProgressBar progressBar, int[] color) {
        LayerDrawable layerDrawable = (LayerDrawable) progressBar
                .getProgressDrawable();
        ClipDrawable progressLayer = (ClipDrawable) layerDrawable
                .findDrawableByLayerId(android.R.id.progress);
        if (color != null)
            progressLayer.setColorFilter(color[0], PorterDuff.Mode.SRC_IN);
        else
            progressLayer.setColorFilter(null);
        progressBar.setProgressDrawable(layerDrawable);
    }


    /**
     * Shows or hides a time in infoText during seeks. Visibility is changed only when it differs,
     * and hiding uses INVISIBLE, so the view keeps its place in the layout.
     */
    private void showTimeOverlay(boolean on, long timeVal) {
		if (on) {
            if (infoText.getVisibility() != View.VISIBLE)
                infoText.setVisibility(View.VISIBLE);
            infoText.setText(TimeFormat.formatTime((int)timeVal, false));
		} else {
            if (infoText.getVisibility() == View.VISIBLE)
                infoText.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * The common touch entry for the art, lyrics and controls views. Multi-finger taps get the
	 * first chance, and the gesture detector sees the event only if they did not consume it. The
	 * end of the touch commits any seek that onScroll built up.
	 */
	private boolean handleTouch(View v, MotionEvent event) {

		// Recorded before the detectors run, because their tap callbacks read it to adjust
		// coordinates.
		touchedViewId = v.getId();

		// multi-touch gestures first
		boolean retval = multiTouchListener.handleTouchEvent(event,
				v.getId());

		// then the regular gesture detector
		if (!retval)
			retval = gestureDetector.onTouchEvent(event);

		// Check end of touch
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Apply the pending seek, if any
			if (isTouchSeeking) {
				try {
					// A touch seek that never moved far enough leaves pendingSeekPosition at -1,
					// so lifting the fingers seeks nothing.
					if (pendingSeekPosition >= 0) {
						playbackService.seek(pendingSeekPosition);
						showTimeOverlay(false, 0);
                        // Message 1 restarts the time refresh, which scheduleProgressUpdate had
                        // paused while isTouchSeeking was set.
                        uiHandler.sendEmptyMessage(1);

					}
				} catch (Exception ex) {
				}
				pendingSeekPosition = -1;
				isTouchSeeking = false;
			}
			// Leftover scroll is dropped at every touch end, whether or not a seek was in
			// progress.
			pendingScroll = 0.0f;
			break;
		}

		return retval;
	}

	/**
	 * Applies the three hide flags to the views. Hidden controls remove the toolbar. Compact mode
	 * removes the progress bar and both times in portrait but only the bottom background in
	 * landscape, and turning it off shows all four again.
	 */
	private void updateControlsVisibility() {
		int orientation = getResources().getConfiguration().orientation;

		if (controlsHidden)
            toolbarPanel.setVisibility(View.GONE);
		else
            toolbarPanel.setVisibility(View.VISIBLE);

		if (compactMode) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                progressBar.setVisibility(View.GONE);
                currentTimeText.setVisibility(View.GONE);
				durationView.setVisibility(View.GONE);
			} else {
				bottomBackground.setVisibility(View.GONE);
			}
		} else {
            progressBar.setVisibility(View.VISIBLE);
            currentTimeText.setVisibility(View.VISIBLE);
			durationView.setVisibility(View.VISIBLE);
            bottomBackground.setVisibility(View.VISIBLE);
		}

		// Some layouts lack this panel. It is shown exactly when volumeHidden is false.
		if (volumePanel != null) {
			if (!volumeHidden) {
				volumePanel.setVisibility(View.VISIBLE);
			} else {
				volumePanel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Restores whether lyrics were showing and adjusts the title sizes, since the landscape layout
	 * sizes its text by lyric visibility.
	 */
	private void loadLyricPreference() {
		lyricsVisible = sharedPrefs.getBoolean("LyricViewOnOff", false);
		updateLyricTextSizes();
	}

	/**
	 * Shows the lyrics view and fills it. Lyrics read from the playing file come first. If there
	 * are none, a web lookup through LyricsLoadTask may start; otherwise a not-found string is
	 * shown.
	 */
	private void loadLyrics() {

		if (null == playbackService)
			return;

		// should show on load and with toggle
		showLyrics(true, true);
		try {
			// The bytes are decoded with the charset chosen in settings. Every CR LF pair and
			// every lone CR then becomes LF, so "a\r\nb\rc" turns into "a\nb\nc".
			byte[] lyrics = AppUtils.readLyrics(playbackService.getPath());
			String lyric = "";
			if (lyrics != null)
				lyric = ArtistNameUtils.decodeBytes(lyrics, charset);

			lyric = lyric.replace("\r\n", "\n").replace("\r", "\n");

			if (lyric.isEmpty()) {

				// Cancelling an earlier lookup keeps its onPostExecute from running for a track
				// that is no longer playing.
				if (lyricsTask != null)
					lyricsTask.cancel(true);
				// The web lookup needs the lyric_search_cix_FLAG setting and a supported charset.
				// Debug builds skip the charset check.
				if ((FeatureFlags.isDebugMode() || AppUtils.isSupportedLyricCharset(charset))
						&& sharedPrefs.getBoolean("lyric_search_cix_FLAG",
								false)) {

					lyricsTask = new LyricsLoadTask(this,
							ArtistNameUtils.convert(playbackService.getTrackName(), charset),
							ArtistNameUtils.convert(playbackService.getArtistName(), charset),
							ArtistNameUtils.convert(playbackService.getAlbumName(), charset));

					// The text shown during the lookup is replaced when onPostExecute runs.
					lyricsTask.execute(new String[0]);
					lyricsText.setText(getString(2131165420));
					if (lyricsIcon != null) {
						lyricsIcon.setImageDrawable(getResources().getDrawable(
								2130838112));
						lyricsIcon.setVisibility(View.VISIBLE);
					}

				} else
					lyricsText.setText(getString(2131165659));
			} else {
				// File lyrics use the same size rule as web results: the stored size plus 10.
				lyricsText.setTextSize(sharedPrefs.getInt(
						"LyricFontSize", defaultLyricFontSize) + 10);

				lyricsText.setText(lyric);

				if (lyricsIcon == null)
					return;
				lyricsIcon.setImageDrawable(getResources().getDrawable(
						2130838113));
				lyricsIcon.setVisibility(View.VISIBLE);

			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Showing lyrics requires the lyrics unlocker purchase; without it a message appears and
     * nothing changes. Hiding is always allowed. The new state is saved as LyricViewOnOff and the
     * title sizes are adjusted to match.
     */
    private void toggleLyrics() {
		if (!lyricsVisible && !DeviceUtils.isLyricsUnlockerPurchased()) {
			AppUtils.showMessage(
					this,
					getString(2131165689)
			);
			return;
		}

		// lyricsVisible still holds the old state here and flips only after the view has been
		// shown or hidden.
		if (!lyricsVisible)
			loadLyrics();
		else {
			showLyrics(false, true);

		}
		lyricsVisible = !lyricsVisible;
		prefsEditor.putBoolean("LyricViewOnOff",
				lyricsVisible);
		prefsEditor.commit();
		updateLyricTextSizes();

	}

    /**
     * applies the selected control layout style
     */
    private void applyControlLayout() {

		// With no stored preference, both the podcast controls and the progress panel default to
		// shown.
		podcastControlsOn = sharedPrefs.getBoolean(
				"PodCastControlOnOff2", true);
		progressPanelOn = sharedPrefs.getBoolean(
				"Control2LayoutOnOff", true);
		// adjust for pod cast buttons state
		if (podcastControlsOn)
            podcastPanel.setVisibility(View.VISIBLE);
		else
            podcastPanel.setVisibility(View.GONE);

		int orientation = getResources().getConfiguration().orientation;

		// Landscape only sets the panel's visibility; art padding is computed for portrait only.
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {

			if (progressPanelOn)
                progressPanel.setVisibility(View.VISIBLE);

			else
                progressPanel.setVisibility(View.GONE);
			return;
		}

		int[] artSize = computeArtDimensions();

		// Both branches give the art and its back view the same padding from computeArtDimensions,
		// so only the panel's visibility differs.
		if (progressPanelOn) {

            albumArtView.setPadding(artSize[0], artSize[1],
                    artSize[2], artSize[3]);
            albumArtBackView.setPadding(artSize[0], artSize[1],
                    artSize[2], artSize[3]);
            progressPanel.setVisibility(View.VISIBLE);
		} else {

            progressPanel.setVisibility(View.GONE);

            albumArtView.setPadding(artSize[0], artSize[1],
                    artSize[2], artSize[3]);
            albumArtBackView.setPadding(artSize[0], artSize[1],
                    artSize[2], artSize[3]);

		}

	}

    /**
     * toggles the selected control layout style
     */
    private void toggleProgressPanel() {
		// Flips and saves Control2LayoutOnOff. Showing the panel plays an entry animation; hiding
		// it is immediate.
		progressPanelOn = (progressPanelOn) ? false : true;

		prefsEditor.putBoolean("Control2LayoutOnOff",
				progressPanelOn);
		prefsEditor.commit();

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			// Portrait recomputes the art padding, which depends on progressPanelOn inside
			// computeArtDimensions, so the flag has to flip first.
			int[] artPadding = computeArtDimensions();
			if (progressPanelOn) {
				albumArtView.setPadding(artPadding[0], artPadding[1],
						artPadding[2], artPadding[3]);
                albumArtBackView.setPadding(artPadding[0], artPadding[1],
                        artPadding[2], artPadding[3]);

				progressPanel.setVisibility(View.VISIBLE);

				progressPanel.startAnimation(AnimationUtils.loadAnimation(
						this, 2130968603));
			} else {

                progressPanel.setVisibility(View.GONE);

                albumArtView.setPadding(artPadding[0], artPadding[1],
						artPadding[2], artPadding[3]);
                albumArtBackView.setPadding(artPadding[0], artPadding[1],
                        artPadding[2], artPadding[3]);
			}
			return;
		}

		if (progressPanelOn) {
            progressPanel.setVisibility(View.VISIBLE);
            progressPanel.startAnimation(AnimationUtils.loadAnimation(
					this, 2130968603));

		} else {
            progressPanel.setVisibility(View.GONE);
		}

	}

    /**
     * toggles the display of the podcastPanel control bar.
     */
    private void togglePodcastControls() {
		// pod cast buttons not shown yet
		if (!podcastControlsOn) {

            podcastPanel.setVisibility(View.VISIBLE);

            podcastPanel.startAnimation(AnimationUtils.loadAnimation(
					this, 2130968596));
			podcastControlsOn = (podcastControlsOn) ? false : true;

		} else {

            podcastPanel.startAnimation(AnimationUtils.loadAnimation(
					this, 2130968602));

            podcastPanel.setVisibility(View.GONE);

			podcastControlsOn = (podcastControlsOn) ? false : true;
		}

		// The new state is saved so that applyControlLayout restores it the next time the screen
		// is built.
		prefsEditor.putBoolean("PodCastControlOnOff2",
				podcastControlsOn);
		prefsEditor.commit();
	}

    /**
     * Searches the web for the current title and artist, converted with the chosen charset. A
     * negative audio id, no bound service, or any other exception does nothing.
     */
    private void openTrackSearch() {
		try {

			String artist = ArtistNameUtils.convert(playbackService.getArtistName(), charset);
			String title = ArtistNameUtils.convert(playbackService.getTrackName(), charset);
			if (playbackService.getAudioId() < 0)
				return;
			AppUtils.searchWeb(this, title, artist);
		} catch (Exception e) {
		}
	}

    /**
     * Loads the picture background for painting under the UI.
     */
    private void loadBackgroundPicture() {
		if (backgroundMode != 2)
			return;
		String backgroundFile = sharedPrefs.getString(
				"playbackwindow_background_picture_path", "");
		try {
			File file = new File(backgroundFile);
			// A path that is not an existing file keeps whatever bitmap was loaded before.
			if (null == file || false == file.isFile())
				return;
			// The picture is decoded within a 500 by 500 bound.
			backgroundBitmap = BitmapEffects
					.decodeFile(backgroundFile, 500, 500, 1);
		} catch (Exception ex) {
			// file does not exist, inaccessible, etc.
		}
	}


    /**
     * Asks billing for owned items at most once every 604800 seconds (7 days), or on every start
     * in debug builds. The first call only stores the time. The stored time is renewed before the
     * billing check, so a build without billing still waits another week.
     */
    private void checkInventoryPeriodically() {
		Date date = new Date();
		long lastCheckTime = sharedPrefs.getLong(
				"InventoryLastCheckTime", -1);
		if (lastCheckTime <= 0) {
			sharedPrefs
					.edit()
					.putLong("InventoryLastCheckTime",
							date.getTime()).commit();
			return;
		}
		// Example: a check stored 8 days ago gives 691200 s, which is above 604800, so the check
		// proceeds.
		long elapsedTime = (date.getTime() - lastCheckTime) / 1000;

		if (!(FeatureFlags.isDebugMode() || elapsedTime > 604800)) // 7 days
			return;
		sharedPrefs
				.edit()
				.putLong("InventoryLastCheckTime",
						date.getTime()).commit();

		if (!FeatureFlags.isInAppBillingEnabled())
			return;

		setPurchaseEnabled(false);
		showProgress(false);
		registerInventoryListener((InventoryHelper.Listener) this);

	}

    /**
     * Each call flips the overlay: it is created and added when absent, and released and removed
     * when present. onStart and onStop each call this once, so the overlay exists while the screen
     * is started.
     */
    private void toggleOverlay() {
        LinearLayout adContainer = (LinearLayout) findViewById(2131755138);
        if(adController == null){
            adController = new OverlayView(this);
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adController);

        }else{
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
            adController.release();
            adController = null;
        }
	}


    /**
     * Posts the service's share text to Facebook. The default posting option "1", or any other
     * nonzero value, makes a status update. Option 0 makes a photo post of the current artwork
     * with the SELF audience.
     */
    private void postToFacebook() {
		String message = "";

		try {
			// On a remote failure the message stays empty and the post still goes out.
			message = playbackService.getShareText();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		FacebookPrivacy privacy = new FacebookPrivacy.Builder().setAudience(
				FacebookPrivacy.Audience.SELF).build();

		int postingOption = Integer.valueOf(sharedPrefs.getString(
				"facebook_posting_options", "1"));

		if (postingOption != 0) {// status update
			FacebookStatusPost fb = new FacebookStatusPost.Builder().setMessage(message)
					.build();

			facebookApi.postStatus(fb, coverCallback);
		} else {
			// photo post with the current cover image
			FacebookPhotoPost fbPhoto = new FacebookPhotoPost.Builder()
					.setBitmap(albumArtBitmap).setMessage(message).setPrivacy(privacy).build();

			facebookApi.postPhoto(fbPhoto, false, coverCallback);

		}
		facebookPosting = false;
	}

	/**
	 * Shows an indeterminate progress dialog titled Facebook. dismissFacebookProgress closes the
	 * last one shown.
	 */
	private void showFacebookProgress() {
		progressDialog = ProgressDialog.show(this, "Facebook",
				getString(2131165447), true);
	}

	private void dismissFacebookProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	private void updateLyricTextSizes() {
		// Base sizes are captured on first use, before any scaling, so the x1.3 enlargement never
		// compounds across calls.
		if (baseTitleSize == 0) {
			baseTitleSize = titleView.getTextSize();
			baseArtistSize = artistView.getTextSize();
			baseAlbumSize = albumView.getTextSize();
			basePositionSize = queuePositionText.getTextSize();

		}
		try {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				final View t = findViewById(R.id.landscape_art_and_lyrics);
				if (t == null)
					return;
				LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) t
						.getLayoutParams();
				// In landscape, themes other than 4, 5 and 6, or visible lyrics, keep the
				// art/lyrics panel at weight 0.8 with base text sizes. Otherwise the panel
				// collapses to weight 0 and the text grows, e.g. a 20px title becomes 26px (×1.3),
				// while the position view grows ×1.2.
				if (!(themeMode == 6
						|| themeMode == 4 || themeMode == 5) || lyricsVisible) {
					pp.weight = 0.80f;
					t.setLayoutParams(pp);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							baseTitleSize);
					artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							baseArtistSize);
					albumView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							baseAlbumSize);
					queuePositionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							basePositionSize);
					return;

				}

				pp.weight = 0.0f;
				t.setLayoutParams(pp);

				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						baseTitleSize * 1.3f);
				artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						baseArtistSize * 1.3f);
				albumView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						baseAlbumSize * 1.3f);
				queuePositionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						basePositionSize * 1.2f);

				return;

			}

			// In portrait, a layout without that view ends the method here.
			if (landscapeLyricsView == null)
				return;

			// In portrait, the view is shown only for themes 5 and 6 with lyrics hidden, and is
			// made INVISIBLE in every other case.
			if (!(themeMode == 6 || themeMode == 5)
					|| lyricsVisible) {
				landscapeLyricsView.setVisibility(View.INVISIBLE);
				return;
			}

			landscapeLyricsView.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
		}
	}

	/**
	 * Hands a stored voice query to the service. The query is cleared only after the service call
	 * returns normally, so without a bound service it waits until restorePlaybackState runs this
	 * again.
	 */
	private void runPendingVoiceQuery() {
		if (null == pendingVoiceQuery)
			return;
		final String query = pendingVoiceQuery
				.getString(SearchManager.QUERY);
		AppLog.log("AUTO: voice search query = " + query);

		try {
			if (null != playbackService) {
				playbackService.playFromSearch(query, pendingVoiceQuery);
				pendingVoiceQuery = null;
			}
		} catch (Exception ex) {
		}
	}

    /**
     * The same pattern as showHideProgressDialog, for the hide-controls flag. Row 0 saves true and
     * row 1 saves false, each pick takes effect at once through HideControlsChange, and Cancel
     * writes back the starting flag if the pick differs.
     */
    private void showHideControlsDialog() {
		boolean flag = sharedPrefs.getBoolean(
				"playbackwindow_hide_controls_FLAG", false);
		int selectedItem = (flag) ? 0 : 1;
		// dialogChoice is shared by every option dialog, so only one of them should be open
		// at a time.
		dialogChoice = selectedItem;

		final int optValue = selectedItem;

		String alwaysHide = getString(2131166031);
		String dependOnMode = getString(2131165658);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(2131165731) + "?")
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revert to the original choice
								if (dialogChoice != optValue) {

									sharedPrefs
											.edit()
											.putBoolean(
													"playbackwindow_hide_controls_FLAG",
													flag).commit();
                                    AppUtils.notifyChange(MediaPlaybackActivity.this,
											"HideControlsChange");
								}
							}
						})
				.setPositiveButton(2131165684,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// closes dialog

							}
						});

		DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				boolean customFlag = false;

				if (which == 0) {
					customFlag = true;
				}
				dialogChoice = which;
				sharedPrefs.edit()
						.putBoolean("playbackwindow_hide_controls_FLAG", customFlag)
						.commit();
				AppUtils.notifyChange(
						MediaPlaybackActivity.this, "HideControlsChange");
			}
		};
		builder.setSingleChoiceItems(
				new String[] { alwaysHide, dependOnMode }, selectedItem,
				choiceListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The same dialog for the volume panel flag. That flag defaults to true, so with nothing
	 * stored, row 0 starts selected.
	 */
	private void showHideVolumeDialog() {
		boolean flag = sharedPrefs
				.getBoolean("playbackwindow_hide_volume_FLAG", true);
		int selectedItem = (flag) ? 0 : 1;
		dialogChoice = selectedItem;

		final int optValue = selectedItem;

		String alwaysHide = getString(2131166031);
		String dependOnMode = getString(2131165658);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(2131166063) + "?")
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revert to the original choice
								if (dialogChoice != optValue) {

									sharedPrefs
											.edit()
											.putBoolean(
													"playbackwindow_hide_volume_FLAG",
													flag).commit();
                                    AppUtils.notifyChange(MediaPlaybackActivity.this,
											"HideControlsChange");
								}
							}
						})
				.setPositiveButton(2131165684,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// closes dialog

							}
						});

		DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				boolean customFlag = false;

				if (which == 0) {
					customFlag = true;
				}
				dialogChoice = which;
				sharedPrefs.edit()
						.putBoolean("playbackwindow_hide_volume_FLAG", customFlag)
						.commit();
				AppUtils.notifyChange(
						MediaPlaybackActivity.this, "HideControlsChange");
			}
		};
		builder.setSingleChoiceItems(
				new String[] { alwaysHide, dependOnMode }, selectedItem,
				choiceListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Picks an accent color by index. Each pick is saved as player_accent_color and broadcast as
	 * PlayerAccentColorChange, whose handler sets AccentColors.colorMode and retints the controls.
	 * Cancel restores the starting index if the pick changed it.
	 */
	private void showAccentColorDialog() {
		int selection = AccentColors.colorMode;
		dialogChoice = selection;

		final int optValue = selection;
		final int thisIndex = selection;

		final String[] listItems = AppUtils.getAccentColorNames(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131165346)
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revert to the original choice
								if (dialogChoice != optValue) {
									prefsEditor.putString("player_accent_color",
											Integer.toString(thisIndex))
											.commit();
									AppUtils.sendSettingChangedWithValue(MediaPlaybackActivity.this,
											"PlayerAccentColorChange", "mode",
											optValue);
								}
							}
						})
				.setPositiveButton(2131165684,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// closes dialog

							}
						});

		DialogInterface.OnClickListener colorListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialogChoice = which;

				prefsEditor.putString("player_accent_color",
						Integer.toString(which)).commit();
				AppUtils.sendSettingChangedWithValue(MediaPlaybackActivity.this,
						"PlayerAccentColorChange", "mode", which);

			}
		};
		builder.setSingleChoiceItems(listItems, selection, colorListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Unlike the other option dialogs, picking a color style here only records it. Done saves it
	 * as playbackwindow_background_preferences and broadcasts PlayerThemeChange, and Cancel
	 * changes nothing.
	 */
	private void showThemeDialog() {
		int selection = PlayerColorStyle.styleIndex;
		dialogChoice = selection;

		final int optValue = selection;

		final String[] listItems = AppUtils.getThemeNames(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131165725)
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// closes dialog

							}
						})
				.setPositiveButton(2131165684,
						new DialogInterface.OnClickListener() {
							// Nothing is saved or sent when the user ends on the style the dialog
							// opened with.
							public void onClick(DialogInterface dialog, int which) {
								// apply the new choice
								if (dialogChoice != optValue) {
									prefsEditor
											.putString(
													"playbackwindow_background_preferences",
													Integer.toString(dialogChoice))
											.commit();
									AppUtils.sendSettingChangedWithValue(MediaPlaybackActivity.this,
											"PlayerThemeChange", "theme",
											dialogChoice);
								}

							}
						});

		DialogInterface.OnClickListener colorListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialogChoice = which;

			}
		};
		builder.setSingleChoiceItems(listItems, selection, colorListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Picks the album art mode. Each pick is saved to player_theme_preferences2 and broadcast as
     * PlayerAlbumartModeChange, which sets themeMode and repaints. Cancel restores the starting
     * mode.
     */
    private void showAlbumArtModeDialog() {
		int selection = themeMode;
		dialogChoice = selection;

		final int optValue = selection;

		final String[] listItems = AppUtils.getAlbumArtModeNames(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131165313)
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revert to the original choice
								if (dialogChoice != optValue) {

									prefsEditor
											.putString(
													"player_theme_preferences2",
													Integer.toString(optValue))
											.commit();
									AppUtils.sendSettingChangedWithValue(MediaPlaybackActivity.this,
											"PlayerAlbumartModeChange", "mode",
											optValue);
								}
							}
						})
				.setPositiveButton(2131165684,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// closes dialog

							}
						});

		DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialogChoice = which;
				prefsEditor.putString("player_theme_preferences2",
						Integer.toString(which)).commit();
				AppUtils.sendSettingChangedWithValue(MediaPlaybackActivity.this,
						"PlayerAlbumartModeChange", "mode", which);

			}
		};
		builder.setSingleChoiceItems(listItems, selection, choiceListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Picks the background mode, with the same live-pick and Cancel-restore flow. The broadcast
     * handler loads the picture for mode 2 and drops it for any other mode.
     */
    private void showBackgroundModeDialog() {
        final int startMode = backgroundMode;
        // dialogChoice tracks the current choice in the dialog so Cancel can tell whether
        // anything changed.
        dialogChoice = startMode;
        String[] modeNames = AppUtils.getBackgroundModeNames(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131165723)
                .setNegativeButton(2131165364, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the mode that was active when the dialog opened
                        if (dialogChoice != startMode) {
                            prefsEditor.putString(
                                    "playbackwindow_background_picture_preferences2",
                                    Integer.toString(startMode)).commit();
                            AppUtils.sendSettingChangedWithValue(MediaPlaybackActivity.this,
                                    "PlayerBackgroundModeChange", "mode",
                                    startMode);
                            return;
                        }
                    }
                })
                .setSingleChoiceItems(modeNames, startMode, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialogChoice = which;
                                        prefsEditor.putString(
                                                "playbackwindow_background_picture_preferences2",
                                                Integer.toString(which)).commit();
                                        AppUtils.sendSettingChangedWithValue(
                                                MediaPlaybackActivity.this,
                                                "PlayerBackgroundModeChange",
                                                "mode", which);
                                    }
                                })
                .setPositiveButton(2131165684, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only while dpadNavigation is set and rewind, fast forward or play/pause holds focus.
     */
    private boolean isControlFocused() {
        if (dpadNavigation
                && (rewindButton.isFocused()
                || fastForwardButton.isFocused() || playPauseButton
                .isFocused()))
            return true;
        return false;
    }

    /**
     * Toggles pause and refreshes the button and time at once, rather than waiting for the state
     * broadcast. A remote failure does nothing.
     */
    private void togglePlayPause() {
        try {
            if (playbackService != null) {
                playbackService.togglePause();
                updatePlayPauseButton();
                updateTimeDisplay();

                if (FeatureFlags.isDebugMode()) {
                    showToastMessage("This version is debug build");
                }
            }
        } catch (RemoteException localRemoteException) {
            return;
        }
    }

    /**
     * Skips ahead. With the art animation setting on, only the text is refreshed and the slide
     * direction is set to 1; the artwork request comes from updateTrackInfo(true) when the
     * metadata broadcast reaches the screen receiver, and animateAlbumArtChange then slides the
     * new art in. With animation off, the artwork is requested here directly.
     */
    private void nextTrack() {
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
                if (!FeatureFlags.isDebugMode())
                    return;
                showToastMessage("This version is debug build");
                return;
            } catch (RemoteException localRemoteException) {
            }
        }
    }

    /**
     * Shows three icons for three A-B states: start set but no end, both set, and neither set (or
     * only an end). A value of 0 or less counts as unset.
     */
    private void updateAbRepeatButton() {
        if (playbackService == null)
            return;
        try {
            long abStart = playbackService.getAbStart();
            long abEnd = playbackService.getAbEnd();
            if ((abStart > 0) && (abEnd <= 0)) {
                abRepeatButton.setImageResource(2130838236);
            } else if ((abStart > 0) && (abEnd > 0)) {
                abRepeatButton.setImageResource(2130838237);
            } else {
                abRepeatButton.setImageResource(2130838238);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cycles A-B repeat. The first press sets A 300 ms before the current position, but not below
     * 0, so 65000 gives 64700. The second press sets B 300 ms before the current position, but not
     * before A, starts the repeat and jumps to A. A third press clears both points.
     */
    private void onAbRepeatClicked() {
        if (playbackService == null)
            return;
        try {
            long abStart = playbackService.getAbStart();
            long abEnd = playbackService.getAbEnd();
            if ((abStart <= 0) && (abEnd <= 0)) {
                long current = playbackService.position();
                long target = Math.max(0, current - 300);
                playbackService.setAbStart(target);
                updateAbRepeatButton();
            } else if ((abStart > 0) && (abEnd <= 0)) {
                long current = playbackService.position();
                playbackService.startAbRepeat();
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

    /**
     * Toggles shuffle in the service and reads the mode back. Modes 1 and 0 get a toast; any other
     * mode only updates the button.
     */
    private void onShuffleClicked() {
        if (playbackService == null)
            return;
        try {
            playbackService.toggleShuffle();
            int shuffle = playbackService.getShuffleMode();
            if (shuffle == 1) {
                showToast(2131165912);
            } else if (shuffle == 0) {
                showToast(2131165911);
            }
            updateShuffleButton();
        } catch (RemoteException e) {
        }
    }

    /**
     * Advances the service's repeat mode and names the new mode in a toast. Modes 2, 1 and 3 have
     * their own messages, and any other value gets a fourth.
     */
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
        } catch (RemoteException e) {
        }
    }

    /**
     * Plays a file opened from another app. The intent's Uri becomes a path according to its
     * scheme, and the path is looked up in the media store. On legacy storage a failed lookup
     * retries with the /sdcard and /mnt/sdcard prefixes mapped onto the external storage path, and
     * a file that is still unknown is scanned first. An empty Uri or a FileIndex of -1 skips
     * everything.
     */
    private void startPlaybackFromIntent() {
        scanPending = false;
        AppLog.log("FILE: startPlayback 1");

        Intent intent = getIntent();
        Uri filename = intent.getData();
        int curpos = intent.getIntExtra("FileIndex", 1);
        if (filename != null && filename.toString().length() > 0 && curpos != -1) {
            final String path;
            String scheme = filename.getScheme();
            AppLog.log("FILE: Scheme: " + scheme);
            // file Uris give their path, content Uris are resolved through AppUtils, and any other
            // Uri is used as its full string.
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
                    // The parent folder is canonicalized, so a folder reached through a link is
                    // written as its real location before the prefix checks.
                    String fileParentFolder = fileFullPath.getParentFile().getCanonicalPath();
                    String externalGuess = new File(fileParentFolder, fileFullPath.getName()).getPath();
                    AppLog.log("FILE: Try to find at: " + externalGuess);
                    // Example: with an external path of /storage/emulated/0, /sdcard/Music/a.mp3
                    // becomes /storage/emulated/0/Music/a.mp3. It is looked up again only if that
                    // file exists.
                    if (externalGuess.startsWith(checkPath)) {
                        externalGuess = ArtistNameUtils.replacePrefix(externalGuess, checkPath, external);
                    } else if (externalGuess.startsWith("/sdcard/")) {
                        externalGuess = ArtistNameUtils.replacePrefix(externalGuess, "/sdcard", external);
                    } else if (externalGuess.startsWith("/mnt/sdcard/")) {
                        externalGuess = ArtistNameUtils.replacePrefix(externalGuess, "/mnt/sdcard", external);
                    }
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
                    // scanPending stays true until the scan callback runs.
                    scanPending = true;
                    MediaScannerConnection.OnScanCompletedListener fileScanListener = new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String scannedPath, Uri uri) {
                            scanPending = false;
                            long mSongId = AppUtils.getSongIdForPath(MediaPlaybackActivity.this, path);
                            AppLog.log("FILE: Scan Done: " + mSongId);
                            if (mSongId > 0) {
                                AppUtils.playAll(MediaPlaybackActivity.this, new long[]{
                                        mSongId
                                }, 0, false);
                            } else {
                                // A scan that still yields no song closes the screen, since there
                                // is nothing to play.
                                finish();
                                AppLog.log("FILE: Finish (scanDone) - no music found");
                            }
                        }
                    };
                    // The callback runs when the scan finishes. Until then scanPending keeps
                    // updateTrackInfo from closing the screen.
                    MediaScannerConnection.scanFile(this, new String[]{
                            path
                    }, null, fileScanListener);
                } else {
                    AppLog.log("FILE: Valid SongID");
                    AppUtils.playAll(this, new long[]{
                            mSongId
                    }, 0, false);
                }
                // Replacing the intent drops its data, so a later call finds no Uri and does not
                // start the same file again.
                setIntent(new Intent());

            } catch (Exception e) {
                // A failure, such as a path with no parent folder, also replaces the intent, so
                // the same data is not tried again.
                setIntent(new Intent());
            }
        }
    }

    /**
     * Order matters: the pending voice query runs first, then the intent's file, then a restart if
     * restartPending was set, then track info and the first scheduled time refresh.
     */
    private void restorePlaybackState() {
        if (playbackService == null)
            return;
        runPendingVoiceQuery();
        startPlaybackFromIntent();
        if (restartPending) {
            restartPending = false;
            restartPlayback();
        }
        updateTrackInfo(true);
        long next = updateTimeDisplay();
        scheduleProgressUpdate(next);
        coverShown = (DeviceUtils.isUnlocked());
        updateMuteButtons(true, false);
    }

    private void updateRepeatButton() {
        if (playbackService == null)
            return;
        try {
            if (sharedPrefs.getBoolean("use_new_button", true)) {
                boolean tabletButtons = usesTabletButtons();
                int mode = playbackService.getRepeatMode();
                int skinId = tabletButtons ? 0 : 1;
                // Icons come from a table indexed first by skin (0 when usesTabletButtons returns
                // true, else 1), then by repeat mode, so the mode must be a valid index.
                repeatButton.setBackgroundResource(AppUtils.repeatIcons[skinId][mode]);
            } else {
                // The older button set maps modes 1, 2 and 3 to their own backgrounds and every
                // other value to a fourth.
                switch (playbackService.getRepeatMode()) {
                    case 1:
                        repeatButton.setBackgroundResource(2130838372);
                        break;
                    case 2:
                        repeatButton.setBackgroundResource(2130838370);
                        break;
                    case 3:
                        repeatButton.setBackgroundResource(2130838373);
                        break;
                    default:
                        repeatButton.setBackgroundResource(2130838371);
                        break;
                }
            }
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * Uses the same two button sets as the repeat button. In the older set, mode 0 has one
     * background and every other mode shares a second.
     */
    private void updateShuffleButton() {
        if (playbackService == null)
            return;
        try {
            if (sharedPrefs.getBoolean("use_new_button", true)) {
                int skinId = usesTabletButtons() ? 0 : 1;
                int mode = playbackService.getShuffleMode();
                // Like repeatIcons, shuffleIcons is indexed first by skin and then by mode, so the
                // mode must be a valid index.
                shuffleButton.setBackgroundResource(AppUtils.shuffleIcons[skinId][mode]);
            } else {
                switch (playbackService.getShuffleMode()) {
                    case 0:
                        shuffleButton.setBackgroundResource(2130838374);
                        break;
                    case 2:
                        shuffleButton.setBackgroundResource(2130838375);
                        break;
                    default:
                        shuffleButton.setBackgroundResource(2130838375);
                        break;
                }
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Selected means not playing; updatePlayMenuIcon reads the same selected state for the menu
     * icon. A remote failure leaves the button as it is.
     */
    private void updatePlayPauseButton() {

        if (playbackService == null)
            return;
        try {
            boolean isPlaying = playbackService.isPlaying();
            int state = playbackService.getState();
            // The preparing state leaves the button as it is.
            if (state == PlaybackService.STATE_PREPARING)
                return;
            if (isPlaying) {
                playPauseButton.setSelected(false);
            } else {
                playPauseButton.setSelected(true);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Draws the current and remaining time and the progress bar, and returns the delay in ms until
     * the next refresh, which message 1 uses to reschedule itself. With no service, or after a
     * remote failure, it returns 500.
     */
    private long updateTimeDisplay() {
        long millisleft;
        long nowTime;
        if (playbackService == null) return 500L;
        try {
            if (remainingGapMs >= 0) {
                // counting down the gap before the next track starts
                this.currentTimeText.setText(TimeFormat.formatTime((int) remainingGapMs * -1, false));
                // The gap shows as a negative time, with a zero duration and an empty bar. In full
                // layouts the time blinks by toggling its visibility every 500 ms, unless the
                // service is stopped.
                trackDuration = 0;
                durationView.setText(TimeFormat.formatTime(0, false));
                progressBar.setProgress(0);
                if (!compactMode) {
                    if (isTouchSeeking) {
                        this.currentTimeText.setVisibility(View.VISIBLE);
                    } else if (playbackService.getState() == PlaybackService.STATE_STOPPED) {
                        return 500L;
                    } else {
                        this.currentTimeText.setVisibility(
                                this.currentTimeText.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    }
                }
                return 500L;
            }
            // A pending seek target from a hold, drag or touch scroll is shown in place of the
            // real position.
            millisleft = pendingSeekPosition >= 0 ? pendingSeekPosition : playbackService.position();
            // The time to the next whole second; for example, 655 ms at 12345 ms. A playing
            // display therefore updates just as the seconds digit changes.
            long everySecondLong = 1000L - (millisleft % 1000L);
            if ((millisleft >= 0) && (trackDuration > 0)) {
                this.currentTimeText.setText(TimeFormat.formatTime((int) millisleft, false));
                this.currentTimeText.setContentDescription(getResources().getText(2131165529) + String.valueOf(this.currentTimeText.getText()));
                // The right-hand time is position minus duration, a negative remaining time; for
                // example, -90000 ms at 90000 of 180000.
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
                        if (isTouchSeeking) {
                            this.currentTimeText.setVisibility(View.VISIBLE);
                        } else if (playbackService.getState() == PlaybackService.STATE_STOPPED) {
                            millisleft = 500L;
                        } else {
                            // blink the position while paused
                            this.currentTimeText.setVisibility(
                                    this.currentTimeText.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                            millisleft = 500L;
                        }
                    }
                }
                // The position scaled to the bar's 0 to 1000 range: 90000 of 180000 gives 500.
                nowTime = (nowTime * 1000L) / trackDuration;
                progressBar.setProgress((int) nowTime);
                nowTime = millisleft;
            } else {
                // An unknown duration or a negative position shows placeholder dashes and retries
                // at the next second boundary.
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

    /**
     * Chooses which bitmap sits under the UI: the album art for background modes 1, 3, 4 and 5,
     * the custom picture for mode 2, and none otherwise.
     */
    private void updateBackground() {
        if (backgroundMode == 1 ||
                backgroundMode == 3 ||
                backgroundMode == 4 || backgroundMode == 5) {
            applyThemeColors(this.albumArtBitmap);
        } else if (backgroundMode == 2) {
            applyThemeColors(this.backgroundBitmap);
        } else {
            applyThemeColors((Bitmap) null);
        }
    }

    /**
     * Returns {width, height, width, fullHeight} in pixels. Theme 2 uses its own sizes. In
     * portrait it takes autoSize wide and fullHeight high, less the base size while
     * progressPanelOn; in landscape it is a fullHeight square. Other themes start from a square
     * of the base size.
     */
    private int[] computeArtDimensions() {
        int baseSize = getResources().getDimensionPixelSize(2131361808);
        int height = baseSize;
        int width = baseSize;
        int fullHeight = baseSize;

        if (themeMode == 2) {
            int autoSize = getResources().getDimensionPixelSize(2131361807);
            fullHeight = getResources().getDimensionPixelSize(2131361806);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = autoSize;
                height = fullHeight;
                if (progressPanelOn) {
                    height -= baseSize;
                }
            } else {
                width = fullHeight;
                height = fullHeight;
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && progressPanelOn) {

            height -= height;
        }

        return new int[]{
                width, height, width, fullHeight
        };
    }

    /**
     * Puts newly delivered artwork on screen. With the animation setting on and a direction set by
     * next or previous, the old image stays on a back view while the new one slides in from the
     * side that matches the direction. Otherwise the art and background are simply replaced. Theme
     * 6 never shows art in the image view and only repaints the background.
     */
    private void animateAlbumArtChange() {
        Bitmap oldbitmap;
        View oldArtView;
        View newArtView;
        if (sharedPrefs.getBoolean("playbackwindow_albumart_animation_FLAG", true) == true
                && artAnimationDirection != 0) {
            oldArtView = null;
            newArtView = null;
            if (themeMode == 3 ||
                    themeMode == 4 ||
                    themeMode == 5) {

                // Themes 3, 4 and 5 paint the art into the container background, so the old image
                // is drawn into a separate view, from a bitmap created from
                // AppUtils.artBitmaps[0], and animated out from there. With no stored image, that
                // view is cleared.
                oldArtView = findViewById(2131755126);
                if (oldArtView != null) {
                    if (AppUtils.artBitmaps[0] != null) {
                        Bitmap bbmp = Bitmap
                                .createBitmap(AppUtils.artBitmaps[0]);
                        if (bbmp != null) {
                            BitmapDrawable bd = new BitmapDrawable(bbmp);
                            bd.setAntiAlias(true);
                            bd.setGravity(285212689);
                            bd
                                    .setTargetDensity(AppUtils.artDensities[0]);
                            oldArtView.setBackgroundDrawable(bd);
                        }
                    } else {
                        oldArtView.setBackgroundDrawable(null);
                    }
                }
                newArtView = albumArtContainer;
                applyThemeColors(albumArtBitmap);
            } else if (themeMode == 0 || themeMode == 1 || themeMode == 2) {
                try {
                    BitmapDrawable bd = (BitmapDrawable) albumArtView
                            .getDrawable();
                    if (bd != null) {
                        oldbitmap = bd.getBitmap();
                    } else {
                        oldbitmap = null;
                    }
                } catch (Exception ex) {
                    oldbitmap = null;
                }
                // Without a previous image there is nothing to slide out, so oldArtView stays null
                // and the new art appears without animation.
                if (oldbitmap != null) {
                    oldArtView = albumArtBackView;
                    albumArtBackView.setImageBitmap(oldbitmap);
                }

                newArtView = albumArtView;
                setAlbumArt(albumArtBitmap);
            } else {
                if (themeMode == 6) {
                    albumArtView.setImageBitmap(null);
                    updateBackground();
                }
                oldArtView = null;
                newArtView = null;
            }
            if (oldArtView != null) {
                // A positive direction, set after next, uses the slide-in pair; a negative one,
                // set after previous, uses the slide-out pair. onAnimationEnd clears the back view
                // once the art animation finishes.
                if (artAnimationDirection > 0) {
                    newArtView.startAnimation(artSlideInAnim);
                    oldArtView.setVisibility(View.VISIBLE);
                    oldArtView.startAnimation(bgSlideInAnim);

                } else if (artAnimationDirection < 0) {
                    newArtView.startAnimation(artSlideOutAnim);
                    oldArtView.setVisibility(View.VISIBLE);
                    oldArtView.startAnimation(bgSlideOutAnim);
                }
            }
            // Reset here so later deliveries for the same track, such as a forced reload, appear
            // without sliding.
            artAnimationDirection = 0;
        } else {
            if (themeMode == 0 ||
                    themeMode == 1 ||
                    themeMode == 2) {

                setAlbumArt(albumArtBitmap);
                updateBackground();
            } else if (themeMode == 6) {
                albumArtView.setImageBitmap(null);
                updateBackground();
            } else {
                applyThemeColors(albumArtBitmap);
            }
        }
    }

    /**
     * Sets the fixed panel and bar colors, the art view state, label weights and button images for
     * the current themeMode, without touching the bitmap background. Callers follow it with
     * updateBackground for that part.
     */
    private void applyThemeColors() {
        View v;

        int playerBg = PlayerColorStyle.getPrimaryColor();
        int orientation = getResources().getConfiguration().orientation;

        bottomBackground.setBackgroundColor(0);

        if (toolbarPanel != null) {
            if (themeMode == 0) {
                toolbarPanel.setBackgroundResource(PlayerColorStyle.getBackgroundDrawable());
            } else {
                if (themeMode == 3) {
                    toolbarPanel.setBackgroundColor(0);
                } else if (themeMode == 4) {
                    toolbarPanel.setBackgroundColor(0x60000000);
                } else {
                    toolbarPanel.setBackgroundColor(0);
                }
            }
        }

        if (progressRow != null) {
            if (themeMode == 0
                    && orientation == Configuration.ORIENTATION_PORTRAIT) {
                progressRow
                        .setBackgroundResource(PlayerColorStyle.getBottomDrawable());
            } else if (themeMode == 4) {
                progressRow.setBackgroundColor(0x60000000);
            } else {
                progressRow.setBackgroundColor(0);
            }
        }

        if (podcastPanel != null) {
            podcastPanel.setBackgroundColor(PlayerColorStyle.getBottomColor());
        }

        View v0 = findViewById(2131755132);
        if (v0 != null) {
            if (themeMode == 0) {
                v0.setBackgroundColor(playerBg);
            } else {
                v0.setBackgroundColor(0);
            }
        }

        if (progressPanel != null) {
            if (themeMode == 0
                    && orientation == Configuration.ORIENTATION_PORTRAIT) {
                progressPanel.setBackgroundColor(playerBg);
            } else if (themeMode == 3) {
                progressPanel.setBackgroundColor(0);
            } else {
                progressPanel.setBackgroundColor(0);
            }
        }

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
            if (AndroidVersion.isLollipopOrLater()) {
                if (themeMode == 0) {
                    bottomBarLeft.setBackgroundColor(PlayerColorStyle.accentColor());
                } else {
                    bottomBarLeft.setBackgroundColor(0);
                }
                // Lollipop and later also take the status bar color from the color style.
                getWindow().setStatusBarColor(PlayerColorStyle.getStatusBarColor());
            } else if (themeMode == 0) {
                bottomBarLeft.setBackgroundColor(PlayerColorStyle.accentColor());
            } else if ((themeMode == 1
                    || themeMode == 2
                    || themeMode == 3 || themeMode == 5)
                    && (PlayerColorStyle
                    .isDarkTheme())) {
                bottomBarLeft
                        .setBackgroundColor(0);
            }
        }

        if (bottomBarRight != null) {
            if (themeMode == 0) {
                bottomBarRight.setBackgroundColor(PlayerColorStyle.accentColor());
            } else if (themeMode == 1
                    || themeMode == 2
                    || themeMode == 5) {
                bottomBarRight.setBackgroundColor(0);
            } else if (themeMode == 3) {
                bottomBarRight.setBackgroundColor(0);
            }
        }

        if (albumArtContainer != null) {
            if (themeMode != 3) {
                albumArtContainer.setBackgroundColor(0);
            }
        }
        if (themeMode == 0 ||
                themeMode == 1 ||
                themeMode == 2) {

            albumArtView.setVisibility(View.VISIBLE);
        } else {
            albumArtView.setVisibility(View.VISIBLE);
            albumArtView.setImageBitmap(null);
        }

        // Light color styles in themes 3 and 4 draw the labels in bold; every other combination
        // uses normal weight.
        if (!PlayerColorStyle.isDarkTheme()
                && (themeMode == 3 || themeMode == 4)) {
            artistView.setTypeface(null, Typeface.BOLD);
            albumView.setTypeface(null, Typeface.BOLD);
            queuePositionText.setTypeface(null, Typeface.BOLD);
            currentTimeText.setTypeface(null, Typeface.BOLD);
            durationView.setTypeface(null, Typeface.BOLD);
        } else {
            artistView.setTypeface(null, Typeface.NORMAL);
            albumView.setTypeface(null, Typeface.NORMAL);
            queuePositionText.setTypeface(null, Typeface.NORMAL);
            currentTimeText.setTypeface(null, Typeface.NORMAL);
            durationView.setTypeface(null, Typeface.NORMAL);
        }
        // Button images and tints, and then the visibility of the four panel views, are rebuilt
        // last so they follow the colors set above.
        applyButtonBackgrounds();
        updatePanelVisibility();
    }

    /**
     * Lollipop and later tint through tint lists. Ice Cream Sandwich up to KitKat uses color
     * filters instead, cleared when no accent colors are returned. Older versions are left
     * untinted. The second volume bar is optional in the layout, so it is null-checked.
     */
    private void applyTint() {
        if (AndroidVersion.isLollipopOrLater()) {
            ColorStateList colorStateList = AccentColors.getButtonTint(this);
            ColorStateList sliderColorState = AccentColors.getProgressTint(this);

            toolbarNextButton.setImageTintList(colorStateList);
            toolbarPrevButton.setImageTintList(colorStateList);

            progressBar.setProgressTintList(sliderColorState);
            if (progressBar instanceof SeekBar) {
                ((SeekBar) progressBar).setThumbTintList(
                        AccentColors.getThumbTint(this));
            }

            volumeSeekBar.setProgressTintList(sliderColorState);
            if (altVolumeSeekBar != null) {
                altVolumeSeekBar.setProgressTintList(sliderColorState);
            }
            panBar.setProgressTintList(sliderColorState);

            slowSpeedButton.setImageTintList(colorStateList);
            fastSpeedButton.setImageTintList(colorStateList);
        } else if (AndroidVersion.isIceCreamSandwichOrLater()) {
            int[] accentColor = AccentColors.getAccentColors(this);
            if (accentColor == null) {
                toolbarNextButton.setColorFilter(null);
                toolbarPrevButton.setColorFilter(null);

                slowSpeedButton.setColorFilter(null);
                fastSpeedButton.setColorFilter(null);
            } else {
                toolbarNextButton.setColorFilter(accentColor[0] );
                toolbarPrevButton.setColorFilter(accentColor[0] );

                slowSpeedButton.setColorFilter(accentColor[0] );
                fastSpeedButton.setColorFilter(accentColor[0] );
            }

            // accentColor[0] tints the progress layers and accentColor[2] the thumb, so a non-null
            // array must hold at least three colors.
            tintProgressBar(progressBar, accentColor);

            if (progressBar instanceof SeekBar) {
                SeekBar bar = (SeekBar) progressBar;
                Drawable thumb = bar.getThumb();
                if (accentColor != null) {
                    thumb.setColorFilter(accentColor[2], PorterDuff.Mode.SRC_ATOP);
                } else {
                    thumb.setColorFilter(null);
                }
                bar.setThumb(thumb);
                bar.setThumbOffset(progressBar.getPaddingLeft());
            }

            tintProgressBar(volumeSeekBar, accentColor);
            if (altVolumeSeekBar != null) {
                tintProgressBar(altVolumeSeekBar, accentColor);
            }
            tintProgressBar(panBar, accentColor);
        }
    }

    /**
     * Picks button backgrounds and toolbar icons from two sets. The newer set, on by default,
     * splits further into tablet and phone drawables according to usesTabletButtons; the older set
     * has one drawable per button. Landscape also restyles the toolbar's next and previous
     * buttons. Tints are applied first, through applyTint.
     */
    private void applyButtonBackgrounds() {
        applyTint();

        boolean isNewButton = sharedPrefs.getBoolean("use_new_button", true);
        if (isNewButton) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                toolbarNextButton.setBackgroundResource(usesTabletButtons() ? R.drawable.btn_next_landscape
                        : R.drawable.btn_next_landscape_phone);
                toolbarPrevButton.setBackgroundResource(usesTabletButtons() ? R.drawable.btn_prev_landscape
                        : R.drawable.btn_prev_landscape_phone);
            }

            if (usesTabletButtons()) {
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
                toolbarNextButton.setBackgroundResource(R.drawable.btn_next_landscape_2);
                toolbarPrevButton.setBackgroundResource(R.drawable.btn_prev_landscape_2);
            }

            playPauseButton.setBackgroundResource(R.drawable.btn_full_control_play);
            fastForwardButton.setBackgroundResource(R.drawable.btn_full_control_ff);
            rewindButton.setBackgroundResource(R.drawable.btn_full_control_rw);
        }

        if (usesTabletButtons()) {
            menuButton.setImageResource(R.drawable.lock_toolbar_bg);
            eqButton.setImageResource(R.drawable.lock_toolbar_eq);
            toolbarRepeatButton.setImageResource(R.drawable.lock_toolbar_repeat_off);
            addButton.setImageResource(R.drawable.lock_toolbar_add);
            deleteButton.setImageResource(R.drawable.lock_toolbar_delete);
            editButton.setImageResource(R.drawable.lock_toolbar_edit);
            listButton.setImageResource(R.drawable.lock_toolbar_playlist);
            favoriteButton.setImageResource(R.drawable.lock_toolbar_favorite);
        } else {
            menuButton.setImageResource(R.drawable.lock_toolbar_bg_phone);
            eqButton.setImageResource(R.drawable.lock_toolbar_eq_phone);
            toolbarRepeatButton.setImageResource(R.drawable.lock_toolbar_repeat_off_phone);
            addButton.setImageResource(R.drawable.lock_toolbar_add_phone);
            deleteButton.setImageResource(R.drawable.lock_toolbar_delete_phone);
            editButton.setImageResource(R.drawable.lock_toolbar_edit_phone);
            listButton.setImageResource(R.drawable.lock_toolbar_playlist_phone);
            favoriteButton.setImageResource(R.drawable.lock_toolbar_favorite_phone);
        }
    }

    /**
     * Hides four views found by id whatever the theme. In portrait all four become GONE. In
     * landscape three become GONE and the fourth INVISIBLE, so it keeps its space.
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
        // Example: 50 percent of a 15-step stream gives round(7.5) = 8, and the return value is
        // round(8 / 15 * 100) = 53, the percentage the stream actually reaches.
        int round = Math.round(percent / 100.0F * max);
        AudioManager manager = this.audioManager;
        int volume;
        if (apply) {
            volume = round;
        } else {
            // Without apply, the current volume is written back unchanged, but the return value
            // still reflects the requested percentage.
            volume = (int) current;
        }
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        return Math.round(round / max * 100.0F);
    }

    /**
     * The forward twin of seekBy. Each step is ff_time_value plus 2 seconds, and the same count
     * thresholds of 6 and 18 switch to 20 s and 30 s jumps. A jump that would reach the track's
     * end moves to the next track instead of seeking.
     */
    private void scanForward(int repeatCount, long delta) {
        if (playbackService == null) {
            return;
        }
        try {
            int step = (sharedPrefs.getInt("ff_time_value", 8) + 2) * 1000;
            if (delta < 0L) {
                playbackService.seek(playbackService.position() + step);
                updateTimeDisplay();
                return;
            }
            if (repeatCount >= 0) {
                isSeeking = true;
                long jump;
                if (repeatCount < 6) {
                    jump = step;
                } else if (repeatCount < 18) {
                    jump = 20000L;
                } else {
                    jump = 30000L;
                }
                long newPosition = jump + playbackService.position();
                // Example: at 175000 of 180000 ms, a 10000 ms jump reaches 185000, so next is
                // called and no pending position is set.
                if (newPosition >= playbackService.duration()) {
                    playbackService.next();
                    return;
                }
                playbackService.seek(newPosition);
                pendingSeekPosition = newPosition;
                showTimeOverlay(true, newPosition);
                updateTimeDisplay();
                return;
            }
            pendingSeekPosition = -1L;
            isSeeking = false;
            showTimeOverlay(false, 0L);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * Only MEDIA_PLAY_FROM_SEARCH intents start playback; their extras are kept in pendingVoiceQuery.
     */
    private void handleSearchIntent(Intent intent) {
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("android.media.action.MEDIA_PLAY_FROM_SEARCH")) {
            pendingVoiceQuery = intent.getExtras();
            runPendingVoiceQuery();
        }
    }

    /**
     * Pads the art views to the sizes from computeArtDimensions and shows the bitmap. Theme 2
     * shows it after BitmapEffects.process, and a null bitmap clears the image in every theme.
     */
    private void setAlbumArt(Bitmap bitmap) {
        int[] padding = computeArtDimensions();
        if (themeMode == 2 && bitmap != null) {
            albumArtView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            albumArtBackView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            albumArtView.setImageBitmap(BitmapEffects.process(bitmap));
            return;
        }
        albumArtView.setPadding(padding[0], padding[1], padding[2], padding[3]);
        albumArtBackView.setPadding(padding[0], padding[1], padding[2], padding[3]);
        albumArtView.setImageBitmap(bitmap);
    }

    /**
     * Adds the settings submenu, whose ids 65 to 77 open the option dialogs. The theme and accent
     * choices need Ice Cream Sandwich, the background mode appears only for themes 0, 1, 2 and 6,
     * and the volume panel option only in portrait.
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
        boolean available = DeviceUtils.isBackgroundEnabled(this);
        // Item 67, the accent color choice, is enabled only when backgrounds are available on the
        // device.
        MenuItem item = menu.findItem(67);
        if (item != null) {
            item.setEnabled(available);
        }
    }

    /**
     * Passes a named effect parameter on through AppUtils.setEffectParam; for example, Speed 120,
     * or pan in the range -100 to 100.
     */
    private void sendCommand(String command, int value) {
        AppUtils.setEffectParam(this, command, value);
    }

    /**
     * Shows the mute state on both buttons. The toasts are optional for each direction, so startup
     * can announce an active mute without announcing an unmute.
     */
    private void updateMuteButtons(boolean showOnMessage, boolean showOffMessage) {
        muteButton.setSelected(muted);
        if (altMuteButton != null) {
            altMuteButton.setSelected(muted);
        }
        if (muted) {
            if (showOnMessage) {
                showToast(2131165654);
            }
        } else if (showOffMessage) {
            showToast(2131165653);
            return;
        }
    }

    /**
     * This only acts when the visibility actually changes. Hiding also cancels lyricsTask.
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
            lyricsIcon.setVisibility(View.INVISIBLE);
            lyricsScroll.setVisibility(View.INVISIBLE);
            if (lyricsTask != null) {
                lyricsTask.cancel(true);
            }
            onLyricsVisibilityChanged(false);
            return;
        }
    }

    // Seeks a little forward or backward depending on where the key pressed lies in the grid
    private boolean seekByGrid(int keyCode) {
        int none = 0;
        if (playbackService == null) {
            return false;
        }
        // Keys are searched column by column. The first match decides, and the pressed cell
        // becomes the reference for the next key.
        for (int column = 0; column < 10; column++) {
            for (int row = 0; row < 3; row++) {
                if (keyCodeRows[row][column] == keyCode) {
                    int direction;
                    // Example: after the row 0 column 3 key, pressing row 0 column 5 moves right
                    // on the top row, giving direction 1, a 5 ms forward step. The same key again
                    // gives 0. Between rows, moving up on the left half (columns 0 to 4) counts as
                    // forward and on the right half as backward, and moving down is the reverse.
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
                        // The step is direction times 5 ms, so direction 0 still seeks to the
                        // current position.
                        playbackService.seek(playbackService.position() + direction * 5);
                    } catch (RemoteException e) {}
                    updateTimeDisplay();
                    return true;
                }
            }
        }
        // A key outside the grid clears the last cell. The next grid cell is then compared
        // against row -1, so it counts as a move downward.
        gridColumn = -1;
        gridRow = -1;
        return false;
    }

    // Seeks to the part of the track that matches the pressed key's column of the first row
    private boolean seekToGridPercent(int keyCode) {
        if (playbackService != null) {
            for (int column = 0; column < 10; column++) {
                if (keyCodeRows[0][column] == keyCode) {
                    // Column c maps to c * 10 percent: the 3 key on a 200000 ms track seeks to
                    // 60000 ms, and the 0 key goes to the start.
                    int percent = column * 100 / 10;
                    try {
                        playbackService.seek(playbackService.duration() * percent / 100L);
                    } catch (RemoteException e) {}
                    updateTimeDisplay();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the base class download with the current artist, album and title in the chosen
     * charset. The context menu passes type 3 for item 50 and type 2 for item 51.
     */
    private void postTrackInfo(int type) {
        try {
            super.downloadAlbumArtWithInfo(ArtistNameUtils.convert(playbackService.getArtistName(), charset),
                    ArtistNameUtils.convert(playbackService.getAlbumName(), charset),
                    ArtistNameUtils.convert(playbackService.getTrackName(), charset), -1L, -1L,
                    playbackService.getAudioId(), type, null);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * A negative mode means read the stored preference, which defaults to 1; any other value is
     * taken as given.
     */
    private void setBackgroundMode(int mode) {
        int newMode = mode;
        if (mode < 0) {
            newMode = Integer.valueOf(sharedPrefs.getString("playbackwindow_background_picture_preferences2", "1"));
        }
        backgroundMode = newMode;
    }

    private void setMute(boolean mute) {
        int value;
        if (mute) {
            value = 1;
        } else {
            value = 0;
        }
        // kept by AppUtils too: a new player screen starts with it (isMuted)
        AppUtils.setMuted(this, value == 1);
    }

    /**
     * Shows the stream volume as a percentage on both volume bars; for example, 7 of 15 gives 47.
     * A bar the user is dragging is skipped, and the value can also be announced in a toast.
     */
    private void updateVolumeBars(boolean showMessage) {
        int round = Math.round((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100.0F);
        if (!volumeDragging) {
            volumeSeekBar.setProgress(round);
        }
        if (!altVolumeDragging && altVolumeSeekBar != null) {
            altVolumeSeekBar.setProgress(round);
        }
        if (showMessage) {
            showToastMessage(String.format(getResources().getString(2131165909), Integer.valueOf(round)));
        }
    }

    /**
     * Mirrors nextTrack with slide direction -1. When the service's previous call returns false,
     * nothing is refreshed. force is passed on: true from a fling, false from the button.
     */
    private void previousTrack(boolean force) {
        if (playbackService != null) {
            try {
                if (!playbackService.previous(force)) {
                    return;
                }
                if (sharedPrefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
                    updateTrackInfo(false);
                    artAnimationDirection = -1;
                    return;
                }
                updateTrackInfo(true);
                isStartPending = true;
                return;
            } catch (RemoteException e) {
                return;
            }
        }
    }

    private void onLyricsVisibilityChanged(boolean visible) {}

    /**
     * A missing path means nothing is loaded. The screen closes unless scanPending is set, and a
     * remote failure always closes it.
     */
    private void updateTrackInfo(boolean loadArtwork) {
        if (playbackService != null) {
            try {
                if (playbackService.getPath() == null) {
                    if (!scanPending) {
                        finish();
                        AppLog.log("FILE: Finish (updateTrackInfo) - no music playing");
                        return;
                    }
                    return;
                }
                updateTitleBar(false);
                long audioId = playbackService.getAudioId();
                String trackName = ArtistNameUtils.convert(playbackService.getTrackName(), getString(2131165986), charset);
                titleView.setText(trackName);
                String artistName = ArtistNameUtils.convert(playbackService.getArtistName(), getString(2131165985), charset);
                artistView.setText(artistName);
                String albumName = ArtistNameUtils.convert(playbackService.getAlbumName(), charset);
                // Deselecting stops the marquee while the text changes. The delayed runnable below
                // reselects it 2 s later, on the thread that created the Handler.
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
                    String queuePosition = playbackService.getQueuePositionText();
                    queuePositionText.setText(queuePosition);
                    queuePositionText.setContentDescription(AppUtils.getPositionDescription(this, queuePosition));
                } else {
                    queuePositionText.setVisibility(View.GONE);
                    queuePositionText.setContentDescription(null);
                }
                long albumId = playbackService.getAlbumId();
                long artistId = playbackService.getArtistId();
                if (loadArtwork) {
                    // Replacing any queued request means only the latest track loads after fast
                    // skipping. The worker also skips the request if its ids match the last load.
                    albumArtHandler.removeMessages(3);
                    albumArtHandler.obtainMessage(3, new MediaPlaybackActivity.ArtworkRequest(albumId, artistId, audioId, false)).sendToTarget();
                    // shown lyrics follow the track (and come back on reopening)
                    if (lyricsVisible && DeviceUtils.isLyricsUnlockerPurchased())
                        loadLyrics();
                }
                // trackDuration feeds the progress calculation in updateTimeDisplay; until the
                // first refresh, the duration view shows the negated length.
                trackDuration = playbackService.duration();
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
     * The tablet button drawables are used everywhere except on dark color styles in themes other
     * than 3 and 4.
     */
    boolean usesTabletButtons() {
        if (PlayerColorStyle.isDarkTheme() && themeMode != 3 && themeMode != 4) {
            return false;
        }
        return true;
    }

    /**
     * Posts only after login. Without a session it starts login and sets loginPending, and when
     * posting is not allowed it shows a message instead.
     */
    public void shareToFacebook() {
        if (facebookApi == null) {
            facebookApi = FacebookApi.getInstance(this);
        }
        if (facebookApi != null) {
            if (!facebookApi.isLoggedIn()) {
                loginPending = true;
                facebookApi.login(mFacebookLoginCallback);
                return;
            }
            if (!canPost) {
                showToastMessage(getString(2131165450));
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

    /**
     * Reacts to the settings broadcasts that the dialogs and other screens send, comparing actions
     * ignoring case. Each action re-reads its preference or intent extra and repaints only what it
     * affects.
     */
    @Override
    protected void onBroadcastCommand(String action, Intent intent) {
        super.onBroadcastCommand(action, intent);
        if (action.equalsIgnoreCase("CharacterSetChange")) {
            updateTrackInfo(false);
        } else {
            if (action.equalsIgnoreCase("LyricFontSizeChange")) {
                lyricsText.setTextSize(sharedPrefs.getInt("LyricFontSize", defaultLyricFontSize) + 10);
                return;
            }
            if (action.equalsIgnoreCase("PlayerThemeChange")) {
                int playerTheme = Integer.valueOf(sharedPrefs.getString("player_theme_preferences2", "1"));
                int theme = intent.getIntExtra("theme", 0);
                // The new style is applied in place when its lightness matches the current one. A
                // switch between light and dark needs another activity theme, so the activity is
                // recreated on Honeycomb and later; older versions change nothing.
                if (!PlayerColorStyle.isDarkTheme() == PlayerColorStyle.isLightTheme(theme)) {
                    PlayerColorStyle.applyTheme(this, theme);
                    themeMode = playerTheme;
                    applyThemeColors();
                    updateBackground();
                    animateAlbumArtChange();
                    return;
                }
                if (AndroidVersion.isHoneycombOrLater()) {
                    recreate();
                    return;
                }
            } else {
                if (action.equalsIgnoreCase("PlayerAlbumartModeChange")) {
                    themeMode = intent.getIntExtra("mode", 0);
                    applyThemeColors();
                    updateBackground();
                    animateAlbumArtChange();
                    return;
                }
                if (action.equalsIgnoreCase("PlayerBackgroundModeChange")) {
                    int mode = intent.getIntExtra("mode", -1);
                    // A missing mode extra arrives as -1 and is ignored.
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
                        // The defaults match onCreate: controls and progress shown, volume hidden.
                        controlsHidden = sharedPrefs.getBoolean("playbackwindow_hide_controls_FLAG", false);
                        compactMode = sharedPrefs.getBoolean("playbackwindow_hide_progress_FLAG", false);
                        volumeHidden = sharedPrefs.getBoolean("playbackwindow_hide_volume_FLAG", true);
                        updateControlsVisibility();
                        applyThemeColors();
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
                    if (action.equalsIgnoreCase("TagChanged") && playbackService != null) {
                        try {
                            long audioId = playbackService.getAudioId();
                            long artistId = playbackService.getArtistId();
                            long albumId = playbackService.getAlbumId();
                            albumArtHandler.removeMessages(3);
                            // force is true here, unlike the track-change request in
                            // updateTrackInfo.
                            albumArtHandler.obtainMessage(3, new MediaPlaybackActivity.ArtworkRequest(albumId, artistId, audioId, true)).sendToTarget();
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
     * Maps a speed percentage to a button drawable. Above 100 gives one of two fast drawables and
     * below 100 one of two slow ones, with pressed choosing the active variant. Exactly 100
     * returns -1.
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

    /**
     * Sizes the spacer view under the status bar on KitKat and later when the content has top
     * padding: a hidden status bar makes the spacer invisible, and a visible one gives it
     * statusBarHeight. Since isStatusBarVisible returns false, only a forced call passes the first
     * check, and it then hides the spacer.
     */
    @Override
    protected void updateStatusBarSpacer(boolean force) {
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

    /**
     * The same scheme for the navigation bar, using the right bottom bar as the spacer.
     * isNavBarInset returns false, so a forced call hides that bar and an unforced one returns
     * early.
     */
    @Override
    protected void applyNavBarPadding(boolean forced) {
        if (!AndroidVersion.supportsNavBar() || !forced && !isNavBarInset() || bottomPanel.getPaddingBottom() == 0 || bottomBarRight == null)
            return;

        if (!isNavBarInset()) {
            bottomBarRight.setVisibility(View.INVISIBLE);
            return;
        }

        ViewGroup.LayoutParams params = bottomBarRight.getLayoutParams();
        params.height = navigationBarHeight;
        bottomBarRight.setLayoutParams(params);
        bottomBarRight.setVisibility(View.VISIBLE);
    }

    /**
     * The Facebook helper receives every result first. Then two request codes are handled: 4, from
     * CreatePlaylist, adds the current track to the playlist whose id is the last segment of the
     * returned Uri; 64206 forwards an OK result to the active Facebook session.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Session currentSession;

        if (facebookApi != null) {
            facebookApi.handleResult(this, requestCode, resultCode, intent);
        }

        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = intent.getData();
                        if (uri == null) {
                            break;
                        }
                        long currentTrackId = AppUtils.getCurrentAudioId();
                        // Example: a returned Uri ending in /17 adds the current track to playlist
                        // 17.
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
                // The Handler is created on the thread running this callback, so updateBackground
                // runs there 50 ms later. Any exception it throws is swallowed so the deferred
                // refresh cannot crash the activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateBackground();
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

    /**
     * When flipViewer(false) reports it handled the press, nothing else happens. As the task's
     * root, the screen opens the last active tab and finishes instead of leaving. In both
     * remaining cases the art slides out.
     */
    @Override
    public void onBackPressed() {
        if (flipViewer(false))
            return;

        // Go back to root tab state if not going back to the root activity
        if (isTaskRoot()) {
            int tabId = AppUtils.getIntPref(this, "active_tab", 0);
            AppUtils.openTab(this, tabId);
            finish();
        } else {
            super.onBackPressed();
        }

        overridePendingTransition(R.anim.album_art_out, R.anim.background_slide_out);
    }

    /**
     * Dispatches button clicks by view id. The toolbar repeat button and the repeat control share
     * onRepeatClicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.controls_close:
                onShuffleClicked();
                break;

            case R.id.prev:
                previousTrack(false);
                break;

            case R.id.pause:
                togglePlayPause();
                break;

            case R.id.next:
                nextTrack();
                break;

            case R.id.controls_back:
                onRepeatClicked();
                break;

            case R.id.back_btn:
                onBackPressed();
                break;

            case R.id.list_button:
                openNowPlaying();
                break;

            case R.id.edit_tag:
                openContextMenu(v);
                break;

            case R.id.eq:
                Intent eqIntent = new Intent();
                eqIntent.setClass(getApplicationContext(), JpEQUserBandSettingWnd.class);
                startActivity(eqIntent);
                break;

            case R.id.options_playback:
                if (menuView != null) {
                    refreshLayoutMenu();
                    menuView.showAt(v);
                } else {
                    Intent sfxIntent = new Intent();
                    sfxIntent.setClass(getApplicationContext(), JpSFXUserSettingWnd.class);
                    startActivityForResult(sfxIntent, 16);
                }

                break;

            case R.id.repeat:
                onRepeatClicked();
                break;

            case R.id.timer_btn:
                Intent timerIntent = new Intent();
                timerIntent.setClass(this, JTimerTaskDialog.class);
                startActivity(timerIntent);
                break;

            case R.id.menu:
                openContextMenu(v);
                break;

            case R.id.mute_btn:
            case R.id.mute_btn2:
                // Mute flips the local flag, stores it through AppUtils and announces either
                // state.
                muted = !muted;
                setMute(muted);
                updateMuteButtons(true, true);
                break;

            case R.id.pan_button:
                // Resetting balance stores the centre value 100, sends pan 0 and moves the bar
                // back to the middle.
                prefsEditor.putInt("pan_value", 100);
                prefsEditor.commit();

                sendCommand("pan", 0);
                panBar.setProgress(100);
                showToastMessage(String.format(getResources().getString(R.string.t_set_balance), 0));
                break;

            case R.id.lyrics_show:
            case R.id.lyrics_back:
                viewFlipper.showNext();
                break;

            case R.id.rew:
                // A negative delta takes seekBy's single-press path.
                seekBy(-1, -10000L);
                break;

            case R.id.repeat_one_button:
                // The slow button toggles the slow preset and always clears fast. Switching it off
                // goes back to 100 through resetSpeed.
                isSlowSpeed = !isSlowSpeed;
                isFastSpeed = false;

                if (isSlowSpeed) {
                    sendCommand("Speed", Integer.valueOf(slowSpeed));
                    prefsEditor.putString("speed_option", slowSpeed);
                    prefsEditor.commit();
                } else {
                    resetSpeed();
                }

                applySpeedSettings();
                showSpeedAdjustHint();
                break;

            case R.id.ab_repeat_button:
                onAbRepeatClicked();
                break;

            case R.id.lock_button:
                // Mirrors repeat_one_button, using the "120" preset.
                isFastSpeed = !isFastSpeed;
                isSlowSpeed = false;

                if (isFastSpeed) {
                    sendCommand("Speed", Integer.valueOf(fastSpeed));
                    prefsEditor.putString("speed_option", fastSpeed);
                    prefsEditor.commit();
                } else {
                    resetSpeed();
                }

                applySpeedSettings();
                showSpeedAdjustHint();
                break;

            case R.id.ffwd:
                scanForward(-1, -10000L);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.log("MAIN : onConfigurationChanged");
    }

    /**
     * Base class items are handled first, then this screen's ids, then color styles at 80 and
     * above. Anything left goes to the options menu handler, which covers the ids both menus
     * share.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        contextMenuActive = true;

        // Let the base class handle the menu items it knows first
        if (super.onContextItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case 50:
                postTrackInfo(3);
                return true;

            case 51:
                postTrackInfo(2);
                return true;

            case 52:
                try {
                    editTagsWithTheme(playbackService.getAudioId(), playbackService.getTrackName(), PlayerColorStyle.getThemeStyle());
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

            // the settings items 65-77 (addSettingsSubMenu) open the dialogs their labels name
            case 69:
                showAlbumArtModeDialog();
                return true;

            case 75:
                showThemeDialog();
                return true;

            case 68:
                showBackgroundModeDialog();
                return true;

            case 65:
                showHideProgressDialog();
                return true;

            case 67:
                showAccentColorDialog();
                return true;

            case 66:
                showHideControlsDialog();
                return true;

            case 77:
                showHideVolumeDialog();
                return true;

            case 27:
                openTrackSearch();
                return true;
        }

        // a colour style (addColorStyleMenuItems) is set as the Player settings' choice sets it
        if (item.getItemId() >= 80) {
            // Example: item 83 stores style 3 and broadcasts PlayerThemeChange with theme 3.
            prefsEditor.putString("playbackwindow_background_preferences", Integer.toString(item.getItemId() - 80)).commit();
            AppUtils.sendSettingChangedWithValue(this, "PlayerThemeChange", "theme", item.getItemId() - 80);
            return true;
        }
        // the other items do what the same ids do in the options menu
        return onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // themeMode and the color style are read before setTheme, and setTheme must come before
        // bindViews inflates the layout for the theme to apply to it.
        themeMode = Integer.valueOf(sharedPrefs.getString("player_theme_preferences2", "1"));
        PlayerColorStyle.applyTheme(this, Integer.valueOf(sharedPrefs.getString("playbackwindow_background_preferences", "3")));

        // Among dark styles, theme index 1 picks the black activity theme.
        if (PlayerColorStyle.isDarkTheme()) {
            if (PlayerColorStyle.themeIndex == 1) {
                setTheme(R.style.Theme_Black);
            } else {
                setTheme(R.style.Theme_Dark);
            }
        } else {
            setTheme(R.style.Theme_Light);
        }

        setBackgroundMode(-1);

        // prefsEditor must exist before loadSpeedSettings and any lyric or speed toggle writes
        // through it.
        prefsEditor = sharedPrefs.edit();
        defaultLyricFontSize = getResources().getInteger(R.integer.default_font);
        controlsHidden = sharedPrefs.getBoolean("playbackwindow_hide_controls_FLAG", false);
        compactMode = sharedPrefs.getBoolean("playbackwindow_hide_progress_FLAG", false);
        volumeHidden = sharedPrefs.getBoolean("playbackwindow_hide_volume_FLAG", true);

        // bindViews creates every view field, so the layout, color and visibility calls below
        // depend on it running first.
        bindViews();
        setupLayout();
        PlayerColorStyle.loadAccentColor(this);
        applyThemeColors((Bitmap)null);
        updateControlsVisibility();

        keyMode = 1;
        // The activity itself is the gesture listener. handleTouch passes touches to this detector
        // and to the multi-touch detector below.
        gestureDetector = new GestureDetector(this, this);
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
        muted = AppUtils.isMuted();
        updateMuteButtons(true, false);

        // These two receivers stay registered from here until onDestroy; the screen receiver is
        // registered and released by onStart and onStop instead.
        registerReceiver(gapCountReceiver, new IntentFilter("com.selneria.jetaudio.gapcount"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selneria.jetaudio.am3dInAppChanged");
        filter.addAction("com.selneria.jetaudio.maxxInAppChanged");
        filter.addAction("com.selneria.jetaudio.bgvInAppChanged");
        filter.addAction("com.selneria.jetaudio.xtalInAppChanged");
        registerReceiver(playbackReceiver, filter);

        loadSpeedSettings();
        // The worker looper exists once the constructor returns, so the artwork handler can be
        // bound to it immediately.
        looperThread = new LooperThread("album art worker");
        albumArtHandler = new ArtworkHandler(looperThread.getLooper());
        // If the service is not bound yet, an auto-start intent only sets restartPending here.
        handleAutoStart(getIntent());
        applyControlLayout();
        loadLyricPreference();

        if (FeatureFlags.isPlus())
            showTextSizeDialog();

        setupAds(false);
        setupSearchBar(false);

        registerForContextMenu(editButton);
        registerForContextMenu(menuButton);

        // The startup reminder returns at once; only the menu path opens the purchase screen.
        showPurchaseReminder(true);
        checkInventoryPeriodically();
        loadBackgroundPicture();
        handleSearchIntent(getIntent());

        // Configure the Facebook session
        PublishPermission publishName = PublishPermission.PUBLISH_ACTION;
        String key = "jetaudio_basic";

        if (FeatureFlags.isPlus())
            key = "jetaudio_plus";

        FacebookApi.startSession(new FacebookSessionConfig.Builder().setTitle(getResources().getString(R.string.fb_share_sub)).setTag(key)
                .setPermissions(new PublishPermission[]{publishName}).setAudience(SessionDefaultAudience.FRIENDS).setAllowSharing(false).build());
    }

    /**
     * Builds one of three context menus depending on the view pressed: the full player menu for
     * the menu button, a shorter one for the art and controls area (opened by a long press), and
     * only the playlist list for the edit button.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        long mTrackId = AppUtils.getCurrentAudioId();
        MenuItem item;
        String trackName;
        SubMenu subMenu;

        try {
            trackName = playbackService.getTrackName();
        } catch (Exception e) {
            trackName = "";
        }

        switch (v.getId()) {
            case R.id.menu:
                subMenu = menu.addSubMenu(0, 1, 0, R.string.sort);
                AppUtils.addPlaylistMenu(this, subMenu, true);

                menu.add(0, 10, 0, R.string.ui_tag_editor).setEnabled(!ArtistNameUtils.isUnknown(trackName));
                menu.add(0, 51, 0, R.string.view_top_plays);

                if (FeatureFlags.isPlus())
                    menu.add(0, 50, 0, R.string.add_to_playlist);

                menu.add(0, 52, 0, R.string.adv_edit).setEnabled(!ArtistNameUtils.isUnknown(trackName));

                if (!FeatureFlags.isTrial() && !FeatureFlags.isLite()) {
                    subMenu = menu.addSubMenu(0, 19, 0, R.string.tab_switcher);
                    subMenu.setHeaderTitle(getResources().getString(R.string.highlight_order));
                    AppUtils.makeSoundEffectsMenu(this, subMenu);
                }

                subMenu = menu.addSubMenu(0, 15, 0, R.string.highlight_theme);
                subMenu.setHeaderTitle(getResources().getString(R.string.ui_theme));
                AppUtils.addColorStyleMenuItems(this, subMenu, true);

                menu.add(0, 27, 0, R.string.ui_search);
                // The save-to-library item is offered only for a known track that is not already
                // saved.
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
                addSettingsSubMenu(menu);

                if (!TrialChecker.valid)
                    menu.add(0, 29, 0, R.string.about).setIcon(R.drawable.ic_action_about);

                menu.setHeaderTitle(AppUtils.getTitle(charset));
                break;

            case R.id.controls1_layout:
            case R.id.album: {
                if (!FeatureFlags.isLite() && FeatureFlags.canInstall(getApplicationContext())) {
                    menu.add(0, 55, 0, R.string.download_lyrics);
                }

                subMenu = menu.addSubMenu(0, 1, 0, R.string.sort);
                AppUtils.addPlaylistMenu(this, subMenu, true);

                menu.add(0, 51, 0, R.string.view_top_plays);

                if (FeatureFlags.isPlus())
                    menu.add(0, 50, 0, R.string.add_to_playlist);

                menu.add(0, 52, 0, R.string.adv_edit).setEnabled(!ArtistNameUtils.isUnknown(trackName));
                menu.add(0, 27, 0, R.string.ui_search);
                menu.setHeaderTitle(AppUtils.getTitle(charset));
                break;
            }

            case R.id.edit_tag:
                AppUtils.addPlaylistMenu(this, menu, true);
                menu.setHeaderTitle(R.string.sort);
                break;
        }
    }

    /**
     * The options menu exists only while a track is current; with a negative audio id, false is
     * returned and no menu shows. The playlist and sound submenus are filled later, in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        SubMenu subMenu;
        MenuItem item;
        long trackId = AppUtils.getCurrentAudioId();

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
            item.setIcon(R.drawable.ic_action_edit).setEnabled(!ArtistNameUtils.isUnknown(trackName));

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

            addSettingsSubMenu(menu);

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

    /**
     * Stops the artwork thread, releases the two receivers registered in onCreate, and releases
     * the overlay if it is still present.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        looperThread.quit();
        AppLog.unregisterReceiverSafely(this, playbackReceiver);
        AppLog.unregisterReceiverSafely(this, gapCountReceiver);

        if (adController != null)
            adController.release();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only dismissal of the tracked dialog reloads the speed settings; other
        // dialogs are ignored.
        if (dialog == activeDialog) {
            loadSpeedSettings();
        }
    }

    /**
     * When controls are hidden, double taps in the bottom corners of the controls area act as
     * buttons: the left corner toggles shuffle and the right one cycles repeat. Any other double
     * tap toggles play and pause.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        boolean cornerHit = false;
        int viewId = touchedViewId;
        AppLog.log("MT: onDoubleTap: ");

        if (controlsHidden) {
            int rawX = (int) event.getX();
            int rawY = (int) event.getY();
            int[] controlsLocation = new int[2]; controlsLocation[0] = 0; controlsLocation[1] = 0;
            int[] artLocation = new int[2]; artLocation[0] = 0; artLocation[1] = 0;
            int offset,offsetY = 0;

            if (viewId == R.id.album) {
                offset = 0;
            } else if (viewId == R.id.controls1_layout) {
                // Offset of the album art inside the controls view
                controlsView.getLocationOnScreen(controlsLocation);
                albumArtView.getLocationOnScreen(artLocation);
                offset = artLocation[0] - controlsLocation[0];
                offsetY = artLocation[1] - controlsLocation[1];
            } else {
                offset = 0;
            }

            int x = rawX + offset;
            int y = rawY + offsetY;

            // Get the view data
            int layoutWidth = controlsView.getWidth();
            int layoutHeight = controlsView.getHeight();
            // Example: controls of 800 by 1000 px give a 200 px border. A tap below y 800 with x
            // under 200 is the shuffle corner, and with x over 600 the repeat corner.
            int borderOffset = layoutWidth / 4;
            // Determine which bottom corner of the screen was touched
            if (y > (layoutHeight - borderOffset)) {
                if (x < borderOffset) {
                    onShuffleClicked();
                    cornerHit = true;
                } else if (x > (layoutWidth - borderOffset)) {
                    onRepeatClicked();
                    cornerHit = true;
                }
            }
        }

        // If no corner was hit, run the default double-tap action
        if (!cornerHit) {
            togglePlayPause();
        }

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

    /**
     * Horizontal flings skip tracks, an upward fling shares the track, and a downward one opens
     * the now-playing list. The dominant axis decides the direction, and true is returned for
     * every fling that gets past the first two checks.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (playbackService == null) return false;
        AppLog.log("MT: onFling " + e1.getPointerCount() +", " +  e2.getPointerCount());

        // While isTouchSeeking is set, flings are not consumed.
        if (isTouchSeeking) {
            AppLog.log("MT: onFling: MultiTouch detected");
            return false;
        }

        if (flingDistance == 0) {
            // 70 dp in pixels; for example, 140 px at density 2.
            flingDistance = (int)(70 * getResources().getDisplayMetrics().density);
        }

        if (flingVelocity == 0) {
            flingVelocity = ViewConfiguration.get(getApplicationContext()).getScaledMinimumFlingVelocity();
        }

        boolean xSwipe = Math.abs(e2.getX() - e1.getX()) >= Math.abs(e2.getY() - e1.getY());

        try {
            // A right-to-left fling calls nextTrack and a left-to-right fling calls
            // previousTrack(true). Both require more than flingDistance of travel and speed
            // above flingVelocity. If Fling_Flag is off, the fling is still consumed but nothing
            // runs.
            if ((xSwipe && e1.getX() - e2.getX() > flingDistance && Math.abs(velocityX) > flingVelocity)) {
                if (sharedPrefs.getBoolean("Fling_Flag",true))
                    nextTrack();
                return true;
            } else if ((xSwipe && e2.getX() - e1.getX() > flingDistance && Math.abs(velocityX) > flingVelocity)) {
                if (sharedPrefs.getBoolean("Fling_Flag",true))
                    previousTrack(true);
                return true;
            } else if ((!xSwipe && e1.getY() - e2.getY() > flingDistance && Math.abs(velocityY) > flingVelocity)) {
                // An upward fling shares through each enabled channel; both settings default to
                // off.
                if (sharedPrefs.getBoolean("twitter_use", false))
                    playbackService.shareOnTwitter();

                if (!FeatureFlags.isLite() && sharedPrefs.getBoolean("facebook_use", false))
                    shareToFacebook();

                return true;
            }

            else if(!xSwipe && e2.getY() - e1.getY() > flingDistance && Math.abs(velocityY) > flingVelocity) {
                // A downward fling needs Swip_up_down_Flag, which is on by default.
                if (sharedPrefs.getBoolean("Swip_up_down_Flag",true))
                    openNowPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


	/**
	 * The grid keys are tried first in either key mode and consume their keys, so a grid key never
	 * reaches the switch. D-pad left and right scan only while a transport button has focus. The
	 * time the key has been held goes in as delta, which seekBy and scanForward treat as a hold
	 * step.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int repcnt = event.getRepeatCount();
		if(playbackService != null)
		{
			if(keyMode == 0) {
				if(seekByGrid(keyCode))
					return true;
			} else {
				if(seekToGridPercent(keyCode))
					return true;
			}

			switch(keyCode)
			{
			// media keys
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(isControlFocused())
				{
					if(!rewindButton.hasFocus())
						rewindButton.requestFocus();
					seekBy(repcnt, event.getEventTime() - event.getDownTime());
					return true;
				}
				else
					break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(isControlFocused())
				{
					if(!fastForwardButton.hasFocus())
						fastForwardButton.requestFocus();
					scanForward(repcnt, event.getEventTime() - event.getDownTime());
					return true;
				}
				else
					break;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			{
				togglePlayPause();
				return true;
			}

			case KeyEvent.KEYCODE_S:
				onShuffleClicked();
				return true;

			case KeyEvent.KEYCODE_SLASH:
				// Flips keyMode between 0 and 1.
				keyMode = 1 - keyMode;
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		// With no bound service, the keys (BACK among them) go to the superclass.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ends D-pad left and right presses that onKeyDown handled. A press that never scanned acts as
	 * a tap: left calls prev when lastPosition is under 1000 and seeks to 0 otherwise, and right
	 * skips to the next track. A scan ends with the count -1 call. Both directions clear the seek
	 * state.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(playbackService == null) return super.onKeyUp(keyCode, event);

		try
		{
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(!isControlFocused())
					break;
				if(playbackService != null) {
					if(!isSeeking && lastPosition >= 0) { // if not seeking, seek track
						playPauseButton.requestFocus();
						if(lastPosition < 1000)
							playbackService.prev();
						else
							playbackService.seek(0);
					} else {
						seekBy(-1, event.getEventTime() - event.getDownTime());
						playPauseButton.requestFocus();
						lastPosition = -1;
					}
				}

				isSeeking = false;
				pendingSeekPosition = -1;
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(!isControlFocused())
					break;
				if(playbackService != null) {
					if(!isSeeking && lastPosition >= 0) { // if not seeking, seek track
						playPauseButton.requestFocus();
						playbackService.next();
					} else {
						scanForward(-1, event.getEventTime() - event.getDownTime());
						playPauseButton.requestFocus();
						lastPosition = -1;
					}
				}

				isSeeking = false;
				pendingSeekPosition = -1;
				return true;
			}
		}
		catch(RemoteException ex) {
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Three views start searches through handleLongClickCommand, one opens the player menu, and
	 * two open the slow and fast preset dialogs. Other views are not consumed, and nothing is
	 * consumed without a service.
	 */
	@Override
	public boolean onLongClick(View view) {
		boolean handled = true;
		if(playbackService == null) return false;
		switch(view.getId()) {
		case 2131755147:
			handleLongClickCommand(34);
			break;
		case 2131755148:
			handleLongClickCommand(36);
			break;
		case 2131755149:
			handleLongClickCommand(35);
			break;
		case 2131755152:
			showLongClickMenu();
			break;
		case 2131755174:
			showSlowSpeedDialog();
			break;
		case 2131755177:
			showFastSpeedDialog();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}


	/**
	 * A one-finger long press opens the art's context menu. The art view is registered for the
	 * context menu only for this call and unregistered right after.
	 */
	public void onLongPress(MotionEvent e) {
		AppLog.log("MT: onLongPress: "+e.getPointerCount());
		if(playbackService == null) return;
		int touched = e.getPointerCount();
		if(touched > 1) return;
		registerForContextMenu(albumArtView);
		openContextMenu(albumArtView);
		unregisterForContextMenu(albumArtView);
	}

	/**
	 * Replaces the stored intent so getIntent returns the new one, then checks it for auto start
	 * and voice search.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		handleAutoStart(intent);
		handleSearchIntent(getIntent());
	}

	/**
	 * Handles menu ids for both menus, since onContextItemSelected falls through to here. Ids not
	 * listed go to the base class, and a remote failure still counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(playbackService == null) return false;
		boolean handled = true;
		try
		{
			Intent i;
			switch(item.getItemId())
			{
			case 2:
				if(playbackService != null)
					AppUtils.showFileDetails(this, playbackService.getPath());
				break;

			case 3:
				AppUtils.addToPlaylist(this, new long[] {
						AppUtils.getCurrentAudioId() }, item.getIntent()
						.getLongExtra("playlist",0));
				break;

			case 4:
				i = new Intent();
				i.setClass(this, CreatePlaylist.class);
				// Request code 4 brings the new playlist's Uri back to onActivityResult.
				startActivityForResult(i, 4);
				break;

			case 6:
				i = new Intent();
				i.setClass(this, MusicBrowserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				break;

			case 14:
				AppUtils.setRingtone(this);
				return true;

			case 8:
				AppUtils.togglePartyShuffle();
				// Update the buttons in case the mode changed
				updateShuffleButton();
				break;

			case 10:
				if(playbackService != null) {
					long[] list = new long[1];
					list[0] = AppUtils.getCurrentAudioId();
					String title = ArtistNameUtils.convert(playbackService.getTrackName(), charset);
					String artist = ArtistNameUtils.convert(playbackService.getArtistName(), charset);
					String message = null;
					// The confirmation names the title, and also the artist when known, by
					// replacing %t and %a.
					if(ArtistNameUtils.isUnknown(artist))
						message = String.format(getString(2131165406), title);
					else
						message = getString(2131165407).replace("%t", title).replace("%a", artist);

					AppUtils.deleteTracks(this, list, message, null);
				}
				break;

			case 29:
				finish();
				AppUtils.shutdown(getApplicationContext());
				break;

			case 54:
				showPurchaseReminder(false);
				break;

			case 65:
				showHideProgressDialog();
				break;

			case 66:
				showHideControlsDialog();
				break;

			case 67:
				showAccentColorDialog();
				break;

			case 68:
				showBackgroundModeDialog();
				break;

			case 69:
				showAlbumArtModeDialog();
				break;

			case 75:
				showThemeDialog();
				break;

			case 77:
				showHideVolumeDialog();
				break;

			case 20:
				String lyricsTerms[] = AppUtils.getSearchTerms(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
				AppUtils.searchLyrics(this, lyricsTerms[0], lyricsTerms[1], playbackService.getPath(), false);
				break;

			case 21:
				String[] infoTerms = AppUtils.getSearchTerms(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
				new InfoDownloadTask(this, false, infoTerms[0],
						infoTerms[1], AppUtils.getCurrentAudioId(), AppUtils.getCurrentAlbumId()).start(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				break;

			case 23:
				String[] artworkTerms = AppUtils.getSearchTerms(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
				new InfoDownloadTask(this, true, artworkTerms[0],
						artworkTerms[1], AppUtils.getCurrentAudioId(), AppUtils.getCurrentAlbumId()).start(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				break;

			case 22:
				long audioId = AppUtils.getCurrentAudioId();
				String[] albumArtTerms = AppUtils.getSearchTerms(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
				String albumName = AppUtils.getAlbumName(getApplicationContext(), audioId);
				AppUtils.searchAlbumArt(this, albumArtTerms[0], albumArtTerms[1], albumName, true);

				break;

			default:
				handled = false;
				break;
			}
		}
		catch(RemoteException ex) {
			handled = true;
		}

		if(!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Pauses the overlay along with the screen. The time loop is not stopped here; onStop does
	 * that.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AppLog.log("MAIN : onPause\n");
		if(adController != null) adController.onPause();
	}

	/**
	 * Refreshes the menu each time it opens. The playlist and sound submenus are refilled, the
	 * accent item follows background availability, and delete is disabled for unknown tracks and
	 * for paths containing jExMediaAudioFiles.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {        
		if(playbackService == null) return false;
		updatePlayMenuIcon(menu);
		MenuItem sub = menu.findItem(1);
		if(sub != null) {
			SubMenu submenu = sub.getSubMenu();
			AppUtils.addPlaylistMenu(this, submenu, true);
		}
		sub = menu.findItem(19);
		if(sub != null) {
			SubMenu submenu = sub.getSubMenu();
			submenu.setHeaderTitle(getResources().getString(2131165336));
			AppUtils.makeSoundEffectsMenu(this, submenu);
		}

		// artwork background options
		boolean isBackgroudEnabled = DeviceUtils.isBackgroundEnabled(this);
		MenuItem artworkItem = menu.findItem(67);
		if(artworkItem != null)
			artworkItem.setEnabled(isBackgroudEnabled);

		MenuItem deleteItem = menu.findItem(10);

		if(deleteItem != null) {
			try {
				String f = playbackService.getPath();
				if(f.contains("jExMediaAudioFiles")) 
					deleteItem.setEnabled(false);
				else
					deleteItem.setEnabled(!ArtistNameUtils.isUnknown(playbackService.getTrackName()));
			} catch(RemoteException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * The balance bar sends its value minus 100 on every change, so 150 sends 50, including
	 * changes made from code. The volume bars act only on touch.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		switch (seekBar.getId()) {
		case 2131755169:
			sendCommand("pan", seekBar.getProgress() - 100);
			showToastMessage(String.format(getResources().getString(2131165908), seekBar.getProgress() - 100));
			break;
		case 2131755168:
		case 2131755185:
			if(fromTouch) {
				int volumePercent = setVolumePercent(progress, fromTouch);
				showToastMessage(String.format(getResources().getString(2131165909), volumePercent));
			}
			break;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		AppLog.log("MAIN : onRestart\n");
	}

	/**
	 * Clearing isStopped lets scheduleProgressUpdate queue refreshes again; the refresh itself
	 * restarts when the service connects or a broadcast arrives.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLog.log("MAIN : onResume\n");
		isStopped = false;

		updatePlayPauseButton();

		panBar.setProgress(Activity_Base.sharedPrefs.getInt("pan_value", 100));

		boolean isArtworkEnabled = FeatureFlags.isArtworkDownloadEnabled(getApplicationContext());
		// The delete button's selected state follows the artwork download setting.
		deleteButton.setSelected(isArtworkEnabled);
		if(adController != null) adController.onResume();        
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// instance state is deliberately not saved
	}

	/**
	 * Turns two- and three-finger horizontal drags into a seek preview. The drag is converted to
	 * dp and then to ms, and the target is clamped to the track and shown. handleTouch seeks there
	 * when the fingers lift.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(playbackService == null) return false;
		int touched = e2.getPointerCount();
		if(touched == 2 || touched == 3) { // only two- or three-finger scrolls start seeking
			try {
				if(!isTouchSeeking) {
					seekStartPosition = playbackService.position();
					trackDuration = playbackService.duration();
					isTouchSeeking = true;
				}
			} catch(Exception e) {
				return false;
			}
		}

		if(isTouchSeeking) {
			pendingScroll += distanceX;
			float pendingScrollDp = AppUtils.pixelsToDp(this, pendingScroll);

			float dragScale = 200f;
			if(touched == 1)
				dragScale = 400f;
			else if(touched == 3)
				dragScale = 100f;

			// Example: a two-finger drag of -10 dp (distanceX is negative when moving right) gives
			// -1000 * -10 * 120 / 200 = 6000 ms forward. Three fingers halve the scale and so
			// double the jump, and one remaining finger doubles the scale and halves it.
			long delta = (long) (-1000F * pendingScrollDp * 120F / dragScale);
			// Steps under 500 ms keep accumulating; once a step is applied, the scroll total
			// restarts at 0.
			if(Math.abs(delta) >= 500) {
				long cur = seekStartPosition;           
				if(pendingSeekPosition >= 0)
					cur = pendingSeekPosition;

				long newPos = Math.max(delta + cur, 0);
				newPos = Math.min(newPos, trackDuration);
				// A change of 500 ms or less, for example one clamped at the track's end, is not
				// shown.
				if(Math.abs(cur - newPos) > 500) {
					showTimeOverlay(true, newPos);
					pendingSeekPosition = newPos;
					updateTimeDisplay();
				}
				pendingScroll = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		int excludeX = 0;
		int excludeY = 0;
		int viewId = touchedViewId;
		int x = (int)e.getX();
		int y = (int)e.getY();
		int width = albumArtView.getWidth();
		int height = albumArtView.getHeight();
		// For one view the tap is shifted by the art view's screen offset from the controls view;
		// for another, by the lyrics scroll position.
		if(viewId == 2131755125) {
			try {
				int[] controlsLocation = new int[2];
				controlsLocation[0] = 0;
				controlsLocation[1] = 0;
				int[] artLocation = new int[2];
				artLocation[0] = 0;
				artLocation[1] = 0;
				controlsView.getLocationOnScreen(controlsLocation);
				albumArtView.getLocationOnScreen(artLocation);

				excludeX = artLocation[0] - controlsLocation[0];
				excludeY = artLocation[1] - controlsLocation[1];
			} catch(Exception ex) {
			}
		} else if(viewId == 2131755135) {
			excludeY = lyricsScroll.getScrollY();
		}
		x -= excludeX;
		y -= excludeY;
		// Example: a 1000 px tall art view at density 2 gives min(300, 250) = 250, so the lyrics
		// band covers y 375 to 625.
		int buttonHeight = Math.min(AppUtils.dpToPixels(this, 150), height / 4);
		// Portrait: band toggles lyrics, the upper half toggles the progress panel, and the
		// lower half toggles podcast controls. Landscape: taps inside the art use the band or
		// podcast controls, and taps right of it toggle the progress panel.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(y > (height - buttonHeight) / 2 && y < (height + buttonHeight) / 2)
				toggleLyrics();
			else if(y >= 0 && y < height / 2) {
				toggleProgressPanel();
				return true;
			}
			else if(y >= (height / 2) && y <= height) {
				togglePodcastControls();
				return true;
			}
		} else { 
			if(y >= 0 && y <= height)
				if(x >= 0 && x <= width) {
					if(y > (height - buttonHeight) / 2 && y < (height + buttonHeight) / 2) {
						toggleLyrics();
						return true;
					}
					else {
						togglePodcastControls();
						return true;
					}
				} else if(x >= width) {
					toggleProgressPanel();
					return true;
				}
		}
		return true;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		AppLog.log("MT: onSingleTapUp: "+e.getPointerCount());
		return false;
	}



	/**
	 * Binds to the service; a failed bind queues message 2, which finishes the screen. It then
	 * adds the overlay and listens for screen on and off and for the service's track and state
	 * broadcasts until onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AppLog.log("MAIN : onStart\n");
		isStopped = false;
		serviceToken = AppUtils.bindToService(this, serviceConnection);
		if(serviceToken == null)
			uiHandler.sendEmptyMessage(2);
		toggleOverlay();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(MediaPlaybackService.META_CHANGED);
		filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
		IntentFilter filter_on = new IntentFilter(filter);
		registerReceiver(screenReceiver, filter_on);
	}

	/**
	 * Flags which volume bar is being dragged, so updateVolumeBars leaves that bar alone.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case 2131755168:
			volumeDragging = true;
			break;
		case 2131755185:
			altVolumeDragging = true;
			break;
		}
	}
	/**
	 * Undoes onStart. isStopped stops timed refreshes, the overlay and screen receiver are
	 * removed, and the service is unbound and nulled, so service calls are skipped until the next
	 * bind. The alarm receiver is notified last.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AppLog.log("MAIN : onStop\n");
		isStopped = true;

		try {
			toggleOverlay();
			AppLog.unregisterReceiverSafely(this, screenReceiver);
			AppUtils.unbindFromService(serviceToken);
			serviceToken = null;

			playbackService = null;

		} catch(Exception e) {
		}

		sendAlarmBroadcast();
	}

	/**
	 * Releasing a volume bar re-reads the real volume and announces it. Releasing the balance bar
	 * stores its value, the only place it is saved apart from the reset button, and sends it
	 * again.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case 2131755168:
			volumeDragging = false;
			updateVolumeBars(true);
			break;
		case 2131755169:
			prefsEditor.putInt("pan_value", seekBar.getProgress());
			prefsEditor.commit();

			sendCommand("pan", seekBar.getProgress() - 100);
			showToastMessage(String.format(getResources().getString(2131165908), seekBar.getProgress() - 100));
			break;
		case 2131755185:
			altVolumeDragging = false;
			updateVolumeBars(true);
			break;
		}
	}

    // The player's service connection, receivers and listeners, and the members the code above
    // calls.

    /** The screens draw below the status and navigation bars, so these stay 0. */
    private int statusBarHeight;
    private int navigationBarHeight;

    {
        // the service hands its state over once bound
        serviceConnection = new ServiceConnection() {
            // After the base class handles the binder, restorePlaybackState runs the pending work
            // and the buttons take on the service's current state.
            public void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder) {
                MediaPlaybackActivity.this.onServiceConnected(name, binder);
                restorePlaybackState();
                updatePlayPauseButton();
                updateRepeatButton();
                updateShuffleButton();
                updateAbRepeatButton();
            }

            public void onServiceDisconnected(android.content.ComponentName name) {
                MediaPlaybackActivity.this.onServiceDisconnected(name);
            }
        };
        // the gap before the next track (extra "gap", ms; -1 when none) is counted down on screen
        gapCountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                remainingGapMs = intent.getLongExtra("gap", -1L);
                // A 1 ms delay redraws almost at once and restarts the normal schedule.
                scheduleProgressUpdate(1);
            }
        };
        // a sound plug-in was bought: the sound effects icon and menus change
        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // invalidateOptionsMenu makes the options menu rebuild the next time it opens.
                refreshLayoutMenu();
                invalidateOptionsMenu();
            }
        };
        // the clock stops while the screen is off; track and state changes come from the service
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Removing message 1 stops the refresh loop until a screen-on or state
                    // broadcast schedules it again.
                    uiHandler.removeMessages(1);
                    return;
                }
                if (MediaPlaybackService.META_CHANGED.equals(action)) {
                    updateTrackInfo(true);
                    updateAbRepeatButton();
                }
                // Screen-on, metadata and play-state broadcasts all refresh the button and restart
                // the time loop.
                updatePlayPauseButton();
                scheduleProgressUpdate(1);
            }
        };
        // dragging the progress bar (0-1000 of the track) shows the place; letting go seeks there
        seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
                isSeeking = true;
            }

            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && trackDuration > 0) {
                    // Example: progress 250 on a 200000 ms track gives 50000 ms, which is shown
                    // but not sought until release.
                    pendingSeekPosition = trackDuration * progress / 1000;
                    showTimeOverlay(true, pendingSeekPosition);
                }
            }

            public void onStopTrackingTouch(SeekBar bar) {
                try {
                    // Only the release seeks; during the drag only the preview moves.
                    if (playbackService != null && pendingSeekPosition >= 0) {
                        playbackService.seek(pendingSeekPosition);
                    }
                } catch (RemoteException e) {
                }
                pendingSeekPosition = -1;
                isSeeking = false;
                showTimeOverlay(false, 0);
                scheduleProgressUpdate(1);
            }
        };
        // holding rewind / fast forward (and previous / next) scans; count -1 ends the hold
        rewindListener = seekBackListener = new RepeatingImageButton.OnRepeatListener() {
            public void onRepeat(View v, long duration, int count) {
                seekBy(count, duration);
            }
        };
        // One listener object serves both fast forward and next, just as the previous one serves
        // rewind and previous.
        forwardListener = seekForwardListener = new RepeatingImageButton.OnRepeatListener() {
            public void onRepeat(View v, long duration, int count) {
                scanForward(count, duration);
            }
        };
    }

    /** Binds what bindViews leaves: the mute, back, balance, sound and timer buttons. */
    private void setupLayout() {
        contentView = findViewById(R.id.player_content);
        statusBarView = findViewById(R.id.status_bar_spacer);
        landscapeLyricsView = findViewById(R.id.landscape_art_and_lyrics);
        muteButton = (ImageButton) findViewById(R.id.mute_btn);
        altMuteButton = (ImageButton) findViewById(R.id.mute_btn2);
        // Each of these views must be present in the layout; a null one throws here.
        for (int id : new int[] {R.id.mute_btn, R.id.mute_btn2, R.id.back_btn, R.id.pan_button, R.id.options_playback,
                R.id.timer_btn}) {
            findViewById(id).setOnClickListener(this);
        }
        applyButtonBackgrounds();
        // the layout-style popup of options_playback: three layout flags and the sound effects
        menuView = new QuickAction(this);
        // Action ids 1, 2, 4 and 10 are the ids that refreshLayoutMenu looks up with getItemView.
        menuView.addActionItem(new unnamed.ActionItem(1, getString(R.string.hide_extra_space), null, false));
        menuView.addActionItem(new unnamed.ActionItem(2, getString(R.string.hide_bottom_bar), null, false));
        menuView.addActionItem(new unnamed.ActionItem(4, getString(R.string.simple_layout), null, false));
        menuView.addActionItem(new unnamed.ActionItem(10, getString(R.string.player_sound_settings), null, true));
        menuView.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(QuickAction source, int pos, int actionId) {
                Context c = MediaPlaybackActivity.this;
                if (actionId == 10) {
                    startActivityForResult(new Intent(c, JpSFXUserSettingWnd.class), 16);
                    return;
                }
                // Ids 1, 2 and 4 each flip their layout flag and then redraw the check marks. Any
                // other id apart from 10 falls to the simple layout key.
                String key = actionId == 1 ? AppUtils.getHideExtraSpaceKey(c)
                        : actionId == 2 ? AppUtils.getHideBottomBarKey(c) : AppUtils.getSimpleLayoutKey(c);
                sharedPrefs.edit().putBoolean(key, !sharedPrefs.getBoolean(key, false)).commit();
                refreshLayoutMenu();
            }

            public void onItemLongClick(QuickAction source, int pos, int actionId) {
            }
        });
    }

    /** After a display mode change: the panels, the control rows and the lyrics sizes again. */
    private void refreshLayout() {
        applyThemeColors();
        applyControlLayout();
        updateLyricTextSizes();
    }

    /** Looks the lyrics of the playing track up on the web. */
    private void downloadLyrics() {
        try {
            String[] ar = AppUtils.getSearchTerms(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
            AppUtils.searchLyrics(this, ar[0], ar[1], playbackService.getPath(), false);
        } catch (Exception e) {
        }
    }

    /** The lyrics text size (LyricFontSize, stored 10 below the size in sp). */
    private void showTextSizeDialog() {
        final String[] sizes = {"12", "14", "16", "18", "20", "24"};
        new AlertDialog.Builder(this).setItems(sizes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Example: choosing 16 stores 6, and the broadcast handler sets the lyrics size to
                // 6 + 10.
                prefsEditor.putInt("LyricFontSize", Integer.parseInt(sizes[which]) - 10).commit();
                AppUtils.notifyChange(MediaPlaybackActivity.this, "LyricFontSizeChange");
            }
        }).show();
    }

    /** A long press on play/pause opens the player's menu. */
    private void showLongClickMenu() {
        openContextMenu(menuButton);
    }

    /** A long press on a name searches for it: 34 the artist, 35 the album, 36 the title. */
    private void handleLongClickCommand(int command) {
        try {
            if (command == 34) {
                searchArtist(playbackService.getArtistName());
            } else if (command == 35) {
                searchAlbum(playbackService.getAlbumName());
            } else {
                searchByTitle(playbackService.getTrackName());
            }
        } catch (RemoteException e) {
        }
    }

    private void showToast(int resId) {
        showToastMessage(getString(resId));
    }

    private void showToastMessage(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Always false, so gradient offsets never include the status bar, and the status bar spacer
     * logic treats the bar as not visible.
     */
    private boolean isStatusBarInset() {
        return false;
    }

    private boolean isStatusBarVisible() {
        return false;
    }

    private boolean isNavBarInset() {
        return false;
    }

    /** The player has no action bar of its own (its themes have none): nothing to set up. */
    private void setupActionBar(int title, boolean home, int icon) {
    }

    /** The weekly inventory check: connects to billing and asks what the account owns. */
    private void registerInventoryListener(InventoryHelper.Listener listener) {
        setSetupListener(new unnamed.InventoryListener.SetupListener() {
            public void onSetupFinished(unnamed.BillingResult result) {
                if (!result.isFailure()) {
                    queryInventory(MediaPlaybackActivity.this);
                }
            }
        });
        initBilling(this);
    }

    /** The purchase screen, from the menu; the reminder at the player's start stays quiet. */
    private void showPurchaseReminder(boolean reminder) {
        if (reminder) {
            return;
        }
        startActivity(new Intent().setClassName(this, "com.selneria.jetaudio.PurchaseActivity"));
    }

    /** The play/pause item of the options menu (when there is one) follows the state. */
    private void updatePlayMenuIcon(Menu menu) {
        MenuItem item = menu.findItem(R.id.pause);
        if (item != null) {
            item.setIcon(playPauseButton.isSelected() ? R.drawable.player_play_shape : R.drawable.player_pause_shape);
        }
    }

    /** Shares the playing track's text with another app, as the fling up does. */
    private void shareCurrentTrack() {
        try {
            playbackService.shareOnTwitter();
        } catch (RemoteException e) {
        }
    }

    /** The tag editor for one track, in the player's style. */
    private void editTagsWithTheme(long trackId, String name, int theme) {
        startActivity(new Intent().setClassName(this, "com.selneria.jetaudio.tageditor.JTagEditor")
                .putExtra("songIds", new long[] {trackId}).putExtra("theme", theme));
    }
}
