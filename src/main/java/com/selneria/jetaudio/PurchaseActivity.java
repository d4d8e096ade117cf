/*
 * Builds the in-app store screen: one ad item plus several unlocker rows, each revealed only when
 * its FeatureFlags availability check passes. onCreate binds the views and starts billing through
 * either the Google Play path (initBilling, listeners, queryInventory) or the Amazon path
 * (queryAmazonInventory), methods inherited from Activity_Base. The billing callbacks re-enable
 * the ad item and call applyActionBarStyle, which reads each item's ownership from DeviceUtils and
 * either greys its row out as purchased or attaches this activity as its click listener. A click
 * then reaches onClick, which may show a confirmation dialog and then calls startPurchase; that
 * call goes to a store only while billingState is 2, 5 or 6.
 */
package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.model.Product;
import com.amazon.inapp.AmazonListener;

import java.util.Map;

import unnamed.InventoryListener;
import unnamed.BillingResult;
import unnamed.PurchaseRecord;
import unnamed.Inventory;
import unnamed.FeatureFlags;
import unnamed.DeviceUtils;
import unnamed.ResourceUtils;
import unnamed.AppUtils;
import unnamed.AndroidVersion;
import unnamed.HelpUtils;

public class PurchaseActivity extends Activity_Base implements View.OnClickListener, AmazonListener {

    /**
     * Request code handed to launchPurchaseFlow on the Google Play path.
     */
    final private int requestCode = 1001001;

    /**
     * Set when the ad item is clicked; onPurchaseFinished builds and shows the purchased-items
     * message only while this is true.
     */
    private boolean purchaseRequested = false;

    private TextView adItemTitleText = null;

    private TextView adItemDescriptionText = null;

    private TextView adUnlockerPriceLabel = null;
    private TextView adUnlockerOwnedLabel = null;
    private TextView adUnlockerPriceText = null;
    private TextView adUnlockerStatusText = null;

    private TextView uiUnlockerPriceText = null;
    private TextView uiUnlockerStatusText = null;

    private TextView soundUnlockerPriceText = null;
    private TextView soundUnlockerStatusText = null;

    private TextView effectsUnlockerPriceText = null;
    private TextView effectsUnlockerStatusText = null;

    private TextView visualizerUnlockerPriceText = null;
    private TextView visualizerUnlockerStatusText = null;

    private TextView lyricsUnlockerPriceText = null;
    private TextView lyricsUnlockerStatusText = null;

    private TextView skinUnlockerPriceText = null;
    private TextView skinUnlockerStatusText = null;

    /**
     * Home button in the header; onClick routes its id to AppUtils.goHome.
     */
    private View headerButton = null;

    /**
     * Row views act as the tap targets: each is made clickable or not by attaching or removing
     * this activity as its click listener.
     */
    private View adItemRow = null;
    private View adUnlockerRow = null;
    private View uiUnlockerRow = null;
    private View soundUnlockerRow = null;
    private View widgetUnlockerRow = null;
    private View effectsUnlockerRow = null;
    private View visualizerUnlockerRow = null;
    private View lyricsUnlockerRow = null;
    private View skinUnlockerRow = null;

    private TextView headerText = null;

