package unnamed;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

/**
 * Fast-scroll sections of a list sorted on column, ascending (sortOrder 0) or descending (1). The
 * platform indexer assumes ascending order; for a descending list the alphabet is reversed so the
 * sections follow the rows.
 */
public class SortedAlphabetIndexer extends AlphabetIndexer {
    public SortedAlphabetIndexer(Cursor cursor, int column, int sortOrder, String alphabet) {
        super(cursor, column, sortOrder == 0 ? alphabet : new StringBuilder(alphabet).reverse().toString());
        descending = sortOrder != 0;
    }

    private final boolean descending;

    /** AlphabetIndexer binary-searches for the section's letter; descending rows compare reversed. */
    @Override
    protected int compare(String word, String letter) {
        int result = super.compare(word, letter);
        return descending ? -result : result;
    }
}
