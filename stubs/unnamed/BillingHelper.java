/*
 * Stand-in for the store's in-app billing service (Google Play billing), which can't be had here.
 * It answers unpaid: nothing is owned unless a test records a purchase with setOwned, and every
 * purchase attempt ends unpaid, with no purchase record. Like the service, it answers later, on
 * the main thread.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
    /** Response code of a purchase that was not paid. */
    public static final int RESPONSE_UNPAID = 1;

    /** Hears that the billing could not start for a product. */
    public interface PurchaseStarter {
        void onProductUnavailable(SkuInfo skuInfo);
    }

    /** Hears what the account owns. */
    public interface QueryListener {
        void onInventoryResult(SkuInfo skuInfo, InventoryResult result);
    }

    /** Hears how a purchase ended. */
    public interface PurchaseListener {
        void onPurchaseStatus(SkuInfo skuInfo, PurchaseStatus status);
    }

    private static final Set<String> owned = new HashSet<String>();

    /** For tests only: records sku as owned (or not), as a purchase made earlier would be. */
    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned)
            owned.add(sku);
        else
            owned.remove(sku);
    }

    /** What the account owns. */
    public static Inventory getInventory() {
        return new Inventory(owned);
    }

    /** Connects to the service; it always answers. */
    public static void startSetup(final InventoryListener.SetupListener listener) {
        post(() -> listener.onSetupFinished(new BillingResult(0, "Setup successful")));
    }

    public static void queryInventory(final InventoryListener.QueryListener listener) {
        post(() -> listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refreshed"), getInventory()));
    }

    /** The purchase of sku: never paid. */
    public static void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final InventoryListener.PurchaseListener listener) {
        post(() -> listener.onPurchaseFinished(new BillingResult(RESPONSE_UNPAID, "Purchase of " + sku + " not paid"), null));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