    /**
     * Looks up every view field by id, wires the home button and starts all labels disabled. It
     * must run after setContentView and before any set*Enabled call or applyActionBarStyle,
     * because those dereference these fields and would fail on null. Three status texts also get
     * fixed description strings here.
     */
    private void updateButtonIcons() {
        headerText = (TextView) findViewById(R.id.text);

        setTitle(R.string.store);

        headerButton = findViewById(R.id.home);
        headerButton.setOnClickListener(this);

        adUnlockerRow = findViewById(R.id.ad_unlocker_item);
        uiUnlockerRow = findViewById(R.id.ui_unlocker_item);
        soundUnlockerRow = findViewById(R.id.sound_unlocker_item);
        widgetUnlockerRow = findViewById(R.id.widget_unlocker_item);
        effectsUnlockerRow = findViewById(R.id.effects_unlocker_item);
        visualizerUnlockerRow = findViewById(R.id.visualizer_unlocker_item);
        lyricsUnlockerRow = findViewById(R.id.lyrics_unlocker_item);
        skinUnlockerRow = findViewById(R.id.skin_unlocker_item);

        adItemRow = findViewById(R.id.ad_item);

        adUnlockerPriceLabel = (TextView) findViewById(R.id.ad_unlocker_price_label);
        adUnlockerOwnedLabel = (TextView) findViewById(R.id.ad_unlocker_owned_label);
        adUnlockerPriceText = (TextView) findViewById(R.id.ad_unlocker_price_text);
        adUnlockerStatusText = (TextView) findViewById(R.id.ad_unlocker_status_text);

        uiUnlockerPriceText = (TextView) findViewById(R.id.ui_unlocker_price_text);
        uiUnlockerStatusText = (TextView) findViewById(R.id.ui_unlocker_status_text);

        soundUnlockerPriceText = (TextView) findViewById(R.id.sound_unlocker_price_text);
        soundUnlockerStatusText = (TextView) findViewById(R.id.sound_unlocker_status_text);

        adItemDescriptionText = (TextView) findViewById(R.id.ad_item_description);
        adItemTitleText = (TextView) findViewById(R.id.ad_item_title);

        effectsUnlockerPriceText = (TextView) findViewById(R.id.effects_unlocker_price_text);
        effectsUnlockerStatusText = (TextView) findViewById(R.id.effects_unlocker_status_text);

        visualizerUnlockerPriceText = (TextView) findViewById(R.id.visualizer_unlocker_price_text);
        visualizerUnlockerStatusText = (TextView) findViewById(R.id.visualizer_unlocker_status_text);

        lyricsUnlockerPriceText = (TextView) findViewById(R.id.lyrics_unlocker_price_text);
        lyricsUnlockerStatusText = (TextView) findViewById(R.id.lyrics_unlocker_status_text);

        skinUnlockerPriceText = (TextView) findViewById(R.id.skin_unlocker_price_text);
        skinUnlockerStatusText = (TextView) findViewById(R.id.skin_unlocker_status_text);

        // Everything starts disabled; rows become usable only once a billing callback runs
        // applyActionBarStyle or setAdItemEnabled(true).
        adUnlockerPriceLabel.setEnabled(false);
        adUnlockerOwnedLabel.setEnabled(false);
        adUnlockerPriceText.setEnabled(false);
        adUnlockerStatusText.setEnabled(false);

        uiUnlockerPriceText.setEnabled(false);
        uiUnlockerStatusText.setEnabled(false);

        soundUnlockerPriceText.setEnabled(false);
        soundUnlockerStatusText.setEnabled(false);

        adItemDescriptionText.setEnabled(false);
        adItemTitleText.setEnabled(false);

        effectsUnlockerPriceText.setEnabled(false);
        effectsUnlockerStatusText.setEnabled(false);

        visualizerUnlockerPriceText.setEnabled(false);
        visualizerUnlockerStatusText.setEnabled(false);
        visualizerUnlockerStatusText.setText("AM3D is a world-class DSP solution capable of enhancing the audio");

        lyricsUnlockerPriceText.setEnabled(false);
        lyricsUnlockerStatusText.setEnabled(false);
        lyricsUnlockerStatusText.setText("Bongiovi DPS brings the award winning real-time audio re-mastering enhancement");

        skinUnlockerPriceText.setEnabled(false);
        skinUnlockerStatusText.setEnabled(false);
        skinUnlockerStatusText.setText("Crystalizer restores brilliance and clarity to sound");
    }

