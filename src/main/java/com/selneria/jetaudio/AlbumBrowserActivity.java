/*
 * Shows the device's albums, either all of them or only those of the artist named by an "artist"
 * extra, in a GridView whose shape (one-column list, grid or card) comes from a layout-style
 * preference. onCreate reads extras, saved state and preferences, picks the sort keys, builds the
 * views, creates the AlbumAdapter and starts an asynchronous MediaStore query. The adapter's query
 * handler hands each result back through applyCursor, which swaps it in, refreshes the count and
 * selection, and rebuilds the tabs. The activity's cursor field is shared: only the adapter's
 * changeCursor writes it, and the context menu reads rows from it. A select mode, driven by the
 * header button and the control bar, collects ticked album ids and expands them to track ids for
 * delete, tag-edit, playlist and play actions, while broadcasts and base-class commands trigger
 * redraws, relayouts and background changes.
 */
package com.selneria.jetaudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selneria.jetaudio.dialog.CreatePlaylist;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ArtistNameUtils;
import unnamed.BitmapHelper;
import unnamed.ColorUtils;
import unnamed.FeatureFlags;
import unnamed.GridLayoutHelper;
import unnamed.ResourceUtils;
import unnamed.SelectionUtils;
import unnamed.SortedAlphabetIndexer;

/**
 * Inherited state from Activity_Base (sharedPrefs, charset, playbackService, paused, tab and
 * search helpers) is used unqualified throughout. The activity passes itself to bindToService as
 * the ServiceConnection, handles every header and control-bar click in onClick, and builds the
 * grid's context menus.
 */
public class AlbumBrowserActivity extends Activity_Base implements ServiceConnection, View.OnClickListener, View.OnCreateContextMenuListener
{
    /**
     * Columns for the all-albums query. bindView reads the album id with getLong(0), so _ID must
     * stay the first entry; the other columns are found by name in initColumns, so their order is
     * free.
     */
    private static final String[] ALBUM_PROJECTION = {
        MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST,
        MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART,
        MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.FIRST_YEAR,
        "album_key"
    };

    /**
     * Columns for one artist's albums. The song count here is NUMBER_OF_SONGS_FOR_ARTIST, which
     * initColumns looks for before NUMBER_OF_SONGS; _ID again has to stay first for getLong(0).
     */
    private static final String[] ARTIST_ALBUM_PROJECTION = {
       MediaStore.Audio.Albums._ID,
       MediaStore.Audio.Artists.Albums.ARTIST,
       MediaStore.Audio.Artists.Albums.ALBUM,
       MediaStore.Audio.Artists.Albums.ALBUM_ART,
       MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS_FOR_ARTIST,
       MediaStore.Audio.Artists.Albums.FIRST_YEAR,
       "album_key"
    };

    /**
     * Album and artist names of the row whose context menu was last opened; they feed the delete
     * message, searches, artwork download and lookup, and albumName is also passed to the track
     * browser on a tap.
     */
    private String albumName;
    private String artistName;
    /**
     * Result of setupTabs; onPlaybackChange scrolls to the playing album only when this is true.
     */
    private boolean hasTabBar = false;
    /**
     * Grid position last tapped, -1 for none; in list mode bindView marks that row's menu icon as
     * selected.
     */
    private int selectedPosition = -1;
    private AlbumAdapter adapter;
    private GridView gridView;
    /**
     * Raw layout-style preference for the current orientation. AppUtils.getGridMode maps it to 0
     * for a one-column list, 1 for the grid style and other values for the card style, as bindView
     * branches on it.
     */
    private int layoutStyle;
    /**
     * Theme passed in by extras or saved state, -1 when none; it is saved again in
     * onSaveInstanceState so recreation keeps it.
     */
    private int themeParent;
    /**
     * Theme actually applied: themeParent when it is 0 or more, otherwise the
     * "layout_theme_preferences" value.
     */
    private int themeId;
    /**
     * Text-size preference; setTextSizes knows 1 and 2, and a value of 2 or more raises a
     * list-style 0 row to cell size 1 in updateColumnLayout.
     */
    private int textSizeSetting;
    private GridLayoutHelper layoutMetrics;
    private boolean showAlbumArt;
    /**
     * Last artwork bitmap accepted by the blur path; onResume and the metachanged broadcast
     * re-apply it.
     */
    private Bitmap background = null;
    private boolean headerShown = false;
    private TextView titleView;
    private TextView countView;
    private ImageButton toggleButton;
    private View controlBar;
    private ImageButton closeButton;
    private ImageButton selectAllButton;
    /**
     * Cursor currently shown by the adapter. The adapter's changeCursor keeps it equal to the
     * adapter's cursor, and it is null until the first query completes.
     */
    private Cursor cursor;
    /**
     * Artist id as a string from extras or saved state. When set, queries, sort keys, titles, sort
     * choices and track lookups all switch to the per-artist form.
     */
    private String artistId;
    private String artistTitle;
    /**
     * Album id of the row whose context menu was opened, -1 when none; saved across recreation so
     * a pending "new playlist" result can still find the album.
     */
    private long   selectedAlbumId;
    private int tabName = R.id.albumtab;
    /**
     * Passed to initUi; it is false only when the album tab was chosen and the launching intent
     * asked for tabs.
     */
    private boolean withoutTabs = false;


    /**
     * Registered for metachanged, queuechanged and playstatechanged. invalidateViews makes
     * bindView run again so the now-playing highlight follows the player; only a track change also
     * re-applies the blurred background.
     */
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	gridView.invalidateViews();
            String action = intent.getAction();

