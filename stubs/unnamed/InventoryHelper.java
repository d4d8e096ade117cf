/*
 * Stand-in for the billing service's periodic inventory check as the player uses it; part of the
 * billing stand-in (see BillingHelper). The player only registers for it.
 */
package unnamed;

public class InventoryHelper {
    public interface Listener {
    }
}