    /**
     * Runs in onCreate before any store query. It only ever passes false: rows for items
     * DeviceUtils already reports as owned are switched off early. Rows for unowned items stay as
     * updateButtonIcons left them until a billing callback refreshes them.
     */
    private void updateNavigationBarColor() {
        if (DeviceUtils.isAdUnlockerPurchased(this))
            setAdUnlockerEnabled(false);
        if (DeviceUtils.isUiUnlockerPurchased(this))
            setUiUnlockerEnabled(false);
        if (DeviceUtils.isSoundUnlockerPurchased(this))
            setSoundUnlockerEnabled(false);
        if (DeviceUtils.isWidgetUnlockerPurchased(this))
            setWidgetUnlockerEnabled(false);
        if (DeviceUtils.isEffectsUnlockerPurchased())
            setEffectsUnlockerEnabled(false);
        if (DeviceUtils.isVisualizerUnlockerPurchased())
            setVisualizerUnlockerEnabled(false);
        if (DeviceUtils.isLyricsUnlockerPurchased())
            setLyricsUnlockerEnabled(false);
        if (DeviceUtils.isSkinUnlockerPurchased())
            setSkinUnlockerEnabled(false);
    }

    /**
     * When the ad unlocker is owned, broadcasts the changeVersion intent with both extras true,
     * disables the row and appends a purchased marker. Otherwise it makes the row clickable. The
     * broadcast repeats on every refresh while the item is owned.
     */
    private void showAccentColorDialog() {
        if (DeviceUtils.isAdUnlockerPurchased(this)) {
            Intent intent = new Intent("com.selneria.jetaudio.changeVersion");
            intent.putExtra("Flag", true); // pro = true, free = false;
            intent.putExtra("PluginPurchased", true);
            sendBroadcast(intent);

            setAdUnlockerEnabled(false);
            adUnlockerOwnedLabel.setText("(" + getString(R.string.purchased) + ")");
        } else
            setAdUnlockerEnabled(true);
    }

    /**
     * Same owned-or-clickable pattern as the method above, without the broadcast; the methods that
     * follow repeat it for the remaining unlockers.
     */
    private void showThemeDialog() {
        if (DeviceUtils.isUiUnlockerPurchased(this)) {
            setUiUnlockerEnabled(false);
            adUnlockerStatusText.setText("(" + getString(R.string.purchased) + ")");
        } else
            setUiUnlockerEnabled(true);
    }

    private void showTextSizeDialog() {
        if (DeviceUtils.isSoundUnlockerPurchased(this)) {
            setSoundUnlockerEnabled(false);
            uiUnlockerStatusText.setText("(" + getString(R.string.purchased) + ")");
        } else
            setSoundUnlockerEnabled(true);
    }

    private void showLayoutStyleDialog() {
        if (DeviceUtils.isWidgetUnlockerPurchased(this)) {
            setWidgetUnlockerEnabled(false);
            soundUnlockerStatusText.setText("(" + getString(R.string.purchased) + ")");
        } else
            setWidgetUnlockerEnabled(true);
    }

    private void showBackgroundColorDialog() {
        if (DeviceUtils.isEffectsUnlockerPurchased()) {
            setEffectsUnlockerEnabled(false);
            effectsUnlockerStatusText.setText("(" + getString(R.string.purchased) + ")");
        } else
            setEffectsUnlockerEnabled(true);
    }

    private void showBackgroundFlagDialog() {
        if (DeviceUtils.isVisualizerUnlockerPurchased()) {
            setVisualizerUnlockerEnabled(false);
            visualizerUnlockerStatusText.setText("(" + getString(R.string.purchased) + ")");
        } else
            setVisualizerUnlockerEnabled(true);
    }

    private void showAlbumArtMenu() {
        if (DeviceUtils.isLyricsUnlockerPurchased()) {
            setLyricsUnlockerEnabled(false);
            lyricsUnlockerStatusText.setText("(" + getString(R.string.purchased) + ")");
        } else
            setLyricsUnlockerEnabled(true);
    }

    private void updateSkinUnlocker() {
        if (DeviceUtils.isSkinUnlockerPurchased()) {
            setSkinUnlockerEnabled(false);
            skinUnlockerStatusText.setText("(" + getString(R.string.purchased) + ")");
        } else
            setSkinUnlockerEnabled(true);
    }

