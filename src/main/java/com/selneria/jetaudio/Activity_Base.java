package com.selneria.jetaudio;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.amazon.device.iap.model.Product;

import java.util.Map;

import unnamed.AppUtils;
import unnamed.BillingHelper;
import unnamed.BillingResult;
import unnamed.DeviceUtils;
import unnamed.Inventory;
import unnamed.InventoryHelper;
import unnamed.InventoryListener;
import unnamed.InventoryResult;
import unnamed.OverlayView;
import unnamed.PurchaseRecord;
import unnamed.PurchaseStatus;
import unnamed.SkuInfo;
import unnamed.ArtistNameUtils;
import unnamed.ColorUtils;
import unnamed.PlaybackService;
import unnamed.ResourceUtils;

/**
 * What the library screens share: the app's preferences and tag charset, the link to the playback
 * service, the tab bar and search field, the common menu items, the settings commands
 * (AppUtils.notifyChange) handed to onBroadcastCommand, and the dialogs and hand-offs the screens
 * start (delete or edit, tag editor, web searches).
 */
public class Activity_Base extends Activity implements ServiceConnection, InventoryListener.SetupListener,
        InventoryListener.QueryListener, InventoryListener.PurchaseListener, BillingHelper.PurchaseStarter,
        BillingHelper.QueryListener, BillingHelper.PurchaseListener, InventoryHelper.Listener {
    /** The app's preferences; static, as the screens' static adapters read them. */
    protected static SharedPreferences sharedPrefs;
    /** The charset tags are read with (preference CharacterSet_Flag). */
    protected static String charset;
    /** Set when the theme changed while the app runs; child screens then take the parent's theme. */
    protected static boolean themeChanged;

    /** This screen's link to the service, from connect to disconnect. */
    protected PlaybackService playbackService;
    /** This screen's binding, released in onDestroy. */
    protected AppUtils.ServiceToken serviceBinding;
    /** Set while the screen is paused: on return onPlaybackChange scrolls to the playing item. */
    protected boolean paused;
    protected boolean autoPlayDone;
    /** Set when the base filled the context menu, so the screen adds nothing. */
    protected boolean contextMenuActive;
    /** The screen's display mode; in mode 5 a track change scrolls to the new track. */
    protected int displayMode;
    /** A title bar of the screen's own, when it has one (the platform's action bar here: null). */
    protected View titleBarView;

    /** Ids of the tab bar's tabs, in AppUtils.openTab order. */
    private static final int[] TABS = {R.id.artisttab, R.id.albumtab, R.id.tracktab, R.id.foldertab};
    private static final int MENU_NOW_PLAYING = 40;
    private static final int MENU_SETTINGS = 8;
    private static final int REQUEST_SCAN = 11;

    /** The screen's list (from setupFastScroll), filtered by the search field. */
    private AbsListView listView;
    private boolean scanScreenOpen;

    public interface ChoiceCallback {
        void onChoice(DialogInterface dialog, int which);
    }

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (command != null) {
                onBroadcastCommand(command, intent);
            }
        }
    };

    private final BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onProfileChanged(intent.getIntExtra("old_profile", 0), intent.getIntExtra("cur_profile", 0));
        }
    };

    /** The SFX profile changed (SfxProfileManager); the sound screens reload their settings. */
    protected void onProfileChanged(int oldProfile, int newProfile) {
    }

    /** Shows the app's version, the device and the sound profile in force, for support. */
    protected void showDebugInfo() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "?";
        }
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(version + "\n"
                + android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE + "\n"
                + "SFX profile " + AppUtils.getIntPref(this, "sfx_profile_current", 0)).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceUtils.setContext(this);
        sharedPrefs = getSharedPreferences(AppUtils.getSharedPreferencesName(this), MODE_PRIVATE);
        charset = sharedPrefs.getString("CharacterSet_Flag", AppUtils.getDefaultCharset());
        registerReceiver(commandReceiver, new IntentFilter(AppUtils.COMMAND_ACTION), RECEIVER_NOT_EXPORTED);
        registerReceiver(profileReceiver, new IntentFilter("com.selneria.jetaudio.sfxProfileChanged"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNowPlaying(false, true);
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(commandReceiver);
        unregisterReceiver(profileReceiver);
        if (adView != null) {
            adView.release();
        }
        AppUtils.unbindFromService(serviceBinding);
        serviceBinding = null;
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        playbackService = PlaybackService.Stub.asInterface(service);
        refreshNowPlaying(true, true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        playbackService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN) {
            scanScreenOpen = false;
            if (resultCode == RESULT_OK) {
                onRefreshHook();
            }
        }
    }

    /** A settings command (AppUtils.notifyChange); the screens add their own. */
    protected void onBroadcastCommand(String command, Intent intent) {
        if (command.equalsIgnoreCase("CharacterSetChange")) {
            charset = sharedPrefs.getString("CharacterSet_Flag", charset);
        } else if (command.equalsIgnoreCase("BackgroundModeChange")) {
            onBackgroundModeChange();
        } else if (command.equalsIgnoreCase("ThemeColorChange")) {
            applyBackgroundColors();
        }
    }

    /** The playing track or state changed; force scrolls to the playing item, as does pos >= 0. */
    protected void onPlaybackChange(boolean force, int pos) {
    }

    protected void onBackgroundModeChange() {
    }

    /** The media store is ready again (the scanning screen's result): the screen reloads. */
    protected void onRefreshHook() {
    }

    protected void applyBackgroundColors() {
    }

    /** The preference key of this screen's layout style. */
    protected String getSettingsKey() {
        return null;
    }

    /** Hands the player's news to onPlaybackChange (the second flag is kept for the callers). */
    protected void refreshNowPlaying(boolean force, boolean unused) {
        onPlaybackChange(force, -1);
    }

    /**
     * Marks tab selected in the tab bar and lets the other tabs open their screens; returns
     * whether the screen has the tab bar.
     */
    protected boolean setupTabs(int selected) {
        if (findViewById(R.id.tab_bar) == null) {
            return false;
        }
        for (int i = 0; i < TABS.length; i++) {
            final int tab = i;
            View button = findViewById(TABS[i]);
            button.setSelected(TABS[i] == selected);
            button.setOnClickListener(TABS[i] == selected ? null : new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.openTab(Activity_Base.this, tab);
                    finish();
                    overridePendingTransition(0, 0);
                }
            });
        }
        return true;
    }

    /** Shows the tab bar unless withoutTabs; a screen shown as a tab is the one to reopen at start. */
    protected void initUi(int tab, boolean withoutTabs) {
        View bar = findViewById(R.id.tab_bar);
        if (bar != null) {
            bar.setVisibility(withoutTabs ? View.GONE : View.VISIBLE);
        }
        if (!withoutTabs) {
            sharedPrefs.edit().putInt("active_tab", tab).apply();
        }
    }

    protected void setupFastScroll(AbsListView list, boolean alwaysVisible) {
        listView = list;
        list.setFastScrollEnabled(true);
        list.setFastScrollAlwaysVisible(alwaysVisible);
    }

    /** Shows the search field, whose text filters the list as it is typed. */
    protected void setupSearchBar(boolean show) {
        EditText field = (EditText) findViewById(R.id.search_text);
        if (field == null) {
            return;
        }
        field.setVisibility(show ? View.VISIBLE : View.GONE);
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (listView == null) {
                    return;
                }
                if (s.length() == 0) {
                    listView.clearTextFilter();
                } else {
                    listView.setFilterText(s.toString());
                }
            }
        });
    }

    /** The screens draw below the system's status bar, so there is no spacer to size. */
    protected void applyStatusBarLayout(boolean force) {
    }

    /** The display mode (orientation, size) changed; the player lays itself out again. */
    protected void onDisplayModeChanged(int first, int second) {
    }

    /** Refreshes a title bar of the screen's own; false as the screens use the platform's. */
    protected boolean updateTitleBar(boolean force) {
        return false;
    }

    /** Sizes a status bar spacer; the screens draw below the status bar, so none here. */
    protected void updateStatusBarSpacer(boolean force) {
    }

    /** Pads for a navigation bar drawn over the window; none here. */
    protected void applyNavBarPadding(boolean forced) {
    }

    /** Lock screen, display time-out and full screen, as set in the preferences. */
    protected void applyWindowSettings() {
        AppUtils.setLockScreenMode(getWindow(), Integer.valueOf(sharedPrefs.getString("lockscreen_mode", "0")));
        AppUtils.setDisplayAutoOffMode(getWindow(), Integer.valueOf(sharedPrefs.getString("display_autooff_mode", "0")));
        AppUtils.setFullScreenWindow(getWindow(), sharedPrefs.getBoolean("full_screen_window_FLAG", false));
    }

    /**
     * Back first clears the list's filter; true when it did.
     */
    protected boolean flipViewer(boolean unused) {
        if (listView == null || !listView.hasTextFilter()) {
            return false;
        }
        EditText field = (EditText) findViewById(R.id.search_text);
        if (field != null) {
            field.setText("");
        }
        listView.clearTextFilter();
        return true;
    }

    /**
     * Puts art, blurred, behind a list-style screen; false (nothing done) without art and for
     * the grids, whose cells show their own art.
     */
    protected boolean applyBlurBackground(View view, int layoutStyle, Bitmap art) {
        if (art == null || AppUtils.getGridMode(layoutStyle) != 0) {
            return false;
        }
        AppUtils.setBackgroundImage(this, view, art, 0, 1f, ResourceUtils.getBackgroundBlurLevel(), 1, null,
                ColorUtils.withAlpha(ResourceUtils.getBackgroundColor(), ResourceUtils.getBackgroundAlpha()), 0);
        return true;
    }

    /**
     * No list came back: without storage, says so; with it, the store is not ready yet, so the
     * scanning screen waits for it (result 11).
     */
    protected void checkStorageState() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            setTitle(R.string.no_storage);
            return;
        }
        if (!scanScreenOpen) {
            scanScreenOpen = true;
            startActivityForResult(new Intent().setClassName(this,
                    "com.selneria.jetaudio.ui_component.ScanningProgress"), REQUEST_SCAN);
        }
    }

    /** The list has loaded: the loading note goes (the header stays as the screen set it). */
    protected void showLoadingState(boolean headerVisible) {
        View loading = findViewById(R.id.list_loading);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    protected void showTitleRes(int title) {
        setTitle(title);
    }

    protected void setTitleWithStyle(String title) {
        setTitle(title);
    }

    protected void setSubtitleStyled(String subtitle) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setSubtitle(subtitle);
        }
    }

    /** The screens' select item goes in the options menu, as the action bar is the platform's. */
    protected boolean isActionBarCustom() {
        return false;
    }

    protected void applyBackTransition() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Reads tags with cs from now on and tells the open screens. */
    protected void setCharset(String cs) {
        charset = cs;
        AppUtils.notifyChange(this, "CharacterSetChange");
    }

    /** The items every screen has: first, the player's screen when something is loaded. */
    protected void addMenuItems(Menu menu, boolean first) {
        if (first && AppUtils.getCurrentAudioId() >= 0) {
            menu.add(0, MENU_NOW_PLAYING, 0, R.string.now_playing);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NOW_PLAYING) {
            startActivity(new Intent().setClassName(this, "com.selneria.jetaudio.MediaPlaybackActivity"));
            return true;
        }
        if (item.getItemId() == MENU_SETTINGS && getSettingsKey() != null) {
            chooseLayoutStyle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screen's settings: its layout style (getSettingsKey), which the open screens take up. */
    private void chooseLayoutStyle() {
        final String key = getSettingsKey();
        int current = Integer.parseInt(sharedPrefs.getString(key, "1"));
        new AlertDialog.Builder(this).setTitle(R.string.settings).setSingleChoiceItems(R.array.layout_styles,
                current, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sharedPrefs.edit().putString(key, String.valueOf(which)).commit();
                        AppUtils.sendSettingChangedWithValue(Activity_Base.this, "LayoutStyleChange", key, which);
                        dialog.dismiss();
                    }
                }).show();
    }

    /** Delete (choice 0) or edit the tags (choice 1) of a selection; the flag is kept for the callers. */
    protected void showChoiceDialog(boolean unused, final ChoiceCallback callback) {
        new AlertDialog.Builder(this).setItems(new CharSequence[] {getString(R.string.delete_item),
                getString(R.string.edit_tags)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onChoice(dialog, which);
            }
        }).show();
    }

    /** Opens the tag editor for the songs. */
    protected void editTagsForIds(long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        startActivity(new Intent().setClassName(this, "com.selneria.jetaudio.tageditor.JTagEditor")
                .putExtra("songIds", ids));
    }

    /**
     * Looks the artwork (type 2) or the information (type 3) of an artist, album or track up on
     * the web, through the device's web search; the ids and the last argument are not needed
     * for that.
     */
    protected void downloadAlbumArtWithInfo(String artist, String album, String title, long artistId,
            long albumId, long audioId, int type, Object unused) {
        StringBuilder query = new StringBuilder();
        for (String part : new String[] {artist, album, title}) {
            if (!TextUtils.isEmpty(part)) {
                query.append(ArtistNameUtils.convert(part, charset)).append(' ');
            }
        }
        query.append(getString(type == 2 ? R.string.search_word_artwork : R.string.search_word_info));
        AppUtils.webSearch(this, query.toString());
    }

    /** The song's lyrics, looked up on the web (the app has no lyrics server of its own). */
    protected void downloadLyrics(long audioId, String path) {
        Cursor c = AppUtils.query(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST}, null, null, null);
        if (c == null) {
            return;
        }
        if (c.moveToFirst()) {
            AppUtils.searchLyrics(this, ArtistNameUtils.convert(c.getString(0), charset),
                    ArtistNameUtils.convert(c.getString(1), charset), path, false);
        }
        c.close();
    }

    protected void searchArtist(String artist) {
        startMediaSearch(MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE, artist, null, null);
    }

    protected void searchAlbum(String album) {
        startMediaSearch(MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE, null, album, null);
    }

    protected void searchByTitle(String title) {
        startMediaSearch("audio/*", null, null, title);
    }

    /** Hands a search for the name to the apps that search media (web, store, other players). */
    private void startMediaSearch(String focus, String artist, String album, String title) {
        String name = artist != null ? artist : album != null ? album : title;
        if (TextUtils.isEmpty(name)) {
            return;
        }
        name = ArtistNameUtils.convert(name, charset);
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH)
                .putExtra(SearchManager.QUERY, name).putExtra(MediaStore.EXTRA_MEDIA_FOCUS, focus);
        if (artist != null) {
            intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, name);
        }
        if (album != null) {
            intent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, name);
        }
        if (title != null) {
            intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, name);
        }
        AppUtils.startOutside(this, intent);
    }

    // In-app billing, through the store's billing service (a stand-in: stubs/unnamed/BillingHelper),
    // and the ads shown until the ad unlocker is owned.

    /** -1 no billing, 1 connecting, 2 ready, 5 inventory answered, 6 purchase ended. */
    protected int billingState = -1;
    private boolean purchaseEnabled = true;
    private boolean restoreEnabled = true;
    private InventoryListener.SetupListener setupListener;
    private InventoryListener.PurchaseListener purchaseListener;
    private BillingHelper.PurchaseListener skuPurchaseListener;
    private BillingHelper.QueryListener skuQueryListener;
    private OverlayView adView;

    /** Connects this screen to the billing service; the setup listener hears how it went. */
    protected void initBilling(Activity activity) {
        billingState = 1;
        BillingHelper.startSetup(new InventoryListener.SetupListener() {
            public void onSetupFinished(BillingResult result) {
                billingState = result.isFailure() ? -1 : 2;
                if (setupListener != null)
                    setupListener.onSetupFinished(result);
            }
        });
    }

    protected void setSetupListener(InventoryListener.SetupListener listener) {
        setupListener = listener;
    }

    protected void setPurchaseListener(InventoryListener.PurchaseListener listener) {
        purchaseListener = listener;
    }

    protected void registerPurchaseListener(BillingHelper.PurchaseListener listener) {
        skuPurchaseListener = listener;
    }

    protected void registerQueryListener(BillingHelper.QueryListener listener) {
        skuQueryListener = listener;
    }

    /** Whether this screen may start purchases. */
    protected void setPurchaseEnabled(boolean enabled) {
        purchaseEnabled = enabled;
    }

    /** Whether this screen may ask what the account owns (restore). */
    protected void setRestoreEnabled(boolean enabled) {
        restoreEnabled = enabled;
    }

    /**
     * Asks what the account owns; DeviceUtils then holds it (the purchases are restored). False
     * when billing is off.
     */
    protected boolean queryInventory(final InventoryListener.QueryListener listener) {
        if (billingState == -1 || !restoreEnabled)
            return false;
        BillingHelper.queryInventory(new InventoryListener.QueryListener() {
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                if (!result.isFailure()) {
                    DeviceUtils.setInventory(inventory);
                    billingState = 5;
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
        return true;
    }

    /** The sound screens' start: the query listener hears what is owned; false when billing is off. */
    protected boolean startPurchase(final BillingHelper.PurchaseStarter starter) {
        return queryInventory(new InventoryListener.QueryListener() {
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                if (result.isFailure())
                    starter.onProductUnavailable(new SkuInfo(result));
                else if (skuQueryListener != null)
                    skuQueryListener.onInventoryResult(new SkuInfo(result), new InventoryResult());
            }
        });
    }

    /** Buys sku; the purchase listeners hear how it ended. */
    protected void launchPurchaseFlow(String sku, int requestCode) {
        if (!purchaseEnabled)
            return;
        BillingHelper.launchPurchaseFlow(this, sku, requestCode, new InventoryListener.PurchaseListener() {
            public void onPurchaseFinished(BillingResult result, PurchaseRecord info) {
                billingState = 6;
                if (purchaseListener != null)
                    purchaseListener.onPurchaseFinished(result, info);
                if (skuPurchaseListener != null)
                    skuPurchaseListener.onPurchaseStatus(new SkuInfo(result), null);
            }
        });
    }

    /** The store's ad item: the ad unlocker, which removes the ads. */
    protected void purchaseAdItem() {
        launchPurchaseFlow(DeviceUtils.AD_UNLOCKER_SKU, 1001002);
    }

    /** The Amazon Appstore's purchasing is not in this edition: no query starts. */
    protected boolean queryAmazonInventory() {
        return false;
    }

    /** An Amazon purchase ends unpaid. */
    protected void launchAmazonPurchase(String sku) {
        onAmazonPurchaseFinished(sku, false, BillingHelper.RESPONSE_UNPAID, false);
    }

    /** Tells the user how a purchase went: message, else the store's answer. */
    protected void showResultMessage(String message, BillingResult result) {
        new AlertDialog.Builder(this).setTitle(R.string.store)
                .setMessage(message != null ? message : result.getMessage())
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** The title bar's busy sign while the store answers. */
    protected void showProgress(boolean show) {
        setProgressBarIndeterminateVisibility(show);
    }

    public void onSetupFinished(BillingResult result) {
    }

    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
    }

    public void onPurchaseFinished(BillingResult result, PurchaseRecord info) {
        if (result.isFailure())
            showResultMessage(getString(R.string.purchase_unpaid), result);
    }

    public void onProductUnavailable(SkuInfo skuInfo) {
        showProgress(false);
    }

    public void onInventoryResult(SkuInfo skuInfo, InventoryResult result) {
        showProgress(false);
    }

    public void onPurchaseStatus(SkuInfo skuInfo, PurchaseStatus status) {
        if (skuInfo.isFailure())
            showResultMessage(getString(R.string.purchase_unpaid), skuInfo);
    }

    public void onAmazonPurchaseFinished(String sku, boolean purchased, int code, boolean isSubscription) {
        if (code != 0)
            showResultMessage(getString(R.string.purchase_unpaid), null);
    }

    public void onAmazonQueryInventoryFinished(Map<String, Product> products, int code) {
    }

    /** Puts the ad banner at the screen's bottom (when showBanner) unless the ad unlocker is owned. */
    protected void setupAds(boolean showBanner) {
        if (!showBanner || adView != null || DeviceUtils.isAdUnlockerPurchased(this))
            return;
        adView = new OverlayView(this);
        addContentView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Loads the full-screen ad trial users see, unless the ad unlocker is owned. */
    protected void prepareInterstitial() {
        if (!DeviceUtils.isAdUnlockerPurchased(this))
            OverlayView.loadInterstitial(this);
    }
}
