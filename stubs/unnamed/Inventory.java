/*
 * Stand-in for the billing service's list of what the account owns; part of the billing stand-in
 * (see BillingHelper).
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
    private final Set<String> owned;

    public Inventory(Set<String> owned) {
        this.owned = new HashSet<String>(owned);
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }
}
