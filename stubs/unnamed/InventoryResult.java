/*
 * Stand-in for the billing service's inventory answer as the sound screens receive it; part of the
 * billing stand-in (see BillingHelper). They read nothing from it.
 */
package unnamed;

public class InventoryResult {
}
