/*
 * Builds the tag editor's basic page: it hands its parent a layout and eight views paired with tag
 * fields and bit flags, and hides the title row in batch mode.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.jaudiotagger.tag.FieldKey;

/** Title, artist, album artist, album, genre, year, track and comment. */
public class BasicTagFragment extends TagFragment {
    public BasicTagFragment() {
        // The three arrays line up by position, so a field added or moved must change in all
        // three; the third entries are tag_album_artist, ALBUM_ARTIST and 0x0200.
        super(R.layout.tag_basic,
            new int[] { R.id.tag_title, R.id.tag_artist, R.id.tag_album_artist, R.id.tag_album,
                R.id.tag_genre, R.id.tag_year, R.id.tag_track, R.id.tag_comment },
            new FieldKey[] { FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM_ARTIST, FieldKey.ALBUM,
                FieldKey.GENRE, FieldKey.YEAR, FieldKey.TRACK, FieldKey.COMMENT },
            new int[] { 0x0001, 0x0002, 0x0200, 0x0004, 0x0010, 0x0008, 0x0040, 0x0020 });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title row exists only once the parent has inflated the layout, so it can be hidden
        // only after this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // a batch edit never gives every song one title
        if (getEditor().isBatchMode())
            view.findViewById(R.id.tag_title_row).setVisibility(View.GONE);
        return view;
    }
}
