/*
 * Lets the user edit the tags of one audio file, or apply one set of tag values to many files at
 * once. onCreate reads the intent extras and picks single or batch mode. A readable file is loaded
 * with jaudiotagger; an ID3-only file goes through the JFilePlayer native reader into a blank
 * ID3v23Tag; batch mode starts from an empty ID3v23Tag. TabPagerAdapter keeps a TabHost and a
 * ViewPager of TagFragment pages in step, and every page edits the one shared tag. saveTags runs a
 * background task that gathers the criteria bits from every page and writes the file or files. It
 * then runs a media scan, reloads playback and closes the activity, and back presses are ignored
 * while it runs.
 */
package com.selneria.jetaudio.tageditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.JFilePlayer;
import com.selneria.jetaudio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.ListIterator;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import unnamed.ResourceUtils;
import unnamed.AppUtils;
import unnamed.FileTypeUtils;
import unnamed.BasicTagFragment;
import unnamed.TagFragment;
import unnamed.LyricTagFragment;
import unnamed.PictureTagFragment;
import unnamed.ExternalStorageUtils;
import unnamed.AndroidVersion;
import unnamed.AppLog;
import android.os.AsyncTask;
import unnamed.BaseFragmentPagerAdapter;

/**
 * Single mode is set up when a positive song id is known; batch mode is set up when no usable song
 * id is given and the songIds extra leaves at least two editable files.
 */
