/*
 * Shows a compact now-playing screen: it binds to the playback service, shows the track title,
 * artist and a desaturated, darkened album art, and offers previous, play/pause, next, volume and
 * close buttons plus double-tap and horizontal-fling gestures. A skip from a button or fling sets
 * animDirection, and the next metachanged broadcast runs updateTrackInfo(true) and then
 * updateAlbumArt, which slides the new art in while albumArtFadeView slides the old art out. With
 * animation turned off, the art is drawn at once and artUpdatePending makes the following
 * metachanged broadcast skip its refresh. When the accessory cover event reports the cover opened,
 * the screen opens the full player or the music browser and finishes.
 */
package com.selneria.jetaudio.QCircle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.jetaudio.MediaPlaybackActivity;
import com.selneria.jetaudio.MusicBrowserActivity;
import com.selneria.jetaudio.R;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ArtistNameUtils;
import unnamed.BitmapEffects;
import unnamed.PlaybackService;
import unnamed.ReceiverUtils;

public class QCircleActivity extends Activity implements ServiceConnection, 
OnDoubleTapListener, OnGestureListener, OnClickListener, AnimationListener
{
	private AppUtils.ServiceToken serviceToken;
	private ImageView albumArtView;
	private ImageView albumArtFadeView;
	private ImageButton nextButton;
	private ImageButton playPauseButton;
	private ImageButton previousButton;
	private TextView artistView;
	private TextView titleView;
	private SharedPreferences preferences;
	private ImageButton closeButton = null;
	private ImageButton volumeButton = null;
	/**
	 * Guards the metachanged/playstatechanged registration so onCreate registers it only once and
	 * onDestroy unregisters it only if it was registered.
	 */
	private boolean receiverRegistered = false;
	// 0 = no animation, 1 = forward, -1 = backward
	private int animDirection = 0;
	/**
	 * Set when a skip has already redrawn text and art without animation; the metachanged handler
	 * reads it, skips one refresh and clears it.
	 */
	private boolean artUpdatePending = false;
	private Bitmap currentArt = null;
	/**
	 * Art that was on screen before the last updateAlbumArt call, kept only while the outgoing
	 * animation shows it in albumArtFadeView.
	 */
	private Bitmap previousArt = null;
	/**
	 * Tells onAnimationEnd whether to recycle previousArt; updateAlbumArt always resets it to
	 * false.
	 */
	private boolean recyclePrevious = false;
	private GestureDetector gestureDetector;
	private Animation inForwardAnim;
	private Animation inBackwardAnim;
	private Animation outForwardAnim;
	private Animation outBackwardAnim;
	private BroadcastReceiver coverReceiver = null;
	/**
	 * Cached in static fields on the first fling, so every later instance reuses the first
	 * computed pixel thresholds.
	 */
	static int minFlingDistance = 0;
    static int minFlingVelocity = 0;
	
	/**
	 * Sets the button's selected flag to the opposite of isPlaying(), so selected means not
	 * playing; the flag comes from the service query, not from the state argument.
	 */
	private void updatePlayState(int state)
	{
		if (AppUtils.playbackService == null) return;
		
		try
		{
			boolean playing = AppUtils.playbackService.isPlaying();
			if (playing)
			{
				playPauseButton.setSelected(false);
			}
			else
			{
				playPauseButton.setSelected(true);
			}
		}
        catch(Exception ex)
        {
        	
        }
	}
	
	/**
	 * Fills the title and artist views from the service; a negative audio id shows the
	 * nothing-playing text instead. A thrown service call is swallowed, but the art update below
	 * still runs because it sits outside that try.
	 */
	private void updateTrackInfo(boolean updateArt)
	{
		if (AppUtils.playbackService != null)
		{
			// The stored charset name, or the default "8859_1", goes to ArtistNameUtils.convert
			// for both title and artist.
			String charset = preferences.getString("CharacterSet_Flag", "8859_1");
			try 
			{
				if (AppUtils.playbackService.getAudioId() < 0)
				{
					titleView.setText(getString(R.string.nothing_playing));
					artistView.setText("");
				} 
				else
				{
					String title = AppUtils.playbackService.getTrackName();
	                if (null == title)
	                {
	                	title = "";
	                }
					String artist = AppUtils.playbackService.getArtistName();
	                if (null == artist)
	                {
	                	artist = "";
	                }
					else if (artist.equals(MediaStore.UNKNOWN_STRING)) 
					{
	                    artist = getString(R.string.unknown_artist_name);
	                }
					String album = AppUtils.playbackService.getAlbumName();
	                if (album != null)
	                {
	                	if (album.equals(MediaStore.UNKNOWN_STRING))
	                	{
	                		album = getString(R.string.unknown_album_name);
	                	}
	                }
					
					title = ArtistNameUtils.convert(title, charset);
					artist = ArtistNameUtils.convert(artist, charset);
					
					// Only a changed title resets the view, so repeated broadcasts for the same
					// track leave it untouched.
					if (!title.equals(titleView.getText())) 
					{
						// Selection is cleared and set again 2000 ms later through a Handler on
						// the calling thread's looper.
						titleView.setSelected(false);
						titleView.setText(title);
						new Handler().postDelayed(new Runnable()
				        {
				             public void run()
				             {
				            	 titleView.setSelected(true);
				             }
				        }, 2000);	
					}

					if (!artist.equals(artistView.getText())) 
					{
						artistView.setText(artist);
					}	
				}
			} 
			catch (Exception ex)
			{
				
			}
            
            if (updateArt) updateAlbumArt();
		}
	}
	
	private void registerReceivers() 
	{
		// If the service is not bound yet, isPlaying() throws, the catch swallows it and the
		// activity stays open.
		coverReceiver = ReceiverUtils.createCoverReceiver(new ReceiverUtils.CoverListener() 
		{
			
			@Override
			public void onCoverOpened() 
			{
				try 
				{
					boolean playing = AppUtils.playbackService.isPlaying();
					Intent intent = new Intent();
					if (playing)
					{
						intent.setClass(QCircleActivity.this, MediaPlaybackActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					else
					{
						intent.setClass(QCircleActivity.this, MusicBrowserActivity.class);
						startActivity(intent);
					}
					finish();
				} 
				catch (Exception ex) 
				{
					
				}
			}
			
			@Override
			public void onCoverClosed() 
			{
				
			}
		});
		
		IntentFilter qcf = new IntentFilter();
		qcf.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
		registerReceiver(coverReceiver, qcf);
		
	}
	
	/**
	 * Refreshes only when previous(force) returns true; the buttons pass false and a left-to-right
	 * fling passes true.
	 */
	private void skipToPrevious(boolean force)
	{
		if (AppUtils.playbackService == null) return;
		try
		{
			if (AppUtils.playbackService.previous(force))
			{
				boolean enableAnimation = preferences.getBoolean(
						"playbackwindow_albumart_animation_FLAG", true);	
				// With animation on, only the text changes now; the art comes with the metachanged
				// broadcast, which uses animDirection -1.
				if (enableAnimation)
				{
					updateTrackInfo(false);
					animDirection = -1;
				}
				else //** NO ANIMATION, UPDATE TEXT AND ART NOW
				{
					updateTrackInfo(true);
					artUpdatePending = true; //** SKIP THE NEXT META-CHANGE REFRESH
				}	
			}
		}
		catch (Exception ex)
		{
			
		}
		
	}
	
	private void togglePlayback()
	{
		if (AppUtils.playbackService == null) return;
		try
		{
			// A negative audio id means no track is loaded, so play(2) starts playback instead of
			// togglePause.
			int state = PlaybackService.STATE_PAUSED;
			long id = AppUtils.playbackService.getAudioId();
			if (id < 0)
			{
				AppUtils.playbackService.play(2);
			}
			else
			{
				state = AppUtils.playbackService.togglePause();
			}
			updatePlayState(state);
		}
		catch (Exception e) 
		{
			
		}
	}
	
	private void skipToNext()
	{
		if (AppUtils.playbackService == null) return;
		try 
		{
			AppUtils.playbackService.next();
			boolean enableAnimation = preferences.getBoolean(
					"playbackwindow_albumart_animation_FLAG", true);	
			if (enableAnimation)
			{
				updateTrackInfo(false);
				animDirection = 1;
			}
			else //** NO ANIMATION, UPDATE TEXT AND ART NOW
			{
				updateTrackInfo(true);
				artUpdatePending = true; //** SKIP THE NEXT META-CHANGE REFRESH
			}
		} 
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Builds currentArt by drawing the artwork into a new bitmap of the same size and config
	 * through a colour filter. The old currentArt becomes previousArt so the fade view can animate
	 * it out. animDirection is reset at the end, so a later refresh without a skip does not
	 * animate.
	 */
	protected void updateAlbumArt()
	{
		if (AppUtils.playbackService == null || albumArtView == null) return;
		try
		{
			long audioId = AppUtils.playbackService.getAudioId();
            long albumId = AppUtils.playbackService.getAlbumId();
            long artistId = AppUtils.playbackService.getArtistId();
            String data = AppUtils.playbackService.getPath();
			Bitmap bitmap; 
			Bitmap blurredbitmap;
			// With blurRadius at 0 the blur branch is skipped and blurredbitmap is the artwork
			// itself.
			float blurRadius = 0;
			int artSize = 500;
			int blurSize = 200;
			// Saturation 0.6 mixes colours 60% toward full colour, then brightness 0.6 scales RGB;
			// a grey pixel of 200 ends at 120, while alpha stays at scale 1.0.
			float saturation = .6f;
			float brightness = .6f;
			boolean scaleBack = true;
			previousArt = currentArt;
			recyclePrevious = false;
			if (audioId >= 0)
			{
				bitmap = AppUtils.getArtwork(this, data, audioId, albumId, artistId, artSize, artSize, 1, false);
				if (blurRadius > 0)
				{
					blurredbitmap = BitmapEffects.blur(this, bitmap, blurRadius, blurSize, scaleBack);
				}
				else
				{
					blurredbitmap = bitmap;
				}
			}
			else
			{
				currentArt = null;
				bitmap = null;
				blurredbitmap = null;
			}
			
			if (blurredbitmap != null)
			{
				currentArt = Bitmap.createBitmap(blurredbitmap.getWidth(), 
						blurredbitmap.getHeight(), blurredbitmap.getConfig());
				Canvas c = new Canvas(currentArt);
				Paint paint = new Paint();
				if (saturation >= 0 && saturation <= 1.0f)
				{
					ColorMatrix cm = new ColorMatrix();
					//** SET SATURATION
					cm.setSaturation(saturation);
					//** DARKEN
					if (brightness > 0)
					{
						ColorMatrix darken = new ColorMatrix();
						darken.setScale(brightness, brightness, brightness, 1.0f);
						cm.postConcat(darken);
					}
					paint.setColorFilter(new ColorMatrixColorFilter(cm));
				}
				c.drawBitmap(blurredbitmap, 0, 0, paint);
			}
			else
			{
				currentArt = null;
			}
			albumArtView.setImageBitmap(currentArt);
			// Only a bitmap distinct from the artwork is recycled. With blurRadius at 0 both are
			// the same object, so nothing is recycled here.
			if (blurredbitmap != null && (blurredbitmap != bitmap))
			{
				blurredbitmap.recycle();
			}
			
			// With no earlier art, for example on the first track, nothing animates and
			// previousArt is dropped.
			if (animDirection != 0 && previousArt != null)
			{
				albumArtFadeView.setImageBitmap(previousArt);
				albumArtFadeView.setVisibility(View.VISIBLE);
				
				if (animDirection > 0)
				{		
					albumArtView.startAnimation(inForwardAnim);
					albumArtFadeView.startAnimation(outForwardAnim);
				}
				else if (animDirection < 0)
				{	
					albumArtView.startAnimation(inBackwardAnim);
					albumArtFadeView.startAnimation(outBackwardAnim);
				}
			}
			else
			{
				previousArt = null;
			}
			animDirection = 0;
		}
		catch (Exception ex)
		{
			
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Binding comes first; every update method returns early until onServiceConnected
		// refreshes the screen.
		serviceToken = AppUtils.bindToService(this, this);
		preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);		
		
		
		this.setContentView(R.layout.qcircle_window);
		View qcircleLayout = findViewById(R.id.qcircle_container_main);
		
		registerReceivers();
		
		ReceiverUtils.prepareWindow(this);
		
		albumArtView = (ImageView) findViewById(R.id.albumArt);

        albumArtFadeView = (ImageView) findViewById(R.id.albumArtFade);

        nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		playPauseButton = (ImageButton)findViewById(R.id.pause);
		playPauseButton.setOnClickListener(this);

		previousButton = (ImageButton)findViewById(R.id.prev);
		previousButton.setOnClickListener(this);

		
		artistView = (TextView)findViewById(R.id.artistname);
		titleView = (TextView)findViewById(R.id.trackname);
		titleView.setSelected(true);
		
		closeButton = (ImageButton) findViewById(R.id.qcircle_close_button);
		closeButton.setOnClickListener(this);
		
		volumeButton = (ImageButton) findViewById(R.id.qcircle_volume_button);
		volumeButton.setOnClickListener(this);
		
		ReceiverUtils.applyCircleLayout(this, qcircleLayout);
		
		try
		{
			if (!receiverRegistered)
			{
				IntentFilter mf = new IntentFilter();
				mf.addAction("com.selneria.jetaudio.metachanged");
				mf.addAction("com.selneria.jetaudio.playstatechanged");
				registerReceiver(metaChangedReceiver, mf);	
				receiverRegistered = true;
			}	
		}
		catch (Exception ex) 
		{
			
		}
		
		// Because the activity also implements OnDoubleTapListener, this GestureDetector
		// constructor routes double taps to it as well.
		gestureDetector = new GestureDetector(this);

		qcircleLayout.setOnTouchListener(new OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Returning true consumes ACTION_DOWN, which the detector needs in order to
				// receive the rest of the gesture for flings and double taps.
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	
		inForwardAnim = AnimationUtils.loadAnimation(this, 
				R.anim.album_art_in_forward);
		// All four animations share this listener, so onAnimationEnd runs for both the incoming
		// and the outgoing animation.
		inForwardAnim.setAnimationListener(this);
		
		inBackwardAnim = AnimationUtils.loadAnimation(this, 
				R.anim.album_art_in_backward);
		inBackwardAnim.setAnimationListener(this);
		
		outForwardAnim = AnimationUtils.loadAnimation(this, 
				R.anim.album_art_out_forward);
		outForwardAnim.setAnimationListener(this);
		
		outBackwardAnim = AnimationUtils.loadAnimation(this, 
				R.anim.album_art_out_backward);
		outBackwardAnim.setAnimationListener(this);
		
		// Hiding the button row leaves the gestures as the only playback controls.
		boolean hideControls = 
				preferences.getBoolean("playbackwindow_hide_controls_FLAG", false);
		if (hideControls)
		{
			View controlsView = findViewById(R.id.album_art_control_buttons);
			if (controlsView != null)
			{
				controlsView.setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.prev:
				skipToPrevious(false);
				break;
			case R.id.pause:
				togglePlayback();
				break;
			case R.id.next:
				skipToNext();
				break;
			case R.id.qcircle_volume_button:
				// ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel for music without
				// changing the level.
				AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 
						AudioManager.FLAG_SHOW_UI);
				break;
			case R.id.qcircle_close_button:
				finish();
				break;
			default:
				break;
		}
	}
	
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
	            String action = intent.getAction();
	            // A metachanged broadcast consumes artUpdatePending: one pending flag skips
	            // exactly one refresh, then both paths update the play button.
	            if (action.equals("com.selneria.jetaudio.metachanged"))
	            {
	            	if (!artUpdatePending) 
	            	{
	            		updateTrackInfo(true);
	            	}
	            	artUpdatePending = false;
	            	updatePlayState(-1);
	            } 
	            else if(action.equals("com.selneria.jetaudio.playstatechanged"))
	            {
	            	updatePlayState(-1);
	            }
            }
            catch (Exception ex) 
            {
            	ex.printStackTrace();
            }
        }
    };

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		 // The cover receiver is always registered in onCreate, so it is unregistered without a
		 // guard.
		 AppLog.unregisterReceiverSafely(this, coverReceiver);
		 try
		 {
			if (receiverRegistered) 
			{
				AppLog.unregisterReceiverSafely(this, metaChangedReceiver);
				receiverRegistered = false;
				if (serviceToken != null)
				{
					AppUtils.unbindFromService(serviceToken);
				}
				// Clearing the token after unbinding stops a second pass from unbinding again.
				serviceToken = null;
			}	 
		 }
		 catch (Exception ex)
		 {
			 
		 }
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) 
	{
		togglePlayback();
		return true;	
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) 
	{
		return false;	
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		if (minFlingDistance == 0)
        {
        	// 70 dp in pixels; at density 2.0 this is 140 px.
        	minFlingDistance = (int)(70 * getResources().getDisplayMetrics().density);
        }
        if (minFlingVelocity == 0)
        {
            ViewConfiguration vc = ViewConfiguration.get(getApplicationContext());
            minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        }
        // The gesture counts as vertical when the Y travel is larger than the X travel; vertical
        // flings do nothing.
        boolean isVertical = Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY());
		try 
		{
			// Right to left skips forward: e1.x 300 and e2.x 100 give 200 px, which passes a 140
			// px threshold if the speed is also above the system minimum fling velocity.
			if (!isVertical && e1.getX() - e2.getX() > minFlingDistance && Math.abs(velocityX) > minFlingVelocity)
            {
			   skipToNext(); 
            } 
            else if (!isVertical && e2.getX() - e1.getX() > minFlingDistance && Math.abs(velocityX) > minFlingVelocity)
            {
            
				// Left-to-right goes through skipToPrevious with true.
				skipToPrevious(true);
            }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Returns true even when neither direction qualifies.
		return true;
	}


	@Override
	public void onLongPress(MotionEvent e) 
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Runs twice per transition; the second call finds previousArt already null and only hides the
	 * empty fade view again.
	 */
	@Override
	public void onAnimationEnd(Animation animation) 
	{
		if (albumArtFadeView != null) 
		{
			albumArtFadeView.setImageBitmap(null);
			albumArtFadeView.setVisibility(View.INVISIBLE);
		}
		if (previousArt != null)
		{
			if (recyclePrevious)
			{
				previousArt.recycle();
			}
			previousArt = null;
			recyclePrevious = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		
	}

	@Override
	public void onAnimationStart(Animation animation) 
	{
		
		
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		// The first full refresh happens here, since calls made before binding returned early.
		updateTrackInfo(true);
		updatePlayState(-1);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		
		
	}


}
