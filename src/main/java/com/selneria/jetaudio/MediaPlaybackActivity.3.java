package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import unnamed.AccentColors;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ArtistNameUtils;
import unnamed.BitmapEffects;
import unnamed.ColorUtils2;
import unnamed.DeviceUtils;
import unnamed.FacebookApi;
import unnamed.FacebookCallback;
import unnamed.FacebookPhotoPost;
import unnamed.FacebookPrivacy;
import unnamed.FacebookStatusPost;
import unnamed.FeatureFlags;
import unnamed.InventoryHelper;
import unnamed.MultiTouchDetector;
import unnamed.OverlayView;
import unnamed.TimeFormat;

public class MediaPlaybackActivity extends Activity_Base
    implements DialogInterface.OnDismissListener,
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnCreateContextMenuListener,
        View.OnLongClickListener, Animation.AnimationListener,
        SeekBar.OnSeekBarChangeListener {

	// item index selected in the option dialogs
	private int hideProgressOption;

	private MultiTouchDetector m_pMultiTouchListener;

	private GestureDetector gestureDetector;

	private int touchedViewId;

	private float pendingScroll;
	private MediaPlaybackActivity.LyricsLoadTask artTask;

    private SharedPreferences.Editor prefsEditor;

	private int themeMode;
	private int backgroundMode;

	private Bitmap backgroundBitmap;
    private ImageView albumArtBackView;

	private Bundle pendingVoiceQuery;

    public static String accessTokenKey = "FACEBOOK_ACCESS_TOKEN_V3";
    public static String accessExpireKey = "FACEBOOK_ACCESS_EXPIRE_V3";

    private View extraPanelB;
    private View bottomBackground;
    private View extraPanelA;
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
    private ImageButton backButton;

    private MediaPlaybackActivity.LooperThread looperThread;
    private MediaPlaybackActivity.ArtworkHandler albumArtHandler;
    private AppUtils.ServiceToken serviceToken;

    private boolean controlsHidden;
    private boolean compactMode;
    private boolean controlsVisible;

    private boolean paused;

    private TextView infoText;
    private ImageView albumArtView2;
    private ImageView albumArt;
    private TextView albumText;
	private TextView currentTimeText;

    /**
     * Zero marks these base sizes as not yet captured.
     */
    private float baseTitleSize = 0;

	private float baseArtistSize = 0;
	private float baseAlbumSize = 0;
	private float baseTimeSize = 0;
	private TextView durationView;
    private View landscapeLyricsView;

    private View controls2Layout;
    private TextView artistView2;
    private TextView albumView2;
    private TextView albumView;

    private boolean podcastControlsOn;
	private boolean controls2LayoutOn;
	private boolean lyricsVisible;
    private ProgressBar progressBar;
	private TextView lyricsText;
	private int defaultLyricFontSize;
    private boolean isBuffering;
    /**
     * -1 means no deferred seek.
     */
    private long pendingSeekPosition;
    private boolean mIsPlaying;

    private Bitmap albumArt2;
	private View extraPanelE;

	private FacebookApi facebookApi;

    private final Handler uiHandler;

    private OverlayView adController;

    //FACEBOOK//
	private ProgressDialog progressDialog;
	private boolean facebookPosting;
	private FacebookCallback coverCallback;
    //END FACEBOOK STUFF//

    public static class LooperThread implements Runnable {
        private final Object lock = new Object();
        private Looper looper;

        /**
         * Blocks until the new thread has published its Looper, so getLooper() is non-null once
         * construction returns. An interrupt is swallowed and the wait resumes.
         */
        public LooperThread(String name) {
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            synchronized (lock) {
                // The loop re-checks the field, so a spurious wakeup keeps waiting. If the thread
                // published before this wait began, the wait is skipped.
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

        public void quit() {
            if (null != looper) {
                looper.quit();
            }
        }

        @Override
        public void run() {
            // Prepare and publish under the same lock the constructor waits on, so the assignment
            // is visible to it when notifyAll wakes it.
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }

            // Runs outside the lock because loop() does not return until quit(); holding the lock
            // here would block the constructor forever.
            Looper.loop();
        }
    }

	private void showAlbumArtTransition(View albumArt2, Bitmap albumArtBitmap,
			float blurRadius, float bgOpacity, int effectMode,
			int[] blendColor, int backgroundMode2) {
		AppUtils.applyBackgroundEffect(this, albumArt2, albumArtBitmap, effectMode,
				blurRadius, bgOpacity, 0, blendColor, backgroundMode2,
				ColorUtils2.getEffectStyle());
	}

    /**
     * Expects a LayerDrawable whose progress layer is a ClipDrawable; the casts fail otherwise.
     * Only color[0] is used, and null removes the tint.
     */
    private void tintProgressBar(ProgressBar progressBar, int[] color) {
        LayerDrawable layerDrawable = (LayerDrawable) progressBar
                .getProgressDrawable();
        ClipDrawable bar2 = (ClipDrawable) layerDrawable
                .findDrawableByLayerId(android.R.id.progress);
        if (color != null)
            bar2.setColorFilter(color[0], PorterDuff.Mode.SRC_IN);
        else
            bar2.setColorFilter(null);
        // Set again so the bar picks up the changed filter.
        progressBar.setProgressDrawable(layerDrawable);
    }


    private void showTimeOverlay(boolean on, long timeVal) {
		if (on) {
            if (infoText.getVisibility() != View.VISIBLE)
                infoText.setVisibility(View.VISIBLE);
            infoText.setText(TimeFormat.formatDuration((int)timeVal, false));
		} else {
            // INVISIBLE rather than GONE keeps the overlay's layout space.
            if (infoText.getVisibility() == View.VISIBLE)
                infoText.setVisibility(View.INVISIBLE);
        }
	}

	private boolean handleTouch(View v, MotionEvent event) {

		// Recorded so the gesture callbacks know which view was touched.
		touchedViewId = v.getId();

		// multi-touch gestures first
		boolean retval = m_pMultiTouchListener.handleTouchEvent(event,
				v.getId());

		// then the regular gesture detector
		if (!retval)
			retval = gestureDetector.onTouchEvent(event);

		// Check end of touch
		switch (event.getActionMasked()) {
		// On up or cancel, a seek deferred during the drag is committed once. The state is reset
		// even if the seek throws, so a failed seek is not retried on the next touch.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Apply the pending seek, if any
			if (isBuffering) {
				try {
					// A negative position means no seek is pending.
					if (pendingSeekPosition >= 0) {
						playbackService.seek(pendingSeekPosition);
						showTimeOverlay(false, 0);
                        uiHandler.sendEmptyMessage(1);

					}
				} catch (Exception ex) {
				}
				pendingSeekPosition = -1;
				isBuffering = false;
			}
			pendingScroll = 0.0f;
			break;
		}

		return retval;
	}

	private void updateControlsVisibility() {
		int orientation = getResources().getConfiguration().orientation;

		if (controlsHidden)
            extraPanelA.setVisibility(View.GONE);
		else
            extraPanelA.setVisibility(View.VISIBLE);

		// In compact portrait the progress row is hidden. In compact landscape only the bottom
		// background is hidden, and the other views keep their current visibility.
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

		// Some layouts lack this panel. It is shown exactly when controlsVisible is false.
		if (extraPanelE != null) {
			if (!controlsVisible) {
				extraPanelE.setVisibility(View.VISIBLE);
			} else {
				extraPanelE.setVisibility(View.GONE);
			}
		}
	}

	private void loadLyricPreference() {
		lyricsVisible = sharedPrefs.getBoolean("LyricViewOnOff", false);
		updateLyricTextSizes();
	}

	private void loadLyrics() {

		if (null == playbackService)
			return;

		// should show on load and with toggle
		setLyricsVisible(true, true);
		try {
			byte[] lyrics = AppUtils.readLyrics(playbackService.getPath());
			String lyric = "";
			if (lyrics != null)
				lyric = ArtistNameUtils.decodeBytes(lyrics, charset);

			// Order matters here: replacing lone "\r" first would turn each "\r\n" into "\n\n" and
			// double every line break. Both CRLF and bare CR end up as a single "\n".
			lyric = lyric.replace("\r\n", "\n").replace("\r", "\n");

			if (lyric.isEmpty()) {

				// Any earlier search is cancelled so only one lyrics task runs at a time.
				if (artTask != null)
					artTask.cancel(true);
				// An online search runs only in debug mode or for a supported charset, and only
				// when the search preference is enabled.
				if ((FeatureFlags.isDebugMode() || AppUtils.isSupportedLyricCharset(charset))
						&& sharedPrefs.getBoolean("lyric_search_cix_FLAG",
								false)) {

					artTask = new LyricsLoadTask(this,
							ArtistNameUtils.decodeString(playbackService.getArtistName(), charset),
							ArtistNameUtils.decodeString(playbackService.getTrackName(), charset),
							ArtistNameUtils.decodeString(playbackService.getAlbumName(), charset));

					artTask.execute(new String[0]);
					lyricsText.setText(getString(2131165420));
					if (albumArt != null) {
						albumArt.setImageDrawable(getResources().getDrawable(
								2130838112));
						albumArt.setVisibility(View.VISIBLE);
					}

				} else
					lyricsText.setText(getString(2131165659));
			} else {
				// The stored size is offset by 10, e.g. a stored 6 gives 16sp.
				lyricsText.setTextSize(sharedPrefs.getInt(
						"LyricFontSize", defaultLyricFontSize) + 10);

				lyricsText.setText(lyric);

				if (albumArt == null)
					return;
				albumArt.setImageDrawable(getResources().getDrawable(
						2130838113));
				albumArt.setVisibility(View.VISIBLE);

			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

    private void toggleLyrics() {
		// The unlock check applies only when turning lyrics on; turning them off is always
		// allowed.
		if (!lyricsVisible && !DeviceUtils.isLyricsUnlocked(this)) {
			AppUtils.showMessage(
					this,
					getString(2131165689)
			);
			return;
		}

		if (!lyricsVisible)
			loadLyrics();
		else {
			setLyricsVisible(false, true);

		}
		// Flipped after the view change, so updateLyricTextSizes below sees the new state.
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

		podcastControlsOn = sharedPrefs.getBoolean(
				"PodCastControlOnOff2", true);
		controls2LayoutOn = sharedPrefs.getBoolean(
				"Control2LayoutOnOff", true);
		// adjust for pod cast buttons state
		if (podcastControlsOn)
            extraPanelB.setVisibility(View.VISIBLE);
		else
            extraPanelB.setVisibility(View.GONE);

		int pos = getResources().getConfiguration().orientation;

		// Outside portrait only the visibility changes; padding is applied in portrait only.
		if (pos != Configuration.ORIENTATION_PORTRAIT) {

			if (controls2LayoutOn)
                controls2Layout.setVisibility(View.VISIBLE);

			else
                controls2Layout.setVisibility(View.GONE);
			return;
		}

		// Padding order is left, top, right, bottom, matching setPadding.
		int[] artSize = computeArtDimensions();

		if (controls2LayoutOn) {

            albumArtView2.setPadding(artSize[0], artSize[1],
                    artSize[2], artSize[3]);
            albumArtBackView.setPadding(artSize[0], artSize[1],
                    artSize[2], artSize[3]);
            controls2Layout.setVisibility(View.VISIBLE);
		} else {

            controls2Layout.setVisibility(View.GONE);

            albumArtView2.setPadding(artSize[0], artSize[1],
                    artSize[2], artSize[3]);
            albumArtBackView.setPadding(artSize[0], artSize[1],
                    artSize[2], artSize[3]);

		}

	}

    /**
     * toggles the selected control layout style
     */
    private void toggleControl2Layout() {
		// Saved before the layout is updated. The animation plays only when the bar is shown.
		controls2LayoutOn = (controls2LayoutOn) ? false : true;

		prefsEditor.putBoolean("Control2LayoutOnOff",
				controls2LayoutOn);
		prefsEditor.commit();

		int pos = getResources().getConfiguration().orientation;

		if (pos == Configuration.ORIENTATION_PORTRAIT) {

			int[] artPadding = computeArtDimensions();
			if (controls2LayoutOn) {
				albumArtView2.setPadding(artPadding[0], artPadding[1],
						artPadding[2], artPadding[3]);
                albumArtBackView.setPadding(artPadding[0], artPadding[1],
                        artPadding[2], artPadding[3]);

				controls2Layout.setVisibility(View.VISIBLE);

				controls2Layout.startAnimation(AnimationUtils.loadAnimation(
						this, 2130968603));
			} else {

                controls2Layout.setVisibility(View.GONE);

                albumArtView2.setPadding(artPadding[0], artPadding[1],
						artPadding[2], artPadding[3]);
                albumArtBackView.setPadding(artPadding[0], artPadding[1],
                        artPadding[2], artPadding[3]);
			}
			return;
		}

		if (controls2LayoutOn) {
            controls2Layout.setVisibility(View.VISIBLE);
            controls2Layout.startAnimation(AnimationUtils.loadAnimation(
					this, 2130968603));

		} else {
            controls2Layout.setVisibility(View.GONE);
		}

	}

    /**
     * toggles the display of the extraPanelB control bar.
     */
    private void togglePodcastControls() {
		// pod cast buttons not shown yet
		if (!podcastControlsOn) {

            extraPanelB.setVisibility(View.VISIBLE);

            extraPanelB.startAnimation(AnimationUtils.loadAnimation(
					this, 2130968596));
			podcastControlsOn = (podcastControlsOn) ? false : true;

		} else {

            extraPanelB.startAnimation(AnimationUtils.loadAnimation(
					this, 2130968602));

            extraPanelB.setVisibility(View.GONE);

			podcastControlsOn = (podcastControlsOn) ? false : true;
		}

		prefsEditor.putBoolean("PodCastControlOnOff2",
				podcastControlsOn);
		prefsEditor.commit();
	}

    private void openTrackSearch() {
		try {

			String artist = ArtistNameUtils.decodeString(playbackService.getArtistName(), charset);
			String title = ArtistNameUtils.decodeString(playbackService.getTrackName(), charset);
			// A negative audio id means there is no current track to search. Any exception,
			// including from an unbound service, is swallowed.
			if (playbackService.getAudioId() < 0)
				return;
			AppUtils.searchTrack(this, title, artist);
		} catch (Exception e) {
		}
	}

    /**
     * Loads the picture background for painting under the UI.
     */
    private void loadBackgroundPicture() {
		// Only background mode 2 loads a picture.
		if (backgroundMode != 2)
			return;
		String backgroundFile = sharedPrefs.getString(
				"playbackwindow_background_picture_path", "");
		try {
			File file = new File(backgroundFile);
			if (null == file || false == file.isFile())
				return;
			Bitmap sourceBitmap = BitmapEffects
					.decodeFile(backgroundFile, 500, 500, 1);
			// If decoding throws, the previous bitmap is kept.
			backgroundBitmap = sourceBitmap;
		} catch (Exception ex) {
			// file does not exist, inaccessible, etc.
		}
	}


    private void checkInventoryPeriodically() {
		Date date = new Date();
		long lastCheckTime = sharedPrefs.getLong(
				"InventoryLastCheckTime", -1);
		// With no stored time, or a time of zero or less, the first run only records the current
		// time and skips the check.
		if (lastCheckTime <= 0) {
			sharedPrefs
					.edit()
					.putLong("InventoryLastCheckTime",
							date.getTime()).commit();
			return;
		}
		// Elapsed time is in seconds; 604800 = 7 × 24 × 3600. Debug mode bypasses the interval.
		long elapsedTime = (date.getTime() - lastCheckTime) / 1000;

		if (!(FeatureFlags.isDebugMode() || elapsedTime > 604800)) // 7 days
			return;
		// The timestamp is stored before the billing check, so the 7-day interval restarts even
		// when in-app billing is disabled.
		sharedPrefs
				.edit()
				.putLong("InventoryLastCheckTime",
						date.getTime()).commit();

		if (!FeatureFlags.isInAppBillingEnabled())
			return;

		setInventoryVisible(false);
		setInventoryLoading(false);
		registerInventoryListener((InventoryHelper.Listener) this);

	}

    private void toggleOverlay() {
        LinearLayout adContainer = (LinearLayout) findViewById(2131755138);
        // A null controller means no overlay is shown; each call flips between creating and
        // releasing it.
        if(adController == null){
            adController = new OverlayView(this);
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adController);

        }else{
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
            // Released only after being detached from its container.
            adController.release();
            adController = null;
        }
	}


    private void postToFacebook() {
		// The message stays empty if the service call fails.
		String str = "";

		try {
			str = playbackService.getShareText();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		// The privacy setting is attached only to the photo post.
		FacebookPrivacy privacy = new FacebookPrivacy.Builder().setAudience(
				FacebookPrivacy.Audience.SELF).build();

		// The option is stored as a string and parsed. Any value other than 0 posts a status; 0
		// posts the current cover bitmap with the message.
		int pos = Integer.valueOf(sharedPrefs.getString(
				"facebook_posting_options", "1"));

		if (pos != 0) {// status update
			FacebookStatusPost fb = new FacebookStatusPost.Builder().setMessage(str)
					.build();

			facebookApi.postStatus(fb, coverCallback);
		} else {
			// photo post with the current cover image
			FacebookPhotoPost fbPhoto = new FacebookPhotoPost.Builder()
					.setBitmap(albumArt2).setMessage(str).setPrivacy(privacy).build();

			facebookApi.postPhoto(fbPhoto, false, coverCallback);

		}
		// Cleared right after the request is handed to facebookApi, whatever its outcome.
		facebookPosting = false;
	}

	private void showFacebookProgress() {
		progressDialog = ProgressDialog.show(this, "Facebook",
				getString(2131165447), true);
	}

	private void dismissFacebookProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	private void updateLyricTextSizes() {
		// A zero base size means the sizes have not been captured yet, so this happens on the
		// first call only. Each base is read from, and later reapplied to, the same view. Sizes
		// are always derived from the base, so repeated calls never compound the scaling.
		if (baseTitleSize == 0) {
			baseTitleSize = albumView.getTextSize();
			baseArtistSize = albumView2.getTextSize();
			baseAlbumSize = artistView2.getTextSize();
			baseTimeSize = albumText.getTextSize();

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
				// while the time view grows ×1.2.
				if (!(themeMode == 6
						|| themeMode == 4 || themeMode == 5) || lyricsVisible) {
					pp.weight = 0.80f;
					t.setLayoutParams(pp);
					albumView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							baseTitleSize);
					albumView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							baseArtistSize);
					artistView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							baseAlbumSize);
					albumText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							baseTimeSize);
					return;

				}

				pp.weight = 0.0f;
				t.setLayoutParams(pp);

				albumView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						baseTitleSize * 1.3f);
				albumView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						baseArtistSize * 1.3f);
				artistView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						baseAlbumSize * 1.3f);
				albumText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						baseTimeSize * 1.2f);

				return;

			}

			if (landscapeLyricsView == null)
				return;

			// Off the landscape path, this view is shown only for themes 5 and 6 with lyrics
			// hidden. Theme 4 is not part of this check.
			if (!(themeMode == 6 || themeMode == 5)
					|| lyricsVisible) {
				landscapeLyricsView.setVisibility(View.INVISIBLE);
				return;
			}

			landscapeLyricsView.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
		}
	}

	private void runPendingVoiceQuery() {
		if (null == pendingVoiceQuery)
			return;
		final String query = pendingVoiceQuery
				.getString(SearchManager.QUERY);
		AppLog.log("AUTO: voice search query = " + query);

		try {
			if (null != playbackService) {
				playbackService.playFromSearch(query, pendingVoiceQuery);
				// Cleared only after playFromSearch returns normally. If the service is unbound or
				// the call throws, the query stays pending and is retried on the next call.
				pendingVoiceQuery = null;
			}
		} catch (Exception ex) {
		}
	}

    /**
     * Each tap is saved and broadcast immediately. The negative button restores the original flag
     * only if the choice changed, and the positive button just closes. Dismissing without a button
     * keeps the last tap. A true flag selects item 0.
     */
    private void showHideControlsDialog2() {
		boolean flag = sharedPrefs.getBoolean(
				"playbackwindow_hide_controls_FLAG", false);
		int selectedItem = (flag) ? 0 : 1;
		// hideProgressOption is shared by every option dialog, so only one of them should be open
		// at a time.
		hideProgressOption = selectedItem;

		final int optValue = selectedItem;

		String alwaysHide = getString(2131166031);
		String dependOnMode = getString(2131165658);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(2131165731) + "?")
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revert to the original choice
								if (hideProgressOption != optValue) {

									sharedPrefs
											.edit()
											.putBoolean(
													"playbackwindow_hide_controls_FLAG",
													flag).commit();
                                    AppUtils.sendSettingChanged(MediaPlaybackActivity.this,
											"HideControlsChange");
								}
							}
						})
				.setPositiveButton(2131165684,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// closes dialog

							}
						});

		DialogInterface.OnClickListener colorListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				boolean customFlag = false;

				if (which == 0) {
					customFlag = true;
				}
				hideProgressOption = which;
				sharedPrefs.edit()
						.putBoolean("playbackwindow_hide_controls_FLAG", customFlag)
						.commit();
				AppUtils.sendSettingChanged(
						MediaPlaybackActivity.this, "HideControlsChange");
			}
		};
		builder.setSingleChoiceItems(
				new String[] { alwaysHide, dependOnMode }, selectedItem,
				colorListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Same live-apply pattern as the hide-controls dialog. Here the flag defaults to true, and the
	 * same "HideControlsChange" setting name is broadcast.
	 */
	private void showHideVolumeDialog() {
		boolean flag = sharedPrefs
				.getBoolean("playbackwindow_hide_volume_FLAG", true);
		int selectedItem = (flag) ? 0 : 1;
		hideProgressOption = selectedItem;

		final int optValue = selectedItem;

		String alwaysHide = getString(2131166031);
		String dependOnMode = getString(2131165658);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(2131166063) + "?")
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revert to the original choice
								if (hideProgressOption != optValue) {

									sharedPrefs
											.edit()
											.putBoolean(
													"playbackwindow_hide_volume_FLAG",
													flag).commit();
                                    AppUtils.sendSettingChanged(MediaPlaybackActivity.this,
											"HideControlsChange");
								}
							}
						})
				.setPositiveButton(2131165684,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// closes dialog

							}
						});

		DialogInterface.OnClickListener colorListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				boolean customFlag = false;

				if (which == 0) {
					customFlag = true;
				}
				hideProgressOption = which;
				sharedPrefs.edit()
						.putBoolean("playbackwindow_hide_volume_FLAG", customFlag)
						.commit();
				AppUtils.sendSettingChanged(
						MediaPlaybackActivity.this, "HideControlsChange");
			}
		};
		builder.setSingleChoiceItems(
				new String[] { alwaysHide, dependOnMode }, selectedItem,
				colorListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Live-apply pattern: each tap saves the index as a string and broadcasts it. Cancel writes
	 * back the starting index only if the choice changed.
	 */
	private void showAccentColorDialog2() {
		int selection = AccentColors.currentColor;
		hideProgressOption = selection;

		final int optValue = selection;
		final int thisIndex = selection;

		final String[] listItems = AppUtils.getAccentColorNames(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131165346)
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revert to the original choice
								if (hideProgressOption != optValue) {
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
							public void onClick(DialogInterface arg0, int arg1) {
								// closes dialog

							}
						});

		DialogInterface.OnClickListener colorListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				hideProgressOption = which;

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
	 * Unlike the other option dialogs, a tap here only records the choice. The positive button
	 * saves and broadcasts it if it changed, and the negative button discards it.
	 */
	private void showThemeDialog2() {
		int selection = ColorUtils2.currentTheme;
		hideProgressOption = selection;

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
							public void onClick(DialogInterface arg0, int arg1) {
								// apply the new choice
								if (hideProgressOption != optValue) {
									prefsEditor
											.putString(
													"playbackwindow_background_preferences",
													Integer.toString(hideProgressOption))
											.commit();
									AppUtils.sendSettingChangedWithValue(MediaPlaybackActivity.this,
											"PlayerThemeChange", "theme",
											hideProgressOption);
								}

							}
						});

		DialogInterface.OnClickListener colorListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				hideProgressOption = which;

			}
		};
		builder.setSingleChoiceItems(listItems, selection, colorListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Starts from the current themeMode and applies taps live under "player_theme_preferences2".
     * Cancel restores the starting mode.
     */
    private void showAlbumArtModeDialog() {
		int selection = themeMode;
		hideProgressOption = selection;

		final int optValue = selection;

		final String[] listItems = AppUtils.getAlbumArtModeNames(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131165313)
				.setNegativeButton(2131165364,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revert to the original choice
								if (hideProgressOption != optValue) {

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
							public void onClick(DialogInterface arg0, int arg1) {
								// closes dialog

							}
						});

		DialogInterface.OnClickListener colorListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				hideProgressOption = which;
				prefsEditor.putString("player_theme_preferences2",
						Integer.toString(which)).commit();
				AppUtils.sendSettingChangedWithValue(MediaPlaybackActivity.this,
						"PlayerAlbumartModeChange", "mode", which);

			}
		};
		builder.setSingleChoiceItems(listItems, selection, colorListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
