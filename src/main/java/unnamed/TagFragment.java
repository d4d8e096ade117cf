package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selneria.jetaudio.tageditor.JTagEditor;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * A page of the tag editor. It shows fields of the editor's tag, and applyTo puts the fields the
 * user changed back into a tag and returns their criteria bits (JTagEditor's TagField bits, 0x2000
 * for the artwork). basic is true when the tag goes to JFilePlayer's native writer. This base
 * class handles text fields: view ids, tag keys and bits, one each per field.
 */
public abstract class TagFragment extends Fragment {
    private final int layout;
    private final int[] viewIds;
    private final FieldKey[] keys;
    private final int[] bits;
    /** The values setTag showed, and the edits kept while the page's views are gone. */
    private String[] loaded, kept;

    protected TagFragment(int layout, int[] viewIds, FieldKey[] keys, int[] bits) {
        this.layout = layout;
        this.viewIds = viewIds;
        this.keys = keys;
        this.bits = bits;
    }

    protected JTagEditor getEditor() {
        return (JTagEditor) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        if (loaded == null)
            loaded = read(getEditor().getTag());
        show(view, kept != null ? kept : loaded);
        return view;
    }

    @Override
    public void onDestroyView() {
        kept = current();
        super.onDestroyView();
    }

    /** Shows the fields of tag, dropping the edits. */
    public void setTag(Tag tag) {
        loaded = read(tag);
        kept = null;
        if (getView() != null)
            show(getView(), loaded);
    }

    public int applyTo(Tag tag, boolean basic) throws Exception {
        if (loaded == null)
            return 0;
        String[] values = current();
        int criteria = 0;
        for (int i = 0; i < keys.length; i++) {
            if (values[i].equals(loaded[i]))
                continue;
            if (values[i].isEmpty())
                tag.deleteField(keys[i]);
            else
                tag.setField(keys[i], values[i]);
            criteria |= bits[i];
        }
        return criteria;
    }

    private String[] read(Tag tag) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = tag.getFirst(keys[i]);
            if (values[i] == null)
                values[i] = "";
        }
        return values;
    }

    private void show(View view, String[] values) {
        for (int i = 0; i < viewIds.length; i++)
            ((TextView) view.findViewById(viewIds[i])).setText(values[i]);
    }

    private String[] current() {
        if (getView() == null)
            return kept != null ? kept : loaded;
        String[] values = new String[viewIds.length];
        for (int i = 0; i < viewIds.length; i++)
            values[i] = ((TextView) getView().findViewById(viewIds[i])).getText().toString();
        return values;
    }
}
