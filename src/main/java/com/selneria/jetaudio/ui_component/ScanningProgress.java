/*
 * Shows an untitled, wrap-content waiting screen and keeps checking until the media store's
 * external audio playlist table can be queried. The result starts as cancelled and becomes
 * RESULT_OK only once a query returns a cursor. Handler message 0 drives the checks, and onDestroy
 * removes any that are still queued.
 */
package com.selneria.jetaudio.ui_component;

import android.app.Activity;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.selneria.jetaudio.R;

import unnamed.AppUtils;

public class ScanningProgress extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Environment.isExternalStorageRemovable())
			setContentView(R.layout.scanning);
		else
			setContentView(R.layout.scanning_emulated);
		Window window = this.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		setResult(RESULT_CANCELED);
		Message msg = messageHandler.obtainMessage(0);
		// The first check runs after one second; each retry after a null cursor waits three
		// seconds.
		messageHandler.sendMessageDelayed(msg, 1000);
	}
	
	@Override
	public void onDestroy() {
		// Drops any queued check so the handler cannot run after the activity is destroyed.
		messageHandler.removeMessages(0);
		
		super.onDestroy();
	}

	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Cursor cursor = AppUtils.query(ScanningProgress.this, 
						MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
						null, null, null, null);
					if (cursor != null) {
						cursor.close();
						setResult(RESULT_OK);
						finish();						
					} else {
						Message newMessage = obtainMessage(0);
						messageHandler.sendMessageDelayed(newMessage, 3000);						
					}
					
				} else {
					// Storage is not mounted, so the activity finishes with the result still
					// RESULT_CANCELED.
					finish();
				}
			}
		}
	};
}
