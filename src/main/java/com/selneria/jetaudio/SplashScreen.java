/*
 * Shows a splash layout while a background thread posts a message every 100 ms to a main-thread
 * handler that appends a dot to the loading text. When the wait ends, the thread finishes this
 * activity and starts the music browser. Destroying the activity clears the shared running flag,
 * which ends the loop early.
 */
package com.selneria.jetaudio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class SplashScreen extends Activity {
	protected boolean running = true;
	protected int splashDuration = 3000;
	protected TextView loadingText;
	protected String dots = "";

	/**
	 * Created with the activity on the main thread, so the TextView is updated there and not from
	 * the splash thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dots += ".";
				loadingText.setText(dots);
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		loadingText = (TextView) findViewById(R.id.loading_text);
		
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// With a 3000 ms duration and 100 ms steps, the loop runs about 30 times,
					// showing up to 30 dots.
					while (running && (waited < splashDuration)) {

						Message msg = handler.obtainMessage(0);
						handler.sendMessage(msg);
						sleep(100);
						if (running) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// Runs on interrupt too, so the browser opens once the loop exits, unless the
					// user has left the splash screen.
					if (!isFinishing()) {
						SplashScreen.this.finish();
						startActivity(new Intent(
								"com.selneria.jetaudio.MusicBrowser"));
					}
				}
			}
		};
		splashThread.start();

	}

	@Override
	protected void onDestroy() {
		running = false;
		super.onDestroy();
	}
}
