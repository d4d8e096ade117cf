/*
 * Passes TagFragment the tag_lyric layout and a single view, tag_lyrics, paired with
 * jaudiotagger's LYRICS field.
 */
package unnamed;

import org.jaudiotagger.tag.FieldKey;

/** The song's lyrics. */
public class LyricTagFragment extends TagFragment {
    public LyricTagFragment() {
        super(R.layout.tag_lyric, new int[] { R.id.tag_lyrics }, new FieldKey[] { FieldKey.LYRICS },
            new int[] { 0x1000 });
    }
}