            AppLog.log("AlbumBrowser: TrackListListener: " + action);
            if (action.equals("com.selneria.jetaudio.metachanged"))
            {
                refreshNowPlaying(true, true);
                applyBlurBackground(gridView, layoutStyle, background);
            }
            else
            {
        	    refreshNowPlaying(false, true);
            }
        }
    };

    /**
     * The filter for this receiver adds the "file" data scheme, so only intents carrying a file
     * URI are delivered to it.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AppLog.log("CONTENT: AlbumBrowser ScanListener: " + action);
            // Scanner events are only logged; no branch does further work
            if (!action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)
               && !action.equals("com.selneria.jetaudio.jexmediascanner.SCAN_DIR")
               && (!action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                   || sharedPrefs.getBoolean("RebuildMediaLibrary", false))
               && action.equals("com.selneria.jetaudio.jexmediascanner.SCAN_FINISH"))
            {
                return;
            }
        }
    };

    /**
     * Preference keys picked by chooseSortKeys; buildSortClause, showSortDialog and the adapter's
     * initColumns all read them, so they must be set before any of those run.
     */
    private String sortModeKey;
    private String sortOrderKey;
    /**
     * SQL ORDER BY text passed to every query; queryAlbums falls back to "album_key" while it is
     * still null.
     */
    private String sortClause;

    /**
     * Needs setContentView to have run. In list mode the grid has one column; in the other modes
     * it auto-fits columns whose width updateColumnLayout sets once the grid has been laid out.
     */
    private void setupGridView()
    {
    	gridView = (GridView)findViewById(R.id.albumgrid);
    	if (AppUtils.getGridMode(layoutStyle) == 0)
    	{
    		gridView.setNumColumns(1);
    	}
    	else
    	{
    		gridView.setNumColumns(GridView.AUTO_FIT);
    	}

    	gridView.setSelector(ResourceUtils.getListSelector());
    	gridView.setTextFilterEnabled(true);
    	gridView.setOnCreateContextMenuListener(this);

    	// A tap opens the track browser for the tapped album id, passing along the artist, tab and
    	// tab-bar settings. The theme is forwarded only when the base class reports a theme
    	// change. A negative request code means Android delivers no result back here.
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
            	 selectedPosition = position;
                 Intent intent = new Intent(Intent.ACTION_PICK);
                 intent.setClass(getApplicationContext(), TrackBrowserActivity.class);
                 intent.putExtra("album", Long.valueOf(id).toString());
                 intent.putExtra("artist", artistId);
                 intent.putExtra("withtabs", getIntent().getBooleanExtra("withtabs", true));
                 intent.putExtra("tabname", tabName);
                 intent.putExtra("albumname", albumName);
                 if (Activity_Base.themeChanged)
                 {
                	 intent.putExtra("theme_parent", themeId);
                 }
                 startActivityForResult(intent, -1);
                 applyBackTransition();
        	}
        });

    	// Runs on every layout pass while registered. In list mode it removes itself after the
    	// first pass; in grid and card modes it stays until updateColumnLayout reports success.
    	gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
            	applyStatusBarLayout(false);
            	if (AppUtils.getGridMode(layoutStyle) != 0)
            	{
            		// Keep listening until the grid has a width to lay out columns
            		if (updateColumnLayout(true))
                	{
            			gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                	}
            	}
            	else
            	{
            		gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	}
            }
        });

        super.setupFastScroll(gridView, false);
    }


    /**
     * Must run after setupGridView and setContentView. The control bar and its close, select-all
     * and three action buttons are used without null checks, so the layout must contain them; the
     * header views are optional.
     */
    private void setupHeaderAndControlBar()
    {
    	View topbar = findViewById(R.id.topbar);
        if (topbar != null)
        {
        	topbar.setVisibility(View.VISIBLE);
        }
        headerShown = true;

        titleView = (TextView) findViewById(R.id.header_title);
        countView = (TextView) findViewById(R.id.header_subtitle);
        toggleButton = (ImageButton) findViewById(R.id.header_menu);
        if (toggleButton != null)
        {
        	toggleButton.setVisibility(View.VISIBLE);
        	toggleButton.setOnClickListener(this);
        }

        controlBar = findViewById(R.id.controlbar3);

        closeButton = (ImageButton)controlBar.findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        selectAllButton = (ImageButton)controlBar.findViewById(R.id.selectall);
        selectAllButton.setOnClickListener(this);

        Button primaryButton = (Button)controlBar.findViewById(R.id.primarybutton);
        primaryButton.setOnClickListener(this);

        Button centerButton = (Button)controlBar.findViewById(R.id.centerbutton);
        centerButton.setOnClickListener(this);

        Button secondaryButton = (Button)controlBar.findViewById(R.id.secondarybutton);
        secondaryButton.setOnClickListener(this);

        // In an artist context the header shows the icon bitmap of type 3 from BitmapHelper.
        if (tabName == R.id.artisttab || artistId != null)
        {
        	ImageView headerArt = (ImageView)findViewById(R.id.header_image);
        	if (headerArt != null)
        	{
        		headerArt.setImageBitmap(BitmapHelper.getIconBitmap(3));
        		headerArt.setVisibility(View.VISIBLE);
        	}
        }
    }

    /**
     * Chooses the preference keys for the sort settings. The per-artist list and the all-albums
     * list keep separate sort settings. This must run before buildSortClause or the
     * adapter reads those keys.
     */
    private void chooseSortKeys()
    {
    	if (artistId != null)
        {
        	sortModeKey = "album_sort_mode_for_artist";
            sortOrderKey = "album_sort_order_for_artist";
        }
        else
        {
        	sortModeKey = "album_sort_mode";
            sortOrderKey = "album_sort_order";
        }
    }

    /**
     * Posting to the grid defers loadBackground until the current main-thread message, onCreate
     * included, has finished.
     */
    private void postLoadBackground()
    {
        gridView.post (new Runnable()
        {
            @Override
            public void run()
            {
                 loadBackground();
            }
        });
    }

    /**
     * Only a per-artist list with the background preference on (default true) fetches artwork, at
     * 500 by 500. Any failure leaves the bitmap null, and applyBackground then paints the plain
     * background color.
     */
    private void loadBackground()
    {
    	Bitmap artbmp = null;
         // Cleared first so that a failed or skipped load does not leave an older bitmap to be
         // re-applied on resume.
         background = null;
         if (sharedPrefs.getBoolean("albumwindow_setbackground_FLAG", true))
         {
        	 try
        	 {
        		 if (artistId != null)
        			 artbmp  = AppUtils.getArtwork(this, null, -1L, -1L, Long.valueOf(artistId).longValue(), 500,
        					 500, 0, false);
        	 }
        	 catch (Exception e)
        	 {
        	 }
    	 }
         applyBackground(artbmp);
    }

    /**
     * Requires setupHeaderAndControlBar to have found titleView, which is dereferenced in the
     * per-artist branch.
     */
    private void updateTitle()
    {
    	if (artistId != null)
        {
        	setTitleWithStyle(artistTitle);
        	titleView.setText(getTitle());
        }
        else
        {
        	 showTitleRes(R.string.albums_title);
        }
    }

    /**
     * Only the primary key follows the stored order; the secondary key is always ascending.
     * Example: mode 1 with order 1 gives "artist COLLATE NOCASE DESC, album COLLATE NOCASE ASC". A
     * stored mode outside 0 to 4 leaves sortClause unchanged.
     */
    private void buildSortClause()
    {
        int sortOrder = sharedPrefs.getInt(sortOrderKey, 0);
        int sortMode = sharedPrefs.getInt(sortModeKey, 0);

        String sortAscDesc = (sortOrder == 0) ?
                		" COLLATE NOCASE ASC" : " COLLATE NOCASE DESC";

        switch (sortMode)
        {
            case 0:
            {
            	sortClause = MediaStore.Audio.Albums.ALBUM + sortAscDesc;

                sortClause += ", ";
                sortClause += MediaStore.Audio.Albums.ARTIST + " COLLATE NOCASE ASC";
                break;
            }

            case 1:
            {
            	sortClause = MediaStore.Audio.Albums.ARTIST + sortAscDesc;

                sortClause += ", ";
                sortClause += MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC";
                break;
            }

            // Artists.ARTIST names the same "artist" column as Albums.ARTIST, so this differs from
            // mode 1 only in its secondary key, the first year.
            case 2:
            {
                sortClause = MediaStore.Audio.Artists.ARTIST + sortAscDesc;
                sortClause += ", ";
                sortClause += MediaStore.Audio.Albums.FIRST_YEAR + " COLLATE NOCASE ASC";
                break;
            }
            // Year sorting has no secondary key, so albums from the same year keep the provider's
            // order.
            case 3:
            {
                sortClause = MediaStore.Audio.Albums.FIRST_YEAR + sortAscDesc;
                break;
            }

            // The per-artist query exposes the per-artist song count, matching
            // ARTIST_ALBUM_PROJECTION, so the ORDER BY must name that column there.
            case 4:
            {
                if (artistId != null)
                {
                    sortClause = MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS_FOR_ARTIST + sortAscDesc;
                }
                else
                {
                    sortClause = MediaStore.Audio.Albums.NUMBER_OF_SONGS + sortAscDesc;
                }
                break;
            }
        }
    }

    /**
     * Mode picked in the dialog; it is written to preferences only when one of the order buttons
     * is pressed, so closing the dialog otherwise keeps the old mode.
     */
    private int pendingSortMode = 0;
    /**
     * Index in the dialog list of the stored mode, used as the initially checked item.
     */
    private int sortChoice = 0;
    /**
     * sortValues maps each list index to a mode number. Example: in a per-artist list with stored
     * mode 3, the list is album, year, song count, and sortChoice becomes 1. A stored mode missing
     * from the list checks index 0 while pendingSortMode keeps the stored value.
     */
    private void showSortDialog()
    {
    	// Leaves select mode first, since a requery reorders rows and the tick array is indexed by
    	// row position.
    	clearSelection(true);
    	pendingSortMode = sharedPrefs.getInt(sortModeKey, 0);
        String albums = getString(R.string.sort_album);
        String artist = getString(R.string.sort_artist);
        String year = getString(R.string.sort_year);
        List<CharSequence> sortLabels = new ArrayList<CharSequence>();
        final List<Integer> sortValues = new ArrayList<Integer>();

        if (artistId != null)
        {
            sortLabels.add(albums);
            sortLabels.add(year);
            sortLabels.add(getResources().getString(R.string.sort_song_count));
            sortValues.add(0);
            sortValues.add(3);
            sortValues.add(4);
        }
        else
        {
            sortLabels.add(albums);
            sortLabels.add(artist + " / " + albums);
            sortLabels.add(artist + " / " + year);
            sortLabels.add(year);
            sortLabels.add(getResources().getString(R.string.sort_song_count));
            sortValues.add(0);
            sortValues.add(1);
            sortValues.add(2);
            sortValues.add(3);
            sortValues.add(4);
        }
        sortChoice = 0;
        for (int i = 0; i < sortValues.size(); i++)
            if (sortValues.get(i) == pendingSortMode)
                sortChoice = i;

        CharSequence[] sortLabelArray = sortLabels.toArray(new CharSequence[0]);

        AlertDialog.Builder builder =
        		new AlertDialog.Builder(this);
        // The negative button stores descending order (1) and the positive button ascending (0).
        // The preference must be written before buildSortClause rebuilds sortClause, and
        // sortClause must be rebuilt before the requery.
        builder.setTitle(R.string.sort_by)
                .setNegativeButton(R.string.sort_descending,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	AppUtils.putIntPref(AlbumBrowserActivity.this, sortOrderKey, 1);
                    	AppUtils.putIntPref(AlbumBrowserActivity.this, sortModeKey, pendingSortMode);
                    	buildSortClause();
                        AlbumBrowserActivity.this.adapter.notifyDataSetChanged();
                        AlbumBrowserActivity.this.queryAlbums(adapter.getQueryHandler(), null);
                    }
                })
        		.setPositiveButton(R.string.sort_ascending,
        			new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	AppUtils.putIntPref(AlbumBrowserActivity.this, sortOrderKey, 0);
                    	AppUtils.putIntPref(AlbumBrowserActivity.this, sortModeKey, pendingSortMode);
                    	buildSortClause();
                        AlbumBrowserActivity.this.adapter.notifyDataSetChanged();
                        AlbumBrowserActivity.this.queryAlbums(adapter.getQueryHandler(), null);
                    }
                })
                .setSingleChoiceItems(sortLabelArray, sortChoice,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int clicked)
                        {
                        	// Picking a label only records its mode; the dialog stays open until
                        	// an order button is pressed.
                        	pendingSortMode = sortValues.get(clicked);
                        }
                    });
        builder.create().show();
    }

    /**
     * Control-bar visibility is the select-mode flag. Entering select mode disables the action
     * buttons, rebuilds the adapter's tick array with nothing ticked and shows the bar.
     */
    private void toggleSelectMode()
    {
        if (controlBar.getVisibility() == View.VISIBLE)
        {
        	clearSelection(true);
        }
        else
        {
	        updateActionButtons(0);
	        adapter.setSelectMode(true);
	        setControlBarVisible(true);
        }
    }

    /**
     * Expands each ticked album into its tracks, limited to artistId when one is set, and
     * concatenates them in grid order. Example: ticked albums with 3 and 2 tracks give 5 ids, the
     * first album's first. Returns null when nothing is ticked or any step throws.
     */
    private long[] collectTrackIds()
    {
        try
        {
            long[] albums = adapter.getCheckedIds();

            if (albums == null || albums.length <= 0)
            {
                return null;
            }

            List<Long> trackList = new ArrayList<Long>();

            for (long id: albums)
            {
                long[] trackIds = AppUtils.getTracksForAlbum(this, id, artistId);
                for (long trackId: trackIds)
                {
                    trackList.add(trackId);
                }
            }
            long[] ret = new long[trackList.size()];
            for (int i = 0; i < trackList.size(); i++)
            {
                ret[i] = trackList.get(i);
            }
            return ret;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Opens the add-to-playlist chooser for the ticked albums' tracks; nothing happens if none are
     * ticked.
     */
    private void showAddSelectedToPlaylist()
    {
        long[] trackIds = null;

        if ((trackIds = collectTrackIds()) != null && trackIds.length > 0)
        {
       	    AppUtils.showAddToPlaylist(this, trackIds, null);
        }
    }


    /**
     * With a handler it starts an asynchronous query and returns null, the result arriving in
     * onQueryComplete; without one it queries synchronously and returns the cursor, which is how
     * type-to-filter uses it. A non-empty constraint becomes an encoded "filter" query parameter.
     */
    private Cursor queryAlbums(AsyncQueryHandler handler, String constraint)
    {
        if (sortClause == null)
        {
        	sortClause = "album_key";
        }
        // Per-artist results are never limited and carry a null cookie, so onQueryComplete treats
        // the first result as final.
        if (artistId != null)
        {
            Uri baseUri = MediaStore.Audio.Artists.Albums.getContentUri("external",
                        Long.valueOf(artistId));
            Uri uri = baseUri;
            if (!TextUtils.isEmpty(constraint))
            {
                uri = baseUri.buildUpon().appendQueryParameter("filter", Uri.encode(constraint)).build();
            }
            if (handler != null)
            {
                handler.startQuery(0, null, uri,
                       ARTIST_ALBUM_PROJECTION, null, null, sortClause);
                return null;
            }
            return AppUtils.query(this, uri, ARTIST_ALBUM_PROJECTION, null, null, sortClause);
        }

        Uri baseUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        // getQueryLimit comes from layoutMetrics; the same value is read again in onQueryComplete
        // to decide whether a follow-up query is needed.
        int limit = layoutMetrics.getQueryLimit();
        AppLog.log("Grid -> getAlbumCursor 2 : "  + limit + " w : " + gridView.getWidth());
        // The first query is limited; the full list follows in onQueryComplete
        Uri limitedUri = baseUri.buildUpon().appendQueryParameter("limit", Integer.toString(limit)).build();
        Uri uri = limitedUri;
        if (!TextUtils.isEmpty(constraint))
        {
            uri = limitedUri.buildUpon().appendQueryParameter("filter", Uri.encode(constraint)).build();
        }
        if (handler != null)
        {
            // The cookie keeps baseUri, which has no limit parameter, together with the projection
            // and sort order, so the follow-up query reuses the same ordering.
            AlbumQuery aq = new AlbumQuery();
            aq.uri = baseUri;
            aq.projection = ALBUM_PROJECTION;
            aq.sortOrder = sortClause;

            handler.startQuery(0, aq, uri, ALBUM_PROJECTION, null, null, sortClause);
            return null;
        }
        // The synchronous (type-to-filter) call returns every matching row, with no limit.
        return AppUtils.query(this, TextUtils.isEmpty(constraint) ? baseUri
                : baseUri.buildUpon().appendQueryParameter("filter", Uri.encode(constraint)).build(),
                ALBUM_PROJECTION, null, null, sortClause);
    }

    /**
     * Called from onActivityResult with the playlist id taken from the returned URI.
     */
    private void addSelectedToPlaylist(long playlistId)
    {
        long[] trackIds = null;

        if ((trackIds = collectTrackIds()) != null && trackIds.length > 0)
        {
       	    AppUtils.addToPlaylist(this, trackIds, playlistId);
        }
    }

    /**
     * Passes a null message to deleteTracks. When deletion finishes, whatever its result, select
     * mode ends and the bar hides; a cancel leaves select mode as it was.
     */
    private void confirmAndRemove(long[] trackIds)
    {
        if (trackIds != null && trackIds.length > 0)
        {
            AppUtils.deleteTracks(this, trackIds, null, new AppUtils.TaskListener() {
                @Override
                public void onCancelled()
                {
                }

                @Override
                public void onFinished(boolean result)
                {
                	adapter.setSelectMode(false);
                    setControlBarVisible(false);
                }
            });
        }
    }

    /**
     * shuffle shuffles the id array before playback starts. openPlayer is passed on to the player
     * separately.
     */
    private void playAllTracks(boolean openPlayer, boolean shuffle)
    {
        long[] trackIds = null;

        if ((trackIds = collectTrackIds()) != null && trackIds.length > 0)
        {
            if (shuffle)
            {
            	SelectionUtils.shuffle(trackIds);
            }
            AppUtils.playAll(this, trackIds, -1, openPlayer);
        }
    }

    /**
     * Plays the album in selectedAlbumId, which the context menu sets. Shuffling reorders the
     * array, and the player screen is never opened.
     */
    private void playAlbum(long albumId, String albumArtistId, boolean shuffle)
    {
        // The track list is limited to artistId when the list is per-artist.
        long[] trackIds = AppUtils.getTracksForAlbum(this, selectedAlbumId, artistId);

        if (shuffle)
        {
        	SelectionUtils.shuffle(trackIds);
        }
        AppUtils.playAll(this, trackIds, -1, false);
    }

	/**
	 * Mode 0 disables and 1 enables the three action buttons; any other value enables them only
	 * while at least one album is ticked. Example: unticking passes -1, so with one album still
	 * ticked the buttons stay enabled.
	 */
	private void updateActionButtons(int mode)
	{
		boolean select = false;

		if (mode == 0)
		{
			select = false;
		}
		else if (mode == 1)
		{
			select = true;
		}
		else
		{
			if (adapter.countChecked() > 0)
				select = true;
			else
				select = false;
		}

		Button primaryButton = (Button)controlBar.findViewById(R.id.primarybutton);
        primaryButton.setEnabled(select);

        Button centerButton = (Button)controlBar.findViewById(R.id.centerbutton);
        centerButton.setEnabled(select);

        Button secondaryButton = (Button)controlBar.findViewById(R.id.secondarybutton);
        secondaryButton.setEnabled(select);
	}

	/**
	 * Uses the names and album id captured by onCreateContextMenu; the context menu passes type 3
	 * for item 50 and type 2 for item 51.
	 */
	private void downloadRowArtwork(int type)
    {
        super.downloadAlbumArtWithInfo(artistName, albumName, null,
                           -1L, selectedAlbumId, -1L, type, null);
    }

	/**
	 * Returns false only while adapter is null. The global-layout listener in setupGridView
	 * therefore stays registered until the adapter exists.
	 */
	private boolean updateColumnLayout(boolean keepPadding)
    {
    	// Extra outer margin, non-zero only when the grid-margin preference is on.
    	int gridMargin = 0;
    	if (adapter == null) return false;

    	if (AppUtils.getGridMode(layoutStyle) != 0)
    	{
        	int gridPadding = layoutMetrics.spacing;
        	int margin = layoutMetrics.margin;
        	// With the preference off, cells are packed with no padding, spacing or margin.
        	if (!sharedPrefs.getBoolean("layout_style_grid_margin", false))
        	{
        		gridPadding = 0;
        	}
        	else
        	{
        		gridMargin = margin;
        	}
        	// Example: width 1080 with spacing 8 and margin 16 gives 1080 - 2 * 24 = 1032 pixels
        	// to split into columns with 8-pixel gaps.
        	int cellSize = layoutMetrics.computeColumnWidth(gridView.getWidth() - ((gridPadding + gridMargin) * 2), gridPadding);
    		// Changing sizes only on a real change matters because this runs from a layout
    		// listener, and each change lays the grid out again.
    		if (cellSize != adapter.getItemSize())
    		{
    			adapter.setItemSize(cellSize);
    			gridView.setColumnWidth(cellSize);

    			gridView.setPadding(gridPadding + gridMargin,
    					            gridPadding + gridMargin,
    					            gridPadding + gridMargin,
    					            gridPadding + gridMargin);

    			gridView.setHorizontalSpacing(gridPadding);
    			// Card mode adds half the spacing vertically: spacing 8 gives a vertical gap of
    			// 12.
    			if (AppUtils.getGridMode(layoutStyle) == 2)
    			{
    				gridView.setVerticalSpacing(gridPadding + (layoutMetrics.spacing / 2));
    			}
    			else
    			{
    				gridView.setVerticalSpacing(gridPadding);
    			}
    		}
    	}
    	else
    	{
    		int mode = layoutStyle;
        	// Example: layoutStyle 0 with text size 2 is handled as style 1, so larger text gets
        	// the taller cell size.
        	if (textSizeSetting >= 2 && mode < 1)
        	{
        		mode = 1;
        	}

            switch (mode)
            {
    	        case 1:
                    adapter.setItemSize(getResources().getDimensionPixelSize(R.dimen.grid_view_cell_size_1));
                    break;

    	        case 2:
    	            adapter.setItemSize(getResources().getDimensionPixelSize(R.dimen.grid_view_cell_size_2));
                    break;

    	        default:
    	            // Item size 0 tells bindView to leave the row at its natural height.
    	            adapter.setItemSize(0);
            }
            adapter.setTextSizes(textSizeSetting);
            // The LayoutStyleChange path passes false so grid padding and spacing left over from a
            // grid mode are reset.
            if (keepPadding == false)
            {
            	gridView.setPadding(0, 0, 0, 0);
            	gridView.setHorizontalSpacing(0);
            	gridView.setVerticalSpacing(0);
            }
    	}
    	return true;
    }

	/**
	 * With clear true all ticks are removed and the select-all button is reset. The bar is hidden
	 * even when the adapter is already gone.
	 */
	private void clearSelection(boolean clear)
	{
		if (adapter != null)
	   {
		   if (clear)
		   {
		   	adapter.setAllChecked(false, true);
	    	selectAllButton.setSelected(false);
		   }
	       adapter.setSelectMode(false);
	   }
	   setControlBarVisible(false);
	}

	/**
	 * Showing is immediate; hiding plays the grid_hidebar animation. Calls that match the current
	 * state change nothing, and any exception, a null controlBar included, is swallowed.
	 */
	private void setControlBarVisible(boolean visibility)
	{
		try
		{
			if (visibility == true && controlBar.getVisibility() != View.VISIBLE)
			{
				controlBar.setVisibility(View.VISIBLE);
			}
			else if (visibility == false && controlBar.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.grid_hidebar);
				controlBar.setAnimation(anim);
				controlBar.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
		}
	}

    /**
     * Commands are matched ignoring case, after the base class has handled them.
     */
    @Override
    protected void onBroadcastCommand(String command, Intent intent)
    {
        super.onBroadcastCommand(command, intent);
        if (command.equalsIgnoreCase("CharacterSetChange"))
        {
        	adapter.notifyDataSetChanged();
        }
        else if (command.equalsIgnoreCase("LayoutStyleChange"))
        {
        	// The style extra is keyed by the current orientation's settings key, and -1 marks it
        	// as absent.
        	int newSetting = intent.getIntExtra(getSettingsKey(), -1);

            if (newSetting >= 0)
            {
                layoutStyle = newSetting;

                layoutMetrics.setLayoutStyle(this, this, layoutStyle);

                updateColumnLayout(false);

                if (AppUtils.getGridMode(layoutStyle) == 0)
                {
                	gridView.setNumColumns(1);
                }
                else
                {
                	gridView.setNumColumns(GridView.AUTO_FIT);
                }

                adapter.setViewResource(AppUtils.getLayoutResource(layoutStyle));

                // Setting the adapter again discards the views already built, so rows are inflated
                // again from the new layout resource.
                gridView.setAdapter(null);
                gridView.setAdapter(adapter);
            }

            // A new text size needs the same rebuild, since the text sizes are applied when rows
            // are bound.
            newSetting = intent.getIntExtra("layout_textsize", -1);

            if (newSetting >= 0)
            {
            	textSizeSetting = newSetting;
            	updateColumnLayout(false);

            	gridView.setAdapter(null);
            	gridView.setAdapter(adapter);
            }
        }
    	else if (command.equalsIgnoreCase("ShowAlbumart"))
        {
    		if (intent.hasExtra("ShowAlbumartOnAlbumTab"))
        	{
    			// The GridLayoutHelper cache is cleared before the redraw, so rows do not reuse
    			// images from before the change.
    			showAlbumArt =
            		   intent.getBooleanExtra("ShowAlbumartOnAlbumTab", true);
    			GridLayoutHelper.clearCache();

                adapter.notifyDataSetChanged();
        	}
        }
        else if (command.equalsIgnoreCase("BackgroundFlagChange"))
        {
        	loadBackground();
        }
        else if (command.equalsIgnoreCase("TagChanged"))
        {
        	adapter.notifyDataSetChanged();
        }
    }

    /**
     * With reload true the tick array is rebuilt from the current cursor and all ticks are lost.
     * It then asks onPlaybackChange to scroll to the playing album.
     */
    private void refreshSelection(boolean reload, boolean force, int playingPos)
    {
        if (adapter == null)
        {
            return;
        }
        if (reload)
        {
            adapter.loadCheckedItems();
        }
        onPlaybackChange(force, playingPos);
    }

    /**
     * Scrolls only when the activity was paused, a refresh is forced, or a position is given, and
     * only with a bound service, a tab bar and entries loaded. paused is always
     * cleared at the end.
     */
    @Override
    protected void onPlaybackChange(boolean force, int playingPos)
    {
        if ((super.paused || force || playingPos >= 0) && playbackService != null
        		             && hasTabBar)
        {
        	// getItemCount returns the number of loaded entries, not the number of ticked ones,
        	// so this only tests that entries exist.
        	if (adapter != null && adapter.getItemCount() > 0)
        	{
        		// A non-negative playingPos given by the caller is used as is; otherwise the
        		// position is looked up from the service.
        		int position = playingPos;

        		if (position < 0)
        		{
        			try
        			{
            			// A negative album id means nothing usable is playing, so the position
            			// stays -1 and no scroll happens; a failing service call has the same
            			// effect.
            			long nowPlaying = playbackService.getAlbumId();

                    	position = -1;
            			if (nowPlaying >= 0)
            			{
                    	    position = adapter.findPositionById(nowPlaying);
            			}
        			}
        			catch(Exception e)
        			{
        				position = -1;
        			}
        		}

        		if (position >= 0)
        		{
        			// Make sure the album currently playing is visible
                    gridView.setAdapter(adapter);
        			// Scrolls two rows above the playing album so it is not at the very top:
        			// position 10 selects 8, positions 0 and 1 select 0.
        			gridView.setSelection(Math.max(position - 2, 0));
        			autoPlayDone = true;
        		}
        	}
        }
        super.paused = false;
    }


    /**
     * Re-applies the stored background after the base class switches background mode.
     */
    @Override
    protected void onBackgroundModeChange()
    {
        super.onBackgroundModeChange();
        applyBackground(background);
    }

    /**
     * Landscape and portrait keep separate layout styles; onCreate and the LayoutStyleChange
     * command both read through this key.
     */
    @Override
    protected String getSettingsKey()
    {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return "layout_style_preferences_album2";
        }
        else
        {
            return "layout_style_preferences_album";
        }
    }

    /**
     * Results arrive here only for requests started with non-negative codes, such as 4 from the
     * context menu's new-playlist item.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);

        switch (requestCode)
        {
            // The returned URI's last path segment is parsed as the new playlist id, and the
            // context-menu album's tracks are added to it. A missing URI, no selected album or a
            // bad segment adds nothing.
            case 4:
            {
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        Uri uri = result.getData();
                        if (uri == null || selectedAlbumId < 0) return;
                        long [] trackList = AppUtils.getTracksForAlbum(this, selectedAlbumId, artistId);
                        long playlistId = Long.valueOf(uri.getLastPathSegment()).longValue();
                        AppUtils.addToPlaylist(this, trackList, playlistId);
                    }
                    catch (Exception e) { }
                }
                break;
            }
        	// A cancel closes this activity; any other result requeries the album list.
        	case 11:
            {
                if (resultCode == RESULT_CANCELED)
                {
                    finish();
                }
                else
                {
                    queryAlbums(adapter.getQueryHandler(), null);
                }
                break;
            }
            // Adds the ticked albums' tracks to the playlist whose id ends the returned URI.
            case 1030:
            {
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        Uri uri = result.getData();
                        if (uri == null) return;
                        long playListId = Long.valueOf(uri.getLastPathSegment()).longValue();
                        addSelectedToPlaylist(playListId);
                    }
                    catch (Exception e) { }
                }
                break;
            }
        }
    }

    /**
     * Back first goes to flipViewer, then ends select mode, and only otherwise leaves the
     * activity.
     */
    @Override
    public void onBackPressed()
    {
    	if (flipViewer(false) == true) return;
    	if (controlBar.getVisibility() == View.VISIBLE)
        {
    		clearSelection(true);
    	}
    	else
    		super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
    	switch (v.getId())
        {
            case R.id.primarybutton:
            {
            	// The track list is fixed before the dialog opens, so ticking changes made while
            	// it is shown do not affect it. Choice 0 deletes and any other choice opens the
            	// tag editor.
            	final long [] trackList = collectTrackIds();
        		if (trackList != null && trackList.length > 0)
        		{
        			showChoiceDialog(false, new ChoiceCallback()
        				{
        					@Override
        			        public void onChoice(DialogInterface dialog, int choice)
        					{
        						if (choice == 0)
        						{
        			                confirmAndRemove(trackList);
        						}
        						else
        						{
        							if (trackList != null && trackList.length > 0)
        						    AlbumBrowserActivity.this.editTagsForIds(trackList);
        						}
        					}
        				});
        		}
            }
            break;
            // Opens the playlist chooser for the ticked albums.
            case R.id.centerbutton:
            {
            	showAddSelectedToPlaylist();
            }
            break;
            // Plays the ticked albums in order without shuffling or opening the player.
            case R.id.secondarybutton:
            {
            	playAllTracks(false, false);
            }
            break;
            // The select-all button's selected state records whether everything is ticked;
            // setAllChecked also enables or disables the action buttons to match.
            case R.id.selectall:
            {
            	if (selectAllButton.isSelected() == false)
            	{
            	    adapter.setAllChecked(true, true);
            	    selectAllButton.setSelected(true);
            	}
            	else
            	{
            		adapter.setAllChecked(false, true);
            		selectAllButton.setSelected(false);
            	}
            }
            break;
            case R.id.close:
            {
        	    clearSelection(true);
            }
            break;
    	    case R.id.header_menu:
    	    {
    	    	toggleSelectMode();
        	}
    	    break;
        }
    }

    /**
     * The base class gets the first chance. Every item below acts on selectedAlbumId and the names
     * captured when the menu was opened; items that return early skip the shared bResult handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (super.onContextItemSelected(item))
        {
            return true;
        }

        boolean bResult;
        switch(item.getItemId())
        {
           // Playlist entries carry the playlist id in the item's intent extra "playlist", read as
           // 0 if absent.
           case 3:
           {
               AppUtils.addToPlaylist(this, AppUtils.getTracksForAlbum(this, selectedAlbumId, artistId),
                                             item.getIntent().getLongExtra("playlist", 0L));
               return true;
           }

            // Result code 4 brings the created playlist back to onActivityResult, which adds this
            // album to it.
            case 4:
            {
                Intent intent = new Intent();
                intent.setClass(this, CreatePlaylist.class);
                startActivityForResult(intent, 4);
                return true;
            }

        	case 5:
            {
                playAlbum(selectedAlbumId, artistId, false);
                return true;
            }

            // The blank flags from menu creation choose the message. With an unknown artist, the
            // album name goes into delete_album_message through String.format; otherwise %t and %a
            // in delete_artist_album_message are replaced as plain text.
            case 10:
            {
                long[] trackIds = AppUtils.getTracksForAlbum(this, selectedAlbumId, artistId);
                String album = ArtistNameUtils.convert(albumName, charset);
                if (albumBlank)
                {
                    album = getString(R.string.unknown_album_name);
                }
                String message;
                if (artistBlank)
                {
                    message = String.format(getString(R.string.delete_album_message), album);
                }
                else
                {
                    message = getString(R.string.delete_artist_album_message).replace("%t", album)
                            .replace("%a", ArtistNameUtils.convert(artistName, charset));
                }
                AppUtils.deleteTracks(this, trackIds, message, null);
                return true;
            }

            case 28:
            {
                AppUtils.enqueue(this, AppUtils.getTracksForAlbum(this, selectedAlbumId, artistId), 3);
                return true;
            }

            case 34:
            {
            	searchArtist(artistName);
            	bResult = true;
            	break;
            }

            case 35:
            {
            	searchAlbum(albumName);
            	bResult = true;
            	break;
            }

            // Rebuilds the tick array and forces a scroll to the album that is playing.
            case 37:
            {
            	refreshSelection(true, true, -1);
            	bResult = true;
            	break;
            }

            case 50:
            {
            	downloadRowArtwork(3);
            	bResult = true;
            	break;
            }

            case 51:
            {
            	downloadRowArtwork(2);
            	bResult = true;
            	break;
            }

            case 52:
            {
            	editTagsForIds(AppUtils.getTracksForAlbum(this, selectedAlbumId, artistId));
            	bResult = true;
                break;
            }

            // Same as item 28 but passes 2 to enqueue instead of 3.
            case 58:
            {
                AppUtils.enqueue(this, AppUtils.getTracksForAlbum(this, selectedAlbumId, artistId), 2);
                return true;
            }

            case 59:
            {
                openLookup(artistName, selectedAlbumId);
                bResult = true;
                break;
            }

            case 60:
            {
            	playAlbum(selectedAlbumId, artistId, true);
                return true;
            }

			default:
				bResult = false;
				break;
        }
        return bResult;
    }

    /**
     * Does nothing without a selected album; only the converted artist name is passed to the info
     * lookup.
     */
    private void openLookup(String artist, long albumId)
    {
    	if (albumId < 0)
    		return;
    	try
    	{
    	    AppUtils.showArtistInfo(this, ArtistNameUtils.convert(artist, charset), null);
    	}
    	catch (Exception e)
    	{
    	}
    }

    /**
     * Order matters here: saved state overrides the intent; sort keys are chosen before the
     * adapter reads them; the theme is applied before setContentView; views are found before the
     * adapter is created; and the sort clause is built before the first query.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Intent intent = getIntent();

        selectedPosition = -1;

        serviceBinding = AppUtils.bindToService(this, this);

        // After recreation, selection, artist and theme come from the saved bundle rather than the
        // intent.
        if (icicle != null)
        {
        	selectedAlbumId = icicle.getLong("selected_album", -1L);
            artistId = icicle.getString("artist");
            themeParent = icicle.getInt("theme_parent", -1);
        }
        else
        {
        	selectedAlbumId = -1L;
            artistId = intent.getStringExtra("artist");
            themeParent = intent.getIntExtra("theme_parent", -1);
        }

        if (artistId != null)
        {
        	// The artist id is parsed as an int, so a non-numeric extra throws
        	// NumberFormatException here.
        	int albumArtistId = Integer.valueOf(artistId).intValue();
        	artistTitle = AppUtils.getArtistName(this, (long) albumArtistId);
            artistTitle = ArtistNameUtils.convert(artistTitle,
            		 getString(R.string.unknown_artist_name), charset);
        }

        // Layout and text-size preferences are stored as strings and parsed; the layout default is
        // "1" and the text-size default is "0".
        layoutStyle = Integer.valueOf(sharedPrefs.getString(getSettingsKey(), "1")).intValue();
        showAlbumArt = sharedPrefs.getBoolean("ShowAlbumartOnAlbumTab", true);
        textSizeSetting = Integer.valueOf(sharedPrefs.getString("layout_textsize", "0")).intValue();

        chooseSortKeys();

        themeId = themeParent;
        if (themeId < 0)
        {
        	themeId = Integer.valueOf(sharedPrefs.getString("layout_theme_preferences", "0")).intValue();
        }

        ResourceUtils.applyTheme(this, this, themeId, layoutStyle);

        layoutMetrics = new GridLayoutHelper(this, this, layoutStyle);

        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        scanFilter.addAction("com.selneria.jetaudio.jexmediascanner.SCAN_DIR");
        scanFilter.addAction("com.selneria.jetaudio.jexmediascanner.SCAN_FINISH");
        // Matches the scanner broadcasts only when they carry a file URI.
        scanFilter.addDataScheme("file");

        registerReceiver(scanReceiver, scanFilter);

        IntentFilter metaFilter = new IntentFilter();
        metaFilter.addAction("com.selneria.jetaudio.metachanged");
        metaFilter.addAction("com.selneria.jetaudio.queuechanged");
        metaFilter.addAction("com.selneria.jetaudio.playstatechanged");

        registerReceiver(metaChangedReceiver , metaFilter);

        setContentView(R.layout.album_browser);

        ResourceUtils.applyWindowStyle(this);

        // Any other value, a missing extra (-1) included, is treated as the album tab.
        tabName = intent.getIntExtra("tabname", -1);

        if (tabName == R.id.artisttab)
        {
        	hasTabBar = setupTabs(tabName);
        }
        else
        {
        	tabName = R.id.albumtab;
        	hasTabBar = setupTabs(tabName);
        }

        if (tabName == R.id.albumtab &&
        		intent.getBooleanExtra("withtabs", false))
        {
        	withoutTabs = false;
        }
        else
        {
        	withoutTabs = true;
        }

        // When tabs are not requested and ArtistNameUtils.isUnknown reports the artist title, the
        // top bar is shown with the artist_sub_album text and the subtitle.
        if (intent != null)
        {
        	if (intent.getBooleanExtra("withtabs", false) == false)
        	{
        		if (ArtistNameUtils.isUnknown(artistTitle))
        		{
        			findViewById(R.id.topbar).setVisibility(View.VISIBLE);

            	    ((TextView)findViewById(R.id.header_title)).setText(String.format(getString(R.string.artist_sub_album), artistTitle));
            	    setSubtitleStyled(artistTitle);
                	headerShown = true;
        		}
        	}
        }

        setupGridView();
        setupHeaderAndControlBar();

        // The else branch reuses an existing adapter by pointing it at this activity, and queries
        // again only if it has no cursor.
        if (adapter == null)
        {
        	adapter = new AlbumAdapter(this, this,
                    AppUtils.getLayoutResource(layoutStyle),
                    cursor, new String[0], new int[0]);

            // List mode can size rows now; grid and card modes need the grid's width, so the
            // layout listener sizes them later.
            if (AppUtils.getGridMode(layoutStyle) == 0)
            {
	        	updateColumnLayout(true);
            }

        	gridView.setAdapter(adapter);

        	buildSortClause();

        	queryAlbums(adapter.getQueryHandler(), null);
        }
        else
        {
        	adapter.setActivity(this);
        	gridView.setAdapter(adapter);

        	cursor = adapter.getCursor();
        	if (cursor != null)
        	{
           	    applyCursor(cursor, false);
        	}
        	else
        	{
        	    buildSortClause();
                queryAlbums(adapter.getQueryHandler(), null);
        	}
        }
        // Artwork loads after onCreate returns, so it does not delay the first frame.
        postLoadBackground();

        initUi(1, withoutTabs);

        setupSearchBar(false);

        updateTitle();

        // On a fresh start the cursor is still null, so this shows nothing; swapCursor updates the
        // count when the final result arrives.
        updateCountText(cursor);
    }

    /**
     * Cookie for the first, limited all-albums query. A non-null cookie tells onQueryComplete that
     * a full query may follow.
     */
    class AlbumQuery
    {
        public Uri uri;
        public String[] projection;
        public String sortOrder;
    }

    /**
     * Called on the main thread by the query handler. fetching is true for a first page that a
     * full query will replace, and swapCursor then defers the count and selection refresh.
     */
    public void applyCursor(Cursor c, boolean fetching)
    {
        // After onDestroy the adapter is null, so a late result is closed here rather than left
        // open.
        if (adapter == null)
        {
            if (c != null)
            {
                c.close();
            }
            return;
        }

        adapter.swapCursor(c, fetching);

        // A null cursor, from a failed query or a finishing activity, checks storage, closes any
        // open context menu and retries the query a second later.
        if (cursor == null)
        {
        	checkStorageState();
            closeContextMenu();

            gridView.postDelayed(refreshRunnable, 1000L);
            return;
        }

        // The loading state is updated only once a real cursor is present.
        showLoadingState(headerShown);

        // Tabs are rebuilt from the launching intent on every delivered cursor, so
        // hasTabBar follows the latest tab setup.
        int backTabName = getIntent().getIntExtra("tabname", -1);
        if (backTabName == R.id.artisttab)
        {
        	hasTabBar = setupTabs(backTabName);
        }
        else
        {
        	hasTabBar = setupTabs(R.id.albumtab);
        }

        updateTitle();
    }

    /**
     * Shows the plural album count in brackets in both the count view and the styled subtitle. A
     * null or closed cursor changes nothing, and errors are swallowed.
     */
    private void updateCountText(Cursor cursor)
    {
       try
    	{
    	   if (cursor != null && !cursor.isClosed())
			{
    	       int count = cursor.getCount();
    	       String subtitle = "[" + getResources().getQuantityString(R.plurals.Nalbums, count, count).toString() + "]";
    	       countView.setText(subtitle);
    	       setSubtitleStyled(subtitle);
			}
    	}
    	catch (Exception e)
    	{
    	}
    }

    /**
     * Menu ids here match the cases in onContextItemSelected. The long-pressed row is read from
     * the activity cursor, and its id, names and blank flags are kept for the chosen item. The
     * header shows the unknown-album label, only the album name when the artist is unknown, or
     * "artist / album".
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // contextMenuActive comes from the base class; when set, only the base class's entries are
        // added.
        if (contextMenuActive)
        {
            return;
        }
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            cursor.moveToPosition(info.position);
            selectedAlbumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
            albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
            artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
            artistBlank = ArtistNameUtils.isUnknown(artistName);
            albumBlank = ArtistNameUtils.isUnknown(albumName);

            menu.add(0, 5, 0, R.string.play_selection);
            menu.add(0, 60, 0, R.string.shuffle_selection);
            menu.add(0, 58, 0, R.string.play_next);
            menu.add(0, 28, 0, R.string.add_to_queue);
            // Submenu 1 lists playlists; its entries come back as item 3 or, for a new playlist,
            // item 4.
            AppUtils.addPlaylistMenu(this, menu.addSubMenu(0, 1, 0, R.string.add_to_playlist), true);
            menu.add(0, 10, 0, R.string.delete_item);
            menu.add(0, 51, 0, R.string.download_albumart);
            // The custom-artwork entry (50) is offered only when the artwork feature flag allows
            // it.
            if (FeatureFlags.isArtworkDownloadEnabled(this))
            {
                menu.add(0, 50, 0, R.string.custom_albumart);
            }
            menu.add(0, 52, 0, R.string.edit_tags);

            SubMenu moreMenu = menu.addSubMenu(0, 15, 0, R.string.more_menu);
            moreMenu.setHeaderTitle(getResources().getString(R.string.more_menu_title));
            AppUtils.addSearchMenu(this, moreMenu, false);

            if (albumBlank)
            {
                menu.setHeaderTitle(getString(R.string.unknown_album_name));
                return;
            }
            if (artistBlank)
            {
                menu.setHeaderTitle(ArtistNameUtils.convert(albumName, charset));
                return;
            }
            menu.setHeaderTitle(ArtistNameUtils.convert(artistName, charset) + " / " + ArtistNameUtils.convert(albumName, charset));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Options ids: 32 toggles select mode, 61 plays all, 60 shuffles all, 33 opens the sort
     * dialog; 8 and the entries added by addMenuItems go to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	addMenuItems(menu, true);

    	if (!isActionBarCustom())
    	{
    	    menu.add(0, 32, 0, R.string.select_items).setIcon(R.drawable.ic_menu_select);
    	}
    	if (FeatureFlags.isPlayAllEnabled())
        {
    	    menu.add(0, 61, 0, R.string.play_all).setIcon(R.drawable.ic_menu_play_all);
    	    menu.add(0, 60, 0, R.string.shuffle_all).setIcon(R.drawable.ic_menu_shuffle);
        }

    	menu.add(0, 33, 0, R.string.sort).setIcon(R.drawable.ic_menu_sort);
    	menu.add(0, 8, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);

    	addMenuItems(menu, false);
        return true;
    }

    /**
     * Pending retries are removed first so refreshRunnable cannot query after teardown.
     * changeCursor(null) releases the cursor, and because the adapter is nulled before
     * clearSelection, that call only hides the bar.
     */
    @Override
    public void onDestroy()
    {
    	AppLog.log("AlbumBrowser : onDestroy");

    	if (gridView != null)
    	{
    	    gridView.removeCallbacks(refreshRunnable);
    	}

        if (adapter != null)
        {
            adapter.changeCursor(null);
        }
        gridView.setAdapter(null);
        adapter = null;

        AppLog.unregisterReceiverSafely(this, scanReceiver);
        AppLog.unregisterReceiverSafely(this, metaChangedReceiver);

        playbackService = null;

        clearSelection(true);

        super.onDestroy();

        // The layout helper is released last, after the base class has finished its own teardown.
        layoutMetrics.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean bResult = true;
        switch (item.getItemId())
        {
        // Both the menu entry and the action-bar button toggle select mode.
        case 32:
        case R.id.action_select:
        {
        	toggleSelectMode();
            break;
        }
        case 33:
        {
            showSortDialog();
        	break;
        }
        case 60:
        {
            selectAllAndPlay(false, true);
            break;
        }
        case 61:
        {
            selectAllAndPlay(false, false);
            break;
        }
        // Every other id, including settings (8), is left to the base class.
        default:
        {
            bResult = super.onOptionsItemSelected(item);
        }
        }
        return bResult;
    }

    /**
     * Rebuilds the tick array from the current cursor, ticks every album without redrawing, then
     * plays the whole list in grid order, shuffled if asked.
     */
    private void selectAllAndPlay(boolean openPlayer, boolean shuffle)
    {
    	adapter.loadCheckedItems();
    	adapter.setAllChecked(true, false);
    	playAllTracks(openPlayer, shuffle);
    }

    @Override
    public void onPause()
    {
    	AppLog.log("AlbumBrowser : onPause");
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Re-applies the blurred background, since its look may have changed while the activity was
     * away.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        applyBlurBackground(gridView,  layoutStyle, background);
    }

    /**
     * Exactly these three values are restored by onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outcicle)
    {
        super.onSaveInstanceState(outcicle);
        outcicle.putLong("selected_album", selectedAlbumId);
        outcicle.putString("artist", artistId);
        outcicle.putInt("theme_parent", themeParent);
    }

    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Rebuilt on each start so sort preferences changed elsewhere apply to the next query; no
    	// query is started here.
    	buildSortClause();
    }

    @Override
    protected void onStop()
    {
        AppLog.log("AlbumBrowser : onStop");
        super.onStop();

        // Select mode never survives the activity going to the background.
        clearSelection(true);
    }

    @Override
    protected void applyBackgroundColors()
    {
        super.applyBackgroundColors();
        // The selector is taken from ResourceUtils again after the base class has applied its
        // colors.
        gridView.setSelector(ResourceUtils.getListSelector());
    }

    /**
     * A bitmap that the blur path accepts is stored in background; if the blur path declines it,
     * the bitmap is drawn through setBackgroundImage instead and not stored. With no bitmap, the
     * plain background color is used unless the blur path handles it.
     */
    private void applyBackground(Bitmap albumArt)
    {
        if (albumArt != null)
        {
        	if (!applyBlurBackground(gridView, layoutStyle, albumArt))
        	{
            	int backgroundColor = ColorUtils.withAlpha(ResourceUtils.getBackgroundColor(),
                        ResourceUtils.getBackgroundAlpha());

            	AppUtils.setBackgroundImage(
            			this, gridView, albumArt, 0, 0.4f,
            			ResourceUtils.getBackgroundBlurLevel(), 1, null,
            			backgroundColor, 0);
            	return;
        	}
            background = albumArt;
        }
        else
        {
        	if (!applyBlurBackground(gridView, layoutStyle, null))
        	{
                gridView.setBackgroundColor(ResourceUtils.getBackgroundColor());
        	}
        }
    }

    /**
     * Scheduled by applyCursor a second after a null result; it does nothing once the adapter is
     * gone.
     */
    final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (adapter != null)
            {
                queryAlbums(adapter.getQueryHandler(), null);
            }
        }
    };

    /**
     * Set by onCreateContextMenu from ArtistNameUtils.isUnknown; they pick the delete message
     * wording.
     */
    boolean artistBlank;
    boolean albumBlank;

    /**
     * A static nested adapter that reaches the activity through an explicit reference, which
     * setActivity can re-point. It owns the async query handler, the position-indexed tick array,
     * the fast-scroll indexer and the text filter cache, and binds rows for all three layout
     * modes.
     */
    static class AlbumAdapter extends SimpleCursorAdapter
    {
    	 /**
    	  * Delivers results on the main thread, where the handler was created.
    	  */
    	 class AlbumQueryHandler extends AsyncQueryHandler {
		     AlbumQueryHandler(ContentResolver res)
		     {
               super(res);
             }

             @Override
             protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                 boolean fetching = true;
                 // fetching stays true only for a first-stage result (non-null cookie) that filled
                 // the limit. Example: with a limit of 60, a 60-row first result is partial and
                 // starts the token-1 follow-up, whose null cookie marks it final; a 45-row first
                 // result is final at once.
                 if (cookie == null || cursor == null || cursor.getCount() <
                		             AlbumAdapter.this.activity.layoutMetrics.getQueryLimit())
                 {
                	 fetching = false;
                 }

                 AlbumAdapter.this.activity.applyCursor(cursor, fetching);

                 if (token == 0 && cookie != null && cursor != null)
                 {
                	 try
                	 {
                    	 if (cursor.getCount() >= AlbumAdapter.this.activity.layoutMetrics.getQueryLimit())
                    	 {
                             // Query the rest of the list without the limit parameter
                             AlbumQuery aq = (AlbumQuery)cookie;
                             startQuery(1, null, aq.uri, aq.projection,
                            		 null, null, aq.sortOrder);
                    	 }
                	 }
                	 catch (Exception e)
                	 {
                		 return;
                	 }
                 }
             }
         }

        /**
         * Column indexes are -1 when the cursor lacks the column.
         */
        private AlbumBrowserActivity activity;
        private int albumColumn;
        private int artistColumn;
        private int yearColumn;
        private int songCountColumn;
        private final String unknownAlbumLabel;
        private final String unknownArtistLabel;
        /**
         * Cell size in pixels for grid and card art, or the row height in list mode; 0 leaves list
         * rows at their natural height.
         */
        private int itemSize = 0;
        /**
         * Text sizes in pixels from setTextSizes; 0 leaves the layout's own size.
         */
        private int titleTextSize = 0;
        private int artistTextSize = 0;
        private int countTextSize = 0;
        private int yearTextSize = 0;
        /**
         * While true, bindView shows checkboxes and hides or reveals the extra views for the
         * layout.
         */
        private boolean selectMode = false;
        private AsyncQueryHandler queryHandler;
        private final Context context;
        /**
         * Rebuilt by initColumns for each new cursor; null when sorting by year or song count.
         */
        private AlphabetIndexer indexer;
        /**
         * One entry per cursor row, in row order, holding the album id and its tick. Null when
         * there is no cursor, the cursor is empty, or loading failed.
         */
        public CheckedAlbum[] items = null;

        /**
         * Last filter text and whether a filter query has run; together they let a repeated filter
         * reuse the current cursor.
         */
        private String lastFilter = null;
        private boolean filterQueried = false;

        static class CheckedAlbum
        {
        	CheckedAlbum()
        	{
        		this.id = -1L;
        		this.checked = false;
        	}
        	long id;
        	boolean checked;
        }

        /**
         * A null cursor keeps the previous indexes and indexer. Sort mode 0 indexes by album and
         * modes 1 and 2 by artist; modes 3, 4 and any other value leave no indexer.
         */
        private void initColumns(Cursor cursor)
        {
            if (cursor != null)
            {
                albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                yearColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
                songCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS_FOR_ARTIST);
                if (songCountColumn < 0)
                {
                	songCountColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                }

                // These keys come from the activity, so it must be assigned before the first call.
                int sortMode = Activity_Base.sharedPrefs.getInt(activity.sortModeKey, 0);
                int sortOrder = Activity_Base.sharedPrefs.getInt(activity.sortOrderKey, 0);

                // Column for the fast-scroll index; none when sorting by year or song count
                int keyColumn = -1;
                switch (sortMode)
                {
                    case 0:
                        keyColumn = albumColumn;
                        break;
                    case 1:
                        keyColumn = artistColumn;
                        break;
                    case 2:
                        keyColumn = artistColumn;
                        break;
                    case 3:
                        break;
                }
                if (keyColumn < 0)
                {
                    indexer = null;
                }
                else
                {
                    indexer = new SortedAlphabetIndexer(cursor, keyColumn,
                    		 sortOrder, context.getResources().getString(R.string.alphabet));
                }
            }
        }

        /**
         * The activity and context are assigned before initColumns runs, because it reads the
         * activity's sort keys and the alphabet string.
         */
        AlbumAdapter(Context context, AlbumBrowserActivity currentActivity,
                int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
            this.items = null;
            this.context        = context;
            this.activity        = currentActivity;

            queryHandler = new AlbumQueryHandler(context.getContentResolver());

            unknownAlbumLabel = context.getString(R.string.unknown_album_name);
            unknownArtistLabel = context.getString(R.string.unknown_artist_name);

            initColumns(c);
        }

        /**
         * Scans the tick array linearly and returns the first matching position, or -1 when the id
         * is absent or there is no array.
         */
        public int findPositionById(long id)
        {
            int pos = -1;
            if (this.items != null)
            {
                for (int i = 0; i < this.items.length; i++)
                {
                    if (this.items[i].id == id)
                    {
                        pos = i;
                        break;
                    }
                }
            }
            return pos;
        }

        public void clearItems()
        {
        	this.items = null;
        }

        /**
         * Redraws only when the size really changes.
         */
        public void setItemSize(int size)
        {
        	if (size == itemSize) return;
        	itemSize = size;
        	notifyDataSetChanged();
        }

        /**
         * Partial first pages skip the count and selection refresh; the final cursor updates the
         * count, rebuilds the tick array and scrolls to the playing album.
         */
        public void swapCursor(Cursor c, boolean fetching)
        {
            changeCursor(c);
            if (!fetching)
            {
                activity.updateCountText(c);

                if (c != null)
                {
            	    activity.refreshSelection(true, true, -1);
                }
            }
        }

        public void setActivity(AlbumBrowserActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Turning select mode on rebuilds the tick array from the cursor, clearing earlier ticks;
         * turning it off leaves the array in place.
         */
        public void setSelectMode(boolean enable)
        {
        	 selectMode = enable;
        	 if (selectMode)
                 loadCheckedItems();
        }

        /**
         * Does nothing when there is no tick array. After setting every tick, the buttons are
         * enabled for all ticked and disabled for none, whether or not a redraw was asked for.
         */
        public void setAllChecked(boolean checked, boolean notify)
        {
        	try
        	{
                if (this.items != null)
                {
                    for (int i = 0; i < this.items.length; i++)
                    {
                        this.items[i].checked = checked;
                    }
                    if (notify)
                    {
                    	this.notifyDataSetChanged();
                    }
                    this.activity.updateActionButtons(checked ? 1 : 0);
                }
        	}
        	catch (Exception e)
        	{
        	}
        }

        /**
         * Takes a snapshot of the album ids from the current cursor and clears all ticks. The
         * cursor position is saved and restored, so the caller's position is unchanged after the
         * walk.
         */
        public void loadCheckedItems()
        {
        	clearItems();
            Cursor cursor = getCursor();

            if (cursor == null)
            	return;

            int count = cursor.getCount();
            if (count == 0)
            {
            	return;
            }

            this.items = new CheckedAlbum[count];
            int idIndex;
            try
            {
            	idIndex =  cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
            }
            catch (IllegalArgumentException e)
            {
            	idIndex = -1;
            }
            catch (Exception e)
            {
            	this.items = null;
            	return;
            }

			if (idIndex < 0)
			{
			    return;
			}

            try
            {
                // An exception part-way through discards the whole array.
                int pos = cursor.getPosition();
                cursor.moveToFirst();

                for (int i = 0; i < count; i++)
                {
                    this.items[i] = new CheckedAlbum();
                    this.items[i].id = cursor.getLong(idIndex);
                    cursor.moveToNext();
                }
                cursor.moveToPosition(pos);
            }
            catch (Exception e)
            {
            	this.items = null;
            }
        }

        /**
         * Sizes 1 and 2 pick dimension sets; any other value sets all four sizes to 0. Only the
         * title size is compared, so a call that keeps the title size changes nothing.
         */
        public void setTextSizes(int size)
        {
            int titleTextSize = 0;
            int artistTextSize = 0;
            int countTextSize = 0;
            int yearTextSize = 0;

            switch (size)
            {
                case 1:
                    titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.grid_view_title_1);
                    artistTextSize = context.getResources().getDimensionPixelSize(R.dimen.grid_view_artist_1);
                    countTextSize = context.getResources().getDimensionPixelSize(R.dimen.grid_view_count_1);
                    yearTextSize = context.getResources().getDimensionPixelSize(R.dimen.grid_view_year_1);
                    break;

                case 2:
                    titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.grid_view_title_2);
                    artistTextSize = context.getResources().getDimensionPixelSize(R.dimen.grid_view_artist_2);
                    countTextSize = context.getResources().getDimensionPixelSize(R.dimen.grid_view_count_2);
                    yearTextSize = context.getResources().getDimensionPixelSize(R.dimen.grid_view_year_2);
                    break;
            }
            if (titleTextSize == this.titleTextSize)
            {
                return;
            }
            this.titleTextSize = titleTextSize;
            this.artistTextSize = artistTextSize;
            this.countTextSize = countTextSize;
            this.yearTextSize = yearTextSize;
            notifyDataSetChanged();
        }

        /**
         * Views found once in newView and reused while binding. Some stay null depending on the
         * layout: menuView only in list mode, contentView and extraView only in grid and card
         * modes.
         */
        static class ViewHolder
        {
            TextView titleView;
            TextView artistView;
            TextView yearView;
            TextView countView;
            TextView songsView;
            ImageView artView;
            ImageView menuView;
            ImageView contextMenuButton;
            View contentView;
            View artFrame;
            View extraView;
            CheckBox checkBox;
        }

        /**
         * Steps are split into separate try blocks, so a failure in one, such as a missing view,
         * still lets the checkbox and artwork steps run.
         */
        @Override
        public void bindView(View row, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) row.getTag();

            // Size the cell for the current layout
            if (AppUtils.getGridMode(activity.layoutStyle) != 0)
            {
            	if (AppUtils.getGridMode(activity.layoutStyle) == 1)
            	{
                	// Recycled views already sized for the current itemSize skip the restyling.
                	if (holder.artFrame.getLayoutParams().width != itemSize)
                    {
                		holder.artFrame.getLayoutParams().width = itemSize;
                		holder.artFrame.getLayoutParams().height = itemSize;
                		activity.layoutMetrics.applyGridStyle(holder.contentView);

                		holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutMetrics.textSize);
                    	holder.artistView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutMetrics.textSize);
                    }
            	}
            	else
            	{
                	if (holder.artFrame.getLayoutParams().width != itemSize)
                    {
                		holder.artFrame.getLayoutParams().width = itemSize;
                		holder.artFrame.getLayoutParams().height = itemSize;
                		activity.layoutMetrics.applyCardStyle(holder.contentView);

                    	holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutMetrics.textSize);
                    	holder.artistView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutMetrics.textSize);
                    	// Card text scales from one base size: with a base of 14 dip, year 12,
                    	// count 9 and songs 11 dip.
                    	holder.yearView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutMetrics.textSize - 2);
                    	holder.countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutMetrics.textSize - 5);
                    	holder.songsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutMetrics.textSize - 3);
                    }
            	}
            }
            else
            {
            	// List rows get the item height, with art at 90 percent: an itemSize of 200 gives
            	// a 180 by 180 frame.
            	if (itemSize > 0 && row.getLayoutParams().height != itemSize)
                {
            		row.getLayoutParams().height = itemSize;
            		holder.artFrame.getLayoutParams().width = (int)(itemSize * 0.9f);
            		holder.artFrame.getLayoutParams().height = (int)(itemSize * 0.9f);
                }

            	// getTextSize returns pixels, so it is compared with the stored pixel size. Zero
            	// sizes, which come from setTextSizes for sizes other than 1 and 2, leave the
            	// current text size unchanged.
            	if (titleTextSize > 0 && holder.titleView.getTextSize() != titleTextSize)
                {
            		holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            		holder.artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, artistTextSize);
            		holder.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSize);
            		holder.yearView.setTextSize(TypedValue.COMPLEX_UNIT_PX, yearTextSize);
                }
            }

            // These keep the last value reached if a later step fails
            long albumId = -1L;
            // artistId stays -1 for the all-albums list.
            long artistId = -1L;
            String songCountText = "";
            String artist = "";

            try
            {
            	String album = ArtistNameUtils.convert(cursor.getString(albumColumn), unknownAlbumLabel, Activity_Base.charset);
            	holder.titleView.setText(album);

            	artist = cursor.getString(artistColumn);
            	// In a per-artist list every row shows the activity's artist title unless that
            	// title is unknown.
            	if (!ArtistNameUtils.isUnknown(activity.artistTitle))
            	{
            		artist = activity.artistTitle;
            	}
            	else
            	{
            		artist = ArtistNameUtils.convert(artist, unknownArtistLabel, Activity_Base.charset);
            	}

            	if (holder.countView != null)
                {
                     // Shows the 1-based row number: row 0 shows "1".
                     holder.countView.setText(String.format("%d", cursor.getPosition() + 1));
                     holder.countView.setVisibility(View.VISIBLE);
                }

                // Only list and card modes show a song count; in grid mode the year/count view is
                // set to an empty string.
                if (AppUtils.getGridMode(activity.layoutStyle) == 0 || AppUtils.getGridMode(activity.layoutStyle) == 2)
                {
            		int songCount = cursor.getInt(songCountColumn);
                    songCountText = context.getResources().getQuantityString(
                            R.plurals.Nsongs, songCount, songCount).toString();
                }

                // Card rows put the year in their own view; other modes append it to the artist
                // text, for example an artist line followed by "(1999)".
                if (holder.songsView != null && AppUtils.getGridMode(activity.layoutStyle) == 2)
                {
                	holder.songsView.setText(AppLog.format("(%d)", cursor.getInt(yearColumn)));
                }
                else
                {
                	int yearNum = cursor.getInt(yearColumn);
                    artist = artist + " " + AppLog.format("(%d)", yearNum);
                }

                // Relies on _ID being the first projection column.
                albumId = cursor.getLong(0);

                if (activity.artistId != null)
                {
                	artistId = Long.valueOf(activity.artistId);
                }

                // Highlight the album that is playing now
                if (AppUtils.getCurrentAlbumId() == albumId)
                {
                    // The playing album gets the now-playing drawable and color in grid and card
                    // modes, and a badge-style count in list mode.
                    if (AppUtils.getGridMode(activity.layoutStyle) != 0)
                    {
                        if (AppUtils.getGridMode(activity.layoutStyle) == 1)
                        {
                            row.setBackgroundDrawable(ResourceUtils.getNowPlayingDrawable());
                            holder.contentView.setBackgroundColor(ResourceUtils.getGridNowPlayingColor());
                        }
                        else
                        {
                        	holder.artFrame.setBackgroundDrawable(ResourceUtils.getNowPlayingDrawable());
                            holder.contentView.setBackgroundColor(ResourceUtils.getCardNowPlayingColor());
                        }
                    }
                    else
                    {
                        if (holder.menuView != null)
                        {
                            holder.menuView.setVisibility(View.VISIBLE);
                        }
                        holder.countView.setBackgroundDrawable(ResourceUtils.getNowPlayingBadgeDrawable());
                        holder.countView.setTextColor(ResourceUtils.getNowPlayingTextColor());
                    }
                }
                else
                {
                	// Other rows are reset explicitly, since recycled views may still carry the
                	// now-playing look.
                	if (AppUtils.getGridMode(activity.layoutStyle) != 0)
                    {
                        if (AppUtils.getGridMode(activity.layoutStyle) == 1)
                        {
                        	row.setBackgroundResource(R.drawable.panel_bg2);
                        	holder.contentView.setBackgroundResource(R.color.popup_panel_bg);
                        }
                        else
                        {
                        	holder.artFrame.setBackgroundResource(R.drawable.panel_bg2);
                            holder.contentView.setBackgroundResource(android.R.color.transparent);
                        }
                    }
                    else
                    {
                        row.setBackgroundColor(ResourceUtils.getListBackgroundColor());
                        if (holder.menuView != null)
                        {
                            holder.menuView.setVisibility(View.VISIBLE);
                            if (activity.selectedPosition == cursor.getPosition())
                            {
                                holder.menuView.setSelected(true);
                            }
                            else
                            {
                        	    holder.menuView.setSelected(false);
                            }
                        }

                        holder.countView.setBackgroundResource(R.drawable.list_count_bg);
                        holder.countView.setTextColor(ResourceUtils.getCountTextColor());
                    }
                }
            }
            catch (Exception e)
            {
            }

            try
            {
				if (holder.checkBox != null)
                {
                	// The tag ties the checkbox to its row position for the click listener set in
                	// newView.
                	holder.checkBox.setTag(cursor.getPosition());
                	if (selectMode)
                    {
                        if (AppUtils.getGridMode(activity.layoutStyle) == 0)
                        {
                        	holder.yearView.setVisibility(View.INVISIBLE);
                            holder.countView.setVisibility(View.INVISIBLE);
                            holder.menuView.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.extraView.setVisibility(View.VISIBLE);
                        }
                        holder.checkBox.setVisibility(View.VISIBLE);
                    	holder.checkBox.setFocusable(true);
                        holder.checkBox.setClickable(true);
                        // The tick is restored only when the array covers this row.
                        if (items != null && items.length > cursor.getPosition())
                        {
                        	CheckedAlbum item = items[cursor.getPosition()];
                        	holder.checkBox.setChecked(item.checked);
                        }
                    }
                    else if (holder.checkBox.getVisibility() != View.GONE)
                    {
                        // Leaving select mode restores only rows whose checkbox is still shown, so
                        // rows already reset are skipped.
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setVisibility(View.GONE);
                        if (AppUtils.getGridMode(activity.layoutStyle) == 0)
                        {
                            holder.yearView.setVisibility(View.VISIBLE);
                        	holder.countView.setVisibility(View.VISIBLE);
                            holder.menuView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                        	holder.extraView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                holder.artistView.setText(artist);
                holder.yearView.setText(songCountText);

                // Thumbnails are requested by album id and, in a per-artist list, the artist id;
                // card mode hides only the image, while other modes hide the whole frame.
                if (activity.showAlbumArt)
                {
                    if (AppUtils.getGridMode(activity.layoutStyle) == 2)
                    {
                        holder.artView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.artFrame.setVisibility(View.VISIBLE);
                    }
                    activity.layoutMetrics.loadThumbnail(1, holder.artView,
                               null, -1L, albumId, artistId, null, "", null, "");
                }
                else
                {
                    if (AppUtils.getGridMode(activity.layoutStyle) == 2)
                    {
                        holder.artView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        holder.artFrame.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Counts entries in the tick array, not ticked ones; 0 without an array.
         */
        public int getItemCount()
        {
           if (this.items != null)
           {
               return this.items.length;
           }
           return 0;
        }

        /**
         * The only writer of the activity's cursor field. While finishing, an incoming cursor is
         * closed and replaced by null. A cursor already current is ignored; otherwise the columns
         * and indexer are rebuilt before the base class swaps it in.
         */
        @Override
        public void changeCursor(Cursor cursor)
        {
            if (activity.isFinishing() && cursor != null)
            {
            	cursor.close();
            	cursor = null;
            }
            if (cursor != activity.cursor)
            {
            	activity.cursor = cursor;
                initColumns(cursor);
                super.changeCursor(cursor);
            }
        }

        /**
         * Returns ticked ids in row order: null when there is no tick array, and an empty array
         * when nothing is ticked.
         */
        public long[] getCheckedIds()
        {
        	try
        	{
        	    if (this.items == null || this.items.length == 0)
                {
                    return null;
                }

                List<Long> albumIds = new ArrayList<Long> ();
                for (int i = 0; i < this.items.length; i++)
                {
                    if (this.items[i].checked)
                    {
                    	long albumId = this.items[i].id;
                       albumIds.add(albumId);
                    }
                }
                long [] ids = new long[albumIds.size()];
                for (int i = 0; i < albumIds.size(); i++)
                {
                    ids[i] = albumIds.get(i);
                }
                return ids;
            }
			catch (Exception e)
			{
			}
			return null;
        }

        /**
         * Returns 0 when there is no array or it is empty.
         */
        public int countChecked()
        {
        	try
        	{
        	    if (this.items == null)
                {
                    return 0;
                }
                if (this.items.length == 0)
                	return 0;
                int count = 0;
                for (int i = 0; i < items.length; i++)
                {
                	count = items[i].checked ? count + 1 : count;
                }
                return count;
        	}
			catch (Exception e)
			{
			}
			return 0;
        }

        public AsyncQueryHandler getQueryHandler()
        {
            return queryHandler;
        }

        public int getItemSize()
        {
        	return itemSize;
        }

        /**
         * Builds the ViewHolder once per inflated view and attaches the click listeners, so
         * bindView only fills data.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final View v = super.newView(context, cursor, parent);

            ViewHolder holder = new ViewHolder();

            holder.titleView = (TextView)v.findViewById(R.id.item_title);
            holder.artistView = (TextView)v.findViewById(R.id.item_artist);
            holder.yearView = (TextView)v.findViewById(R.id.item_yearcount);
            holder.countView = (TextView)v.findViewById(R.id.item_count);
            holder.songsView = (TextView)v.findViewById(R.id.item_songscount);

            // Only list layouts have the row menu icon; grid and card layouts use a content panel
            // instead.
            if (AppUtils.getGridMode(activity.layoutStyle) == 0)
            {
            	holder.menuView = (ImageView)v.findViewById(R.id.item_menu);
            }
            else
            {
            	holder.contentView = v.findViewById(R.id.content);
            }

            holder.artView = (ImageView)v.findViewById(R.id.listviewalbumart2);
            holder.artFrame = v.findViewById(R.id.albumart_frame);

            holder.checkBox = (CheckBox)v.findViewById(R.id.item_checkbox);

            // The tag starts at -1, so a click before the first bind changes no tick.
            if (holder.checkBox != null)
            {
            	holder.checkBox.setTag(-1);
                holder.checkBox.setOnClickListener(new CheckBox.OnClickListener
              	        (){
              		@Override
              		public void onClick(View v)
              		{
              			// Store the new state for the row this box belongs to
              			try
              			{
              			    CheckBox checkBox = (CheckBox)v;
              			    if (checkBox == null)
              			    	return;
              			    int pos = (Integer)checkBox.getTag();
              			    if (items != null && pos >= 0 && pos < items.length)
              			    {
              			        items[pos].checked = checkBox.isChecked();
              			    }

              			    // Ticking always enables the buttons; unticking passes -1 so they stay
              			    // enabled only while another album is ticked.
              			    if (checkBox.isChecked())
              			    {
              			    	activity.updateActionButtons(1);
              			    }
              			    else
              			    {
              			    	activity.updateActionButtons(-1);
              			    }
              			}
              			catch (Exception e)
              			{
              			}
              		}
                });
            }

            // Tapping the row icon opens the activity's context menu for that view.
            if (holder.menuView != null)
            {
                holder.menuView.setOnClickListener(new ImageView.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	((Activity)v.getContext()).openContextMenu(v);
                    }
                });
            }

            holder.contextMenuButton = (ImageView)v.findViewById(R.id.item_context_menu);
            if (holder.contextMenuButton != null)
            {
            	// Side padding comes from layoutMetrics, and the top padding is reused for the
            	// bottom.
            	int paddingLeft = activity.layoutMetrics.buttonPaddingLeft;
            	int paddingRight = activity.layoutMetrics.buttonPaddingRight;
            	int paddingTop = holder.contextMenuButton.getPaddingTop();
            	holder.contextMenuButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
            	holder.contextMenuButton.setOnClickListener(new ImageView.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	((Activity)v.getContext()).openContextMenu(v);
                    }
                });
            }

            // The selected state lets marquee scrolling run if the layout's text views use marquee
            // ellipsizing.
            holder.titleView.setSelected(true);
            holder.artistView.setSelected(true);

            // The extra view is shown only while selecting in grid and card modes.
            if (AppUtils.getGridMode(activity.layoutStyle) != 0)
            {
                 holder.extraView = v.findViewById(R.id.extra);
            }

            v.setTag(holder);
            return v;
        }

        /**
         * Runs when the cursor reports a change in its content, so the album count follows the
         * library.
         */
        @Override
        protected void onContentChanged()
        {
            super.onContentChanged();
            AppLog.log("CONTENT: AlbumBrowser: onContentChanged");
            activity.updateCountText(getCursor());
        }

        /**
         * Type-to-filter calls this off the main thread; queryAlbums runs without a handler, so it
         * returns an unlimited, filtered cursor. Example: typing "ab" twice in a row queries once
         * and hands back the current cursor the second time.
         */
        public Cursor runQueryOnBackgroundThread(CharSequence constraint)
        {
        	String s = constraint.toString();
        	// Reuse the current cursor when the filter has not changed
        	if (filterQueried && ((s == null && lastFilter == null) || (s != null && s.equals(lastFilter))))
        	{
        		return getCursor();
        	}

        	Cursor c = activity.queryAlbums(null, s);
        	lastFilter = s;
        	filterQueried = true;

        	return c;
        }
    }
}
