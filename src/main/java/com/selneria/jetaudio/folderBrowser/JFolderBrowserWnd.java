/*
 * Browses music by folder in a list or grid. buildListing reads the subfolders of a directory, and
 * loadFolder turns them into BrowserItem rows. loadFolder then appends that folder's tracks
 * through AppUtils.addFolderSongs and hands the rows to the shared ItemListAdapter. Taps, back,
 * shortcuts, deletions and media-store changes all lead into loadFolder, which keeps currentDir,
 * listing and entries in step, with the listing.folderCount folder rows placed ahead of the track
 * rows. Scroll positions per folder are saved into scrollStates before a reload and restored at
 * its end. Context-menu, options-menu and selection-bar actions turn selectedPosition or the
 * adapter's checked rows into media ids to play, queue, add to playlists or delete, while a
 * ContentObserver and broadcast receivers keep the list and the now-playing highlight current.
 */
package com.selneria.jetaudio.folderBrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.Activity_Base;
import com.selneria.jetaudio.R;
import com.selneria.jetaudio.dialog.CreatePlaylist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ArtistNameUtils;
import unnamed.BitmapHelper;
import unnamed.BrowserItem;
import unnamed.ColorUtils;
import unnamed.FeatureFlags;
import unnamed.GridLayoutHelper;
import unnamed.InfoDownloadTask;
import unnamed.ItemListAdapter;
import unnamed.MediaFileUtils;
import unnamed.ResourceUtils;
import unnamed.SelectionUtils;
import unnamed.StorageUtils;
import unnamed.TimeFormat;

/**
 * Acts as its own ServiceConnection, passed to AppUtils.bindToService in onCreate, and as the
 * click listener for the title-bar select button and every selection-bar button.
 */
