package com.selneria.jetaudio;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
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
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import com.selneria.jetaudio.dialog.CreatePlaylist;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import unnamed.AlbumArtTask;
import unnamed.AndroidVersion;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ArtistNameUtils;
import unnamed.AsyncTaskExecutors;
import unnamed.ColorUtils2;
import unnamed.CompatAsyncTask;
import unnamed.DeviceUtils;
import unnamed.HttpUtils;
import unnamed.OverlayView;

public class MediaPlaybackActivity extends Activity_Base
implements OnDismissListener, OnDoubleTapListener, OnGestureListener, OnClickListener, OnCreateContextMenuListener, OnLongClickListener, AnimationListener, OnSeekBarChangeListener {
	private boolean isPreparing = false;
	private boolean isStartPending = false;
	private long lastPosition = 0;
	private int keyMode;
	private RepeatingImageButton rewindButton, fastForwardButton;
	private int defaultLyricFontSize;
	private TextView lyricsText;
	private ScrollView lyricsScroll;
	private String currentLyrics;
	private Spanned lyricsSpanned;
	private AppUtils.ServiceToken preferenceListener;
	private SeekBar panBar;
	private boolean panTracking, balanceTracking;
	private long lastUpdateTime, trackDuration;
	private View controlsView;
	private boolean isStopped;
	private ImageView albumArtView2;
	private boolean albumArtPending2;
	private OverlayView adController;
	private Editor prefsEditor;
	private BroadcastReceiver screenReceiver;
	private long pendingSeekPosition;
	private int touchedViewId;
	private boolean isBuffering;
	private float pendingScroll;
	private final Handler uiHandler;
	private ServiceConnection serviceConnection;
	private ImageButton playPauseButton, repeatButton, favoriteButton, editButton, deleteButton;


	public class LyricsLoadTask extends CompatAsyncTask<String, Void, Void> {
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
			AppUtils.setProgressVisible(MediaPlaybackActivity.this, true);
		}


		@Override
		protected Void doInBackground(String... params) {
			lyricsSpanned = doInBackground_rx(title, artist, album);
			return null;
		}

		private Spanned doInBackground_rx(String title, String artist, String album) {
			String url = null;
			try {
				// A title is required and the artist is optional; without a title the lookup
				// yields null and the not-found text is shown.
				if(!ArtistNameUtils.isEmpty(title) && !ArtistNameUtils.isEmpty(artist))
					url = "http://lyrics.example/player/lyrics.html?title=" + URLEncoder.encode(title, "UTF-8") + "&singer=" + URLEncoder.encode(artist, "UTF-8") + "&v=6&utf8=1&bgcolor=000000&fgcolor=FFFFFF";
				else if(!ArtistNameUtils.isEmpty(title) && ArtistNameUtils.isEmpty(artist))
					url = "http://lyrics.example/player/lyrics.html?title=" + URLEncoder.encode(title, "UTF-8") + "&v=6&utf8=1&bgcolor=000000&fgcolor=FFFFFF";
				else
					return null;
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(url == null)
				return null;

			// check if we are reusing same lyrics
			if(currentLyrics != null && currentLyrics.equalsIgnoreCase(url) && lyricsSpanned != null)
				return lyricsSpanned;

			// The URL is recorded before fetching, so a failed or empty fetch is cached as an
			// empty result for that URL.
			currentLyrics = url;

			String lyrics = HttpUtils.extractBetween(HttpUtils.request(url, "GET"), "<!-- google_ad_section_start-->","<!-- google_ad_section_end-->");
			// Missing section markers or a failed request yield empty text, which onPostExecute
			// treats like no lyrics.
			lyrics = (lyrics == null) ? "" : lyrics.trim();

			StringBuilder sb = new StringBuilder();
			sb.append(lyrics);
			return Html.fromHtml(sb.toString());
		}


		@Override
		protected void onPostExecute(Void spanned) {
			super.onPostExecute(spanned);

			if(lyricsSpanned == null || lyricsSpanned.length() == 0)
				lyricsText.setText(getString(2131165659));
			else {
				// The stored font size is an offset; 10 is added to it before use.
				lyricsText.setTextSize(Activity_Base.sharedPrefs.getInt("LyricFontSize", MediaPlaybackActivity.this.defaultLyricFontSize) + 10);
				lyricsText.setText(lyricsSpanned);
			}
			AppUtils.setProgressVisible(MediaPlaybackActivity.this, false);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int repcnt = event.getRepeatCount();
		if(playbackService != null)
		{
			if(keyMode == 0) {
				if(playRowVideo(keyCode))
					return true;
			} else {
				if(downloadRowArtwork(keyCode))
					return true;
			}

			switch(keyCode)
			{
			// media keys
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Arrow keys seek only while a playback control has focus; otherwise they fall
				// through to normal navigation.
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
					seekBy2(repcnt, event.getEventTime() - event.getDownTime());
					return true;
				}
				else
					break;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			{
				refreshPlaybackUi();
				return true;
			}

			case KeyEvent.KEYCODE_S:
				onShuffleClicked();
				return true;

			case KeyEvent.KEYCODE_SLASH:
				// Flips keyMode between 0 and 1, which picks which handler gets first claim on key
				// presses.
				keyMode = 1 - keyMode;
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		// With no bound service, keys are consumed here and the superclass never sees them.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(playbackService == null) return false;

		try
		{
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(!isControlFocused())
					break;
				if(playbackService != null) {
					// A press with no seek in progress counts as a skip. During the first second
					// of a track it goes to the previous track; later it restarts the current one.
					// Otherwise it finishes the seek made while the key was held.
					if(!isPreparing && lastPosition >= 0) { // if not preparing, seek track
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

				// Resets seek state on every release so the next press starts fresh.
				isPreparing = false;
				pendingSeekPosition = -1;
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(!isControlFocused())
					break;
				if(playbackService != null) {
					if(!isPreparing && lastPosition >= 0) { // if not preparing, seek track
						playPauseButton.requestFocus();
						playbackService.next();
					} else {
						seekBy2(-1, event.getEventTime() - event.getDownTime());
						playPauseButton.requestFocus();
						lastPosition = -1;
					}
				}

				isPreparing = false;
				pendingSeekPosition = -1;
				return true;
			}
		}
		catch(RemoteException ex) {
		}

		return super.onKeyUp(keyCode, event);
	}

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
			showAlbumArtMenu();
			break;
		case 2131755177:
			showEditTagMenu();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}


	public void onLongPress(MotionEvent e) {
		AppLog.log("MT: onLongPress: "+e.getPointerCount());
		if(playbackService == null) return;
		int touched = e.getPointerCount();
		// Multi-touch long presses are ignored.
		if(touched > 1) return;
		// Registered only for this call so ordinary long clicks on the art do not open the menu.
		registerForContextMenu(albumArtView2);
		openContextMenu(albumArtView2);
		unregisterForContextMenu(albumArtView2);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent comes first so the later getIntent() returns the new intent.
		setIntent(intent);
		handleAutoStart(intent);
		handleSearchIntent(getIntent());
	}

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
					AppUtils.showFileDetails(this, playbackService.getFilePath());
				break;

			case 3:
				AppUtils.addToPlaylist(this, new long[] {
						AppUtils.getCurrentAudioId() }, item.getIntent()
						.getLongExtra("playlist",0));
				break;

			case 4:
				i = new Intent();
				i.setClass(this, CreatePlaylist.class);
				startActivityForResult(i, 4);
				break;

			case 6:
				i = new Intent();
				i.setClass(this, MusicBrowserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				// The browser replaces this screen rather than stacking on it.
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
					if(ArtistNameUtils.isEmpty(artist))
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
				showHideVolumeDialog();
				break;

			case 66:
				showHideControlsDialog();
				break;

			case 67:
				showAlbumArtModeDialog();
				break;

			case 68:
				showHideControlsDialog2();
				break;

			case 69:
				showAccentColorDialog2();
				break;

			case 75:
				showBackgroundModeDialog();
				break;

			case 77:
				showThemeDialog2();
				break;

			case 20:
				String ar[] = AppUtils.getTitleAndArtist(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
				AppUtils.searchLyrics(this, ar[0], ar[1]);
				break;

			case 21:
				String[] ar3 = AppUtils.getTitleAndArtist(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
				new AlbumArtTask(this, false, ar3[0],
						ar3[1], AppUtils.getCurrentAudioId(), AppUtils.getCurrentAlbumId()).executeOnExecutor(AsyncTaskExecutors.POOL_EXECUTOR, new Void[0]);
				break;

			case 23:
				String[] ar4 = AppUtils.getTitleAndArtist(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
				new AlbumArtTask(this, true, ar4[0],
						ar4[1], AppUtils.getCurrentAudioId(), AppUtils.getCurrentAlbumId()).executeOnExecutor(AsyncTaskExecutors.POOL_EXECUTOR, new Void[0]);
				break;

			case 22:
				long audioId = AppUtils.getCurrentAudioId();
				String[] ar2 = AppUtils.getTitleAndArtist(this, playbackService.getTrackName(), playbackService.getArtistName(), charset);
				String albumName = AppUtils.getAlbumName(getApplicationContext(), audioId);
				AppUtils.searchAlbumArt(this, ar2[0], ar2[1], albumName, true);

				break;

			default:
				handled = false;
				break;
			}
		}
		catch(RemoteException ex) {
			// A service failure still counts as handled, so the superclass does not act on the
			// item.
			handled = true;
		}

		if(!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		AppLog.log("MAIN : onPause\n");
		if(adController != null) adController.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {        
		// Returning false keeps the menu hidden until the service is bound.
		if(playbackService == null) return false;
		updatePlayMenuIcon(menu);
		MenuItem sub = menu.findItem(1);
		if(sub != null) {
			SubMenu submenu = sub.getSubMenu();
			AppUtils.makePlayMenu(this, (Menu)submenu, true);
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

		MenuItem deleteItem = menu.findItem(2);

		if(deleteItem != null) {
			try {
				String f = playbackService.getDataSource();
				// Deletion is disabled for sources whose path contains this marker.
				if(f.contains("jExMediaAudioFiles")) 
					deleteItem.setEnabled(false);
				else
					deleteItem.setEnabled(true);
			} catch(RemoteException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		switch (seekBar.getId()) {
		case 2131755169:
			// The pan bar runs 0..200 with centre 100, so progress 150 means pan +50. This applies
			// on every change, including the setProgress in onResume that restores the saved
			// value.
			loadDownloadResults("pan", seekBar.getProgress() - 100);
			showToastMessage(String.format(getResources().getString(2131165908), seekBar.getProgress() - 100));
			break;
		case 2131755168:
		case 2131755185:
			if(fromTouch) {
				int fontSize = applyNowPlayingTextSize(progress, fromTouch);
				showToastMessage(String.format(getResources().getString(2131165909), fontSize));
			}
			break;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		AppLog.log("MAIN : onRestart\n");
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.log("MAIN : onResume\n");
		isStopped = false;

		updatePlayPauseButton();

		panBar.setProgress(Activity_Base.sharedPrefs.getInt("pan_value", 100));

		boolean isArtworkEnabled = AppUtils.isArtworkEnabled(getApplicationContext());
		deleteButton.setSelected(isArtworkEnabled);
		if(adController != null) adController.onResume();        
	}

	/**
	 * super is not called, so view hierarchy state is not saved either.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// instance state is deliberately not saved
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(playbackService == null) return false;
		int touched = e2.getPointerCount();
		// Seeking starts only with two or three fingers. Position and duration are captured once
		// per gesture, so a later one-finger scroll still continues a seek already started.
		if(touched == 2 || touched == 3) { // only two- or three-finger scrolls start seeking
			try {
				if(!isBuffering) {
					lastUpdateTime = playbackService.position();
					trackDuration = playbackService.duration();
					isBuffering = true;
				}
			} catch(Exception e) {
				return false;
			}
		}

		if(isBuffering) {
			pendingScroll += distanceX;
			float pendingScroll2 = AppUtils.pixelsToDp((Context)this, pendingScroll);

			float temp = 200f;
			if(touched == 1)
				temp = 400f;
			else if(touched == 3)
				temp = 100f;

			// Converts the accumulated horizontal drag into milliseconds. With two fingers, 10 dp
			// dragged left gives -1000*10*120/200 = -6000, a 6 s jump back. Three fingers double
			// that and one finger halves it.
			long delta = (long) (-1000F * pendingScroll2 * 120F / temp);
			// Small moves keep accumulating in pendingScroll until they reach half a second. After
			// that the accumulator resets whether or not the clamped target moved.
			if(Math.abs(delta) >= 500) {
				long cur = lastUpdateTime;           
				// Once a seek target exists, further drags are relative to it, not to the position
				// captured at gesture start.
				if(pendingSeekPosition >= 0)
					cur = pendingSeekPosition;

				// Clamps the target to [0, trackDuration].
				long newPos = Math.max(delta + cur, 0);
				newPos = Math.min(newPos, trackDuration);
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
		int x = touchedViewId;
		int x2 = (int)e.getX();
		int y2 = (int)e.getY();
		int width = albumArtView2.getWidth();
		int height = albumArtView2.getHeight();
		if(x == 2131755125) {
			try {
				int[] location = new int[2];
				location[0] = 0;
				location[1] = 0;
				int[] location2 = new int[2];
				location2[0] = 0;
				location2[1] = 0;
				controlsView.getLocationOnScreen(location);
				albumArtView2.getLocationOnScreen(location2);

				excludeX = location2[0] - location[0];
				excludeY = location2[1] - location[1];
			} catch(Exception ex) {
			}
		} else if(x == 2131755135) {
			excludeY = lyricsScroll.getScrollY();
		}
		x2 -= excludeX;
		y2 -= excludeY;
		// The central tap band is min(150 dp, height/4) tall. For example, an 800 px view at
		// density 2 gives min(300, 200) = 200, so taps at y 300..500 toggle lyrics.
		int buttonHeight = Math.min(AppUtils.dpToPixels((Context)this, 150), height / 4);
		// Portrait: band toggles lyrics, the upper half toggles the second control layout, and the
		// lower half toggles podcast controls. Landscape: taps inside the art use the band or
		// podcast controls, and taps right of it toggle the second layout.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(y2 > (height - buttonHeight) / 2 && y2 < (height + buttonHeight) / 2)
				toggleLyrics();
			else if(y2 >= 0 && y2 < height / 2) {
				toggleControl2Layout();
				return true;
			}
			else if(y2 >= (height / 2) && y2 <= height) {
				togglePodcastControls();
				return true;
			}
		} else { 
			if(y2 >= 0 && y2 <= height)
				if(x2 >= 0 && x2 <= width) {
					if(y2 > (height - buttonHeight) / 2 && y2 < (height + buttonHeight) / 2) {
						toggleLyrics();
						return true;
					}
					else {
						togglePodcastControls();
						return true;
					}
				} else if(x2 >= width) {
					toggleControl2Layout();
					return true;
				}
		}
		return true;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		AppLog.log("MT: onSingleTapUp: "+e.getPointerCount());
		return false;
	}



	@Override
	public void onStart() {
		super.onStart();
		AppLog.log("MAIN : onStart\n");
		isStopped = false;
		preferenceListener = AppUtils.bindToService(this, serviceConnection);
		// When binding yields no token, message 2 is posted instead.
		if(preferenceListener == null)
			uiHandler.sendEmptyMessage(2);
		showAccentColorDialog();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		IntentFilter filter_on = new IntentFilter(filter);
		// Registered here and unregistered in onStop, so registration matches the visible
		// lifecycle.
		registerReceiver(screenReceiver, filter_on);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case 2131755168:
			panTracking = true;
			break;
		case 2131755185:
			balanceTracking = true;
			break;
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		AppLog.log("MAIN : onStop\n");
		isStopped = true;

		try {
			showThemeDialog();
			AppLog.unregisterReceiverSafely(this, screenReceiver);
			AppUtils.unbindFromService(preferenceListener);
			preferenceListener = null;

			// Clearing the service makes the input handlers, which check for null, ignore events
			// until the next bind.
			playbackService = null;

		} catch(Exception e) {
		}

		sendAlarmBroadcast();
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case 2131755168:
			panTracking = false;
			updateVolumeBars(true);
			break;
		case 2131755169:
			int value = seekBar.getProgress();
			// Stores the raw 0..200 progress that onResume feeds back into the bar; the default of
			// 100 means centred.
			prefsEditor.putInt("pan_value", value);
			prefsEditor.commit();

			loadDownloadResults("pan", seekBar.getProgress() - 100);
			showToastMessage(String.format(getResources().getString(2131165908), seekBar.getProgress() - 100));
			break;
		case 2131755185:
			balanceTracking = false;
			updateVolumeBars(true);
			break;
		}
	}


	static class ArtworkRequest {
		public ArtworkRequest(long start, long end, long duration, boolean fadeIn) {
			startTime = start;
			endTime = end;
			this.duration = duration;
			this.active = fadeIn;
		}
		public long startTime;
		public long endTime;
		public long duration;
		public boolean active;
	}

	public class ArtworkHandler extends Handler {

		public ArtworkHandler(Looper l) {
			super(l);
		}

		private long v1 = -1, v2 = -1, v3 = -1;
		public Bitmap loadArtwork(long start, long end, long duration) {
			Bitmap b = null;
			try {
				{
					if(b == null) {
						int size = AndroidVersion.isNewApi() ? 500 : 250;
						if(playbackService != null) {
							b = AppUtils.getArtwork(MediaPlaybackActivity.this,
									playbackService.getArtworkPath(), duration,
									end, start, size, size,
									ColorUtils2.isHighQuality() ? 1 : 2, false);

						}
					}
				}
			}
			catch(Exception ex) {
			}
			return b;
		}
		@Override
		public void handleMessage(Message msg) {
			long s = ((ArtworkRequest)msg.obj).startTime;
			long e = ((ArtworkRequest)msg.obj).endTime;
			long d = ((ArtworkRequest)msg.obj).duration;
			boolean f = ((ArtworkRequest)msg.obj).active;
			boolean arg = f;
			// reload only when the request changed, unless forced
			if((msg.what == 3 && (v1 != s || v2 != e || v3 != d)) || arg) {
				Bitmap b = loadArtwork(s, e, d);
				if(b != null) {
					Message msg1 = uiHandler.obtainMessage(4, b);
					// Drops any bitmap still queued so the UI only ever gets the newest artwork.
					uiHandler.removeMessages(4);
					uiHandler.sendMessage(msg1);
				}
				v1 = s; v2 = e; v3 = d;
				albumArtPending2 = true;
			}
		}
	};

	public static String          accessTokenKey    = "FACEBOOK_ACCESS_TOKEN_V3";
	public static String          accessExpireKey   = "FACEBOOK_ACCESS_EXPIRE_V3";
	static int flingDistance, flingVelocity;



	/**
	 * Runs a Looper on its own low-priority thread. The constructor returns only once the Looper
	 * exists, so getLooper() never returns null to the creator.
	 */
	public static class LooperThread implements Runnable
	{
		private Looper looper;
		private final Object lock = new Object();

		public LooperThread(String name)
		{
			Thread t = new Thread(null, this, name);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

			synchronized (lock) {
				// Loops rather than waiting once, to survive spurious wakeups. Interrupts are
				// ignored, so construction always waits for the Looper.
				while (looper == null) {
					try {
						lock.wait();
					}
					catch (InterruptedException e) {
					}
				}
			}
		}
		public Looper getLooper() { return this.looper; }
		public void quit() { if (this.looper != null) this.looper.quit(); }

		@Override
		public void run()
		{
			// Looper.prepare and the notify share the lock so the waiting constructor sees the
			// Looper. loop() runs outside the block; holding the lock there would block the
			// constructor forever.
			synchronized (lock) {
				Looper.prepare();
				this.looper = Looper.myLooper();
				lock.notifyAll();
			}
			Looper.loop();
		}
	}
}
