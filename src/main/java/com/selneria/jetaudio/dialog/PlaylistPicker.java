/*
 * Builds a list whose first row is "new playlist" and whose other rows are the media store's
 * playlists sorted by name. ids is kept parallel to names, with a placeholder in slot 0, so one
 * position indexes both lists. Choosing a playlist returns its content uri built from the id.
 * Choosing the first row opens CreatePlaylist, and its uri is passed straight back to the caller.
 */
package com.selneria.jetaudio.dialog;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selneria.jetaudio.R;

import java.util.ArrayList;

import unnamed.AppUtils;

/**
 * The playlist a selection goes to (AppUtils.showAddToPlaylist, request 1030): "new playlist"
 * (through CreatePlaylist) or one of the playlists; the result's data is its uri.
 */
public class PlaylistPicker extends Activity {
    private static final int REQUEST_NEW = 1;
    /**
     * Parallel to the adapter's names; entry 0 is the "new playlist" row.
     */
    private final ArrayList<Long> ids = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : getString(R.string.add_to_playlist));
        ArrayList<String> names = new ArrayList<String>();
        names.add(getString(R.string.new_playlist));
        // This -1 never becomes a uri, because position 0 is handled before any id is read.
        ids.add(-1L);
        Cursor c = AppUtils.query(this, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                names.add(c.getString(1));
            }
            c.close();
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    startActivityForResult(new Intent(PlaylistPicker.this, CreatePlaylist.class), REQUEST_NEW);
                    return;
                }
                // For example, id 12 gives the playlists uri with "/12" appended.
                setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, ids.get(position))));
                finish();
            }
        });
        setContentView(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled CreatePlaylist leaves the picker open, so an existing playlist can still be
        // chosen.
        if (requestCode == REQUEST_NEW && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
