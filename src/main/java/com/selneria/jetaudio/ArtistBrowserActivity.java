/*
 * Shows the device's artists from MediaStore as a single-column list or a multi-column grid, and
 * lets the user play, queue, add to playlists, delete, tag or fetch artwork for one artist or for
 * a checked set. queryArtists first runs an async query with a row limit through the adapter's
 * ArtistQueryHandler. onQueryComplete passes each cursor to onArtistsLoaded and then to
 * ArtistAdapter.setCursor and changeCursor, which also stores it in the activity's cursor field; a
 * full first page starts one more query without the limit. Check mode works on artistItems, a
 * snapshot of artist ids and checked flags kept in cursor order. Per-artist menu actions read
 * selectedArtistId and selectedArtistName, which onCreateContextMenu sets just before
 * onContextItemSelected runs.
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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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
import unnamed.FeatureFlags;
import unnamed.GridLayoutHelper;
import unnamed.MediaScanTask;
import unnamed.ResourceUtils;
import unnamed.SelectionUtils;
import unnamed.SortedAlphabetIndexer;

/**
 * Owns the grid, the check-mode action bar and two broadcast receivers, and routes clicks from the
 * header, the action bar and the context menu to the playback and playlist helpers in AppUtils.
 */
public class ArtistBrowserActivity extends Activity_Base
        implements ServiceConnection, View.OnClickListener, View.OnCreateContextMenuListener {
    /**
     * Supplies the query row limit, column width, spacing, button padding and thumbnails; created
     * in onCreate after the theme is applied, and released in onDestroy after super.onDestroy.
     */
    private GridLayoutHelper layoutHelper;
    /**
     * Text size index read from the "layout_textsize" preference; updateLayout and
     * ArtistAdapter.setItemSizes act on 1 and 2, and any other value leaves the item sizes at
     * zero.
     */
    private int textSize;
    /**
     * Layout style read from the orientation-specific key that getSettingsKey returns;
     * AppUtils.getGridMode on it picks the single-column list (0), the grid style (1) or the card
     * style (2) throughout this class.
     */
    private int layoutStyle;
    /**
     * Passed on to the album browser as "theme_parent", but only when the theme has changed.
     */
    private int themeId;

    /**
     * Column order matters: bindView reads the artist id with cursor.getLong(0), so _ID has to
     * stay the first column.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    // Cookie of the first, limited query; used to run the full query once it completes.
    class QueryArgs {
        public Uri uri;
        public String[] projection;
        public String sortOrder;
    }

    private GridView gridView;
    /**
     * Becomes null in onDestroy; callbacks that can arrive later (query results, the refresh task,
     * layout passes) check it first.
     */
    private ArtistAdapter adapter;
    /**
     * Read by the adapter's bindView to show or hide the artwork and updated by the "ShowAlbumart"
     * broadcast command.
     */
    private boolean showAlbumArt;
    /**
     * Set to true once the header is set up and passed to showLoadingState whenever a cursor has
     * loaded.
     */
    private boolean headerVisible = false;
    private TextView titleView;
    private TextView countView;
    private ImageButton toggleButton;
    private View actionBar;
    private ImageButton hideButton;
    private ImageButton selectAllButton;
    /**
     * Working index for the charset dialog: seeded from the current charset, changed by the radio
     * list, and applied only when OK is pressed.
     */
    private int charsetIndex = 0;

    /**
     * -1 means no artist; set from the long-pressed row in onCreateContextMenu and kept across
     * recreation through onSaveInstanceState.
     */
    private long selectedArtistId;
    private String selectedArtistName;
    /**
     * Null until buildSortClause runs; queryArtists then falls back to sorting by ARTIST_KEY.
     */
    private String sortClause;
    /**
     * Working value for the sort dialog, written to the "artist_sort_mode" preference only when
     * one of its buttons is pressed.
     */
    private int sortMode = 0;
    /**
     * The cursor the adapter is bound to; ArtistAdapter.changeCursor writes it, and
     * onCreateContextMenu moves it to the pressed row to read the artist.
     */
    private Cursor cursor;
    /**
     * Position of the last tapped row; in list mode bindView marks that row's menu button as
     * selected, which keeps the opened artist visible after returning.
     */
    private int selectedPosition = -1;
    /**
     * Set in onCreateContextMenu so the delete action can show the localized unknown-artist name
     * in place of the raw tag.
     */
    boolean unknownArtist;

    /**
     * Every playback broadcast redraws the visible rows, so the now-playing highlight in bindView
     * moves to the new artist.
     */
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            gridView.invalidateViews();
            String what = intent.getAction();
            AppLog.log("ArtistBrowser: TrackListListener: " + what);
            // Only a track change also refreshes the blurred background; queue and play-state
            // changes just refresh the now-playing state without forcing it.
            if (what.equals("com.selneria.jetaudio.metachanged")) {
                refreshNowPlaying(true, true);
                applyBlurBackground(gridView, layoutStyle, null);
            } else
                refreshNowPlaying(false, true);
        }
    };

    // Scanner broadcasts are only logged here.
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            AppLog.log("CONTENT: ArtistBrowser ScanListener: " + action);
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)
                    || action.equals("com.selneria.jetaudio.jexmediascanner.SCAN_DIR")) {
                return;
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                if (!sharedPrefs.getBoolean("RebuildMediaLibrary", false))
                    return;
            } else if (action.equals("com.selneria.jetaudio.jexmediascanner.SCAN_FINISH")) {
                return;
            }
        }
    };

    /**
     * Retries the async query when a load gave no cursor; onArtistsLoaded posts it one second
     * later, and onDestroy removes any pending run.
     */
    final Runnable refreshTask = new Runnable() {
        public void run() {
            if (adapter != null) {
                queryArtists(adapter.getQueryHandler(), null);
            }
        }
    };

    /**
     * Must run after setContentView, since it looks up the grid and installs the click,
     * context-menu and layout listeners that the rest of the class relies on.
     */
    private void setupGridView() {
        gridView = (GridView) findViewById(R.id.grid);
        // List mode forces one column; the grid modes let the GridView fit as many columns as the
        // width set in updateLayout allows.
        if (AppUtils.getGridMode(layoutStyle) == 0)
            gridView.setNumColumns(1);
        else
            gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setSelector(ResourceUtils.getListSelector());
        gridView.setTextFilterEnabled(true);
        gridView.setOnCreateContextMenuListener(this);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Stored before starting the album browser so bindView can mark this row's menu
                // button when the list is drawn again.
                selectedPosition = pos;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setClass(getApplicationContext(), AlbumBrowserActivity.class);
                // For a cursor adapter the item id is the row's _ID, so the album browser receives
                // the artist id as a decimal string.
                intent.putExtra("artist", Long.valueOf(id).toString());
                intent.putExtra("withtabs", getIntent().getBooleanExtra("withtabs", true));
                intent.putExtra("tabname", R.id.artisttab);
                if (themeChanged)
                    intent.putExtra("theme_parent", themeId);
                // A negative request code makes this behave like startActivity, so no
                // onActivityResult call comes back for this launch.
                startActivityForResult(intent, -1);
                applyBackTransition();
            }
        });

        // The grid has no width until its first layout, and updateLayout sizes the columns from
        // gridView.getWidth(), so the sizing waits for a layout pass.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        applyStatusBarLayout(false);
                        if (AppUtils.getGridMode(layoutStyle) != 0) {
                            // The listener stays attached until updateLayout succeeds, which needs
                            // the adapter to exist; in list mode nothing depends on the width, so
                            // it is removed after the first pass.
                            if (updateLayout(true))
                                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        super.setupFastScroll(gridView, false);
    }

    /**
     * Every action-bar button and the search toggle send their clicks to onClick, which picks the
     * action by view id.
     */
    private void setupHeaderAndActionBar() {
        findViewById(R.id.navbarlayout).setVisibility(View.VISIBLE);
        headerVisible = true;
        titleView = (TextView) findViewById(R.id.title2_text);
        countView = (TextView) findViewById(R.id.subtitle2_text);
        toggleButton = (ImageButton) findViewById(R.id.search_toggle2);
        if (toggleButton != null) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.setOnClickListener(this);
        }

        actionBar = findViewById(R.id.action_bar);
        hideButton = (ImageButton) actionBar.findViewById(R.id.hide_actionbar);
        hideButton.setOnClickListener(this);
        selectAllButton = (ImageButton) actionBar.findViewById(R.id.select_all_actionbar);
        selectAllButton.setOnClickListener(this);
        ((Button) actionBar.findViewById(R.id.delete_actionbar)).setOnClickListener(this);
        ((Button) actionBar.findViewById(R.id.options_actionbar)).setOnClickListener(this);
        ((Button) actionBar.findViewById(R.id.addto_actionbar)).setOnClickListener(this);
    }

    /**
     * The value array mediaInfoEncodings and the label array mediaInfoEncodingLabels share one
     * index, so they must stay in the same order and have the same length. OK saves the chosen
     * charset to "CharacterSet_Flag" and applies it; Cancel leaves the current charset as it was.
     */
    private void showCharsetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String charsets[] = getResources().getStringArray(R.array.mediaInfoEncodings);
        charsetIndex = SelectionUtils.indexOf(charsets, charset);
        builder.setTitle(R.string.character_set).setPositiveButton(R.string.intro_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        charset = charsets[charsetIndex];
                        sharedPrefs.edit().putString("CharacterSet_Flag", charset).commit();
                        setCharset(charset);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setSingleChoiceItems(R.array.mediaInfoEncodingLabels, charsetIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        charsetIndex = which;
                    }
                });
        builder.create().show();
    }

    /**
     * Shown only from onStart on first run. Every way out of the dialog clears "is_first_run" or
     * leaves it cleared, and then opens the charset dialog.
     */
    private void showIntroDialog() {
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        // Scanning is flagged as in progress while the intro is open. The cancel button, Back or
        // a tap outside clears the flag at once. The create button clears it only when the scan
        // task finishes or is cancelled.
        AppUtils.setScanInProgress(this, true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.intro_title).setMessage(getString(R.string.intro_message))
                .setPositiveButton(getString(R.string.intro_create_catalog),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                editor.putBoolean("is_first_run", false);
                                // The rebuild flag is saved before the scan starts, so preferences
                                // already say a rebuild is wanted while the scan runs.
                                editor.putBoolean("RebuildMediaLibrary", true);
                                editor.commit();
                                MediaScanTask scanTask = new MediaScanTask(ArtistBrowserActivity.this, true, new AppUtils.TaskListener() {
                                    @Override
                                    public void onCancelled() {
                                        AppUtils.setScanInProgress(ArtistBrowserActivity.this, false);
                                    }

                                    @Override
                                    public void onFinished(boolean result) {
                                        AppUtils.setScanInProgress(ArtistBrowserActivity.this, false);
                                    }
                                });
                                // An empty path array is handed to the scan task.
                                scanTask.startScan(new String[0]);
                                showCharsetDialog();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                editor.putBoolean("is_first_run", false);
                                editor.putBoolean("RebuildMediaLibrary", false);
                                editor.commit();
                                AppUtils.setScanInProgress(ArtistBrowserActivity.this, false);
                                showCharsetDialog();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        AppUtils.setScanInProgress(ArtistBrowserActivity.this, false);
                        showCharsetDialog();
                    }
                })
                .show();
    }

    /**
     * Queues the background update on the grid's message queue, so it runs on the UI thread after
     * the current pass.
     */
    private void postUpdateBackground() {
        gridView.post(new Runnable() {
            @Override
            public void run() {
                updateBackground();
            }
        });
    }

    /**
     * Falls back to a plain theme color when no blurred background was applied.
     */
    private void updateBackground() {
        boolean blurred = applyBlurBackground(gridView, layoutStyle, null);
        if (!blurred)
            gridView.setBackgroundColor(ResourceUtils.getBackgroundColor());
    }

    private void updateTitle() {
        showTitleRes(R.string.artistsTitle);
    }

    /**
     * Rebuilds sortClause from the two sort preferences. Only mode 0 (by name) is handled; any
     * other mode leaves the previous clause in place. For example, order 1 with mode 0 gives
     * "artist COLLATE NOCASE DESC".
     */
    private void buildSortClause() {
        final int sortDir = sharedPrefs.getInt("artist_sort_order", 0);
        int sort = sharedPrefs.getInt("artist_sort_mode", 0);
        String sortDirStr = " COLLATE NOCASE ASC";
        if (sortDir != 0)
            sortDirStr = " COLLATE NOCASE DESC";
        switch (sort) {
            case 0:
                sortClause = MediaStore.Audio.Artists.ARTIST + sortDirStr;
                break;
            default:
                break;
        }
    }

    /**
     * Only one sort mode, by name, is offered. The Descending (negative) and Ascending (positive)
     * buttons each save the direction and mode, rebuild the clause and run the async query again;
     * the radio list only updates sortMode.
     */
    private void showSortDialog() {
        // Check mode is ended and all checks are cleared first, because the requery gives a new
        // cursor that the old artistItems snapshot would not match.
        hideActionBar(true);
        sortMode = sharedPrefs.getInt("artist_sort_mode", 0);
        String label = getString(R.string.by_name);
        List<String> sortModes = new ArrayList<String>();
        sortModes.add(label);
        CharSequence[] sortLabels = sortModes.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort_by).setNegativeButton(R.string.sort_descending,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.putIntPref(ArtistBrowserActivity.this, "artist_sort_order", 1);
                        AppUtils.putIntPref(ArtistBrowserActivity.this, "artist_sort_mode", sortMode);
                        buildSortClause();
                        adapter.notifyDataSetChanged();
                        queryArtists(adapter.getQueryHandler(), null);
                    }
                }).setPositiveButton(R.string.sort_ascending, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.putIntPref(ArtistBrowserActivity.this, "artist_sort_order", 0);
                AppUtils.putIntPref(ArtistBrowserActivity.this, "artist_sort_mode", sortMode);
                buildSortClause();
                adapter.notifyDataSetChanged();
                queryArtists(adapter.getQueryHandler(), null);
            }
        }).setSingleChoiceItems(sortLabels, sortMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sortMode = which;
            }
        });
        builder.create().show();
    }

    /**
     * When showing, the action buttons start disabled (state 0) and setCheckMode(true) rebuilds
     * the snapshot, so every row starts unchecked.
     */
    private void toggleActionBarVisibility() {
        if (actionBar.getVisibility() == View.VISIBLE)
            hideActionBar(true);
        else {
            updateActionButtons(0);
            adapter.setCheckMode(true);
            animateActionBar(true);
        }
    }

    /**
     * Turns the checked artists into one flat track list, artist by artist in artistItems order;
     * duplicate track ids are kept. Returns null when no artist is checked or when anything
     * throws. An empty array can still come back when the checked artists have no tracks, so
     * callers check the length too.
     */
    private long[] collectTrackIds() {
        try {
            long[] ids = adapter.getCheckedIds();
            if (ids == null || ids.length <= 0)
                return null;
            List<Long> list = new ArrayList<Long>();
            for (long artistId : ids) {
                long[] artistTracks = AppUtils.getSongListForArtist(this, artistId);
                for (long aid : artistTracks)
                    list.add(Long.valueOf(aid));
            }
            long[] artistTracks = new long[list.size()];
            for (int i = 0; i < list.size(); i++)
                artistTracks[i] =
                        list.get(i).longValue();
            return artistTracks;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the add-to-playlist chooser for every track of the checked artists; does nothing when
     * none are checked.
     */
    private void showAddSelectedToPlaylist() {
        long[] ids = collectTrackIds();
        if (ids == null || ids.length <= 0)
            return;
        AppUtils.showAddToPlaylist(this, ids, null);
    }

    /**
     * With a handler, starts the limited async query and returns null; the result arrives in
     * ArtistQueryHandler.onQueryComplete. Without one, it queries synchronously and returns the
     * cursor, which is how the adapter's type-to-filter runs. For a query limit of 100 the async
     * URI gets "limit=100" appended. Every async caller in this class passes a null filter.
     */
    private Cursor queryArtists(AsyncQueryHandler async, String filter) {
        if (sortClause == null)
            sortClause = MediaStore.Audio.Artists.ARTIST_KEY;
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        // Asking for a limited first page lets the grid fill quickly; onQueryComplete runs the
        // unlimited query when this page comes back full.
        int limit = layoutHelper.getQueryLimit();
        uri = uri.buildUpon().appendQueryParameter("limit", Integer.toString(limit)).build();
        if (!TextUtils.isEmpty(filter))
            uri = uri
                    .buildUpon().appendQueryParameter("filter", Uri.encode(filter)).build();
        if (async != null) {
            // The cookie holds the unlimited URI, so the follow-up query does not carry the limit.
            QueryArgs args = new QueryArgs();
            args.uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            args.projection = PROJECTION;
            args.sortOrder = sortClause;
            async.startQuery(0, args, uri,
                    PROJECTION, null, null, sortClause);
            return null;
        }
        // The synchronous (type-to-filter) query has no limit but keeps the filter.
        return AppUtils.query(this, TextUtils.isEmpty(filter) ? MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendQueryParameter("filter", Uri.encode(filter)).build(),
                PROJECTION, null, null, sortClause);
    }

    /**
     * Adds the tracks of every checked artist to the given playlist; reached from the playlist
     * picker result (request 1030).
     */
    private void addToPlaylist(long playlistId) {
        long[] ids = collectTrackIds();
        if (ids == null || ids.length <= 0)
            return;
        AppUtils.addToPlaylist(this, ids, playlistId);
    }

    /**
     * Writes the row count as "[", the count, a space, the artists title and "]" (e.g. 42 rows
     * give "[42 " + title + "]") to the header and the styled subtitle. Null or closed cursors and
     * any exception leave the label as it was.
     */
    private void updateCount(Cursor cursor) {
        try {
            if (cursor == null || cursor.isClosed())
                return;
            int count = cursor.getCount();
            String label = "[" + Integer.toString(count) + " " + getString(R.string.artistsTitle) + "]";
            countView.setText(label);
            setSubtitleStyled(label);
        } catch (Exception ex) {
        }
    }

    /**
     * Plays by the charset-converted artist name rather than by id; the id only gates the call, so
     * -1 (no artist) does nothing.
     */
    private void playArtist(String name, long id) {
        if (id < 0)
            return;
        try {
            AppUtils.playArtistByName(this, ArtistNameUtils.convert(name, charset), null);
        } catch (Exception ex) {
        }
    }

    /**
     * With resetFilter set, rebuilds the artistItems snapshot from the current cursor before
     * asking onPlaybackChange to scroll; onPlaybackChange needs a non-empty snapshot to act.
     */
    private void refreshArtistList(boolean resetFilter, boolean scrollTo, int selectIdx) {
        if (adapter == null)
            return;
        if (resetFilter)
            adapter.buildItems();
        onPlaybackChange(scrollTo, selectIdx);
    }

    /**
     * Builds a fresh snapshot first, since artistItems may be null outside check mode, then checks
     * every artist without redrawing and plays all their tracks.
     */
    private void selectAllAndPlay(boolean openPlayer, boolean shuffle) {
        adapter.buildItems();
        adapter.setAllChecked(true, false);
        playSelectedTracks(openPlayer, shuffle);
    }

    /**
     * On completion check mode ends and the action bar hides; a cancelled delete leaves both as
     * they are.
     */
    private void deleteTracks(final long[] ids) {
        if (ids == null || ids.length <= 0)
            return;
        AppUtils.deleteTracks(this, ids, null, new AppUtils.TaskListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onFinished(boolean ok) {
                adapter.setCheckMode(false);
                animateActionBar(false);
            }
        });
    }

    /**
     * -1 is the start position passed to AppUtils.playAll; with shuffle the track ids are shuffled
     * in place first.
     */
    private void playSelectedTracks(boolean openPlayer, boolean shuffle) {
        long[] ids = collectTrackIds();
        if (ids == null || ids.length <= 0)
            return;
        if (shuffle)
            SelectionUtils.shuffle(ids);
        AppUtils.playAll(this, ids, -1, openPlayer);
    }

    /**
     * State 0 disables the three action buttons and 1 enables them; any other value recounts the
     * checked rows. A checkbox being unchecked passes -1, so the buttons stay enabled while
     * another row is still checked.
     */
    private void updateActionButtons(int checkState) {
        boolean hasCheckedItems = false;
        switch (checkState) {
            case 0:
                break;
            case 1:
                hasCheckedItems = true;
                break;
            default:
                if (adapter.getCheckedCount() > 0)
                    hasCheckedItems = true;
                break;
        }
        ((Button) actionBar.findViewById(R.id.delete_actionbar)).setEnabled(hasCheckedItems);
        ((Button) actionBar.findViewById(R.id.options_actionbar)).setEnabled(hasCheckedItems);
        ((Button) actionBar.findViewById(R.id.addto_actionbar)).setEnabled(hasCheckedItems);
    }

    /**
     * Fetches artwork for the artist picked in the context menu, with no album or track; flag is 2
     * or 3 depending on the menu item.
     */
    private void downloadRowArtwork(int flag) {
        super.downloadAlbumArtWithInfo(selectedArtistName, null, null,
                selectedArtistId, -1L, -1L, flag, null);
    }

    /**
     * Returns false only while there is no adapter, which keeps the layout listener attached. In
     * grid modes the helper's spacing and margin apply only when "layout_style_grid_margin" is on;
     * otherwise spacing and margin are both 0.
     */
    private boolean updateLayout(boolean keepPadding) {
        int margin = 0;
        if (adapter == null)
            return false;
        if (AppUtils.getGridMode(layoutStyle) != 0) {
            int spacing = layoutHelper.spacing;
            int padding = layoutHelper.margin;
            if (!sharedPrefs.getBoolean("layout_style_grid_margin", false))
                spacing = 0;
            else
                margin = padding;
            // With width 1080, spacing 8 and margin 16, the helper is given 1080 - (8 + 16) * 2 =
            // 1032 pixels to split into columns.
            int itemWidth = layoutHelper.computeColumnWidth(gridView.getWidth() - (spacing + margin) * 2, spacing);
            // Padding and spacing are only applied again when the column width changes, so
            // repeated layout passes do not keep invalidating the grid.
            if (itemWidth != adapter.getItemWidth()) {
                adapter.setItemWidth(itemWidth);
                gridView.setColumnWidth(itemWidth);
                gridView.setPadding(spacing + margin, spacing + margin, spacing + margin,
                        margin + spacing);
                gridView.setHorizontalSpacing(spacing);
                // Card mode adds half of the helper spacing between rows: helper spacing 8 gives
                // 12 with margins on and 4 with them off.
                if (AppUtils.getGridMode(layoutStyle) == 2)
                    gridView.setVerticalSpacing(spacing + layoutHelper.spacing / 2);
                else
                    gridView.setVerticalSpacing(spacing);
            }
        } else {
            int rowStyle = layoutStyle;
            // Text size 2 or larger moves the plain row style 0 up to style 1, so larger text gets
            // the taller fixed row size; in list mode bindView uses itemWidth as the row height.
            if (textSize >= 2 && rowStyle < 1)
                rowStyle = 1;
            switch (rowStyle) {
                case 1:
                    adapter.setItemWidth(getResources().getDimensionPixelSize(R.dimen.artist_item_width));
                    break;
                case 2:
                    adapter.setItemWidth(getResources().getDimensionPixelSize(R.dimen.artist_item_width_ex));
                    break;
                default:
                    adapter.setItemWidth(0);
                    break;
            }
            adapter.setItemSizes(textSize);
            // Switching from a grid layout to the list passes false so the grid padding and
            // spacing are cleared; the first setup passes true and leaves them.
            if (!keepPadding) {
                gridView.setPadding(0, 0, 0, 0);
                gridView.setHorizontalSpacing(0);
                gridView.setVerticalSpacing(0);
            }
        }
        return true;
    }

    /**
     * With cancel set, every check is cleared and the select-all button is reset; setAllChecked
     * also disables the action buttons. With no adapter (after onDestroy) only the bar is hidden.
     */
    private void hideActionBar(boolean cancel) {
        if (adapter != null) {
            if (cancel) {
                adapter.setAllChecked(false, true);
                selectAllButton.setSelected(false);
            }
            adapter.setCheckMode(false);
        }
        animateActionBar(false);
    }

    /**
     * Showing is immediate; hiding plays a slide-out animation. Both do nothing when the bar is
     * already in the requested state, and exceptions are swallowed.
     */
    private void animateActionBar(boolean show) {
        try {
            if (show) {
                if (actionBar.getVisibility() == View.VISIBLE)
                    return;
                actionBar.setVisibility(View.VISIBLE);
                return;
            }
            if (actionBar.getVisibility() != View.VISIBLE)
                return;
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
            actionBar.setAnimation(anim);
            actionBar.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Works on the artist picked in the context menu and never opens the player screen.
     */
    private void playArtistTracks(boolean shuffle) {
        long[] ids = AppUtils.getSongListForArtist(this, selectedArtistId);
        if (shuffle)
            SelectionUtils.shuffle(ids);
        AppUtils.playAll(this, ids, -1, false);
    }

    /**
     * A null adapter means the activity was destroyed while the query ran, so the cursor is closed
     * here rather than leaked. After setCursor, a null this.cursor means no usable result: storage
     * is checked and the query is retried in one second.
     */
    public void onArtistsLoaded(Cursor cursor, boolean fetching) {
        if (adapter == null) {
            if (cursor != null)
                cursor.close();
            return;
        }
        // setCursor goes through changeCursor, which sets this.cursor, so the check below sees the
        // result of this load.
        adapter.setCursor(cursor, fetching);
        if (this.cursor == null) {
            checkStorageState();
            closeContextMenu();
            gridView.postDelayed(refreshTask, 1000L);
            return;
        } else {
            // Runs for the limited first page as well as for the full result, so the list shows as
            // soon as the first rows exist.
            showLoadingState(headerVisible);
            setupTabs(R.id.artisttab);
            updateTitle();
        }
    }

    /**
     * Handles commands relayed from the base class. The layout and text-size commands reset the
     * adapter on the grid so that new item views are inflated from the current layout resource and
     * sizes.
     */
    @Override
    protected void onBroadcastCommand(String command, Intent intent) {
        super.onBroadcastCommand(command, intent);
        if (command.equalsIgnoreCase("CharacterSetChange")) {
            adapter.notifyDataSetChanged();
        } else if (command.equalsIgnoreCase("LayoutStyleChange")) {
            // The extra uses the orientation-specific key, so a change made for the other
            // orientation is ignored; -1 means the extra is absent.
            int newSettings = intent.getIntExtra(getSettingsKey(), -1);
            if (newSettings >= 0) {
                layoutStyle = newSettings;
                layoutHelper.setLayoutStyle(this, this, layoutStyle);
                updateLayout(false);
                if (AppUtils.getGridMode(layoutStyle) == 0)
                    gridView.setNumColumns(1);
                else
                    gridView.setNumColumns(GridView.AUTO_FIT);
                adapter.setViewResource(AppUtils.getLayoutResource(layoutStyle));
                gridView.setAdapter(null);
                gridView.setAdapter(adapter);
            }
            newSettings = intent.getIntExtra("layout_textsize", -1);
            if (newSettings >= 0) {
                textSize = newSettings;
                updateLayout(false);
                gridView.setAdapter(null);
                gridView.setAdapter(adapter);
            }
        } else if (command.equalsIgnoreCase("ShowAlbumart")) {
            if (intent.hasExtra("ShowAlbumartOnArtistTab")) {
                showAlbumArt = intent.getBooleanExtra("ShowAlbumartOnArtistTab", true);
                GridLayoutHelper.clearCache();
                adapter.notifyDataSetChanged();
            }
        } else if (command.equalsIgnoreCase("TagChanged")) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls to selectThis when given, otherwise to the playing artist, but only while the
     * service is bound and the snapshot has rows. The selection is placed two rows above the
     * target so it is not at the top edge: position 5 scrolls to 3, and position 1 to 0. paused is
     * cleared whatever happens.
     */
    @Override
    protected void onPlaybackChange(boolean forceUpdate, int selectThis) {
        if ((paused || forceUpdate || selectThis >= 0)
                && playbackService != null && adapter != null && adapter.getItemCount() > 0) {
            int pos = -1;
            if (selectThis >= 0)
                pos = selectThis;
            else
                try {
                    long artistId = playbackService.getArtistId();
                    if (artistId >= 0)
                        pos = adapter.indexOfArtist(artistId);
                } catch (Exception ex) {
                    pos = -1;
                }
            if (pos >= 0) {
                gridView.setAdapter(adapter);
                gridView.setSelection(Math.max(pos - 2, 0));
                autoPlayDone = true;
            }
        }
        paused = false;
    }

    @Override
    protected void onBackgroundModeChange() {
        super.onBackgroundModeChange();
        updateBackground();
    }

    /**
     * Landscape and portrait keep separate layout styles under two preference keys; onCreate and
     * the LayoutStyleChange command both read through this key.
     */
    @Override
    protected String getSettingsKey() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return "layout_style_preferences_artist2";
        else
            return "layout_style_preferences_artist";
    }

    /**
     * 1030 is the playlist picker for the checked artists, 4 is CreatePlaylist started from the
     * context menu for one artist, and 11 ends the activity on cancel or requeries otherwise. The
     * playlist id is the last path segment of the returned URI, e.g. ".../playlists/7" gives 7; a
     * segment that is not a number throws and is swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1030: {
                if (resultCode != RESULT_OK)
                    return;
                try {
                    Uri uri = data.getData();
                    if (uri == null)
                        return;
                    long playlistId = Long.valueOf(uri.getLastPathSegment()).longValue();
                    addToPlaylist(playlistId);
                } catch (Exception ex) {
                }
            }
            break;

            case 4: {
                if (resultCode != RESULT_OK)
                    return;
                try {
                    Uri uri = data.getData();
                    // Needs the artist from the context menu; selectedArtistId is restored from
                    // saved state if the activity was recreated while CreatePlaylist was open.
                    if (uri == null || selectedArtistId < 0)
                        return;
                    long playlistId = Long.valueOf(uri.getLastPathSegment()).longValue();
                    long[] ids = AppUtils.getSongListForArtist(this, selectedArtistId);
                    AppUtils.addToPlaylist(this, ids, playlistId);
                } catch (Exception ex) {
                }
            }
            break;

            case 11: {
                if (resultCode == RESULT_CANCELED)
                    finish();
                else
                    queryArtists(adapter.getQueryHandler(), null);
            }
            break;
        }
    }

    /**
     * Back first closes a flipped viewer, then leaves check mode, and only then leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (flipViewer(false))
            return;
        if (actionBar.getVisibility() == View.VISIBLE) {
            hideActionBar(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Action-bar clicks: the delete button asks whether to delete or edit tags, the options button
     * adds to a playlist, and the addto button plays the checked tracks. Each works on the tracks
     * of the checked artists.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hide_actionbar: {
                hideActionBar(true);
            }
            break;
            case R.id.select_all_actionbar: {
                // The select-all button's selected state tracks whether everything is checked, so
                // each press flips between checking and clearing every row.
                if (!selectAllButton.isSelected()) {
                    adapter.setAllChecked(true, true);
                    selectAllButton.setSelected(true);
                } else {
                    adapter.setAllChecked(false, true);
                    selectAllButton.setSelected(false);
                }
            }
            break;
            case R.id.delete_actionbar: {
                // Track ids are gathered before the dialog opens, so the choice acts on the
                // selection as it stood when delete was pressed.
                final long[] ids = collectTrackIds();
                if (ids != null && ids.length > 0) {
                    showChoiceDialog(false, new ChoiceCallback() {
                        @Override
                        public void onChoice(DialogInterface dialog, int which) {
                            // Choice 0 deletes; any other choice opens the tag editor for the same
                            // track ids.
                            if (which == 0)
                                deleteTracks(ids);
                            else {
                                if (ids != null && ids.length > 0)
                                    editTagsForIds(ids);
                            }
                        }
                    });
                }
            }
            break;
            case R.id.options_actionbar: {
                showAddSelectedToPlaylist();
            }
            break;
            case R.id.addto_actionbar: {
                playSelectedTracks(false, false);
            }
            break;
            case R.id.search_toggle2: {
                toggleActionBarVisibility();
            }
            break;
        }
    }

    /**
     * The base class gets the first chance at each item. Every case here works on selectedArtistId
     * and selectedArtistName, which onCreateContextMenu set for the pressed row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (super.onContextItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case 5:
                playArtistTracks(false);
                return true;

            case 3:
                // Items in the playlist submenu carry the target playlist id as a "playlist" extra
                // on their intent; 0 is used when it is missing.
                AppUtils.addToPlaylist(this,
                        AppUtils.getSongListForArtist(this, selectedArtistId),
                        item.getIntent().getLongExtra("playlist", 0L));
                return true;

            case 50:
                downloadRowArtwork(3);
                return true;

            // The actual add happens when CreatePlaylist returns, in onActivityResult under
            // request code 4.
            case 4: {
                Intent intent = new Intent();
                intent.setClass(this, CreatePlaylist.class);
                startActivityForResult(intent, 4);
                return true;
            }

            case 59:
                playArtist(selectedArtistName, selectedArtistId);
                return true;

            case 52: {
                editTagsForIds(AppUtils.getSongListForArtist(this, selectedArtistId));
            }
            return true;
            case 60: {
                playArtistTracks(true);
                return true;
            }

            case 51:
                downloadRowArtwork(2);
                return true;

            // 28 (add to queue) and 58 (play next) both enqueue every track of the artist, with
            // modes 3 and 2 passed to AppUtils.enqueue.
            case 28:
                AppUtils.enqueue(this, AppUtils.getSongListForArtist(this, selectedArtistId),
                        3);
                return true;

            case 58:
                AppUtils.enqueue(this, AppUtils.getSongListForArtist(this, selectedArtistId),
                        2);
                return true;

            case 10:
                long[] ids = AppUtils.getSongListForArtist(this, selectedArtistId);
                String artistName = ArtistNameUtils.convert(selectedArtistName, charset);
                // The unknown-artist marker is replaced by the localized name before it is put
                // into the dialog title.
                if (unknownArtist)
                    artistName = getString(R.string.unknown_artist_name);
                AppUtils.deleteTracks(this, ids, String.format(getString(R.string.share_tracks_title), artistName),
                        null);
                return true;
            case 34:
                searchArtist(selectedArtistName);
                return true;
            case 37:
                refreshArtistList(true, true, -1);
                return true;
        }
        return false;
    }

    /**
     * Order matters: preferences are read and the theme is applied before setContentView, the
     * views must exist before the adapter is attached, and buildSortClause must run before the
     * first query so it uses the saved sort.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        selectedPosition = -1;
        // Binds to the playback service with this activity as the ServiceConnection;
        // playbackService stays null until the base class receives the connection.
        serviceBinding = AppUtils.bindToService(this, this);
        if (bundle != null) {
            selectedArtistId = bundle.getLong("selected_artist", -1);
            selectedArtistName = bundle.getString("selected_artistname");
        } else {
            selectedArtistId = -1;
            selectedArtistName = null;
        }

        // The layout, text-size and theme preferences are stored as strings and parsed here; a
        // non-numeric value would throw during creation.
        layoutStyle = Integer.valueOf(sharedPrefs.getString(getSettingsKey(), "1"));
        showAlbumArt = sharedPrefs.getBoolean("ShowAlbumartOnArtistTab", true);
        textSize = Integer.valueOf(sharedPrefs.getString("layout_textsize", "0"));
        themeId = Integer.valueOf(sharedPrefs.getString("layout_theme_preferences", "0"));
        ResourceUtils.applyTheme(this, this, themeId, layoutStyle);
        layoutHelper = new GridLayoutHelper(this, this, layoutStyle);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction("com.selneria.jetaudio.jexmediascanner.SCAN_DIR");
        filter.addAction("com.selneria.jetaudio.jexmediascanner.SCAN_FINISH");
        // A filter with a data scheme matches only intents whose data uses it, so these scanner
        // broadcasts are received only when they carry a file URI.
        filter.addDataScheme("file");
        registerReceiver(scanReceiver, filter);
        // A separate filter without a data scheme, because the playback broadcasts carry no data
        // URI.
        filter = new IntentFilter();
        filter.addAction("com.selneria.jetaudio.metachanged");
        filter.addAction("com.selneria.jetaudio.queuechanged");
        filter.addAction("com.selneria.jetaudio.playstatechanged");
        registerReceiver(metaChangedReceiver, filter);

        setContentView(R.layout.media_picker_activity_artist);
        ResourceUtils.applyWindowStyle(this);

        setupTabs(R.id.artisttab);

        Intent intent = getIntent();
        if (intent != null) {
        }

        setupGridView();
        setupHeaderAndActionBar();

        if (adapter == null) {
            // Created with no cursor and empty from/to arrays, so the base SimpleCursorAdapter
            // binds nothing and bindView fills every view.
            adapter = new ArtistAdapter(
                    this, this, AppUtils.getLayoutResource(layoutStyle), cursor, new String[0], new int[0]);
            if (AppUtils.getGridMode(layoutStyle) == 0) {
                // List mode needs no grid width, so its sizes can be set now; grid modes wait for
                // the global layout listener.
                updateLayout(true);
            }
            gridView.setAdapter(adapter);
            buildSortClause();
            queryArtists(adapter.getQueryHandler(), null);
        } else {
            adapter.setActivity(this);
            gridView.setAdapter(adapter);
            cursor = adapter.getCursor();
            if (cursor != null) {
                onArtistsLoaded(cursor, false);
            } else {
                buildSortClause();
                queryArtists(adapter.getQueryHandler(), null);
            }
        }
        // postUpdateBackground posts its work, so the background is set after the current layout
        // pass.
        postUpdateBackground();
        initUi(0, false);
        setupSearchBar(true);
        updateTitle();
        // On a fresh start the async query has not returned yet, so cursor is still null and the
        // label is filled later by setCursor.
        updateCount(cursor);
    }

    /**
     * Points the activity cursor at the pressed row and records the artist id, name and unknown
     * flag that onContextItemSelected uses. The item ids added here are the cases handled there.
     * Any failure leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (contextMenuActive)
            return;
        try {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) info;
            cursor.moveToPosition(mi.position);
            selectedArtistId = cursor.getLong(
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
            selectedArtistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
            unknownArtist = ArtistNameUtils.isUnknown(selectedArtistName);
            menu.add(0, 5, 0, R.string.play_selection);
            menu.add(0, 60, 0, R.string.shuffle_selection);
            menu.add(0, 58, 0, R.string.play_next);
            menu.add(0, 28, 0, R.string.add_to_queue);
            Menu submenu = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
            AppUtils.addPlaylistMenu(this, submenu, true);
            menu.add(0, 10, 0, R.string.delete_item);
            menu.add(0, 51, 0, R.string.download_albumart);
            // The custom artwork item (50) appears only when artwork download is enabled.
            if (FeatureFlags.isArtworkDownloadEnabled(this))
                menu.add(0, 50, 0, R.string.custom_albumart);
            menu.add(0, 52, 0, R.string.edit_tags);
            menu.add(0, 34, 0, R.string.search_artist);
            if (unknownArtist)
                menu.setHeaderTitle(getString(R.string.unknown_artist_name));
            else
                menu.setHeaderTitle(ArtistNameUtils.convert(selectedArtistName, charset));
        } catch (Exception ex) {
        }
    }

    /**
     * Option ids 32 (select items), 61 (play all), 60 (shuffle all) and 33 (sort) are handled in
     * onOptionsItemSelected; the play-all pair appears only when its feature flag is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        addMenuItems(menu, true);
        if (!isActionBarCustom())
            menu.add(0, 32, 0, R.string.select_items).setIcon(R.drawable.ic_menu_select);
        if (FeatureFlags.isPlayAllEnabled()) {
            menu.add(0, 61, 0, R.string.play_all).setIcon(R.drawable.ic_menu_play_all);
            menu.add(0, 60, 0, R.string.shuffle_all).setIcon(R.drawable.ic_menu_shuffle);
        }
        (menu.add(0, 33, 0, R.string.sort)).setIcon(R.drawable.ic_menu_sort);
        (menu.add(0, 8, 0, R.string.settings)).setIcon(R.drawable.ic_menu_settings);
        addMenuItems(menu, false);
        return true;
    }

    /**
     * The refresh task is removed before the adapter is dropped. Releasing the adapter's cursor
     * and setting adapter to null makes any query that completes later close its own cursor in
     * onArtistsLoaded. hideActionBar then only hides the bar, because the adapter is gone.
     */
    @Override
    public void onDestroy() {
        AppLog.log("ArtistBrowser : onDestroy");
        if (gridView != null)
            gridView.removeCallbacks(refreshTask);
        if (adapter != null)
            adapter.changeCursor(null);
        gridView.setAdapter(null);
        adapter = null;
        AppLog.unregisterReceiverSafely(this, scanReceiver);
        AppLog.unregisterReceiverSafely(this, metaChangedReceiver);
        playbackService = null;
        hideActionBar(true);
        super.onDestroy();
        layoutHelper.release();
    }

    /**
     * The manage-playlists item and 32 both toggle check mode; play all and shuffle all check
     * every artist first. Unhandled ids fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.menu_manage_playlists:
            case 32: {
                toggleActionBarVisibility();
                processed = true;
            }
            break;
            case 60: {
                selectAllAndPlay(false, true);
                processed = true;
            }
            break;
            case 61: {
                selectAllAndPlay(false, false);
                processed = true;
            }
            break;
            case 33: {
                showSortDialog();
                processed = true;
            }
            break;
        }
        return processed ? processed : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppLog.log("ArtistBrowser : onPause");
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Applies the blurred background again, which may have changed while the activity was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyBlurBackground(gridView, layoutStyle, null);
    }

    /**
     * Saves the context-menu artist so that results coming back after recreation (e.g.
     * CreatePlaylist under request 4) still know which artist to use.
     */
    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        super.onSaveInstanceState(outcicle);
        outcicle.putLong("selected_artist", selectedArtistId);
        outcicle.putString("selected_artistname", selectedArtistName);
    }

    /**
     * The sort clause is rebuilt on every start so a sort change saved elsewhere applies to the
     * next query. On first run the default charset is saved and applied before the intro dialog
     * opens, so the charset dialog it leads to starts on that value.
     */
    @Override
    protected void onStart() {
        super.onStart();
        buildSortClause();
        if (sharedPrefs.getBoolean("is_first_run", true)) {
            sharedPrefs.edit().putBoolean("is_first_run", false).commit();
            charset = AppUtils.getDefaultCharset();
            sharedPrefs.edit().putString("CharacterSet_Flag", charset).commit();
            setCharset(charset);
            showIntroDialog();
        }
    }

    /**
     * Leaving the screen ends check mode and clears every check.
     */
    @Override
    protected void onStop() {
        AppLog.log("ArtistBrowser : onStop");
        super.onStop();
        hideActionBar(true);
    }

    /**
     * The selector drawable depends on the theme colors, so it is set again whenever the base
     * class reapplies them.
     */
    @Override
    protected void applyBackgroundColors() {
        super.applyBackgroundColors();
        gridView.setSelector(ResourceUtils.getListSelector());
    }

    /**
     * Binds artist rows for all three layout modes, holds the check-mode snapshot, owns the async
     * query handler and serves type-to-filter queries. Its changeCursor keeps the activity's
     * cursor field in step with the bound cursor.
     */
    static class ArtistAdapter extends SimpleCursorAdapter {
        /**
         * One entry per cursor row, in cursor order; null until buildItems runs. Filled again each
         * time a final cursor arrives through setCursor and when check mode starts.
         */
        public ArtistItem[] artistItems = null;
        private AsyncQueryHandler queryHandler;
        /**
         * Cache for runQueryOnBackgroundThread: when the same filter text comes again, the current
         * cursor is returned instead of querying.
         */
        private String lastFilter = null;
        private boolean hasLastFilter = false;
        /**
         * Column width in grid modes, or row height in list mode; 0 leaves the layout's own size.
         */
        private int itemWidth = 0;
        /**
         * Pixel sizes from setItemSizes, used only in list mode; itemSize 0 leaves the text sizes
         * alone.
         */
        private int itemSize = 0;
        private int nameTextSize = 0;
        private int albumTextSize = 0;
        private int trackTextSize = 0;
        private boolean checkMode = false;
        /**
         * Column indices found by initColumns for the current cursor; they keep their old values
         * when it is given null.
         */
        private int albumCountColumn;
        private int trackCountColumn;
        private ArtistBrowserActivity activity;
        private final Context context;
        private int artistColumn;
        private final String unknownArtistName;
        private AlphabetIndexer indexer;

        /**
         * The handler is made from the context's ContentResolver and lives as long as the adapter;
         * initColumns runs now in case a cursor is passed in.
         */
        ArtistAdapter(Context context, ArtistBrowserActivity currentActivity, int layout, Cursor cursor,
                      String from[], int to[]) {
            super(context, layout, cursor, from, to);
            this.context = context;
            activity = currentActivity;
            queryHandler = new ArtistQueryHandler(context.getContentResolver());
            unknownArtistName = context.getString(R.string.unknown_artist_name);
            initColumns(cursor);
        }

        /**
         * Finds the columns and rebuilds the alphabet indexer over the sort column in the saved
         * direction. Only sort mode 0 has an indexer column; other modes leave indexer null. A
         * null cursor leaves everything as it was.
         */
        private void initColumns(Cursor cursor) {
            if (cursor != null) {
                artistColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                albumCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
                trackCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                int sort = sharedPrefs.getInt("artist_sort_mode", 0);
                int sortDir = sharedPrefs.getInt("artist_sort_order", 0);
                int sortColumn = -1;
                switch (sort) {
                    case 0:
                        sortColumn = artistColumn;
                        break;
                    default:
                        break;
                }
                if (sortColumn < 0) {
                    indexer = null;
                    return;
                }
                indexer = new SortedAlphabetIndexer(cursor, sortColumn, sortDir,
                        context.getResources().getString(R.string.alphabet));
            }
        }

        /**
         * Linear search of the snapshot by artist id; returns -1 when there is no snapshot or no
         * match.
         */
        public int indexOfArtist(long entryId) {
            if (artistItems != null) {
                for (int i = 0; i < artistItems.length; i++)
                    if (artistItems[i].artistId == entryId)
                        return i;
            }
            return -1;
        }

        public void clearItems() {
            artistItems = null;
        }

        public int getItemWidth() {
            return itemWidth;
        }

        /**
         * Redraws only on a real change, so updateLayout can call this on every layout pass at
         * little cost.
         */
        public void setItemWidth(int width) {
            if (width == itemWidth)
                return;
            itemWidth = width;
            notifyDataSetChanged();
        }

        /**
         * With fetching true the cursor is only a limited first page and the full result is
         * still coming. The count label and the item snapshot are left alone until the final
         * cursor arrives.
         */
        public void setCursor(Cursor cursor, boolean fetching) {
            changeCursor(cursor);
            if (!fetching) {
                activity.updateCount(cursor);
                // Rebuilds the snapshot and scrolls to the playing artist once the final cursor is
                // bound.
                if (cursor != null)
                    activity.refreshArtistList(true, true, -1);
            }
        }

        public void setActivity(ArtistBrowserActivity newActivity) {
            activity = newActivity;
        }

        /**
         * Turning check mode on rebuilds the snapshot, which clears every check; turning it off
         * keeps the array, and bindView then hides the checkboxes.
         */
        public void setCheckMode(boolean enabled) {
            checkMode = enabled;
            if (checkMode)
                buildItems();
        }

        /**
         * Sets the flag on every snapshot entry and reports 1 or 0 to the action buttons; notify
         * false skips the redraw, as selectAllAndPlay does. Does nothing when there is no
         * snapshot.
         */
        public void setAllChecked(boolean newChecked, boolean notify) {
            try {
                if (artistItems == null)
                    return;
                for (int i = 0; i < artistItems.length; i++)
                    artistItems[i].checked = newChecked;
                if (notify)
                    notifyDataSetChanged();
                activity.updateActionButtons(newChecked ? 1 : 0);
            } catch (Exception e) {
            }
        }

        /**
         * Copies the _ID of every cursor row into a new snapshot, all unchecked, and puts the
         * cursor back at its previous position because the list and the context menu share it. An
         * empty or null cursor, or any failure, leaves artistItems null.
         */
        public void buildItems() {
            clearItems();
            Cursor c = getCursor();
            if (c == null)
                return;
            int size = c.getCount();
            if (size == 0)
                return;
            artistItems = new ArtistItem[size];
            try {
                int pos = -1;
                int idCol = -1;
                try {
                    idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
                } catch (IllegalArgumentException ex) {
                }
                if (idCol < 0)
                    return;
                try {
                    pos = c.getPosition();
                    c.moveToFirst();
                    for (int i = 0; i < size; i++) {
                        artistItems[i] = new ArtistItem();
                        artistItems[i].artistId = c.getLong(idCol);
                        c.moveToNext();
                    }
                    c.moveToPosition(pos);
                } catch (Exception ex) {
                    artistItems = null;
                }
            } catch (Exception e) {
                artistItems = null;
            }
        }

        /**
         * Index 1 and 2 choose a set of pixel dimensions; any other index gives zeros, which
         * bindView treats as no resize. Only a change in the item size triggers an update.
         */
        public void setItemSizes(int textSize) {
            int artistItemSize = 0, nameSize = 0, albumSize = 0, trackSize = 0;
            switch (textSize) {
                case 1:
                    artistItemSize = context.getResources().getDimensionPixelSize(R.dimen.artist_item_width_textsize1);
                    nameSize = context.getResources().getDimensionPixelSize(R.dimen.artist_text_size_1);
                    albumSize = context.getResources().getDimensionPixelSize(R.dimen.artist_text_size_2);
                    trackSize = context.getResources().getDimensionPixelSize(R.dimen.artist_text_size_3);
                    break;
                case 2:
                    artistItemSize = context.getResources().getDimensionPixelSize(R.dimen.artist_item_width_textsize2);
                    nameSize = context.getResources().getDimensionPixelSize(R.dimen.artist_text_size_1a);
                    albumSize = context.getResources().getDimensionPixelSize(R.dimen.artist_text_size_2a);
                    trackSize = context.getResources().getDimensionPixelSize(R.dimen.artist_text_size_3a);
                    break;
            }
            if (artistItemSize == itemSize)
                return;
            itemSize = artistItemSize;
            nameTextSize = nameSize;
            albumTextSize = albumSize;
            trackTextSize = trackSize;
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (AppUtils.getGridMode(activity.layoutStyle) != 0) {
                if (AppUtils.getGridMode(activity.layoutStyle) == 1) {
                    // Recycled views are styled again only when their size differs from itemWidth,
                    // so the style calls run once per width change rather than once per bind.
                    if (holder.artContainer.getLayoutParams().width != itemWidth) {
                        holder.artContainer.getLayoutParams().width = itemWidth;
                        holder.artContainer.getLayoutParams().height = itemWidth;
                        activity.layoutHelper.applyGridStyle(holder.rowView);
                        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize);
                        holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize);
                    }
                } else if (holder.artContainer.getLayoutParams().width != itemWidth) {
                    holder.artContainer.getLayoutParams().width = itemWidth;
                    holder.artContainer.getLayoutParams().height = itemWidth;
                    activity.layoutHelper.applyCardStyle(holder.rowView);
                    holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize);
                    holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize);
                    // Card mode shrinks the count labels from the helper's text size: 14 dip gives
                    // 12 for the album count and 9 for the track count.
                    holder.albumCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize - 2);
                    holder.trackCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize - 5);
                }
            } else {
                // In list mode the row height is itemWidth and the artwork is 90% of it: itemWidth
                // 100 gives 90 pixel art.
                if (itemWidth > 0 && view.getLayoutParams().height != itemWidth) {
                    view.getLayoutParams().height = itemWidth;
                    holder.artContainer.getLayoutParams().width = (int) (itemWidth * 0.9f);
                    holder.artContainer.getLayoutParams().height = (int) (itemWidth * 0.9f);
                }
                // Text sizes are compared and set in pixels, since they come from
                // getDimensionPixelSize and getTextSize returns pixels.
                if (itemSize > 0 && holder.nameView.getTextSize() != itemSize) {
                    holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
                    holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
                    holder.trackCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, albumTextSize);
                    holder.albumCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, trackTextSize);
                }
            }

            String albumsLabel = "";
            long artistId = -1;
            try {
                String name = cursor.getString(artistColumn);
                boolean unknown = ArtistNameUtils.isUnknown(name);
                // Converts the tag with the current charset, and uses the localized unknown-artist
                // name for the unknown marker.
                String newName = ArtistNameUtils.convert(name, unknownArtistName, charset);
                holder.nameView.setText(newName);
                albumsLabel = AppUtils.makeAlbumsLabel(context, cursor.getInt(albumCountColumn), cursor.getInt(trackCountColumn), unknown);
                if (holder.trackCountView != null) {
                    // Shows the 1-based row position: position 0 shows "1".
                    holder.trackCountView.setText(String.format("%d", cursor.getPosition() + 1));
                    holder.trackCountView.setVisibility(View.VISIBLE);
                }

                // Column 0 is _ID by the order of PROJECTION.
                artistId = cursor.getLong(0);
                // Both the highlighted and the plain branch set every background they touch, so a
                // recycled view does not keep another row's highlight.
                if (AppUtils.getCurrentArtistId() == artistId) {
                    if (AppUtils.getGridMode(activity.layoutStyle) != 0) {
                        if (AppUtils.getGridMode(activity.layoutStyle) == 1) {
                            view.setBackgroundDrawable(ResourceUtils.getNowPlayingDrawable());
                            holder.rowView.setBackgroundColor(ResourceUtils.getGridNowPlayingColor());
                        } else {
                            holder.artContainer.setBackgroundDrawable(ResourceUtils.getNowPlayingDrawable());
                            holder.rowView.setBackgroundColor(ResourceUtils.getCardNowPlayingColor());
                        }
                    } else {
                        if (holder.menuButton != null)
                            holder.menuButton.setVisibility(View.VISIBLE);
                        holder.trackCountView.setBackgroundDrawable(ResourceUtils.getNowPlayingBadgeDrawable());
                        holder.trackCountView.setTextColor(ResourceUtils.getNowPlayingTextColor());
                    }
                } else {
                    if (AppUtils.getGridMode(activity.layoutStyle) != 0) {
                        if (AppUtils.getGridMode(activity.layoutStyle) == 1) {
                            view.setBackgroundResource(R.drawable.panel_bg2);
                            holder.rowView.setBackgroundResource(R.color.popup_panel_bg);
                        } else {
                            holder.artContainer.setBackgroundResource(R.drawable.panel_bg2);
                            holder.rowView.setBackgroundResource(android.R.color.transparent);
                        }
                    } else {
                        view.setBackgroundColor(ResourceUtils.getListBackgroundColor());
                        if (holder.menuButton != null) {
                            holder.menuButton.setVisibility(View.VISIBLE);
                            if (activity.selectedPosition == cursor.getPosition())
                                holder.menuButton.setSelected(true);
                            else
                                holder.menuButton.setSelected(false);
                        }
                        holder.trackCountView.setBackgroundResource(R.drawable.list_count_bg);
                        holder.trackCountView.setTextColor(ResourceUtils.getCountTextColor());
                    }
                }
            } catch (Exception ex) {
            }

            try {
                if (holder.checkBox != null) {
                    // The tag holds the row position for the click listener in newView, which
                    // writes the checked flag back to that snapshot entry.
                    holder.checkBox.setTag(cursor.getPosition());
                    if (checkMode) {
                        if (AppUtils.getGridMode(activity.layoutStyle) == 0) {
                            holder.albumCountView.setVisibility(View.INVISIBLE);
                            holder.trackCountView.setVisibility(View.INVISIBLE);
                            holder.menuButton.setVisibility(View.INVISIBLE);
                        } else
                            holder.extraView.setVisibility(View.VISIBLE);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setFocusable(true);
                        holder.checkBox.setClickable(true);
                        // The position is bounds-checked because the cursor can have more rows
                        // than the snapshot taken from an earlier cursor.
                        if (artistItems != null && artistItems.length > cursor.getPosition()) {
                            ArtistItem item = artistItems[cursor.getPosition()];
                            holder.checkBox.setChecked(item.checked);
                        }
                    } else {
                        // Views are reset only when the checkbox is not already gone, so binding
                        // outside check mode skips this work.
                        if (holder.checkBox.getVisibility() != View.GONE) {
                            holder.checkBox.setChecked(false);
                            holder.checkBox.setVisibility(View.GONE);
                            if (AppUtils.getGridMode(activity.layoutStyle) == 0) {
                                holder.albumCountView.setVisibility(View.VISIBLE);
                                holder.trackCountView.setVisibility(View.VISIBLE);
                                holder.menuButton.setVisibility(View.VISIBLE);
                            } else
                                holder.extraView.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception ex1) {
            }

            try {
                holder.subtitleView.setText(albumsLabel);
                // Card mode only hides the image and keeps its container; the other modes hide the
                // whole container.
                if (activity.showAlbumArt) {
                    if (AppUtils.getGridMode(activity.layoutStyle) == 2)
                        holder.artView.setVisibility(View.VISIBLE);
                    else
                        holder.artContainer.setVisibility(View.VISIBLE);
                    // Loads the thumbnail for this artist id; artistId stays -1 when the row could
                    // not be read.
                    activity.layoutHelper.loadThumbnail(
                            3, holder.artView, null, -1L, -1L, artistId, null, "", null, "");
                } else {
                    if (AppUtils.getGridMode(activity.layoutStyle) == 2)
                        holder.artView.setVisibility(View.INVISIBLE);
                    else
                        holder.artContainer.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Counts the snapshot, not the cursor, so it is 0 until buildItems has run.
         */
        public int getItemCount() {
            if (artistItems != null)
                return artistItems.length;
            return 0;
        }

        /**
         * A cursor that arrives while the activity is finishing is closed and replaced by null.
         * Passing the cursor that is already bound does nothing, so columns are not read again.
         * Otherwise the activity field is updated, columns are read again, and the base class
         * swaps the cursor and closes the old one.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            if (activity.isFinishing() && cursor != null) {
                cursor.close();
                cursor = null;
            }
            if (cursor != activity.cursor) {
                activity.cursor = cursor;
                initColumns(cursor);
                super.changeCursor(cursor);
            }
        }

        /**
         * Returns the checked artist ids in snapshot order: null when there is no snapshot, an
         * empty array when nothing is checked.
         */
        public long[] getCheckedIds() {
            try {
                if (artistItems == null || artistItems.length == 0)
                    return null;
                List<Long> list = new ArrayList<Long>();
                for (int i = 0; i < artistItems.length; i++)
                    if (artistItems[i].checked)
                        list.add(Long.valueOf(artistItems[i].artistId));
                long[] ids = new long[list.size()];
                for (int i = 0; i < list.size(); i++)
                    ids[i] = list.get(i).longValue();
                return ids;
            } catch (Exception e) {
                return null;
            }
        }

        public int getCheckedCount() {
            int count = 0;
            try {
                if (artistItems == null || artistItems.length == 0)
                    return 0;
                for (int i = 0; i < artistItems.length; i++)
                    if (artistItems[i].checked)
                        count++;
            } catch (Exception e) {
                return 0;
            }
            return count;
        }

        public AsyncQueryHandler getQueryHandler() {
            return queryHandler;
        }

        /**
         * Builds a ViewHolder once per inflated view. List layouts get the overflow menu button;
         * grid layouts get the row panel and the extra view. Any holder field can be null when the
         * layout lacks that view.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.missionality_blog_entry_title);
            viewHolder.subtitleView = (TextView) view.findViewById(R.id.num_albums_and_songs);
            viewHolder.albumCountView = (TextView) view.findViewById(R.id.albumIndex);
            viewHolder.trackCountView = (TextView) view.findViewById(R.id.track_number);
            if (AppUtils.getGridMode(activity.layoutStyle) == 0) {
                viewHolder.menuButton = (ImageView) view.findViewById(R.id.overflow);
            } else {
                viewHolder.rowView = view.findViewById(R.id.artist_row);
            }
            viewHolder.artView = (ImageView) view.findViewById(R.id.header_image);
            viewHolder.artContainer = view.findViewById(R.id.album_background);
            viewHolder.checkBox =
                    (android.widget.CheckBox) view.findViewById(R.id.edit_mode_checkbox);
            if (viewHolder.checkBox != null) {
                // -1 marks an unbound checkbox; the click listener ignores positions outside the
                // snapshot.
                viewHolder.checkBox.setTag(-1);
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            CheckBox cb = (CheckBox) v;
                            if (cb == null)
                                return;
                            // Checking a row enables the action buttons at once (1); unchecking
                            // recounts (-1), so they stay enabled while other rows are checked.
                            int position = (Integer) cb.getTag();
                            if (artistItems != null && position >= 0 && position < artistItems.length)
                                artistItems[position].checked = cb.isChecked();
                            if (cb.isChecked())
                                activity.updateActionButtons(1);
                            else
                                activity.updateActionButtons(-1);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
            if (viewHolder.menuButton != null) {
                viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) v.getContext()).openContextMenu(v);
                    }
                });
            }
            viewHolder.contextMenuButton = (ImageView) view.findViewById(R.id.missionality_blog_entry_thumb);
            if (viewHolder.contextMenuButton != null) {
                // The side padding comes from the layout helper, and the view's own top padding is
                // used for both top and bottom.
                int paddingLeft = activity.layoutHelper.buttonPaddingLeft;
                int paddingRight = activity.layoutHelper.buttonPaddingRight;
                int paddingTop = viewHolder.contextMenuButton.getPaddingTop();
                viewHolder.contextMenuButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
                viewHolder.contextMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) v.getContext()).openContextMenu(v);
                    }
                });
            }
            // Selected state lets a marquee ellipsis scroll, if the row layout sets one.
            viewHolder.nameView.setSelected(true);
            viewHolder.subtitleView.setSelected(true);
            if (AppUtils.getGridMode(activity.layoutStyle) != 0)
                viewHolder.extraView = view.findViewById(R.id.track_layout);
            view.setTag(viewHolder);
            return view;
        }

        /**
         * Keeps the header count in step when the bound cursor reports a content change.
         */
        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            AppLog.log("CONTENT: ArtistBrowser: onContentChanged");
            activity.updateCount(getCursor());
        }

        /**
         * Runs the synchronous, unlimited query with the filter text. The same text as the last
         * call returns the current cursor without querying: typing "ab", then a key that leaves
         * "ab", reuses the cursor.
         */
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            String newLastFilter = constraint.toString();
            if (hasLastFilter &&
                    ((newLastFilter == null && lastFilter == null) || (newLastFilter != null && newLastFilter.equals(lastFilter))))
                return getCursor();
            Cursor res = activity.queryArtists(null, newLastFilter);
            lastFilter = newLastFilter;
            hasLastFilter = true;
            return res;
        }

        static class ArtistItem {
            long artistId = -1;
            boolean checked = false;
        }

        /**
         * An inner class, so it reaches the adapter's activity field; its results are delivered on
         * the thread that created it, here the UI thread.
         */
        class ArtistQueryHandler extends AsyncQueryHandler {
            ArtistQueryHandler(ContentResolver res) {
                super(res);
            }

            /**
             * Runs for both queries. Token 0 is the limited first query and carries a QueryArgs
             * cookie. Token 1 is the unlimited follow-up and has no cookie. fetching is true
             * only when a first page came back full, meaning a follow-up query is about to replace
             * it. For example, with a limit of 100, a first result of 100 rows gives true and 37
             * rows gives false.
             */
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                boolean fetching = true;
                if (cookie == null || cursor == null
                        || cursor.getCount() < activity.layoutHelper.getQueryLimit())
                    fetching = false;
                activity.onArtistsLoaded(cursor, fetching);
                // A full first page means more rows may exist: run the query again without the limit.
                if (token == 0) {
                    if (cookie != null && cursor != null) {
                        try {
                            if (cursor.getCount() >= activity.layoutHelper.getQueryLimit()) {
                                QueryArgs args = (QueryArgs) cookie;
                                // The follow-up uses token 1 and no cookie, so its result is never
                                // marked as fetching and never starts another query.
                                startQuery(1, null, args.uri, args.projection, null, null, args.sortOrder);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        /**
         * Caches the row's views, looked up once in newView; which fields are set depends on the
         * layout mode.
         */
        static class ViewHolder {
            TextView nameView;
            TextView subtitleView;
            TextView albumCountView;
            TextView trackCountView;
            ImageView artView;
            ImageView menuButton;
            ImageView contextMenuButton;
            View rowView;
            View artContainer;
            View extraView;
            CheckBox checkBox;
        }
    }
}