    /**
     * Refreshes every item whose availability flag is on, leaving the views of unavailable items
     * untouched. It is the common refresh step after an inventory query, a finished purchase on
     * either store and an Amazon user change. Each pass reads ownership fresh from DeviceUtils, so
     * calling it repeatedly is harmless apart from the repeated broadcast.
     */
    private void applyActionBarStyle() {
        if (FeatureFlags.isAdUnlockerAvailable(this))
            showAccentColorDialog();

        if (FeatureFlags.isUiUnlockerAvailable(this))
            showThemeDialog();

        if (FeatureFlags.isSoundUnlockerAvailable(this))
            showTextSizeDialog();

        if (FeatureFlags.isWidgetUnlockerAvailable(this))
            showLayoutStyleDialog();

        if (FeatureFlags.isEffectsUnlockerAvailable(this))
            showBackgroundColorDialog();

        if (FeatureFlags.isVisualizerUnlockerAvailable())
            showBackgroundFlagDialog();

        if (FeatureFlags.isLyricsUnlockerAvailable())
            showAlbumArtMenu();

        if (FeatureFlags.isSkinUnlockerAvailable())
            updateSkinUnlocker();
    }

    /**
     * Goes to a store only in billingState 2, 5 or 6; in any other state, such as 1 or -1, the tap
     * does nothing. Google Play is checked first, so if both store flags were true the Amazon
     * branch would not run.
     */
    private void startPurchase(final String id, final String name) {
        if (billingState == 2 || billingState == 5 || billingState == 6) {

            if (FeatureFlags.isGooglePlay())
                launchPurchaseFlow(id, requestCode);
            else if (FeatureFlags.isAmazonStore())
                launchAmazonPurchase(id);
        }        
    }

    /**
     * Does nothing when the ad item is unavailable. Otherwise it toggles the labels and attaches
     * or removes the click listener.
     */
    private void setAdItemEnabled(boolean enable) {
        if (FeatureFlags.isAdItemAvailable(this)) {

            adItemDescriptionText.setEnabled(enable);
            adItemTitleText.setEnabled(enable);

            // Removing the listener rather than only greying the text keeps a disabled row from
            // reaching onClick.
            adItemRow.setOnClickListener(enable ? this : null);
        }
    }

    /**
     * Each set*Enabled helper is guarded by the same availability check that reveals its row, so
     * calls for hidden items are no-ops.
     */
    private void setAdUnlockerEnabled(boolean enable) {
        if (FeatureFlags.isAdUnlockerAvailable(this)) {
            adUnlockerPriceLabel.setEnabled(enable);
            adUnlockerOwnedLabel.setEnabled(enable);
            adUnlockerRow.setOnClickListener(enable ? this : null);
        }
    }

    private void setUiUnlockerEnabled(boolean enable) {
        if (FeatureFlags.isUiUnlockerAvailable(this)) {
            adUnlockerPriceText.setEnabled(enable);
            adUnlockerStatusText.setEnabled(enable);
            uiUnlockerRow.setOnClickListener(enable ? this : null);
        }
    }

    private void setSoundUnlockerEnabled(boolean enable) {
        if (FeatureFlags.isSoundUnlockerAvailable(this)) {
            uiUnlockerPriceText.setEnabled(enable);
            uiUnlockerStatusText.setEnabled(enable);
            soundUnlockerRow.setOnClickListener(enable ? this : null);
        }
    }

    private void setWidgetUnlockerEnabled(boolean enable) {
        if (FeatureFlags.isWidgetUnlockerAvailable(this)) {
            soundUnlockerPriceText.setEnabled(enable);
            soundUnlockerStatusText.setEnabled(enable);
            widgetUnlockerRow.setOnClickListener(enable ? this : null);
        }
    }

    private void setEffectsUnlockerEnabled(boolean enable) {
        if (FeatureFlags.isEffectsUnlockerAvailable(this)) {
            effectsUnlockerPriceText.setEnabled(enable);
            effectsUnlockerStatusText.setEnabled(enable);
            effectsUnlockerRow.setOnClickListener(enable ? this : null);
        }
    }

    private void setVisualizerUnlockerEnabled(boolean enable) {
        if (FeatureFlags.isVisualizerUnlockerAvailable()) {
            visualizerUnlockerPriceText.setEnabled(enable);
            visualizerUnlockerStatusText.setEnabled(enable);
            visualizerUnlockerRow.setOnClickListener(enable ? this : null);
        }
    }