public class JFolderBrowserWnd extends Activity_Base implements ServiceConnection, View.OnClickListener {
    /**
     * Preference keys for the sort mode and order picked in showSortDialog; onCreate reads them
     * back with defaults 2 and 0.
     */
    public static String SORT_MODE_KEY = "file_sort_mode";
    public static String SORT_ORDER_KEY = "file_sort_order";
    /**
     * Row index of the folder just left when moving up, matched by path in loadFolder; -1 when no
     * row matched, and reset to -1 on every reload.
     */
    private int focusIndex = -1;
    /**
     * Result of the last successful buildListing. Its entries line up one-to-one with the first
     * folderCount rows of entries, so a row index below folderCount can be used directly on
     * listing.entries.
     */
    private FolderListing listing;
    private ArrayList<BrowserItem> entries = new ArrayList<>();
    MediaObserver mediaObserver = null;
    /**
     * Sort mode value as paired with labels in showSortDialog, where 2 is the by-name choice;
     * sortOrder 0 sorts ascending and 1 reverses, through EntryComparator's sortDirection.
     */
    private int sortMode = 2;
    private int sortOrder = 0;
    private GridView gridView;
    private ItemListAdapter listAdapter;
    /**
     * Folder now shown; loadFolder sets it and every reload, refresh and navigation step reads it.
     */
    private File currentDir = null;
    private View actionBar;
    private ImageButton cancelButton;
    private ImageButton selectAllButton;
    /**
     * Row the context menu was last opened on, set in onCreateContextMenu and carried across
     * recreation through onSaveInstanceState; -1 before any menu has been opened.
     */
    private int selectedPosition;
    /**
     * Set just before moving to the parent folder; the next loadFolder reads its path to pick
     * focusIndex and then clears it, so it applies to one reload only.
     */
    private File previousDir = null;
    private TextView pathView;
    private TextView countView;
    /**
     * Folder-art bitmap kept only when applyBlurBackground accepted it, so the blur can be
     * reapplied after a track change or a background mode change; loadBackground clears it first.
     */
    private Bitmap background = null;
    /**
     * Saved grid states keyed by a folder's absolute path; created in onCreate before the first
     * loadFolder, since both save and restore dereference it.
     */
    private HashMap<String, Parcelable> scrollStates = null;
    /**
     * Registered in onServiceConnected for scanner start, finish and directory-scan actions; it
     * logs each action it receives.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.log("MSCAN: Scan Listener: action: " + action);
            if (action.equals("android.intent.action.MEDIA_SCANNER_STARTED") || action.equals("com.selneria.jetaudio.jexmediascanner.SCAN_DIR")) {
                return;
            } else if (!action.equals("android.intent.action.MEDIA_SCANNER_FINISHED") || sharedPrefs.getBoolean("RebuildMediaLibrary", false)) {
                if (action.equals("com.selneria.jetaudio.jexmediascanner.SCAN_FINISH")) {
                    return;
                }
                return;
            } else {
                return;
            }
        }
    };
    /**
     * Registered in onServiceConnected for the player's meta, queue and play-state broadcasts.
     * Every broadcast first redraws the visible rows, so highlights for the playing item are
     * recomputed by the adapter.
     */
    private BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JFolderBrowserWnd.this.gridView.invalidateViews();
            String action = intent.getAction();
            AppLog.log("FolderBrowser: TrackListListener: " + action);
            // In displayMode 5 a track change sets paused, which lets the next onPlaybackChange
            // pass its guard even without force or a target row.
            if (JFolderBrowserWnd.this.displayMode == 5 && action.equals("com.selneria.jetaudio.metachanged")) {
                JFolderBrowserWnd.this.paused = true;
            }
            if (action.equals("com.selneria.jetaudio.metachanged")) {
                // A track change refreshes the now-playing state and then, 50 ms later, reapplies
                // the blur with the stored folder bitmap; other broadcasts only refresh the
                // now-playing state.
                JFolderBrowserWnd.this.refreshNowPlaying(true, true);
                JFolderBrowserWnd.this.gridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JFolderBrowserWnd.this.applyBlurBackground(JFolderBrowserWnd.this.gridView, JFolderBrowserWnd.this.layoutStyle, JFolderBrowserWnd.this.background);
                    }
                }, 50L);
                return;
            }
            JFolderBrowserWnd.this.refreshNowPlaying(false, true);
        }
    };
    private int textSize;
    private ImageButton selectButton;
    private int sortChoice = 0;
    private int layoutStyle;
    /**
     * Handles row taps. Ids at or beyond the end of entries are ignored. When
     * listing.hasParentEntry is set, row 0 is the ".." entry and moves to the parent. Other rows
     * below folderCount open that folder, and the rest are tracks, played from the tapped
     * position.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (id < ((long) entries.size())) {
                if (id != 0 || !listing.hasParentEntry) {
                    if (id < ((long) listing.folderCount)) {
                        try {
                            // The adapter's controller is released before the rows are replaced by
                            // another folder's contents.
                            listAdapter.releaseController();
                            // The folder path is canonicalized before loading; an IOException is
                            // printed and the tap then does nothing.
                            File file = listing.entries.get((int) id).file.getCanonicalFile();
                            if (file != null) {
                                // The scroll position of the folder being left is stored under its
                                // path before loadFolder replaces currentDir.
                                saveScrollState();
                                loadFolder(file);
                                // With force set and no target, onPlaybackChange searches the new
                                // rows for the playing track, or else the folder that holds it,
                                // and scrolls to it.
                                onPlaybackChange(true, -1);
                                saveLastPath();
                                return;
                            }
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // The row id goes through unchanged; playTrackAt subtracts folderCount itself
                    // to get the queue index.
                    playTrackAt(id, true, false);
                    return;
                }
                File oldDir = currentDir;
                // previousDir lets loadFolder focus the row of the folder just left once the
                // parent is shown.
                previousDir = currentDir;
                File parentFile = currentDir.getParentFile();
                if (parentFile != null) {
                    // loadFolder returns -1 when the parent can't be shown, and it may have
                    // already moved currentDir by then; loading the old folder again brings
                    // listing, entries and currentDir back in line.
                    if (loadFolder(parentFile) < 0) {
                        loadFolder(oldDir);
                    }
                    saveLastPath();
                }
            }
        }
    };
    /**
     * Reload that MediaObserver schedules 3 s after a media-store change; each loadFolder removes
     * any pending copy, so a refresh queued before a manual reload is dropped.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.log("CONTENT: ContentObserver onChange: initFileList: " + currentDir);
            // Grid cache is cleared before any early return, so it is emptied even when no folder
            // is shown.
            GridLayoutHelper.clearCache();
            if (currentDir == null) {
                return;
            }
            if (!currentDir.exists()) {
                // The folder is gone: fall back to the nearest existing parent, or the music folder
                File parentFile = currentDir.getParentFile();
                // Climbs until an existing directory is found; for example, if
                // /storage/x/Music/Old and its parent Music were both removed, the loop stops at
                // /storage/x.
                while (parentFile != null && !(parentFile.exists() && parentFile.isDirectory())) {
                    parentFile = parentFile.getParentFile();
                }
                if (parentFile != null) {
                    loadFolder(parentFile);
                } else {
                    loadFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
                }
                return;
            }
            // The folder still exists, so its scroll position is kept across the reload.
            saveScrollState();
            loadFolder(currentDir);
        }
    };

    /**
     * Grid mode 0 shows a single-column list; any other mode lets the grid fit as many columns as
     * applyLayout's cell width allows.
     */
    private void initGridView() {
        this.gridView = (GridView) findViewById(R.id.gridView);
        if (AppUtils.getGridMode(this.layoutStyle) == 0) {
            this.gridView.setNumColumns(1);
        } else {
            this.gridView.setNumColumns(GridView.AUTO_FIT);
        }
        this.gridView.setSelector(ResourceUtils.getListSelector());
        this.gridView.setOnItemClickListener(this.itemClickListener);
        // This listener runs on each layout pass until it removes itself. In list mode that is
        // after the first pass. In grid modes it waits until applyLayout returns true, which
        // happens once listAdapter exists and the measured width can be used for the cell size.
        this.gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                JFolderBrowserWnd.this.applyStatusBarLayout(false);
                if (AppUtils.getGridMode(JFolderBrowserWnd.this.layoutStyle) != 0) {
                    if (JFolderBrowserWnd.this.applyLayout(true)) {
                        JFolderBrowserWnd.this.gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        return;
                    }
                    return;
                }
                JFolderBrowserWnd.this.gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // Fast scrolling is set up on the grid through the base class.
        super.setupFastScroll(this.gridView, false);
    }

    /**
     * Wires the title bar and the selection action bar; every button there is handled in onClick.
     */
    private void initTitleBar() {
        View panelTitleBar = findViewById(R.id.panelTitleBar);
        if (panelTitleBar != null) {
            panelTitleBar.setVisibility(View.VISIBLE);
        }
        this.pathView = (TextView) findViewById(R.id.folderName);
        // Ellipsizing at the start keeps the end of a long path, the current folder name, visible.
        this.pathView.setEllipsize(TextUtils.TruncateAt.START);
        this.countView = (TextView) findViewById(R.id.panelCount);
        this.selectButton = (ImageButton) findViewById(R.id.songSelect);
        if (this.selectButton != null) {
            this.selectButton.setVisibility(View.VISIBLE);
            this.selectButton.setOnClickListener(this);
        }
        this.actionBar = findViewById(R.id.fileListActions);
        this.cancelButton = (ImageButton) this.actionBar.findViewById(R.id.clearFileListButton);
        this.cancelButton.setOnClickListener(this);
        this.selectAllButton = (ImageButton) this.actionBar.findViewById(R.id.selectAllButton);
        this.selectAllButton.setOnClickListener(this);
        ((Button) this.actionBar.findViewById(R.id.folderSelectPlayButton)).setOnClickListener(this);
        ((Button) this.actionBar.findViewById(R.id.folderSelectAlbumArtButton)).setOnClickListener(this);
        ((Button) this.actionBar.findViewById(R.id.folderSelectTagEditButton)).setOnClickListener(this);
        // The folder-art view is optional in the layout, so it is only filled when present.
        ImageView folderArt = (ImageView) findViewById(R.id.folderArt);
        if (folderArt != null) {
            folderArt.setImageBitmap(BitmapHelper.getIconBitmap(5));
            folderArt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the canonical path of currentDir under last_path, which onCreate reopens on the next
     * start; commit writes synchronously. A failing canonicalization is printed and nothing is
     * stored.
     */
    private void saveLastPath() {
        if (this.currentDir != null) {
            try {
                sharedPrefs.edit().putString("last_path", this.currentDir.getCanonicalPath()).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Snapshots the grid's scroll state for currentDir, only when FeatureFlags allows state
     * restore. Call it before loadFolder replaces the rows, or the next folder's position would be
     * saved instead.
     */
    private void saveScrollState() {
        if (FeatureFlags.isStateRestoreEnabled() && this.currentDir != null && !TextUtils.isEmpty(this.currentDir.getAbsolutePath())) {
            String current = this.currentDir.getAbsolutePath();
            this.scrollStates.put(current, this.gridView.onSaveInstanceState());
        }
    }

    /**
     * Restores the state saved for currentDir and removes it, so each saved position is applied
     * once. The flag is checked again here, so states left over from an enabled flag are ignored
     * once it is off.
     */
    private void restoreScrollState() {
        if (this.currentDir != null && !TextUtils.isEmpty(this.currentDir.getAbsolutePath())) {
            String current = this.currentDir.getAbsolutePath();
            Parcelable saved = this.scrollStates.get(current);
            if (FeatureFlags.isStateRestoreEnabled() && saved != null) {
                this.gridView.onRestoreInstanceState(saved);
                this.scrollStates.remove(current);
            }
        }
    }

    /**
     * The action bar's visibility is the selection-mode flag. Turning the mode on starts with the
     * buttons disabled (mode 0); turning it off unchecks every row.
     */
    private void toggleSelectionMode() {
        if (this.actionBar.getVisibility() == View.VISIBLE) {
            clearSelection(true);
            return;
        }
        updateActionButtons(0);
        this.listAdapter.setSelectionMode(true);
        setActionBarVisible(true);
    }

    /**
     * Expands checked rows into media ids in the order the adapter returns their indices. Folders
     * add their own songs without subfolders in the current sort, and tracks add their own id. For
     * example, a checked folder of 3 songs and one checked track give 4 ids, the folder's first.
     * Nothing checked returns null.
     */
    private long[] getSelectedTrackIds() {
        try {
            Integer[] indices = this.listAdapter.getSelectableIndices();
            if (indices == null || indices.length <= 0) {
                return null;
            }
            List<Long> longList = new ArrayList<>();
            for (Integer index : indices) {
                BrowserItem item = this.entries.get(index.intValue());
                if (item.isFolder()) {
                    long[] songIds = AppUtils.getSongList(this, new File(item.getPath()), false, this.sortMode, this.sortOrder);
                    // A null song list would throw here; the catch below turns any exception into
                    // a null result for the whole selection.
                    for (long songId : songIds) {
                        longList.add(Long.valueOf(songId));
                    }
                } else {
                    longList.add(Long.valueOf(item.getId()));
                }
            }
            long[] trackIds = new long[longList.size()];
            for (int i = 0; i < longList.size(); i++) {
                trackIds[i] = longList.get(i).longValue();
            }
            return trackIds;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing when the selection yields no ids; otherwise the add-to-playlist chooser gets
     * every expanded id.
     */
    private void addSelectedToPlaylist() {
        long[] ids = getSelectedTrackIds();
        if (ids != null && ids.length > 0) {
            AppUtils.showAddToPlaylist(this, ids, null);
        }
    }

    /**
     * Removes the folder row at selectedPosition after deleteTracks reports nothing was removed. A
     * folder with any children asks first, an empty folder is removed directly, and a track row
     * only reloads. Every outcome ends in a reload of currentDir with its scroll position kept.
     */
    private void deleteEntry() {
        boolean confirmRequired = false;
        String message = null;
        File folder = null;
        if (this.selectedPosition < this.listing.folderCount) {
            folder = this.listing.entries.get(this.selectedPosition).file;
            // list() counts every child, not just songs; a null result, for an unreadable folder,
            // is treated like an empty one and needs no confirmation.
            String[] song = folder.list();
            if (song != null && song.length > 0) {
                confirmRequired = true;
                message = String.format(getString(R.string.remove_folder_warning), new Object[]{folder.getName()});
            }
        }
        if (confirmRequired && folder != null) {
            final File finalFolder = folder;
            new AlertDialog.Builder(this).setTitle(getString(R.string.warning)).setMessage(message).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StorageUtils.removeFolder(JFolderBrowserWnd.this, finalFolder);
                    JFolderBrowserWnd.this.saveScrollState();
                    JFolderBrowserWnd.this.loadFolder(JFolderBrowserWnd.this.currentDir);
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JFolderBrowserWnd.this.saveScrollState();
                    JFolderBrowserWnd.this.loadFolder(JFolderBrowserWnd.this.currentDir);
                }
            }).show();
        } else if (folder != null) {
            StorageUtils.removeFolder(this, folder);
            saveScrollState();
            loadFolder(this.currentDir);
        } else {
            saveScrollState();
            loadFolder(this.currentDir);
        }
    }

    /**
     * Removes every checked folder row, skipping indices at or above folderCount. One non-empty
     * folder in the selection is enough to ask once for all of them, and either answer reloads the
     * folder afterwards.
     */
    private void removeSelectedFolders() {
        // Captured as final so the dialog callback removes exactly the indices checked when the
        // dialog opened.
        final Integer[] selected = this.listAdapter.getSelectableIndices();
        if (selected != null && selected.length > 0) {
            boolean hasNotEmpty = false;
            for (Integer intValue : selected) {
                int value = intValue.intValue();
                if (value < this.listing.folderCount) {
                    String[] arr = this.listing.entries.get(value).file.list();
                    if (arr != null && arr.length > 0) {
                        hasNotEmpty = true;
                        break;
                    }
                }
            }
            if (hasNotEmpty) {
                new AlertDialog.Builder(this).setTitle(getString(R.string.warning)).setMessage(getString(R.string.remove_folder_list_warning)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (Integer intValue : selected) {
                            int value = intValue.intValue();
                            if (value < JFolderBrowserWnd.this.listing.folderCount) {
                                File folder = JFolderBrowserWnd.this.listing.entries.get(value).file;
                                StorageUtils.removeFolder(JFolderBrowserWnd.this, folder);
                            }
                        }
                        JFolderBrowserWnd.this.saveScrollState();
                        JFolderBrowserWnd.this.loadFolder(JFolderBrowserWnd.this.currentDir);
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JFolderBrowserWnd.this.saveScrollState();
                        JFolderBrowserWnd.this.loadFolder(JFolderBrowserWnd.this.currentDir);
                    }
                }).show();
                return;
            }
            for (Integer intValue : selected) {
                int value = intValue.intValue();
                if (value < this.listing.folderCount) {
                    StorageUtils.removeFolder(this, this.listing.entries.get(value).file);
                }
            }
            saveScrollState();
            loadFolder(this.currentDir);
        }
    }

    /**
     * Builds two parallel lists, labels and sort-mode values, so item i of the dialog maps to
     * valueList entry i; for example, the by-date label sits at index 1 and maps to mode 1.
     * Picking an item only changes sortMode in memory. The standard or reverse button then stores
     * mode and order and sorts entries in place.
     */
    private void showSortDialog() {
        clearSelection(true);
        List<CharSequence> entryList = new ArrayList<>();
        List<Integer> valueList = new ArrayList<>();
        entryList.add(getResources().getString(R.string.by_name));
        entryList.add(getResources().getString(R.string.by_date));
        entryList.add(getResources().getString(R.string.by_size));
        entryList.add(getResources().getString(R.string.by_extension));
        valueList.add(Integer.valueOf(2));
        valueList.add(Integer.valueOf(1));
        valueList.add(Integer.valueOf(0));
        valueList.add(Integer.valueOf(3));
        String Title = getString(R.string.TitleTag);
        String Artist = getString(R.string.ArtistTag);
        String Album = getString(R.string.AlbumTag);
        String TrackNum = getString(R.string.TrackNumTag);
        entryList.add(Title);
        entryList.add(Artist + " / " + Title);
        entryList.add(Artist + " / " + Album);
        entryList.add(getResources().getString(R.string.by_duration));
        entryList.add(getResources().getString(R.string.by_date_added));
        valueList.add(Integer.valueOf(10));
        valueList.add(Integer.valueOf(11));
        valueList.add(Integer.valueOf(12));
        valueList.add(Integer.valueOf(14));
        valueList.add(Integer.valueOf(15));
        entryList.add(Artist + " / " + TrackNum);
        entryList.add(TrackNum);
        valueList.add(Integer.valueOf(16));
        valueList.add(Integer.valueOf(17));
        // The radio button starts on the item whose value equals sortMode; an unknown mode leaves
        // index 0, the by-name item, checked.
        this.sortChoice = 0;
        for (int i = 0; i < valueList.size(); i++) {
            if (valueList.get(i).intValue() == this.sortMode) {
                this.sortChoice = i;
            }
        }
        final List<Integer> finalOrderList = valueList;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort_by).setNegativeButton(R.string.reverse_sort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JFolderBrowserWnd.this.sortOrder = 1;
                AppUtils.putIntPref(JFolderBrowserWnd.this, JFolderBrowserWnd.SORT_MODE_KEY, JFolderBrowserWnd.this.sortMode);
                AppUtils.putIntPref(JFolderBrowserWnd.this, JFolderBrowserWnd.SORT_ORDER_KEY, 1);
                // Sorting only reorders entries, never listing.entries. EntryComparator treats
                // folders as equal and places them before tracks, and Collections.sort is stable,
                // so folder rows stay at the top in buildListing order and still match
                // listing.entries.
                Collections.sort(JFolderBrowserWnd.this.entries, new EntryComparator(JFolderBrowserWnd.this.sortMode, 1));
                JFolderBrowserWnd.this.listAdapter.setViewMode(JFolderBrowserWnd.this.sortMode);
                JFolderBrowserWnd.this.listAdapter.notifyDataSetChanged();
            }
        }).setPositiveButton(R.string.standard_sort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JFolderBrowserWnd.this.sortOrder = 0;
                AppUtils.putIntPref(JFolderBrowserWnd.this, JFolderBrowserWnd.SORT_MODE_KEY, JFolderBrowserWnd.this.sortMode);
                AppUtils.putIntPref(JFolderBrowserWnd.this, JFolderBrowserWnd.SORT_ORDER_KEY, 0);
                Collections.sort(JFolderBrowserWnd.this.entries, new EntryComparator(JFolderBrowserWnd.this.sortMode, 0));
                JFolderBrowserWnd.this.listAdapter.setViewMode(JFolderBrowserWnd.this.sortMode);
                JFolderBrowserWnd.this.listAdapter.notifyDataSetChanged();
            }
        }).setSingleChoiceItems(entryList.toArray(new CharSequence[0]), this.sortChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JFolderBrowserWnd.this.sortMode = finalOrderList.get(which).intValue();
            }
        });
        builder.create().show();
    }

    /**
     * Lists the shortcut folders, only when there are at least two; picking one that no longer
     * exists does nothing, and any exception simply leaves the dialog unshown.
     */
    private void showShortcutsDialog() {
        try {
            final String[] dirs = AppUtils.getShortcutFolders(this);
            if (dirs != null && dirs.length > 1) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.shortcuts).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setItems(dirs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File folder = new File(dirs[which]);
                        if (folder.exists()) {
                            JFolderBrowserWnd.this.loadFolder(folder);
                        }
                    }
                });
                adb.create().show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first candidate that exists, is a directory and holds songs directly, as counted
     * by countSongs with recursion off; null when none qualifies.
     */
    private String findValidDirectory(String[] candidates) {
        for (int i = 0; i < candidates.length; i++) {
            File dir = new File(candidates[i]);
            if (dir.exists() && dir.isDirectory() && AppUtils.countSongs(this, dir, false) != 0) {
                return candidates[i];
            }
        }
        return null;
    }

    /**
     * Builds the queue from the track rows only, in displayed order, and starts it at the tapped
     * track. For example, with 3 folder rows and 10 entries the queue has 7 ids, and tapping row 5
     * starts at index 2. An id of -1 from the options menu starts from index -1.
     */
    private void playTrackAt(long id, boolean openPlayer, boolean shuffle) {
        if (this.entries != null && this.entries.size() > 0) {
            int numTracks = this.entries.size() - this.listing.folderCount;
            long[] list = new long[numTracks];
            for (int i = 0; i < numTracks; i++) {
                list[i] = this.entries.get(this.listing.folderCount + i).getId();
            }
            if (shuffle) {
                // Shuffling happens before the start index is applied; the shown callers only ask
                // for shuffle together with id -1.
                SelectionUtils.shuffle(list);
            }
            int trackIndex = (int) id - this.listing.folderCount;
            if (id >= 0 && trackIndex >= 0) {
                AppUtils.playAll(this, list, trackIndex, openPlayer);
            } else {
                AppUtils.playAll(this, list, -1, openPlayer);
            }
        }
    }

    /**
     * Queues a track's own id, or a folder's songs with the given action code. For a folder the
     * songs are counted with and without subfolders. Equal counts mean no songs are below it, so
     * the recursive list is queued at once; otherwise yes queues this folder only and no includes
     * subfolders.
     */
    private void enqueueEntry(BrowserItem entry, final int action) {
        int recursiveLength = 0;
        if (entry.isFolder()) {
            final long[] nonRecursive = AppUtils.getSongList(this, new File(entry.getPath()), false, this.sortMode, this.sortOrder);
            final long[] recursive = AppUtils.getSongList(this, new File(entry.getPath()), true, this.sortMode, this.sortOrder);
            int length = nonRecursive == null ? 0 : nonRecursive.length;
            if (recursive != null) {
                recursiveLength = recursive.length;
            }
            if (length == recursiveLength) {
                AppUtils.enqueue(this, recursive, action);
                return;
            }
            new AlertDialog.Builder(this).setTitle(getString(R.string.choose_folder_mode)).setMessage(getString(R.string.folder_content_selection_mode_desc)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.enqueue(JFolderBrowserWnd.this, nonRecursive, action);
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.enqueue(JFolderBrowserWnd.this, recursive, action);
                }
            }).show();
        } else {
            AppUtils.enqueue(this, new long[]{entry.getId()}, action);
        }
    }

    /**
     * Tries the base blur first; when it declines, the image is drawn through
     * AppUtils.setBackgroundImage with the theme's background color and alpha, and background
     * stays null. A null image falls back to the blur with no bitmap, or to the plain theme color.
     */
    private void applyBackground(Bitmap image) {
        if (image != null) {
            if (!applyBlurBackground(this.gridView, this.layoutStyle, image)) {
                int color = ColorUtils.withAlpha(ResourceUtils.getBackgroundColor(), ResourceUtils.getBackgroundAlpha());
                AppUtils.setBackgroundImage(this, this.gridView, image, 0, 0.4F, ResourceUtils.getBackgroundBlurLevel(), 1, null, color, 0);
                return;
            }
            this.background = image;
        } else if (!applyBlurBackground(this.gridView, this.layoutStyle, null)) {
            this.gridView.setBackgroundColor(ResourceUtils.getBackgroundColor());
        }
    }

    /**
     * Clears the stored bitmap, then loads folder art only when the albumwindow_setbackground_FLAG
     * preference is on (default true). Any failure while loading is treated as no art.
     */
    private void loadBackground(File dir) {
        Bitmap image = null;
        this.background = null;
        if (dir != null && sharedPrefs.getBoolean("albumwindow_setbackground_FLAG", true)) {
            try {
                image = AppUtils.getFolderArt(dir.getCanonicalPath());
            } catch (Exception e) {
                image = null;
            }
        }
        applyBackground(image);
    }

    /**
     * Plays every song of dir, with or without subfolders, from the start of the list without
     * opening the player. An empty or null list shows a toast whose wording depends on recursive.
     */
    private void playFolder(File dir, boolean recursive, int sort, int order, boolean shuffle) {
        long[] files = AppUtils.getSongList(this, dir, recursive, sort, order);
        if (files == null || files.length <= 0) {
            String err;
            if (recursive) {
                err = getResources().getString(R.string.no_files_found_recursive);
            } else {
                err = getResources().getString(R.string.no_files_found_non_recursive);
            }
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
            return;
        }
        if (shuffle) {
            SelectionUtils.shuffle(files);
        }
        AppUtils.playAll(this, files, -1, false);
    }

    /**
     * Ignores negative track ids. Title and artist are converted with the current charset before
     * the web search, and errors from the search are swallowed.
     */
    private void searchWebForTrack(String artist, String title, long trackID) {
        if (trackID < 0) {
            return;
        }
        try {
            AppUtils.searchWeb(this, ArtistNameUtils.convert(title, this.charset), ArtistNameUtils.convert(artist, this.charset));
        } catch (Exception e) {
        }
    }

    /**
     * Passes -1 for the two ids this screen doesn't have; the type comes from the menu item, 3 for
     * item 50 and 2 for item 51.
     */
    private void downloadArtOrInfo(BrowserItem entry, int type) {
        super.downloadAlbumArtWithInfo(entry.getArtist(), entry.getAlbum(), entry.getTitle(), -1L, -1L, entry.getId(), type, null);
    }

    /**
     * Posting through the grid's handler runs the art load 50 ms later, after loadFolder has
     * returned and the new rows are set.
     */
    private void loadBackgroundDelayed(final File folder) {
        this.gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                JFolderBrowserWnd.this.loadBackground(folder);
            }
        }, 50L);
    }

    /**
     * Asks through AppUtils.deleteTracks with a message built from the id count, for example 4 ids
     * give that count in remove_file_multiple_desc. When it finishes, selection mode ends; removed
     * tracks trigger a reload, and otherwise the checked folder rows go through
     * removeSelectedFolders.
     */
    private void confirmDeleteTracks(long[] ids) {
        if (ids != null && ids.length > 0) {
            AppUtils.deleteTracks(this, ids, String.format(getString(R.string.remove_file_multiple_desc), new Object[]{Integer.valueOf(ids.length)}), new AppUtils.TaskListener() {
                @Override
                public void onCancelled() {
                }

                @Override
                public void onFinished(boolean removed) {
                    JFolderBrowserWnd.this.listAdapter.setSelectionMode(false);
                    JFolderBrowserWnd.this.setActionBarVisible(false);
                    if (!removed) {
                        JFolderBrowserWnd.this.removeSelectedFolders();
                        return;
                    }
                    JFolderBrowserWnd.this.saveScrollState();
                    JFolderBrowserWnd.this.loadFolder(JFolderBrowserWnd.this.currentDir);
                }
            });
        }
    }

    /**
     * Shows dir and returns the number of songs found: the sum of folder song counts plus the
     * track rows. For example, two folders with 12 and 5 songs and 3 tracks give 20. It returns -1
     * when dir is unusable, storage is shared, the adapter is missing or the folder can't be
     * listed, and 0 after an exception.
     */
    private int loadFolder(File dir) {
        int trackCount = 0;
        // A pending media-store refresh is dropped because this call rebuilds the rows anyway.
        this.gridView.removeCallbacks(this.refreshRunnable);
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return -1;
        }
        File oldDir = this.currentDir;
        // currentDir changes before the shared-storage check, so a -1 from there leaves it
        // pointing at dir; callers that move up reload the old folder on -1.
        this.currentDir = dir;
        // "shared" is the external storage state while the storage is mounted over USB and not
        // readable by the device.
        if ("shared".equals(Environment.getExternalStorageState())) {
            checkStorageState();
            return -1;
        }
        showLoadingState(true);
        try {
            if (this.listAdapter == null) {
                return -1;
            }
            // Rows are about to be rebuilt, so checked indices from the old rows are cleared and
            // selection mode ends.
            clearSelection(true);
            String displayName;
            FolderListing listings = buildListing(dir);
            if (listings == null) {
                // buildListing returns null when the folder can't be listed; currentDir goes back
                // to the old folder and the old rows stay.
                this.currentDir = oldDir;
                return -1;
            }
            this.listing = listings;
            this.currentDir = dir;
            this.pathView.setText(this.currentDir.getCanonicalPath());
            if (this.titleBarView != null) {
                displayName = this.currentDir.getName();
                // A filesystem root has an empty name, so its canonical path is shown as the title
                // instead.
                if (TextUtils.isEmpty(displayName)) {
                    displayName = this.currentDir.getCanonicalPath();
                }
                setTitleWithStyle(displayName);
            }
            // A new list object is filled; the adapter keeps the old one until setItems below.
            this.entries = new ArrayList<>();
            this.focusIndex = -1;
            String previousPath = null;
            if (this.previousDir != null) {
                // The path of the folder just left is consumed here, so only this reload focuses
                // its row.
                previousPath = this.previousDir.getCanonicalPath();
                this.previousDir = null;
            }
            int folderTrackCount = 0;
            if (this.listing.entries != null) {
                for (int index = 0; index < this.listing.entries.size(); index++) {
                    String dirPath;
                    FolderEntry entry = this.listing.entries.get(index);
                    File file = entry.file;
                    String fileName = file.getName();
                    try {
                        dirPath = file.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        dirPath = null;
                    }
                    // Only folder entries become rows in this loop. The ".." entry carries a count
                    // of -1, so it gets an empty label and adds nothing to folderTrackCount. A
                    // folder with 12 songs gets the x_items label for 12 and adds 12.
                    if (index < this.listing.folderCount) {
                        int fileCount = entry.trackCount;
                        if (fileCount > 0) {
                            folderTrackCount += fileCount;
                        }
                        if (fileCount > 0) {
                            displayName = String.format(getString(R.string.x_items), new Object[]{Integer.valueOf(fileCount)});
                        } else {
                            displayName = "";
                        }
                        BrowserItem item = new BrowserItem(this, fileName, displayName, dirPath, true);
                        item.setTrackCount(fileCount);
                        item.setDirectTrackCount(entry.extra);
                        this.entries.add(item);
                        // Paths are compared ignoring case; a null previousPath never matches,
                        // leaving focusIndex at -1.
                        if (dirPath != null && dirPath.equalsIgnoreCase(previousPath)) {
                            this.focusIndex = index;
                        }
                    }
                }
            }
            // Track rows are appended after the folder rows in the current sort mode and order.
            AppUtils.addFolderSongs(this, this.currentDir, true, this.sortMode, this.sortOrder, this.entries);
            // Only extension mode (3) is sorted again here; the comparator keeps the folder rows
            // first.
            if (this.sortMode == 3) {
                Collections.sort(this.entries, new EntryComparator(this.sortMode, this.sortOrder));
            }
            this.listAdapter.setItems(this.entries);
            this.gridView.setAdapter(this.listAdapter);
            // n counts track rows only, since folder rows take the first folderCount places.
            int n = this.entries.size() - this.listing.folderCount;
            if (n > 0) {
                displayName = String.format(getString(R.string.x_items), new Object[]{Integer.valueOf(n)});
            } else {
                displayName = String.format(getString(R.string.x_items), new Object[]{Integer.valueOf(0)});
            }
            int totalLen = 0;
            // Durations of every row are summed in an int; a total of zero leaves the count label
            // without a duration.
            for (BrowserItem item : this.entries) {
                totalLen += item.getDuration();
            }
            if (totalLen > 0) {
                String dur = TimeFormat.formatTime(totalLen, false);
                // The duration is inserted only when the formatted label starts with '[' and ends
                // with ']'; a label "[7 items]" with duration "12:34" would become "[7 items /
                // 12:34]", any other label stays as it is.
                if (displayName.charAt(0) == '[' && displayName.charAt(displayName.length() - 1) == ']') {
                    displayName = displayName.substring(0, displayName.length() - 1) + " / " + dur + "]";
                }
            }
            this.countView.setText(displayName);
            setSubtitleStyled(displayName);
            loadBackgroundDelayed(this.currentDir);
            // When the folder just left is in the list it is highlighted; the scroll to it happens
            // here only when state restore is off, otherwise the restored position is used.
            if (this.focusIndex >= 0) {
                if (!FeatureFlags.isStateRestoreEnabled()) {
                    onPlaybackChange(false, this.focusIndex);
                }
                this.listAdapter.setSelectedPosition(this.focusIndex);
            }
            restoreScrollState();
            trackCount = folderTrackCount + n;
        } catch (Exception e) {
            AppLog.log("Exception in initFileList(): " + e.toString());
        }
        return trackCount;
    }

    /**
     * Collects the folder rows for parent. A ".." entry comes first when parent has a parent that
     * lists at least one child; subfolders follow, sorted by FileOrderComparator. Files are not
     * added here. The method returns null only when parent itself can't be listed.
     */
    private FolderListing buildListing(File parent) {
        FolderListing folderListing = new FolderListing();
        folderListing.entries = new ArrayList<>();
        File priorDir = parent.getParentFile();
        if (priorDir != null) {
            File[] files = priorDir.listFiles();
            if (files != null && files.length > 0) {
                // The ".." entry is built as parent/.. and canonicalized when tapped; its count of
                // -1 marks it as carrying no songs.
                folderListing.entries.add(new FolderEntry(new File(parent, ".."), -1, 0));
                folderListing.hasParentEntry = true;
                folderListing.folderCount++;
            }
        }
        File[] fileArr = parent.listFiles();
        if (fileArr == null) {
            return null;
        }
        String name;
        int i;
        if (fileArr.length > 0) {
            // Folder order comes from this name sort, not from sortMode; EntryComparator later
            // leaves folder rows in this order.
            Arrays.sort(fileArr, new FileOrderComparator());
            // Song counts are looked up only when listing a storage root; folders without songs are then left out
            boolean countTracks = SelectionUtils.indexOf(StorageUtils.getStorageRoots(this), parent.getAbsolutePath()) >= 0;
            for (i = 0; i < fileArr.length; i++) {
                if (fileArr[i].isDirectory()) {
                    name = fileArr[i].getName();
                    // Hidden folders (leading dot) and two named system folders are skipped,
                    // compared ignoring case.
                    if (!(name.startsWith(".") || name.equalsIgnoreCase("lost.dir") || name.equalsIgnoreCase("BackupPlus"))) {
                        if (countTracks) {
                            AppUtils.FolderStats stats = AppUtils.getFolderStats(this, fileArr[i], false);
                            // At a storage root, folders with no songs are left out; elsewhere
                            // every visible subfolder is listed with a count of 0.
                            if (stats.trackCount > 0) {
                                FolderEntry folderEntry = new FolderEntry(fileArr[i], stats.trackCount, stats.directTrackCount);
                                folderListing.folderCount++;
                                folderListing.entries.add(folderEntry);
                            }
                        } else {
                            FolderEntry folderEntry = new FolderEntry(fileArr[i], 0, 0);
                            folderListing.folderCount++;
                            folderListing.entries.add(folderEntry);
                        }
                    }
                }
            }
        }
        return folderListing;
    }

    /**
     * Sizes rows for the current layout and returns false only when there is no adapter. In grid
     * modes the cell width is computed from the grid width minus padding on both sides. In list
     * mode a thumbnail size is chosen from the layout style and text size.
     */
    private boolean applyLayout(boolean firstPass) {
        if (this.listAdapter == null) {
            return false;
        }
        if (AppUtils.getGridMode(this.layoutStyle) != 0) {
            GridLayoutHelper helper = this.listAdapter.getThumbnailLoader();
            int spacing = helper.spacing;
            int margin = 0;
            // With the margin preference off, spacing and margin are both 0 and cells use the full
            // width; with it on, a width of 1080 with spacing 8 and margin 16 leaves 1080 - 48 =
            // 1032.
            if (!sharedPrefs.getBoolean("layout_style_grid_margin", false)) {
                spacing = 0;
            } else {
                margin = helper.margin;
            }
            int cellSize = helper.computeColumnWidth(this.gridView.getWidth() - ((spacing + margin) * 2), spacing);
            // Padding and spacing are only touched when the cell size actually changes, so
            // repeated layout passes at the same width do no work.
            if (cellSize != this.listAdapter.getThumbnailSize()) {
                this.listAdapter.setThumbnailSize(cellSize);
                this.gridView.setColumnWidth(cellSize);
                this.gridView.setPadding(spacing + margin, spacing + margin, spacing + margin, margin + spacing);
                this.gridView.setHorizontalSpacing(spacing);
                if (AppUtils.getGridMode(this.layoutStyle) == 2) {
                    // Grid mode 2 gets extra vertical room of half the helper's spacing; with
                    // spacing 8 the vertical spacing is 12.
                    this.gridView.setVerticalSpacing(spacing + helper.spacing / 2);
                } else {
                    this.gridView.setVerticalSpacing(spacing);
                }
            }
        } else {
            int runtimeLayoutStyle = this.layoutStyle;
            // A text size of 2 or more with list style 0 is shown as style 1, so larger text gets
            // medium thumbnails without changing the stored style.
            if (this.textSize >= 2 && this.layoutStyle < 1) {
                runtimeLayoutStyle = 1;
            }
            switch (runtimeLayoutStyle) {
                case 1:
                    this.listAdapter.setThumbnailSize(getResources().getDimensionPixelSize(R.dimen.image_size_stretched_medium));
                    break;
                case 2:
                    this.listAdapter.setThumbnailSize(getResources().getDimensionPixelSize(R.dimen.image_size_stretched_large));
                    break;
                default:
                    this.listAdapter.setThumbnailSize(0);
                    break;
            }
            this.listAdapter.setTextSizes(this.textSize);
            // firstPass is true on the first layout pass. A style or text-size change passes false
            // so any grid padding and spacing left over are cleared.
            if (!firstPass) {
                this.gridView.setPadding(0, 0, 0, 0);
                this.gridView.setHorizontalSpacing(0);
                this.gridView.setVerticalSpacing(0);
            }
        }
        return true;
    }

    /**
     * Always ends selection mode and hides the action bar; with deselectAll it also unchecks every
     * row and resets the select-all button. With no adapter only the bar is hidden.
     */
    private void clearSelection(boolean deselectAll) {
        if (this.listAdapter != null) {
            if (deselectAll) {
                this.listAdapter.setAllChecked(false);
                this.selectAllButton.setSelected(false);
            }
            this.listAdapter.setSelectionMode(false);
        }
        setActionBarVisible(false);
    }

    /**
     * Only a change of visibility does anything; hiding plays a fade-out, and any exception, such
     * as a missing action bar, is ignored.
     */
    private void setActionBarVisible(boolean visible) {
        try {
            if (visible && this.actionBar.getVisibility() != View.VISIBLE) {
                this.actionBar.setVisibility(View.VISIBLE);
            } else if (!visible && this.actionBar.getVisibility() == View.VISIBLE) {
                this.actionBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                this.actionBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the expanded selection from its start without opening the player; nothing happens when
     * no ids result.
     */
    private void playSelected(boolean shuffle) {
        long[] ids = getSelectedTrackIds();
        if (ids != null && ids.length > 0) {
            AppUtils.playAll(this, ids, -1, false);
        }
    }

    /**
     * Reacts to app-wide setting broadcasts after the base class. The layout style arrives under
     * the orientation-specific key from getSettingsKey, and text size under layout_textsize. Each
     * value that is present triggers a relayout and an adapter re-attach.
     */
    @Override
    protected void onBroadcastCommand(String action, Intent data) {
        super.onBroadcastCommand(action, data);
        if (action.equalsIgnoreCase("CharacterSetChange")) {
            this.listAdapter.setCharsetName(this.charset);
            this.listAdapter.notifyDataSetChanged();
        } else if (action.equalsIgnoreCase("LayoutStyleChange")) {
            int layoutValue = data.getIntExtra(getSettingsKey(), -1);
            if (layoutValue >= 0) {
                this.layoutStyle = layoutValue;
                this.listAdapter.setListType(this.layoutStyle);
                applyLayout(false);
                if (AppUtils.getGridMode(this.layoutStyle) == 0) {
                    this.gridView.setNumColumns(1);
                } else {
                    this.gridView.setNumColumns(GridView.AUTO_FIT);
                }
                // Detaching and re-attaching the adapter makes the grid rebuild every row view
                // with the new style.
                this.gridView.setAdapter(null);
                this.gridView.setAdapter(this.listAdapter);
            }
            int textValue = data.getIntExtra("layout_textsize", -1);
            if (textValue >= 0) {
                this.textSize = textValue;
                applyLayout(false);
                this.gridView.setAdapter(null);
                this.gridView.setAdapter(this.listAdapter);
            }
        } else if (action.equalsIgnoreCase("ShowAlbumart")) {
            if (data.hasExtra("ShowAlbumartOnFolderTab")) {
                this.listAdapter.setShowThumbnails(data.getBooleanExtra("ShowAlbumartOnFolderTab", true));
                GridLayoutHelper.clearCache();
            }
        } else if (action.equalsIgnoreCase("TagChanged")) {
            this.listAdapter.notifyDataSetChanged();
        } else if (action.equalsIgnoreCase("BackgroundFlagChange")) {
            loadBackground(this.currentDir);
        }
    }

    /**
     * Scrolls to the playing item. It runs only when paused, force or a target row is set and the
     * service, entries and listing all exist. Without a target, track rows are searched for the
     * service's audio id, and then folder rows for the playing file's parent directory. paused is
     * cleared in every case.
     */
    @Override
    protected void onPlaybackChange(boolean force, int targetIndex) {
        if ((this.paused || force || targetIndex >= 0) && this.playbackService != null && this.entries != null && this.listing != null) {
            int pos = targetIndex;
            if (pos < 0) {
                // Find the playing track, or else the folder that holds it
                try {
                    long mediaID = this.playbackService.getAudioId();
                    String playingPath = this.playbackService.getPath();
                    // A null or empty playing path is kept as is and skips the folder search
                    // below.
                    String playingDir = (playingPath == null || playingPath.isEmpty()) ? playingPath : new File(playingPath).getParent();
                    if (mediaID >= 0) {
                        for (int i = this.listing.folderCount; i < this.entries.size(); i++) {
                            if (this.entries.get(i).getId() == mediaID) {
                                pos = i;
                                break;
                            }
                        }
                    }
                    if (pos < 0 && playingDir != null && !playingDir.isEmpty()) {
                        for (int i = 0; i < this.listing.folderCount; i++) {
                            if (playingDir.equalsIgnoreCase(this.entries.get(i).getPath())) {
                                pos = i;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    pos = -1;
                }
            }
            if (pos >= 0) {
                this.gridView.setAdapter(this.listAdapter);
                // The match is kept two rows below the top; row 7 scrolls to 5, and rows 0 to 2
                // scroll to 0.
                this.gridView.setSelection(Math.max(pos - 2, 0));
                this.autoPlayDone = true;
            }
        }
        this.paused = false;
    }

    /**
     * Searches by the artist, album or title of the row at pos for context items 34, 35 and 36;
     * other ids do nothing.
     */
    void searchByColumn(int pos, int itemId) {
        BrowserItem entry = this.entries.get(pos);
        String artist = entry.getArtist();
        String album = entry.getAlbum();
        String title = entry.getTitle();
        switch (itemId) {
            case 34:
                searchArtist(artist);
                return;
            case 35:
                searchAlbum(album);
                return;
            case 36:
                searchByTitle(title);
                return;
            default:
                return;
        }
    }

    /**
     * Mode 0 disables the three selection buttons, mode 1 enables them, and any other mode enables
     * them only while at least one row is checked.
     */
    public void updateActionButtons(int mode) {
        boolean enabled = true;
        if (mode == 0) {
            enabled = false;
        } else if (mode != 1) {
            enabled = this.listAdapter.countSelected() > 0;
        }
        ((Button) this.actionBar.findViewById(R.id.folderSelectPlayButton)).setEnabled(enabled);
        ((Button) this.actionBar.findViewById(R.id.folderSelectAlbumArtButton)).setEnabled(enabled);
        ((Button) this.actionBar.findViewById(R.id.folderSelectTagEditButton)).setEnabled(enabled);
    }

    @Override
    protected void onBackgroundModeChange() {
        super.onBackgroundModeChange();
        // The stored bitmap, possibly null, goes through applyBackground again under the new mode.
        applyBackground(this.background);
    }

    @Override
    protected void onRefreshHook() {
        // A base-class refresh reloads the current folder at its saved scroll position.
        saveScrollState();
        loadFolder(this.currentDir);
    }

    @Override
    protected String getSettingsKey() {
        // Landscape uses the key with "2" appended, so each orientation keeps its own layout
        // style, and broadcasts carry the style under the key for the current orientation.
        String key = "layout_style_preferences_folder";
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return key + "2";
        }
        return key;
    }

    /**
     * Result 1030 adds the adapter's selected ids to the playlist whose id is the last path
     * segment of the returned URI, so a URI ending in /42 targets playlist 42. Result 4, from
     * CreatePlaylist started by context item 4, adds the row at selectedPosition instead. Any
     * failure, such as a non-numeric segment, is silently ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1030:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        if (uri != null) {
                            long[] ids = this.listAdapter.getSelectedIds();
                            if (ids != null && ids.length > 0) {
                                AppUtils.addToPlaylist(this, ids, Long.valueOf(uri.getLastPathSegment()).longValue());
                                return;
                            }
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        final Uri uri = data.getData();
                        // selectedPosition is range-checked because the rows may have been rebuilt
                        // while the playlist screen was open.
                        if (uri != null && this.selectedPosition >= 0 && this.selectedPosition < this.entries.size()) {
                            BrowserItem entry = this.entries.get(this.selectedPosition);
                            if (entry.isFolder()) {
                                final long[] nonRecursive = AppUtils.getSongList(this, new File(entry.getPath()), false, this.sortMode, this.sortOrder);
                                final long[] recursive = AppUtils.getSongList(this, new File(entry.getPath()), true, this.sortMode, this.sortOrder);
                                int firstLength = nonRecursive == null ? 0 : nonRecursive.length;
                                int recursiveLength = recursive == null ? 0 : recursive.length;
                                // Equal counts mean the folder has no songs in subfolders, so no
                                // question is needed; otherwise yes adds this folder only and no
                                // includes subfolders.
                                if (firstLength == recursiveLength) {
                                    AppUtils.addToPlaylist(this, recursive, Long.valueOf(uri.getLastPathSegment()).longValue());
                                    return;
                                }
                                new AlertDialog.Builder(this).setTitle(getString(R.string.choose_folder_mode)).setMessage(getString(R.string.folder_content_selection_mode_desc)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.addToPlaylist(JFolderBrowserWnd.this, nonRecursive, Long.valueOf(uri.getLastPathSegment()).longValue());
                                    }
                                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.addToPlaylist(JFolderBrowserWnd.this, recursive, Long.valueOf(uri.getLastPathSegment()).longValue());
                                    }
                                }).show();
                                return;
                            }
                            AppUtils.addToPlaylist(this, new long[]{entry.getId()}, Long.valueOf(uri.getLastPathSegment()).longValue());
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Back first goes to flipViewer; only when that returns false does it end selection mode or,
     * outside it, move up one folder. At a folder with no parent the base back handling runs; with
     * no current folder nothing happens.
     */
    @Override
    public void onBackPressed() {
        if (!flipViewer(false)) {
            File oldDir;
            if (this.actionBar.getVisibility() == View.VISIBLE) {
                clearSelection(true);
            } else {
                this.listAdapter.releaseController();
                if (this.currentDir != null) {
                    oldDir = this.currentDir;
                    this.previousDir = this.currentDir;
                    File dir = this.currentDir.getParentFile();
                    if (dir != null) {
                        // A parent that can't be shown falls back to the folder just left, as in
                        // the ".." tap.
                        if (loadFolder(dir) < 0) {
                            loadFolder(oldDir);
                        }
                        saveLastPath();
                        return;
                    }
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearFileListButton:
                clearSelection(true);
                return;
            case R.id.selectAllButton:
                // The select-all button's selected state decides the direction, so pressing it
                // toggles between all checked and none.
                if (!this.selectAllButton.isSelected()) {
                    this.listAdapter.setAllChecked(true);
                    this.selectAllButton.setSelected(true);
                    return;
                }
                this.listAdapter.setAllChecked(false);
                this.selectAllButton.setSelected(false);
                return;
            case R.id.folderSelectPlayButton:
                playSelected(false);
                return;
            case R.id.folderSelectAlbumArtButton:
                addSelectedToPlaylist();
                return;
            case R.id.folderSelectTagEditButton: {
                final long[] ids = getSelectedTrackIds();
                if (ids != null && ids.length > 0) {
                    // In the choice dialog, option 0 deletes the selected tracks and any other
                    // option opens the tag editor for them.
                    showChoiceDialog(false, new ChoiceCallback() {
                        @Override
                        public void onChoice(DialogInterface dialog, int which) {
                            if (which == 0) {
                                JFolderBrowserWnd.this.confirmDeleteTracks(ids);
                            } else if (ids != null && ids.length > 0) {
                                JFolderBrowserWnd.this.editTagsForIds(ids);
                            }
                        }
                    });
                    return;
                }
                return;
            }
            case R.id.songSelect:
                toggleSelectionMode();
                return;
            default:
                return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the tab strip is rebuilt for the new configuration; the rows are not reloaded here.
        setupTabs(R.id.foldertab);
    }

    /**
     * Runs the base handler first. Item 37 re-locates the playing item. Every other item needs a
     * valid selectedPosition from onCreateContextMenu and returns false when it is out of range.
     * Most handled items return true, including those that break out of the switch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (super.onContextItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == 37) {
            onPlaybackChange(true, -1);
            return true;
        } else if (this.selectedPosition < 0 || this.selectedPosition >= this.entries.size()) {
            return false;
        } else {
            final BrowserItem selectedEntry = this.entries.get(this.selectedPosition);
            switch (item.getItemId()) {
                case 2:
                    editTagsForIds(new long[]{this.entries.get(this.selectedPosition).getId()});
                    return true;
                case 3: {
                    // The target playlist id travels in the menu item's intent under "playlist", 0
                    // when absent.
                    final long playlist = item.getIntent().getLongExtra("playlist", 0L);
                    if (selectedEntry.isFolder()) {
                        // For a folder row the index also points into listing.entries, since
                        // folder rows come first in both lists.
                        final long[] nonRecursive = AppUtils.getSongList(this, this.listing.entries.get(this.selectedPosition).file, false, this.sortMode, this.sortOrder);
                        final long[] recursive = AppUtils.getSongList(this, this.listing.entries.get(this.selectedPosition).file, true, this.sortMode, this.sortOrder);
                        int listLength = nonRecursive == null ? 0 : nonRecursive.length;
                        int allLength = recursive == null ? 0 : recursive.length;
                        if (listLength == allLength) {
                            AppUtils.addToPlaylist(this, recursive, playlist);
                        } else {
                            new AlertDialog.Builder(this).setTitle(getString(R.string.choose_folder_mode)).setMessage(getString(R.string.folder_content_selection_mode_desc)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.addToPlaylist(JFolderBrowserWnd.this, nonRecursive, playlist);
                                }
                            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.addToPlaylist(JFolderBrowserWnd.this, recursive, playlist);
                                }
                            }).show();
                        }
                    } else {
                        AppUtils.addToPlaylist(this, new long[]{selectedEntry.getId()}, playlist);
                    }
                    return true;
                }
                case 4: {
                    Intent i = new Intent();
                    i.setClass(this, CreatePlaylist.class);
                    // The new playlist's URI comes back in onActivityResult under request code 4,
                    // where the same row is added.
                    startActivityForResult(i, 4);
                    return true;
                }
                case 5: {
                    long[] list = new long[]{selectedEntry.getId()};
                    if (list == null || list.length <= 0) {
                        Toast.makeText(this, String.format(getResources().getString(R.string.play_selection), new Object[]{selectedEntry.getName()}), Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.playAll(this, list, 0, false);
                    }
                    return true;
                }
                // A folder offers its own songs without subfolders, a track only itself. When
                // deleteTracks reports nothing was removed, deleteEntry handles the folder row
                // itself; an empty song list skips deletion entirely.
                case 10: {
                    long[] selected;
                    String mesg;
                    if (selectedEntry.isFolder()) {
                        selected = AppUtils.getSongList(this, new File(selectedEntry.getPath()), false, this.sortMode, this.sortOrder);
                        mesg = String.format(getString(R.string.remove_folder_desc), new Object[]{selectedEntry.getName()});
                    } else {
                        selected = new long[]{selectedEntry.getId()};
                        mesg = String.format(getString(R.string.remove_file_desc), new Object[]{selectedEntry.getName()});
                    }
                    if (selected != null && selected.length > 0) {
                        AppUtils.deleteTracks(this, selected, mesg, new AppUtils.TaskListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onFinished(boolean removed) {
                                if (removed) {
                                    JFolderBrowserWnd.this.saveScrollState();
                                    JFolderBrowserWnd.this.loadFolder(JFolderBrowserWnd.this.currentDir);
                                } else {
                                    JFolderBrowserWnd.this.deleteEntry();
                                }
                            }
                        });
                    }
                    return true;
                }
                case 17:
                    // Favorites are set with the id narrowed to int; a false result shows the
                    // error toast.
                    if (!AppUtils.setFavorite(this, (int) selectedEntry.getId(), 1)) {
                        Toast.makeText(this, R.string.error_fav, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.added_fav_sucessfully, Toast.LENGTH_LONG).show();
                    }
                    return true;
                case 18:
                    if (!AppUtils.setFavorite(this, (int) selectedEntry.getId(), 0)) {
                        Toast.makeText(this, R.string.error_unfav, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.removed_fav_sucessfully, Toast.LENGTH_LONG).show();
                    }
                    return true;
                case 20: {
                    // getSearchTerms returns two search strings for title and artist, used in this
                    // order by the web search.
                    String[] metaStrings = AppUtils.getSearchTerms(this, selectedEntry.getTitle(), selectedEntry.getArtist(), this.charset);
                    AppUtils.searchWeb(this, metaStrings[0], metaStrings[1]);
                    return true;
                }
                case 21:
                    // Only ids above 0 start the info download; otherwise the switch breaks and
                    // the item still counts as handled.
                    if (selectedEntry.getId() > 0L) {
                        String[] metaStrings = AppUtils.getSearchTerms(this, selectedEntry.getTitle(), selectedEntry.getArtist(), this.charset);
                        new InfoDownloadTask(this, false, metaStrings[0], metaStrings[1], selectedEntry.getId(), selectedEntry.getAlbumId()).start(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        return true;
                    }
                    break;
                case 22: {
                    String[] metaStrings = AppUtils.getSearchTerms(this, selectedEntry.getTitle(), selectedEntry.getArtist(), this.charset);
                    AppUtils.searchLyrics(this, metaStrings[0], metaStrings[1], selectedEntry.getPath(), true);
                    return true;
                }
                case 23: {
                    String[] metaStrings = AppUtils.getSearchTerms(this, selectedEntry.getTitle(), selectedEntry.getArtist(), this.charset);
                    new InfoDownloadTask(this, true, metaStrings[0], metaStrings[1], selectedEntry.getId(), selectedEntry.getAlbumId()).start(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    return true;
                }
                case 27:
                    // Details open the tag editor for tracks only; for a folder the switch breaks
                    // and the item still counts as handled.
                    if (!selectedEntry.isFolder()) {
                        editTagsForIds(new long[]{selectedEntry.getId()});
                        return true;
                    }
                    break;
                case 28:
                    enqueueEntry(selectedEntry, 3);
                    return true;
                case 34:
                case 35:
                case 36:
                    searchByColumn(this.selectedPosition, item.getItemId());
                    return true;
                case 50:
                    downloadArtOrInfo(selectedEntry, 3);
                    return true;
                case 51:
                    downloadArtOrInfo(selectedEntry, 2);
                    return true;
                case 52:
                    downloadLyrics(selectedEntry.getId(), selectedEntry.getPath());
                    return true;
                case 58:
                    enqueueEntry(selectedEntry, 2);
                    return true;
                case 59:
                    searchWebForTrack(selectedEntry.getArtist(), selectedEntry.getTitle(), selectedEntry.getId());
                    return true;
                case 60:
                    // Items 60, 100 and 101 play the row's folder: shuffled without subfolders, in
                    // order without subfolders, and in order with subfolders.
                    playFolder(new File(selectedEntry.getPath()), false, this.sortMode, this.sortOrder, true);
                    return true;
                case 100:
                    playFolder(new File(selectedEntry.getPath()), false, this.sortMode, this.sortOrder, false);
                    return true;
                case 101:
                    playFolder(new File(selectedEntry.getPath()), true, this.sortMode, this.sortOrder, false);
                    return true;
                default:
                    return false;
            }
            return true;
        }
    }

    public void onContextMenuClosed(Menu menu) {
    }

    /**
     * Order matters here: listAdapter must exist before initGridView and before any loadFolder,
     * and scrollStates must exist before the first reload. The start folder is last_path if set,
     * else the first music folder with songs, else the first storage root with songs, else the
     * external storage root.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("FolderBrowser : onCreate()\n");
        this.serviceBinding = AppUtils.bindToService(this, this);
        this.scrollStates = new HashMap<>();
        if (savedInstanceState != null) {
            this.selectedPosition = savedInstanceState.getInt("selected_position", -1);
        } else {
            this.selectedPosition = -1;
        }
        // Layout style, text size and theme are stored as strings and parsed; a non-numeric value
        // would throw NumberFormatException.
        this.layoutStyle = Integer.valueOf(sharedPrefs.getString(getSettingsKey(), "0")).intValue();
        this.textSize = Integer.valueOf(sharedPrefs.getString("layout_textsize", "0")).intValue();
        ResourceUtils.applyTheme(this, this, Integer.valueOf(sharedPrefs.getString("layout_theme_preferences", "0")).intValue(), this.layoutStyle);
        this.listAdapter = new ItemListAdapter(this, this, this.layoutStyle);
        setContentView(R.layout.foldertab2);
        ResourceUtils.applyWindowStyle(this);
        setupTabs(R.id.foldertab);
        initGridView();
        initTitleBar();
        this.sortMode = sharedPrefs.getInt(SORT_MODE_KEY, 2);
        this.sortOrder = sharedPrefs.getInt(SORT_ORDER_KEY, 0);
        showTitleRes(R.string.folder_list);
        setSubtitleStyled("");
        // Grid modes wait for the layout listener because their cell width needs the measured grid
        // width.
        if (AppUtils.getGridMode(this.layoutStyle) == 0) {
            applyLayout(true);
        }
        this.listAdapter.setCharsetName(this.charset);
        this.listAdapter.setShowThumbnails(sharedPrefs.getBoolean("ShowAlbumartOnFolderTab", true));
        this.listAdapter.setViewMode(this.sortMode);
        registerForContextMenu(this.gridView);
        initUi(3, false);
        setupSearchBar(false);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String lastPath = sharedPrefs.getString("last_path", null);
        if (lastPath == null || lastPath.isEmpty()) {
            lastPath = findValidDirectory(StorageUtils.getMusicFolders(this));
            if (lastPath == null) {
                lastPath = findValidDirectory(StorageUtils.getStorageRoots(this));
            }
            if (lastPath == null) {
                lastPath = root;
            }
        }
        File dir = new File(lastPath);
        // Climbs to the nearest existing directory, so a removed /sdcard/Music/Old opens
        // /sdcard/Music.
        while (!dir.exists() || !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        loadFolder(dir);
        // The media-store observer starts only after the first folder is loaded.
        this.mediaObserver = new MediaObserver(new Handler());
        this.mediaObserver.registerObserver(this);
    }

    /**
     * Builds the row menu unless the base class flags a menu as already active, and records the
     * row in selectedPosition for onContextItemSelected. A row whose path is "/" gets no items.
     * Tracks get the play item 5; folders get 100 and 60. Items after remove apply to tracks only.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!this.contextMenuActive) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            this.selectedPosition = info.position;
            BrowserItem entry = this.entries.get(info.position);
            String name = entry.getPath();
            if (!entry.getPath().contentEquals("/")) {
                boolean isFolder = entry.isFolder();
                if (!isFolder) {
                    menu.add(0, 5, 0, R.string.play_now);
                } else {
                    menu.add(0, 100, 0, R.string.play_now);
                    menu.add(0, 60, 0, R.string.play_shuffle);
                }
                menu.add(0, 58, 0, R.string.open_with);
                menu.add(0, 28, 0, R.string.set_as);
                AppUtils.addPlaylistMenu(this, menu.addSubMenu(0, 1, 0, R.string.add_to_playlist), true);
                // Remove is shown for every row but enabled only when StorageUtils reports the
                // path as removable.
                menu.add(0, 10, 0, R.string.remove_list).setEnabled(StorageUtils.isRemovable(name));
                if (!isFolder) {
                    menu.add(0, 51, 0, R.string.search_online);
                    if (FeatureFlags.isArtworkDownloadEnabled(this)) {
                        menu.add(0, 50, 0, R.string.donwload_albumart);
                    }
                    menu.add(0, 52, 0, R.string.download_single_lyris).setEnabled(MediaFileUtils.isLyricsSupported(name));
                    if (!FeatureFlags.isFreeVersion() && !FeatureFlags.isRestrictedVersion()) {
                        SubMenu offlineMenu = menu.addSubMenu(0, 19, 0, R.string.offline_saving);
                        offlineMenu.setHeaderTitle(getResources().getString(R.string.bookmarks_define));
                        AppUtils.addBookmarkMenu(this, offlineMenu);
                    }
                    SubMenu searchMenu = menu.addSubMenu(0, 15, 0, R.string.search);
                    searchMenu.setHeaderTitle(getResources().getString(R.string.searchable_column));
                    AppUtils.addSearchMenu(this, searchMenu, true);
                    // Rows whose source contains that marker string get no tag item; the others
                    // get edit or view depending on isTagEditable.
                    if (!entry.getSource().contains("jExMediaAudioFiles")) {
                        if (AppUtils.isTagEditable(this, entry.getId())) {
                            menu.add(0, 2, 0, R.string.edit_track_info_title);
                        } else {
                            menu.add(0, 2, 0, R.string.show_tags_title);
                        }
                    }
                    if (AppUtils.isFavorite(this, entry.getId())) {
                        menu.add(0, 18, 0, R.string.remove_fav);
                    } else {
                        menu.add(0, 17, 0, R.string.set_fav);
                    }
                    menu.add(0, 27, 0, R.string.details);
                }
                menu.setHeaderTitle(entry.getName());
            }
        }
    }

    /**
     * Base items are added before and after this screen's items; ids 60, 61, 33 and 62 are handled
     * in onOptionsItemSelected, and 32 appears only without a custom action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        addMenuItems(menu, true);
        if (!isActionBarCustom()) {
            menu.add(0, 32, 0, R.string.choose_theme).setIcon(R.drawable.ic_menu_select);
        }
        menu.add(0, 61, 0, R.string.play_all).setIcon(R.drawable.ic_menu_play_all);
        menu.add(0, 60, 0, R.string.shuffle_all).setIcon(R.drawable.ic_menu_shuffle);
        menu.add(0, 33, 0, R.string.menu_sortby).setIcon(R.drawable.ic_menu_sort);
        menu.add(0, 62, 0, R.string.shortcuts);
        addMenuItems(menu, false);
        return true;
    }

    @Override
    protected void onDestroy() {
        AppLog.log("FolderBrowser : onDestroy");
        // Receivers go first, then the selection and adapter. The pending refresh is removed
        // before the observer is unregistered, so no reload runs after destruction.
        AppLog.unregisterReceiverSafely(this, this.trackReceiver);
        AppLog.unregisterReceiverSafely(this, this.scanReceiver);
        clearSelection(true);
        this.playbackService = null;
        this.listAdapter.release();
        if (this.mediaObserver != null) {
            if (this.gridView != null) {
                this.gridView.removeCallbacks(this.refreshRunnable);
            }
            this.mediaObserver.unregisterObserver(this);
        }
        super.onDestroy();
    }

    /**
     * Either selection id toggles selection mode. 60 and 61 play every track row of the folder
     * from the start, shuffled or in order, without opening the player. Unhandled ids go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnval = true;
        switch (item.getItemId()) {
            case 32:
            case 2131755647:
                toggleSelectionMode();
                break;
            case 33:
                showSortDialog();
                break;
            case 60:
                playTrackAt(-1L, false, true);
                break;
            case 61:
                playTrackAt(-1L, false, false);
                break;
            case 62:
                showShortcutsDialog();
                break;
            default:
                returnval = false;
                break;
        }
        return returnval ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AppLog.log("FolderBrowser : onPause()\n");
        super.onPause();
        // The current folder is stored on each pause, so the next start reopens it.
        saveLastPath();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While storage is shared the base check runs and nothing else is refreshed.
        if ("shared".equals(Environment.getExternalStorageState())) {
            checkStorageState();
            return;
        }
        showLoadingState(true);
        this.listAdapter.setShowThumbnails(sharedPrefs.getBoolean("ShowAlbumartOnFolderTab", true));
        // Without force or a target, the playing item is located only if paused was set by a track
        // change.
        onPlaybackChange(false, -1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the context-menu row is saved; onCreate reads it back, with -1 as the default.
        outState.putInt("selected_position", this.selectedPosition);
    }

    /**
     * The receivers are registered only after the playback service connects, so broadcasts
     * arriving before that are not seen.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        IntentFilter f = new IntentFilter();
        f.addAction("com.selneria.jetaudio.metachanged");
        f.addAction("com.selneria.jetaudio.queuechanged");
        f.addAction("com.selneria.jetaudio.playstatechanged");
        registerReceiver(this.trackReceiver, f);
        IntentFilter sf = new IntentFilter();
        sf.addAction("android.intent.action.MEDIA_SCANNER_STARTED");
        sf.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        sf.addAction("com.selneria.jetaudio.jexmediascanner.SCAN_DIR");
        sf.addAction("com.selneria.jetaudio.jexmediascanner.SCAN_FINISH");
        // With a data scheme set, the filter only matches intents whose data is a file URI, so
        // scanner broadcasts without such data are not delivered.
        sf.addDataScheme("file");
        registerReceiver(this.scanReceiver, sf);
        if (this.playbackService != null) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.log("FolderBrowser : onStart()\n");
    }

    @Override
    protected void onStop() {
        AppLog.log("FolderBrowser : onStop()\n");
        super.onStop();
        // Leaving the screen always ends selection mode and unchecks every row.
        clearSelection(true);
    }

    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

    @Override
    protected void applyBackgroundColors() {
        super.applyBackgroundColors();
        // The selector comes from theme resources, so it is set again when colors change.
        this.gridView.setSelector(ResourceUtils.getListSelector());
    }

    /**
     * Orders files whose media type is -1 before all others and sorts each group by name, ignoring
     * case; buildListing keeps only directories from the sorted result.
     */
    class FileOrderComparator implements Comparator {
        private FileOrderComparator() {
        }

        public int compareFiles(File a, File b) {
            int aType = MediaFileUtils.getMediaType(a);
            int bType = MediaFileUtils.getMediaType(b);
            if (aType == -1 && bType == -1) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
            if (aType == -1 && bType != -1) {
                return -1;
            }
            if (aType != -1 && bType == -1) {
                return 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareFiles((File) lhs, (File) rhs);
        }
    }

    /**
     * One listed folder. trackCount is -1 for "..", 0 when counts weren't looked up, and otherwise
     * the folder's song count. extra is passed to BrowserItem.setDirectTrackCount.
     */
    class FolderEntry {
        File file;
        int trackCount;
        int extra;

        FolderEntry(File file, int trackCount, int extra) {
            this.file = file;
            this.trackCount = trackCount;
            this.extra = extra;
        }
    }

    /**
     * Built by buildListing: entries holds the ".." entry, when present, followed by the listed
     * subfolders. Each add also increments folderCount, so folderCount equals entries.size().
     * hasParentEntry means index 0 is "..".
     */
    class FolderListing {
        ArrayList<FolderEntry> entries;
        int folderCount = 0;
        boolean hasParentEntry = false;
    }

    /**
     * Watches the external audio table and its descendants. Each change removes the pending
     * refresh and posts it again 3 s later, so a burst of changes causes one reload 3 s after the
     * last. Callbacks run on the Handler created in onCreate.
     */
    class MediaObserver extends ContentObserver {
        public MediaObserver(Handler handler) {
            super(handler);
        }

        public void registerObserver(Context context) {
            context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, this);
        }

        public void unregisterObserver(Context context) {
            context.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The single-argument callback forwards with a null URI, so both paths debounce the
            // same way.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            AppLog.log("CONTENT: ContentObserver onChange: " + uri);
            JFolderBrowserWnd.this.gridView.removeCallbacks(JFolderBrowserWnd.this.refreshRunnable);
            JFolderBrowserWnd.this.gridView.postDelayed(JFolderBrowserWnd.this.refreshRunnable, 3000L);
        }
    }

    /**
     * Sorts rows for a sort mode value from showSortDialog. Folders come before tracks and compare
     * equal among themselves, so a stable sort keeps their order. Only tracks are ordered by the
     * mode, and order 0 gives a direction of 1 while any other order gives -1, which negates every
     * track comparison.
     */
    public class EntryComparator implements Comparator {
        int sortDirection;
        private int sortMode;

        public EntryComparator(int mode, int order) {
            configure(mode, order);
        }

        private void configure(int mode, int order) {
            this.sortMode = mode;
            this.sortDirection = order == 0 ? 1 : -1;
        }

        public int compareEntries(BrowserItem a, BrowserItem b) {
            int val = 0;
            switch (this.sortMode) {
                case 0:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        // Size mode compares file sizes; with direction -1 the larger file comes
                        // first.
                        val = Long.compare(a.getFileSize(), b.getFileSize()) * this.sortDirection;
                    }
                    return val;
                case 1:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        val = Long.compare(a.getModifiedTime(), b.getModifiedTime()) * this.sortDirection;
                    }
                    return val;
                case 2:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        val = a.getName().compareToIgnoreCase(b.getName()) * this.sortDirection;
                    }
                    return val;
                case 3:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        // Extension mode compares file type strings ignoring case.
                        val = a.getFileType().compareToIgnoreCase(b.getFileType()) * this.sortDirection;
                    }
                    return val;
                case 10:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        val = a.getTitle().compareToIgnoreCase(b.getTitle()) * this.sortDirection;
                    }
                    return val;
                case 11:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        // Artist/title mode: ties on artist fall back to title, both in the same
                        // direction.
                        val = a.getArtist().compareToIgnoreCase(b.getArtist()) * this.sortDirection;
                        if (val == 0) {
                            return a.getTitle().compareToIgnoreCase(b.getTitle()) * this.sortDirection;
                        }
                    }
                    return val;
                case 12:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        val = a.getArtist().compareToIgnoreCase(b.getArtist()) * this.sortDirection;
                        if (val == 0) {
                            // Artist/album mode breaks artist ties by album and then by title.
                            val = a.getAlbum().compareToIgnoreCase(b.getAlbum()) * this.sortDirection;
                            if (val == 0) {
                                return a.getTitle().compareToIgnoreCase(b.getTitle()) * this.sortDirection;
                            }
                        }
                    }
                    return val;
                case 14:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        // Duration is compared by subtraction; 200000 against 180000 gives 20000,
                        // so a sorts after b when ascending.
                        val = (a.getDuration() - b.getDuration()) * this.sortDirection;
                    }
                    return val;
                case 15:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        // Date-added ties fall back to the file name.
                        val = Long.compare(a.getDateAdded(), b.getDateAdded()) * this.sortDirection;
                        if (val == 0) {
                            val = a.getName().compareToIgnoreCase(b.getName()) * this.sortDirection;
                        }
                    }
                    return val;
                case 16:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        val = a.getArtist().compareToIgnoreCase(b.getArtist()) * this.sortDirection;
                        if (val == 0) {
                            // Artist/track-number mode breaks artist ties by track number, then by
                            // title.
                            val = (a.getTrackNumber() - b.getTrackNumber()) * this.sortDirection;
                            if (val == 0) {
                                return a.getTitle().compareToIgnoreCase(b.getTitle()) * this.sortDirection;
                            }
                        }
                    }
                    return val;
                case 17:
                    if (a.isFolder() && b.isFolder()) {
                        val = 0;
                    } else if (a.isFolder() && !b.isFolder()) {
                        val = -1;
                    } else if (!a.isFolder() && b.isFolder()) {
                        val = 1;
                    } else {
                        val = (a.getTrackNumber() - b.getTrackNumber()) * this.sortDirection;
                        if (val == 0) {
                            return a.getTitle().compareToIgnoreCase(b.getTitle()) * this.sortDirection;
                        }
                    }
                    return val;
                // An unknown mode leaves every pair equal, so the stable sort keeps the current
                // order.
                default:
                    return val;
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Both arguments must be BrowserItem; anything else throws ClassCastException.
            return compareEntries((BrowserItem) lhs, (BrowserItem) rhs);
        }
    }
}