public class JTagEditor
    extends FragmentActivity
    implements OnClickListener
{
    TabHost tabHost;
    ViewPager viewPager;
    TabPagerAdapter tabPagerAdapter;
    TextView titleText;
    
    Button resetButton;
    Button cancelButton;
    Button saveButton;
    SharedPreferences prefs;

    /**
     * Null in single mode means the native writer saves the file; non-null means saving goes
     * through this file's commit.
     */
    AudioFile audioFile = null;
    /**
     * The one tag every fragment reads and writes; in batch mode it only carries the values to
     * copy into each file.
     */
    Tag tag;
    long songId;
    String songPath;
    /**
     * Holds only files that passed the checks in onCreate; it is set to null when exactly one
     * passes, so only batch-mode code may read it.
     */
    ArrayList<SongEntry> songEntries;
    boolean batchMode = false;
    boolean isLightTheme;
    /**
     * True from onPreExecute of the save task until onPostExecute or the scan callback ends it;
     * onBackPressed checks it.
     */
    boolean isApplyingTags = false;
    
    // maps a tag field to the native tag key and its criteria bit
    TagField[] tagFields;
    /**
     * One row of the native field table: the jaudiotagger key, the string key the native reader
     * and writer use, and the bit that selects the field in a criteria mask.
     */
    static class TagField {
        public FieldKey fieldKey;
        public String key;
        /**
         * The same bit values appear in applyTagToFile, so a mask built by the fragments selects
         * the same fields on either write path.
         */
        public int criteriaBit;
        public TagField(FieldKey fk, String k, int s)
        {
            fieldKey = fk;
            key = k;
            criteriaBit = s;
        }
    }
    
    // A song id and its file path.
    static class SongEntry {
        public long songId;
        public String path;
        public SongEntry(long i, String p) { songId = i; path = p; }
    }
    
    /**
     * Fragments fetch the shared tag here; refreshCurrentTab also passes it back to a page on
     * reset.
     */
    public Tag getTag() { return tag; }
    public boolean isBatchMode() { return batchMode; }
    public boolean isLightTheme() { return isLightTheme; }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Opens the app's default-named preference file; it supplies the window settings and the
        // stored SD card tree uri used after a failed save.
        prefs = getSharedPreferences(
            this.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // Stored in a static field before the tab adapter exists, because
        // TabPagerAdapter.onTabChanged reads it through the class.
        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // get selected theme
        int theme = getIntent().getIntExtra("theme", -1);
        // A positive theme extra overrides the saved theme; otherwise the saved theme is applied
        // and its id is read back, so theme always holds an id for the check below.
        if (theme > 0) {
            setTheme(theme);
        } else {
            ResourceUtils.applyTheme(this);
            theme = ResourceUtils.getThemeId();
        }
        // True for every theme id other than the single one compared here.
        isLightTheme = (theme != 2131492956);
        
        // the layout's own title is used when there is no action bar
        if (!AndroidVersion.isHoneycombOrLater())
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The content is set after the window feature is requested, since window features must be
        // requested before any content is set.
        setContentView(2130903180);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // get song id
        songId = getIntent().getLongExtra("songId", -1);
        songPath = getIntent().getStringExtra("songPath");
        
        // get multiple songs list
        songEntries = new ArrayList<SongEntry>();
        // Each id is turned into a path and kept only if it names a regular file of a readable tag
        // type on an editable path; the others are dropped without notice.
        long[] songIds = getIntent().getLongArrayExtra("songIds");
        if (songIds != null && songIds.length > 0) {
            // An exception from any lookup leaves the loop, so later ids are skipped while the
            // entries already collected are kept.
            try {
                for (int i=0; i<songIds.length; i++) {
                    String path = AppUtils.getSongPath(this, songIds[i]);
                    File file = new File(path);
                    if (file != null && file.isFile() 
                        && FileTypeUtils.isReadableType(JFilePlayer.getTagType(path))
                        && FileTypeUtils.isEditablePath(path)) {
                        songEntries.add(new SongEntry(songIds[i], path));
                    }
                }
            } catch (Exception e) {}
        }
        
        // A list with one usable song is treated as single mode. For example, songIds {5, 9} where
        // only 9 passes gives songId 9 and that song's path.
        if (songEntries.size() == 1) {
            songId = songEntries.get(0).songId;
            songPath = songEntries.get(0).path;
            songEntries = null;
        }

        // A positive songId wins over the list, so a songId extra plus several songIds still opens
        // single mode for that one song.
        if (songId > 0) {
            batchMode = false;
            File songFile;
            try {
                // The path extra is optional; when it is missing, the path is looked up from the
                // id.
                if (TextUtils.isEmpty(songPath))
                    songPath = AppUtils.getSongPath(JTagEditor.this, songId);
                songFile = new File(songPath);
                if (songFile == null || !songFile.isFile() 
                    || !FileTypeUtils.isEditablePath(songPath)) {
                    Toast.makeText(this, getString(2131165947),Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(JTagEditor.this, getString(2131165949),Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The tag type picks the loader: a readable type goes through jaudiotagger, an ID3
            // type goes through the native reader, and any other type closes the activity with a
            // message.
            int tagType = JFilePlayer.getTagType(songPath);
            if (FileTypeUtils.isReadableType(tagType)) {
                try {
                    audioFile = AudioFileIO.read(songFile);
                    // A file without a tag still gets an empty default tag, so the fragments
                    // always have a tag to edit.
                    tag = audioFile.getTagOrCreateAndSetDefault();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this,
                        getString(2131165949), Toast.LENGTH_LONG)
                        .show();
                    finish();
                    return;
                }
            } else if (FileTypeUtils.isId3Type(tagType)) {
                // Leaving audioFile null is what later sends the save to writeTagToFile;
                // readTagFromFile also builds tagFields, which writeTagToFile needs.
                audioFile = null;
                tag = new ID3v23Tag();
                readTagFromFile(tag, songPath);
            } else {
                Toast.makeText(JTagEditor.this, getString(2131165948),Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else if (songEntries.size() == 0) {
            Toast.makeText(this, getString(2131165947),Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            // Batch mode keeps no AudioFile; values entered here are copied into each listed file
            // at save time.
            batchMode = true;
            tag = new ID3v23Tag();
        }
        
        // create fragments and add all of them as scrollable views
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();
        viewPager = (ViewPager)findViewById(R.id.jte_pager);
        tabPagerAdapter = new TabPagerAdapter(this, tabHost, viewPager);
        tabPagerAdapter.addTab(tabHost.newTabSpec("basic")
            .setIndicator(getString(2131165934)), BasicTagFragment.class, null);
        if (!batchMode)
            tabPagerAdapter.addTab(tabHost.newTabSpec("lyric")
                .setIndicator(getString(2131165935)), LyricTagFragment.class, null);            
        tabPagerAdapter.addTab(tabHost.newTabSpec("picture")
            .setIndicator(getString(2131165933)), PictureTagFragment.class, null);
        // Restores the tab by the tag name that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        // initViews runs after the tabs are added because it styles the tab widget's existing
        // children.
        initViews();
        applyWindowSettings();
    }
    
    void initViews()
    {
        resetButton = (Button)findViewById(R.id.reset);
        resetButton.setOnClickListener(this);
        cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        
        // With the custom tab style, each tab gets a drawable background, a height of 50dp, bottom
        // padding of 15dp and a title color taken from one of two framework colors chosen by the
        // theme id.
        if (!AndroidVersion.usesDefaultTabStyle()) {
            int strokeColor;
            if (ResourceUtils.getThemeId() != 2131492952)
                strokeColor = getResources().getColor(17170435);
            else
                strokeColor = getResources().getColor(17170433);
            for (int i=0; i < tabHost.getTabWidget().getChildCount(); i++) {
                View tab = tabHost.getTabWidget().getChildAt(i);
                tab.setBackgroundResource(2130838249);
                tab.getLayoutParams().height = AppUtils.dpToPixels(this, 50);
                tab.setPadding(0, 0, 0, AppUtils.dpToPixels(this, 15)); 
                TextView title = (TextView)tab.findViewById(android.R.id.title);
                title.setTextColor(strokeColor);
            }
        }
        
        titleText = (TextView)findViewById(R.id.jte_title);
        // The title text is set both in the layout and as the window title; the layout copy is
        // hidden on Honeycomb and later.
        if (!batchMode) {
            titleText.setText(2131165944);
            setTitle(2131165944);
        } else {
            titleText.setText(2131165945);
            setTitle(2131165945);
        }
        if (AndroidVersion.isHoneycombOrLater()) {
            titleText.setVisibility(View.GONE);
        }
    }
    
    protected void applyWindowSettings()
    {
        // The two mode settings are stored as strings and parsed with Integer.valueOf, so a value
        // that is not a number throws here.
        AppUtils.setLockScreenMode(getWindow(),
            Integer.valueOf(prefs.getString("lockscreen_mode", "0")));
        AppUtils.setDisplayAutoOffMode(getWindow(),
            Integer.valueOf(prefs.getString("display_autooff_mode", "0")));
        AppUtils.setFullScreenWindow(getWindow(),
            prefs.getBoolean("full_screen_window_FLAG", false));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {        
        // On RESULT_OK the returned data is passed to ExternalStorageUtils together with prefs;
        // any other result leaves prefs unchanged.
        case 1050:
            if (resultCode == Activity.RESULT_OK)
                ExternalStorageUtils.saveExtSdCardTreeUri(this, data, prefs);
            break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the current tab tag so that onCreate can select the same page after a restart.
        outState.putString("tab", tabHost.getCurrentTabTag());
    }

    
    @Override
    public void onBackPressed()
    {
        // Back does nothing while the save task runs; the cancel button is handled separately in
        // onClick.
        if (!isApplyingTags)
            super.onBackPressed();
    }
    
    /**
     * Reads fields and artwork through a native reader handle into the given tag; any failure is
     * silently ignored, so the tag may end up partly filled.
     */
    private void readTagFromFile(Tag tag, String path)
    {
        int src = -1;
        FileInputStream fis = null;
        File tempFile = null;
        FileOutputStream fos = null;

        try {
            // Built lazily only once; writeTagToFile reads this table without checking it, so it
            // depends on this method having run first.
            if (tagFields == null) {
                tagFields = new TagField[] {
                    new TagField(FieldKey.TITLE, "Title", 0x0001),
                    new TagField(FieldKey.ARTIST, "Artist", 0x0002),
                    new TagField(FieldKey.ALBUM_ARTIST, "AlbumArtist", 0x0200),
                    new TagField(FieldKey.ALBUM, "Album", 0x0004),
                    new TagField(FieldKey.COMMENT, "Comment", 0x0020),
                    new TagField(FieldKey.GENRE, "Genre", 0x0010),
                    new TagField(FieldKey.YEAR, "Year", 0x0008),
                    new TagField(FieldKey.TRACK, "Track", 0x0040),
                    new TagField(FieldKey.LYRICS, "Lyric", 0x1000)
                };
            }

            // Opens a native handle; the outer finally releases it whenever it is non-negative,
            // even if a later step throws.
            src = JFilePlayer.getTag_Init(path);

            for (int i=0; i<tagFields.length; i++) {
                String value = JFilePlayer.getTag_String(src, tagFields[i].key);
                // Converts both Windows and old Mac line endings to \n. Replacing \r\n first keeps
                // it from becoming two newlines: "a\r\nb" becomes "a\nb", and "a\rb" becomes
                // "a\nb".
                value = value.replace("\r\n", "\n").replace("\r", "\n");
                // A field the tag rejects is skipped, and the loop goes on with the next field.
                try { tag.setField(tagFields[i].fieldKey, value); } catch (Exception e) {}
            }

            // album artwork
            try {
                // The artwork is staged in a temporary file in the app's external pictures
                // directory, because ArtworkFactory builds artwork from a file.
                tempFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "__$$tmp$$__.jpg");
                fos = new FileOutputStream(tempFile);
                int offset;
                offset = JFilePlayer.getTag_Int(src, "AlbumArtOffset");
                // A positive offset copies every byte from that offset to the end of the audio
                // file. An offset of 0 takes the bytes the native reader returns. A negative
                // offset writes nothing, so the temp file stays empty.
                if (offset > 0) {
                    // artwork is stored in the file itself at the given offset
                    fis = new FileInputStream(new File(path));
                    fis.skip(offset);
                    int n;
                    byte[] buffer = new byte[8192];
                    while ((n = fis.read(buffer)) > 0) {
                        fos.write(buffer, 0, n);
                    }
                } else if (offset == 0) {
                    fos.write(JFilePlayer.getTag_Binary(src, "AlbumArt"));
                }
            } catch (Exception e) {
            } finally {
                if (fos != null)
                    fos.close();
                if (fis != null)
                    fis.close();
                // Only a non-empty temp file is turned into artwork and then deleted, so a missing
                // picture leaves the tag without artwork.
                if (tempFile != null && tempFile.isFile() && tempFile.length() > 0) {
                    Artwork artwork = ArtworkFactory.createArtworkFromFile(tempFile);
                    tag.setField(artwork); 
                    tempFile.delete();
                }               
            }
            
        } catch (Exception e) {
        } finally {
            if (src >= 0)
                JFilePlayer.getTag_Done(src);
        }
    }
    
    // convert \n to \r; false when the tag could not be written
    private boolean writeTagToFile(Tag tag, String path, int criteria)
    {
        // Writes through the native writer only the fields whose criteria bit is set, and always
        // releases the handle in finally.
        int src = -1;

        try {

            src = JFilePlayer.getTag_Init(path);

            String value;
            for (int i=0; i<tagFields.length; i++) {
                // Fields outside the mask keep their current file values. For example, criteria
                // 0x0003 writes only Title and Artist.
                if ((tagFields[i].criteriaBit & criteria) == 0)
                    continue;
                value = tag.getFirst(tagFields[i].fieldKey);
                // The reverse of the conversion in readTagFromFile: "a\r\nb" and "a\nb" both
                // become "a\rb".
                value = value.replace("\r\n", "\r").replace("\n", "\r");
                JFilePlayer.writeTag_String(src, tagFields[i].key, value);
            }

            // album artwork, given as an image file path in CUSTOM1
            File tempFile = null;
            // Bit 0x2000 selects artwork; the native writer is given the image path, and only when
            // the path names an existing file.
            if ((criteria & 0x2000) != 0) {
                String artworkPath = tag.getFirst(FieldKey.CUSTOM1);
                if (!artworkPath.isEmpty()) {                    
                    File artworkFile = new File(artworkPath);
                    tempFile = artworkFile;
                    if (artworkFile != null && artworkFile.isFile()) {
                        JFilePlayer.writeTag_String(src, "AlbumArt", artworkPath);
                    }
                }
            }
            // Sent last, after all fields and the artwork path have been written.
            JFilePlayer.writeTag_String(src, "FlushTag", "");
            // The file named in CUSTOM1 is deleted after the write, whether or not it existed.
            if (tempFile != null)
                tempFile.delete();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (src >= 0)
                JFilePlayer.getTag_Done(src);
        }
    }

    /**
     * Copies the criteria-selected fields from the edited tag into the file's own tag and commits.
     * Returns false for non-readable types or on any failure and never throws.
     */
    private boolean applyTagToFile(String path, Tag tag, int criteria, boolean basic)
    {
        // Used for every batch file and for the copy made on internal storage. It reads the file
        // fresh and copies only the masked fields from the edited tag.
        boolean updated = false;
        if (FileTypeUtils.isReadableType(JFilePlayer.getTagType(path))) {
            try {
                AudioFile audioFile = AudioFileIO.read(new File(path));
                Tag fileTag = audioFile.getTagOrCreateAndSetDefault();

                // The title is copied only when basic is true. The batch loop passes false, so
                // each song keeps its own title; the single-file fallback passes true.
                if (basic && (criteria & 0x0001) != 0)
                    fileTag.setField(FieldKey.TITLE, tag.getFirst(FieldKey.TITLE));
                if ((criteria & 0x0002) != 0)
                    fileTag.setField(FieldKey.ARTIST, tag.getFirst(FieldKey.ARTIST));
                if ((criteria & 0x0200) != 0)
                    fileTag.setField(FieldKey.ALBUM_ARTIST, tag.getFirst(FieldKey.ALBUM_ARTIST));
                if ((criteria & 0x0004) != 0)
                    fileTag.setField(FieldKey.ALBUM, tag.getFirst(FieldKey.ALBUM));
                if ((criteria & 0x0008) != 0)
                    fileTag.setField(FieldKey.YEAR, tag.getFirst(FieldKey.YEAR));
                if ((criteria & 0x0010) != 0)
                    fileTag.setField(FieldKey.GENRE, tag.getFirst(FieldKey.GENRE));
                if ((criteria & 0x0020) != 0)
                    fileTag.setField(FieldKey.COMMENT, tag.getFirst(FieldKey.COMMENT));
                if ((criteria & 0x0040) != 0)
                    fileTag.setField(FieldKey.TRACK, tag.getFirst(FieldKey.TRACK));
                if ((criteria & 0x1000) != 0)
                    fileTag.setField(FieldKey.LYRICS, tag.getFirst(FieldKey.LYRICS));
                // Bit 0x2000 copies the edited tag's first artwork.
                if ((criteria & 0x2000) != 0)
                    fileTag.setField(tag.getFirstArtwork());

                // The write happens at commit; an exception here or earlier makes the method
                // return false.
                audioFile.commit();
                updated = true;

            } catch (Exception e) {
                e.printStackTrace();
                updated = false;
            }
        }
        return updated;
    }
    
    /**
     * Static so the nested static TabPagerAdapter can reach it; it is set in onCreate before the
     * adapter is built.
     */
    static InputMethodManager inputManager;

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
        case R.id.reset:
            // Reset hands the shared tag back to the visible page; cancel closes the editor
            // without writing anything.
            refreshCurrentTab();
            break;
        case R.id.cancel:
            finish();
            break;
        case R.id.save:
            saveTags();
            break;
        }
    }
    
    private void refreshCurrentTab()
    {
        try {
            // Builds the page's fragment tag from the pager's view id and the current tab index,
            // which relies on tab index and page position matching. For example, a pager id of 100
            // on tab 1 gives "android:switcher:100:1".
            String name = String.format("android:switcher:%d:%d", 
                viewPager.getId(), tabHost.getCurrentTab());    
            TagFragment tagFragment = (TagFragment)getSupportFragmentManager()
                .findFragmentByTag(name);
            // A page that has not been created yet has no fragment, and nothing happens.
            if (tagFragment != null) {
                tagFragment.setTag(getTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveTags()
    {
        // Marks the app busy; every exit path in onPostExecute or the scan callback clears it.
        AppUtils.setBusy(this, true);
        
        (new AsyncTask<Void, Integer, Void>() {
    
            ProgressDialog progressDialog;
            // The id of the audio that was current when saving began; onPreExecute and
            // onScanCompleted use it to decide whether to touch the player.
            long startSongId = -1;
            int scannedCount = 0;
            boolean hasError = false;
            boolean needExternalSdCardAccess = false;
            
            @Override
            protected void onPreExecute() 
            {
                super.onPreExecute();
                
                progressDialog = new ProgressDialog(JTagEditor.this);
                progressDialog.setMessage(getApplicationContext()
                    .getString(2131165943));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // A single save shows a spinner; batch mode shows a bar whose maximum is the
                // number of songs, which publishProgress advances.
                if (!batchMode) {
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                } else {
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(songEntries.size());
                }
                progressDialog.show();
                
                startSongId = AppUtils.getCurrentAudioId();
                // The player is paused and its resources are released before any file is written
                // when a batch runs or the edited song is the current one; onScanCompleted reloads
                // it under the same condition.
                if (batchMode || songId == startSongId) {
                    // pause player if needed
                    AppUtils.pausePlayback();
                    
                    // release current music player resources
                    AppUtils.releaseResources();
                }
                
                scannedCount = 0;
                isApplyingTags = true;
            }
            
            @Override
            protected Void doInBackground(Void... params) 
            {           
                try {
                    
                    // basic: a single file written by the native writer (audioFile null), which
                    // takes the artwork as an image file path. Batch edits never overwrite each
                    // song's own title.
                    boolean basic = !batchMode && audioFile == null;
                    // A file only gets fields whose bits some page returned.
                    int criteria = 0;
                    // Each fragment writes its values into the shared tag and returns the criteria
                    // bits of the fields it applied. The OR of all bits decides which fields reach
                    // the file. Every page the adapter made is cast to TagFragment.
                    ListIterator<Fragment> fragments =
                        tabPagerAdapter.getFragments().listIterator();
                    while (fragments.hasNext()) {
                        TagFragment fragment = (TagFragment)fragments.next();
                        criteria |= fragment.applyTo(tag, basic);
                    }
                    
                    Context context = getApplicationContext();
                    // Single mode writes with the native writer or commits the loaded AudioFile;
                    // batch mode applies the tag to each listed path.
                    if (!batchMode) {
                        if (audioFile == null) {
                            // the file is written by the native tag writer
                            if (!writeTagToFile(tag, songPath, criteria))
                                hasError = true;
                        } else {
                            // Only CannotWriteException starts the fallback; any other exception
                            // reaches the outer catch and marks an error.
                            try {
                                audioFile.commit();
                            } catch (CannotWriteException e) {
                                // fail to write, try external sd card via internal storage
                                AppLog.error("TAGEDIT: can not write!");
                                boolean error = true;
                                // On Lollipop and later, for a file on the external SD card: copy
                                // it to internal storage, apply the tag there and copy it back.
                                // Any failed step leaves error true, and the temp file is deleted
                                // afterwards in every case.
                                if (AndroidVersion.isLollipopOrLater() && ExternalStorageUtils.isOnExtSdCard(getApplicationContext(), songPath)) {
                                    File externalFile = new File(songPath);
                                    File tempFile = ExternalStorageUtils.getInternalTempFile(context, externalFile.getName());
                                    if (ExternalStorageUtils.copyFile(context, externalFile, tempFile)) {
                                        AppLog.info("TAGEDIT: copy from ext to int OK");
                                        if (applyTagToFile(tempFile.getAbsolutePath(), tag, criteria, true)) {
                                            if (ExternalStorageUtils.copyFile(context, tempFile, externalFile)) {
                                                AppLog.info("TAGEDIT: copy from int to ext OK");
                                                error = false;
                                            } else {
                                                AppLog.info("TAGEDIT: copy from int to ext FAIL");
                                                // A failed copy back, or a file that is not on the
                                                // SD card, sets needExternalSdCardAccess so
                                                // onPostExecute asks for access.
                                                needExternalSdCardAccess = true;
                                            }
                                        }
                                    }
                                    tempFile.delete();
                                } else {
                                    needExternalSdCardAccess = true;
                                }
                                if (error) {
                                    hasError = true;
                                }
                            }
                        }
                    } else {
                        // Uses the same copy-through-internal-storage fallback as single mode, but
                        // with basic false so titles stay untouched.
                        for (int i=0; i<songEntries.size(); i++) {
                            try {
                                SongEntry songEntry = songEntries.get(i);
                                if (!applyTagToFile(songEntry.path, tag, criteria, false))  {
                                    boolean error = true;
                                    if (AndroidVersion.isLollipopOrLater() && ExternalStorageUtils.isOnExtSdCard(getApplicationContext(), songEntry.path)) {
                                        File externalFile = new File(songEntry.path);
                                        File tempFile = ExternalStorageUtils.getInternalTempFile(context, externalFile.getName());
                                        if (ExternalStorageUtils.copyFile(context, externalFile, tempFile)) {
                                            AppLog.info("TAGEDIT: copy from ext to int OK");
                                            if (applyTagToFile(tempFile.getAbsolutePath(), tag, criteria, false)) {
                                                if (ExternalStorageUtils.copyFile(context, tempFile, externalFile)) {
                                                    AppLog.info("TAGEDIT: copy from int to ext OK");
                                                    error = false;
                                                } else {
                                                    AppLog.info("TAGEDIT: copy from int to ext FAIL");
                                                    needExternalSdCardAccess = true;
                                                }
                                            }
                                        }
                                        tempFile.delete();
                                    } else {
                                        needExternalSdCardAccess = true;
                                    }
                                    if (error) {
                                        hasError = true;
                                    }
                                }
                                // Progress is published only when no exception is thrown. For
                                // example, with 3 songs where the second throws, the bar goes to 1
                                // and then to 3.
                                publishProgress(i + 1);
                            } catch (Exception e) {
                                // go on with the next song
                                hasError = true;
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    AppLog.error("TAGEDIT: exception!");
                    hasError = true;
                }
                
                return null;
            }
    
            @Override
            protected void onProgressUpdate(Integer... values) 
            {        
                super.onProgressUpdate(values);
                
                // values[0] is the count of songs handled so far.
                progressDialog.setProgress(values[0]);
            }
            
            @Override
            protected void onPostExecute(Void result) 
            {        
                super.onPostExecute(result);
                
                // On error the dialog closes and a message is shown. The activity stays open and
                // isApplyingTags and busy are cleared, so the user can try again.
                if (hasError) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(JTagEditor.this, getString(2131165950), Toast.LENGTH_LONG).show();

                    // Access is requested when a write needed it, when no tree uri is stored, or
                    // when the permission check fails.
                    if (AndroidVersion.isLollipopOrLater()) {
                        String treeUri = prefs.getString("ExtSdCard_TreeUri", null);
                        // no sdcard tree uri set! need to get user to select.
                        if (needExternalSdCardAccess ||
                            TextUtils.isEmpty(treeUri) ||
                            !ExternalStorageUtils.hasExtSdCardPermission(getApplicationContext())) {
                            ExternalStorageUtils.requestExtSdCardAccess(JTagEditor.this);
                        }
                    }

                    isApplyingTags = false;

                    AppUtils.setBusy(JTagEditor.this, false);
                    return;
                }

                // On success every written path is scanned so the media store picks up the new
                // tags.
                String[] paths;
                if (!batchMode) {
                    paths = new String[] { songPath };
                } else {
                    paths = new String[songEntries.size()];
                    for (int i=0; i<songEntries.size(); i++) {
                        paths[i] = songEntries.get(i).path;
                    }
                }
                MediaScannerConnection.scanFile(getApplicationContext(),
                    paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                        // callback is called for each file
                        @Override
                        public void onScanCompleted(String path, Uri uri) 
                        {
                            // The callback runs once per file, so batch mode waits for the last
                            // one. For example, with 3 songs the first two callbacks return and
                            // the third finishes the save.
                            scannedCount++;
                            if (batchMode && scannedCount < songEntries.size())
                                return;
                            
                            if (batchMode || songId == startSongId)
                            {
                                // Playback is reloaded under the same condition used to release it
                                // in onPreExecute.
                                AppUtils.reloadPlayback();
                            }
                            AppUtils.notifyChange(JTagEditor.this, "TagChanged");
                            
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            // Finishing happens in the scan callback, after the media store has
                            // been updated.
                            finish();
                            
                            isApplyingTags = false;

                            AppUtils.setBusy(JTagEditor.this, false);
                        }
                });
                
            }
    
        }).execute();
    }

    // keeps the tab host and the view pager in step
    public static class TabPagerAdapter
        extends BaseFragmentPagerAdapter
        implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener
    {
        /**
         * The tabs list is the single source for both views: list index, tab index and page
         * position always match because addTab appends to the list and the host together.
         */
        private final Context context;
        private final TabHost tabHost;
        private final ViewPager viewPager;
        private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

        /**
         * What is needed to rebuild a page: its tab tag, its fragment class and the creation
         * arguments.
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> fragmentClass;
            private final Bundle args;

            TabInfo(String tag, Class<?> fragmentClass, Bundle args)
            {
                this.tag = tag;
                this.fragmentClass = fragmentClass;
                this.args = args;
            }
        }

        // tab content is shown by the view pager, so tabs get an empty view
        static class EmptyTabFactory implements TabHost.TabContentFactory {
            /**
             * Kept only to build the empty placeholder views.
             */
            private final Context context;

            public EmptyTabFactory(Context context)
            {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag)
            {
                // A zero-size view fills the TabHost content slot, so the tab area takes no space.
                View view = new View(context);
                view.setMinimumWidth(0);
                view.setMinimumHeight(0);
                return view;
            }
        }

        /**
         * Installs itself as the pager's adapter and as the listener on both the tabs and the
         * pages, so a change on either side moves the other.
         */
        public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager viewPager)
        {
            super(activity.getSupportFragmentManager());
            context = activity;
            this.tabHost = tabHost;
            this.viewPager = viewPager;
            this.tabHost.setOnTabChangedListener(this);
            this.viewPager.setAdapter(this);
            this.viewPager.setOnPageChangeListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args)
        {
            // Every tab gets an empty content view, because the page itself lives in the pager.
            tabSpec.setContent(new EmptyTabFactory(context));
            // The TabInfo is added before the tab, so the list and the host grow together;
            // notifyDataSetChanged then lets the pager see the new count.
            tabs.add(new TabInfo(tabSpec.getTag(), fragmentClass, args));
            tabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            TabInfo info = tabs.get(position);
            // A new fragment is created from the class name and args on each call; every editor
            // page is added with null args.
            return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId)
        {
            // The soft keyboard is hidden on each tab switch, and the pager then follows the tab.
            JTagEditor.inputManager.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
            viewPager.setCurrentItem(tabHost.getCurrentTab());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // keep the tab widget from taking focus while the tab is switched
            TabWidget widget = tabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // Changing the tab fires onTabChanged, which sets the pager to the position it is
            // already showing.
            tabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }
    }

}
