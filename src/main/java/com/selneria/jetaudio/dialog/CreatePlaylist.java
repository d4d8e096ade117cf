/*
 * Shows a name field and, on create, inserts a media store playlist with the trimmed name.
 * RESULT_OK with the new uri is set only when the insert returns one. Cancel, or a failed insert,
 * finishes without a result, so the caller gets the default cancelled result.
 */
package com.selneria.jetaudio.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.selneria.jetaudio.R;

import unnamed.AppUtils;

/**
 * Asks a name and makes a playlist of it; the result's data is the new playlist's uri (its id the
 * last segment).
 */
public class CreatePlaylist extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_playlist);
        setTitle(R.string.new_playlist);
        final EditText name = (EditText) findViewById(R.id.playlist_name);
        // Only on first creation; on recreation the field keeps the text the user typed.
        if (savedInstanceState == null) {
            int count = 0;
            Cursor c = AppUtils.query(this, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Playlists._ID}, null, null, null);
            if (c != null) {
                count = c.getCount();
                c.close();
            }
            // The default counts existing playlists plus one: with 4 playlists the name is
            // formatted with 5.
            name.setText(getString(R.string.default_playlist_name, count + 1));
        }
        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = name.getText().toString().trim();
                // A blank or spaces-only name does nothing and the screen stays open.
                if (text.length() == 0) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME, text);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    setResult(RESULT_OK, new Intent().setData(uri));
                }
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
