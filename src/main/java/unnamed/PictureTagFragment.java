/*
 * Shows the tag's artwork or a newly picked image, and writes the pick into a tag on save. A click
 * opens the system picker, onActivityResult copies the chosen content into a cache file held in
 * picked, and showPicture previews picked if set, else the editor tag's first artwork. setTag
 * clears picked, and applyTo replaces the tag's artwork with picked only when one was chosen.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.utils.JBitmapUtil;

/** The artwork: shows the tag's picture and lets the user pick another image for it. */
public class PictureTagFragment extends TagFragment implements View.OnClickListener {
    static final int PICK_IMAGE = 1;
    static final int PREVIEW_SIZE = 512;
    /** The picked image, copied to the cache: the native writer deletes the file it is given. */
    private File picked;

    public PictureTagFragment() {
        // Empty view, key and bit arrays leave the base class no text fields to read or show; this
        // page only deals with the picture.
        super(R.layout.tag_picture, new int[0], new FieldKey[0], new int[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.tag_picture_choose).setOnClickListener(this);
        showPicture(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null)
            return;
        try {
            // picked is set only after the whole copy succeeds; on any failure a toast shows and
            // the earlier pick, if any, stays.
            File file = File.createTempFile("picture", null, getActivity().getCacheDir());
            try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                ExternalStorageUtils.copy(in, out);
            }
            picked = file;
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.tag_picture_unreadable, Toast.LENGTH_LONG).show();
        }
        // The result can arrive while the page's views are gone, so the preview is only refreshed
        // when a view exists.
        if (getView() != null)
            showPicture(getView());
    }

    @Override
    public void setTag(Tag tag) {
        super.setTag(tag);
        // Clearing the pick makes the preview fall back to the new tag's own artwork.
        picked = null;
        if (getView() != null)
            showPicture(getView());
    }

    @Override
    public int applyTo(Tag tag, boolean basic) throws Exception {
        // Nothing picked: the tag's artwork is left as it is and no criteria bit is reported.
        if (picked == null)
            return 0;
        Artwork artwork = ArtworkFactory.createArtworkFromFile(picked);
        // Removing the existing artwork first leaves the picked image as the only picture.
        tag.deleteArtworkField();
        tag.setField(artwork);
        if (basic)
            tag.setField(FieldKey.CUSTOM1, picked.getPath());
        // 0x2000 is the artwork's criteria bit.
        return 0x2000;
    }

    private void showPicture(View view) {
        Bitmap bitmap = null;
        if (picked != null) {
            bitmap = JBitmapUtil.decodeSampledBitmapFromFile(picked.getPath(), PREVIEW_SIZE, PREVIEW_SIZE, 0);
        } else {
            // A null bitmap here, when there is no artwork, clears the image view.
            Artwork artwork = getEditor().getTag().getFirstArtwork();
            if (artwork != null)
                bitmap = JBitmapUtil.decodeSampledBitmapFromByteArray(artwork.getBinaryData(),
                    PREVIEW_SIZE, PREVIEW_SIZE, 0);
        }
        ((ImageView) view.findViewById(R.id.tag_picture)).setImageBitmap(bitmap);
    }
}
