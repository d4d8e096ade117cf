/*
 * Stand-in for the billing service's listener types as the store screen uses them; part of the
 * billing stand-in (see BillingHelper).
 */
package unnamed;

public class InventoryListener {
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, PurchaseRecord info);
    }
}