    private void setLyricsUnlockerEnabled(boolean enable) {
        if (FeatureFlags.isLyricsUnlockerAvailable()) {
            lyricsUnlockerPriceText.setEnabled(enable);
            lyricsUnlockerStatusText.setEnabled(enable);
            lyricsUnlockerRow.setOnClickListener(enable ? this : null);
        }
    }

    private void setSkinUnlockerEnabled(boolean enable) {
        if (FeatureFlags.isSkinUnlockerAvailable()) {
            skinUnlockerPriceText.setEnabled(enable);
            skinUnlockerStatusText.setEnabled(enable);
            skinUnlockerRow.setOnClickListener(enable ? this : null);
        }
    }

    /**
     * Order matters: the theme is set and the title feature requested before setContentView, the
     * views are bound before anything toggles them, and billing starts last so its callbacks find
     * every field assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme has to come before the layout is inflated for the inflated views to pick up the
        // theme.
        setTheme(ResourceUtils.getThemeId());

        // requestWindowFeature must be called before setContentView; Android rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_purchase);

        updateButtonIcons();

        // Owned items are disabled from local state before any store answers, so they are not
        // tappable while the query is in flight.
        updateNavigationBarColor();

        // hide disabled items
        if (FeatureFlags.isHomeButtonHidden(this))
            findViewById(R.id.home).setVisibility(View.GONE);

        if (FeatureFlags.isAdUnlockerAvailable(this)) {
            findViewById(R.id.ad_title).setVisibility(View.VISIBLE);
            adUnlockerRow.setVisibility(View.VISIBLE);
        }

        if (FeatureFlags.isUiUnlockerAvailable(this)) {
            findViewById(R.id.ui_title).setVisibility(View.VISIBLE);
            uiUnlockerRow.setVisibility(View.VISIBLE);
        }

        if (FeatureFlags.isSoundUnlockerAvailable(this)) {
            findViewById(R.id.sound_title).setVisibility(View.VISIBLE);
            soundUnlockerRow.setVisibility(View.VISIBLE);
        }

        if (FeatureFlags.isWidgetUnlockerAvailable(this)) {
            findViewById(R.id.widget_title).setVisibility(View.VISIBLE);
            widgetUnlockerRow.setVisibility(View.VISIBLE);
        }

        if (FeatureFlags.isEffectsUnlockerAvailable(this)) {
            findViewById(R.id.effects_title).setVisibility(View.VISIBLE);
            effectsUnlockerRow.setVisibility(View.VISIBLE);
        }

        if (FeatureFlags.isVisualizerUnlockerAvailable()) {
            findViewById(R.id.visualizer_title).setVisibility(View.VISIBLE);
            visualizerUnlockerRow.setVisibility(View.VISIBLE);
        }

        if (FeatureFlags.isLyricsUnlockerAvailable()) {
            findViewById(R.id.lyrics_title).setVisibility(View.VISIBLE);
            lyricsUnlockerRow.setVisibility(View.VISIBLE);
        }

        if (FeatureFlags.isSkinUnlockerAvailable()) {
            findViewById(R.id.skin_title).setVisibility(View.VISIBLE);
            skinUnlockerRow.setVisibility(View.VISIBLE);
        }

        // The ad item section is hidden as a whole when unavailable; its enable helper is already
        // a no-op in that case.
        if (!FeatureFlags.isAdItemAvailable(this)) {
            findViewById(R.id.ad_item_section).setVisibility(View.GONE);
            adItemRow.setVisibility(View.GONE);
        }

        // The activity registers itself for purchase, setup and query results, so
        // onPurchaseFinished, onSetupFinished and onQueryInventoryFinished below receive them.
        if (FeatureFlags.isGooglePlay()) {
            setPurchaseEnabled(true);
            setRestoreEnabled(true);

            initBilling(this);

            setPurchaseListener((InventoryListener.PurchaseListener) this);

            setSetupListener((InventoryListener.SetupListener) this);
            boolean isQueryStarted = queryInventory((InventoryListener.QueryListener) this);

            // If the query could not start, no query callback will arrive to refresh the rows, so
            // the ad item is explicitly left without a click listener.
            if (!isQueryStarted)
                setAdItemEnabled(false);

        } else if (FeatureFlags.isAmazonStore()) {
            // On the Amazon path the ad item is hidden outright, and its click branch launches
            // nothing for that store.
            adItemRow.setVisibility(View.GONE);
            findViewById(R.id.ad_item_section).setVisibility(View.GONE);
            setPurchaseEnabled(true);
            setRestoreEnabled(true);

            // Results come back through onAmazonQueryInventoryFinished, which re-enables the ad
            // item.
            boolean isQueryStarted = queryAmazonInventory();

            if (!isQueryStarted)
                setAdItemEnabled(false);
        }

        // Older platforms only get a background color on the header. Newer ones get a text
        // appearance, no compound drawables, a doubled left padding (for example 8 px becomes 16
        // px) and a visible icon.
        if (!AndroidVersion.isHoneycombOrLater()) {
            headerText.setBackgroundColor(0xc0000000);
        } else {
            headerText.setTextAppearance(this, 16974103);
            headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            headerText.setPadding(headerText.getPaddingLeft() * 2, headerText.getPaddingTop(),
                    headerText.getPaddingRight(), headerText.getPaddingBottom());

            findViewById(R.id.icon).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Routes taps by view id. Only rows whose click listener is currently set can arrive here,
        // plus the home button.
        int id = v.getId();
        switch (id) {
            case R.id.home:
                AppUtils.goHome(this);
                break;
            case R.id.ad_item:
                // Ad item taps are ignored while billingState is -1 or 1. Otherwise the purchase
                // is marked as user-requested, and the row is disabled so repeat taps cannot start
                // a second flow before onPurchaseFinished re-enables it.
                if (billingState != -1 && billingState != 1) {

                    purchaseRequested = true;
                    setAdItemEnabled(false);

                    if (FeatureFlags.isGooglePlay())
                        purchaseAdItem();
                    else if (FeatureFlags.isAmazonStore())
                        ;
                }
                break;
            case R.id.ad_unlocker_item:
                // Ownership is checked again at tap time, so an owned item never starts a store
                // flow even if its row still has a listener.
                if (DeviceUtils.isAdUnlockerPurchased(PurchaseActivity.this))
                    break;
                startPurchase("adunlocker_plugin_v1_basic", getString(R.string.ad_unlocker));
                break;
            case R.id.ui_unlocker_item:
                if (DeviceUtils.isUiUnlockerPurchased(PurchaseActivity.this))
                    break;
                startPurchase("ui_unlocker_plugin_v1_basic", getString(R.string.ui_unlocker));
                break;
            case R.id.sound_unlocker_item:
                if (DeviceUtils.isSoundUnlockerPurchased(PurchaseActivity.this))
                    break;
                startPurchase("sound_unlocker_plugin_v1_basic", getString(R.string.sound_unlocker));
                break;
            case R.id.widget_unlocker_item:
                if (DeviceUtils.isWidgetUnlockerPurchased(PurchaseActivity.this))
                    break;
                startPurchase("widget_unlocker_plugin_v1_basic", getString(R.string.widget_unlocker));
                break;
            case R.id.effects_unlocker_item:
                if (DeviceUtils.isEffectsUnlockerPurchased())
                    break;
                else {
                    // The effects item always asks for confirmation, offering store, help and
                    // cancel. The visualizer, lyrics and skin items ask only when
                    // isPurchaseConfirmRequired is true.
                    AlertDialog.Builder build = new AlertDialog.Builder(
                            PurchaseActivity.this);
                    build.setTitle(getString(R.string.effects_unlocker));
                    build.setIcon(android.R.drawable.ic_dialog_alert);
                    build.setMessage(getString(R.string.effects_unlocker_description));
                    build.setPositiveButton(getString(R.string.store),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int which) {
                                    // Only the store button starts a purchase, and startPurchase
                                    // still applies its billingState gate after the dialog closes.
                                    startPurchase(DeviceUtils.EFFECTS_UNLOCKER_SKU, getString(R.string.effects_unlocker));
                                }
                            });
                    build.setNeutralButton(getString(R.string.menu_help),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int which) {
                                    HelpUtils.show(PurchaseActivity.this);
                                }
                            });
                    build.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int which) {
                                }
                            });
                    build.show();
                }
                break;
            case R.id.visualizer_unlocker_item:
                if (DeviceUtils.isVisualizerUnlockerPurchased())
                    break;
                else {
                    // With confirmation required, the purchase starts only from the upgrade
                    // button. Without it, the tap goes straight to startPurchase; the lyrics and
                    // skin cases below follow the same pattern.
                    if (FeatureFlags.isPurchaseConfirmRequired(this)) {
                        AlertDialog.Builder build = new AlertDialog.Builder(
                                PurchaseActivity.this);
                        build.setTitle(getString(R.string.visualizer_unlocker));
                        build.setIcon(android.R.drawable.ic_dialog_alert);
                        build.setMessage(getString(R.string.visualizer_unlocker_description));
                        build.setPositiveButton(getString(R.string.upgrade),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        startPurchase(DeviceUtils.VISUALIZER_UNLOCKER_SKU, getString(R.string.visualizer_unlocker));
                                    }
                                });
                        build.setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                    }
                                });
                        build.show();
                    } else {
                        startPurchase(DeviceUtils.VISUALIZER_UNLOCKER_SKU, getString(R.string.visualizer_unlocker));
                    }
                }
                break;
            case R.id.lyrics_unlocker_item:
                if (DeviceUtils.isLyricsUnlockerPurchased())
                    break;
                else {
                    if (FeatureFlags.isPurchaseConfirmRequired(this)) {
                        AlertDialog.Builder build = new AlertDialog.Builder(
                                PurchaseActivity.this);
                        build.setTitle(getString(R.string.lyrics_unlocker));
                        build.setIcon(android.R.drawable.ic_dialog_alert);
                        build.setMessage(getString(R.string.lyrics_unlocker_description));
                        build.setPositiveButton(getString(R.string.upgrade),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        startPurchase(DeviceUtils.LYRICS_UNLOCKER_SKU, getString(R.string.lyrics_unlocker));
                                    }
                                });
                        build.setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                    }
                                });
                        build.show();
                    } else {
                        startPurchase(DeviceUtils.LYRICS_UNLOCKER_SKU, getString(R.string.lyrics_unlocker));
                    }
                }
                break;
            case R.id.skin_unlocker_item:
                if (DeviceUtils.isSkinUnlockerPurchased())
                    break;
                else {
                    if (FeatureFlags.isPurchaseConfirmRequired(this)) {
                        AlertDialog.Builder build = new AlertDialog.Builder(
                                PurchaseActivity.this);
                        build.setTitle(getString(R.string.skin_unlocker));
                        build.setIcon(android.R.drawable.ic_dialog_alert);
                        build.setMessage(getString(R.string.skin_unlocker_description));
                        build.setPositiveButton(getString(R.string.upgrade),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        startPurchase(DeviceUtils.SKIN_UNLOCKER_SKU, getString(R.string.skin_unlocker));
                                    }
                                });
                        build.setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                    }
                                });
                        build.show();
                    } else {
                        startPurchase(DeviceUtils.SKIN_UNLOCKER_SKU, getString(R.string.skin_unlocker));
                    }
                    break;
                }
        }
    }

    /**
     * The base handler is called first, and any exception it throws is swallowed so the screen can
     * still refresh. A refresh happens only for errorCode 0 with a non-null SKU token; for example
     * errorCode 3 leaves every row as it was.
     */
    @Override
    public void onAmazonPurchaseFinished(String skuToken, boolean arg, int errorCode, boolean purchaseFlag) {
        try {
            super.onAmazonPurchaseFinished(skuToken, arg, errorCode, purchaseFlag);
        } catch (Exception ignored) {
        }

        if (errorCode == 0 && skuToken != null) {
            applyActionBarStyle();
        }
    }

