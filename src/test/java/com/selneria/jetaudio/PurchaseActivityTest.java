/*
 * Robolectric tests of the purchase screen, run against the billing stub BillingHelper. Ownership
 * is set with BillingHelper.setOwned before the screen opens, and DeviceUtils.init is then re-run
 * so its purchase checks match. The tests check that each unlocker row is for sale when nothing is
 * owned, that a click first asks with the item's own description, that a purchase ends unpaid, and
 * that an owned item is marked purchased. Home returns to MusicBrowserActivity. After each test
 * the UI unlocker is marked unowned and DeviceUtils is re-initialised, so the next test starts
 * with nothing owned.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BillingHelper;
import unnamed.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    /**
     * The eight unlocker rows. texts expects each row to be a ViewGroup whose first two children
     * are TextViews.
     */
    private static final int[] ROWS = {R.id.ad_unlocker_item, R.id.ui_unlocker_item, R.id.sound_unlocker_item,
            R.id.widget_unlocker_item, R.id.effects_unlocker_item, R.id.visualizer_unlocker_item,
            R.id.lyrics_unlocker_item, R.id.skin_unlocker_item};
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void ownNothing() {
        // Only the UI unlocker is reset here, since it is the only item a test in this class marks
        // owned; init follows so DeviceUtils reads ownership again.
        BillingHelper.setOwned(DeviceUtils.UI_UNLOCKER_SKU, false);
        DeviceUtils.init(app);
    }

    private PurchaseActivity open() {
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Runs queued main-thread work so the rows are final before a test reads them.
        shadowOf(Looper.getMainLooper()).idle(); // the store's answers
        return store;
    }

    /**
     * Joins the texts of the row's first two children with a space, so a "(purchased)" marker in
     * either child is found by contains.
     */
    private static String texts(View row) {
        ViewGroup group = (ViewGroup) row;
        return ((TextView) group.getChildAt(0)).getText() + " " + ((TextView) group.getChildAt(1)).getText();
    }

    /**
     * Message of the most recently created AlertDialog, which is the confirm or result dialog of
     * the last click.
     */
    private static CharSequence dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void listsEveryUnlockerForSaleWhenNothingIsOwned() {
        PurchaseActivity store = open();
        for (int id : ROWS) {
            View row = store.findViewById(id);
            assertEquals(View.VISIBLE, row.getVisibility());
            assertTrue(row.hasOnClickListeners());
            // The first child, which holds the name, stays enabled for an item that is for sale.
            assertTrue(((ViewGroup) row).getChildAt(0).isEnabled());
            assertFalse(texts(row).contains(store.getString(R.string.purchased)));
        }
    }

    @Test
    public void asksBeforeBuyingWithTheItemsOwnDescription() {
        PurchaseActivity store = open();
        store.findViewById(R.id.lyrics_unlocker_item).performClick();
        assertEquals(store.getString(R.string.lyrics_unlocker_description), dialogMessage());
        store.findViewById(R.id.skin_unlocker_item).performClick();
        assertEquals(store.getString(R.string.skin_unlocker_description), dialogMessage());
    }

    @Test
    public void purchaseEndsUnpaidAndSaysSo() {
        PurchaseActivity store = open();
        store.findViewById(R.id.sound_unlocker_item).performClick();
        // Lets the purchase flow post its result before the result dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(store.getString(R.string.purchase_unpaid), dialogMessage());
        // An unpaid purchase must not unlock anything, and the row stays clickable so the user can
        // try again.
        assertFalse(DeviceUtils.isSoundUnlockerPurchased(store));
        assertTrue(store.findViewById(R.id.sound_unlocker_item).hasOnClickListeners());
    }

    @Test
    public void restoresWhatTheStoreSaysIsOwned() {
        // Set before open so the screen's restore step, run during setup, finds the item owned.
        BillingHelper.setOwned(DeviceUtils.UI_UNLOCKER_SKU, true);
        PurchaseActivity store = open();
        View row = store.findViewById(R.id.ui_unlocker_item);
        // The owned row shows the purchased label in parentheses and loses its click listener, so
        // it can't be bought twice.
        assertTrue(texts(row).contains("(" + store.getString(R.string.purchased) + ")"));
        assertFalse(row.hasOnClickListeners());
        // Owning one item leaves the other rows unmarked.
        assertFalse(texts(store.findViewById(R.id.ad_unlocker_item)).contains(store.getString(R.string.purchased)));
    }

    @Test
    public void homeGoesBackToTheLibrary() {
        PurchaseActivity store = open();
        store.findViewById(R.id.home).performClick();
        assertEquals(MusicBrowserActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());
    }

    @Test
    public void everyPurchaseCheckStaysClosedWhenNothingIsOwned() {
        // Re-initialises from the unowned state, then expects every feature check, whether or not
        // it takes a context, to be off.
        DeviceUtils.init(app);
        assertFalse(DeviceUtils.isAdUnlockerPurchased(app) || DeviceUtils.isUiUnlockerPurchased(app)
                || DeviceUtils.isSoundUnlockerPurchased(app) || DeviceUtils.isWidgetUnlockerPurchased(app)
                || DeviceUtils.isEffectsUnlockerPurchased() || DeviceUtils.isVisualizerUnlockerPurchased()
                || DeviceUtils.isLyricsUnlockerPurchased() || DeviceUtils.isSkinUnlockerPurchased()
                || DeviceUtils.isUnlocked() || DeviceUtils.isXtalPurchased() || DeviceUtils.isProBandAllowed(app)
                || DeviceUtils.isSpeedControlEnabled(app) || DeviceUtils.isBackgroundEnabled(app));
    }
}