    /**
     * The ad item becomes clickable only after billing setup reports success; on failure it stays
     * in whatever state it had.
     */
    @Override
    public void onSetupFinished(BillingResult result) {
        try {
            super.onSetupFinished(result);
        } catch (Exception ignored) {
        }

        if (result.isFailure())
            return; // error occurred

        setAdItemEnabled(true);
    }

    /**
     * In debug mode, shows the query message and inventory as a toast before checking for failure.
     * A successful query then refreshes every available item from current ownership.
     */
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        try {
            super.onQueryInventoryFinished(result, inventory);
        } catch (Exception ignored) {
        }

        if (FeatureFlags.isDebugMode()) {
            Toast.makeText(this, result.getMessage() + " : " + inventory, Toast.LENGTH_LONG).show();
        }
        if (result.isFailure())
            return; // error occurred

        applyActionBarStyle();
    }

    /**
     * The ad item is re-enabled before the failure check, so a failed or cancelled purchase still
     * leaves it tappable again. On success, every available item is refreshed. The message that
     * follows lists every available item now owned, not only the one just bought. For example,
     * with the ad and sound unlockers owned it reads: thanks, a blank line, the purchased heading,
     * then one "- " line for each of the two.
     */
    @Override
    public void onPurchaseFinished(BillingResult result, PurchaseRecord info) {
        try {
            super.onPurchaseFinished(result, info);
        } catch (Exception ignored) {
        }

        setAdItemEnabled(true);

        if (result.isFailure())
            return; // error occurred

        applyActionBarStyle();

        // Show results
        if (!purchaseRequested)
            return;

        String msg = getString(R.string.thanks_for_purchase) + "\n\n";
        msg += getString(R.string.purchased) + ":\n";

        if (FeatureFlags.isAdUnlockerAvailable(this) && DeviceUtils.isAdUnlockerPurchased(this)) {
            msg += "- ";
            msg += getString(R.string.ad_unlocker);
            msg += "\n";
        }

        if (FeatureFlags.isUiUnlockerAvailable(this) && DeviceUtils.isUiUnlockerPurchased(this)) {
            msg += "- ";
            msg += getString(R.string.ui_unlocker);
            msg += "\n";
        }

        if (FeatureFlags.isSoundUnlockerAvailable(this) && DeviceUtils.isSoundUnlockerPurchased(this)) {
            msg += "- ";
            msg += getString(R.string.sound_unlocker);
            msg += "\n";
        }

        if (FeatureFlags.isWidgetUnlockerAvailable(this) && DeviceUtils.isWidgetUnlockerPurchased(this)) {
            msg += "- ";
            msg += getString(R.string.widget_unlocker);
            msg += "\n";
        }

        if (FeatureFlags.isEffectsUnlockerAvailable(this) && DeviceUtils.isEffectsUnlockerPurchased()) {
            msg += "- ";
            msg += getString(R.string.effects_unlocker);
            msg += "\n";
        }

        if (FeatureFlags.isVisualizerUnlockerAvailable() && DeviceUtils.isVisualizerUnlockerPurchased()) {
            msg += "- ";
            msg += getString(R.string.visualizer_unlocker);
            msg += "\n";
        }

        if (FeatureFlags.isLyricsUnlockerAvailable() && DeviceUtils.isLyricsUnlockerPurchased()) {
            msg += "- ";
            msg += getString(R.string.lyrics_unlocker);
            msg += "\n";
        }

        if (FeatureFlags.isSkinUnlockerAvailable() && DeviceUtils.isSkinUnlockerPurchased()) {
            msg += "- ";
            msg += getString(R.string.skin_unlocker);
            msg += "\n";
        }

        // The message is passed with a null result, since it reports ownership rather than a
        // single billing outcome.
        showResultMessage(msg, (BillingResult) null);
    }

    @Override
    public void onAmazonQueryInventoryFinished(Map<String, Product> arg, int errorCode) {
        try {
            super.onAmazonQueryInventoryFinished(arg, errorCode);
        } catch (Exception ignored) {
        }

        // Re-enables the ad item whatever errorCode was returned.
        setAdItemEnabled(true);
    }

    @Override
    public void onAmazonUserChanged(String userID) {
        // A different store user can own different items, so every available row is re-read from
        // DeviceUtils.
        applyActionBarStyle();
    }

}
