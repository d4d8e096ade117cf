/*
 * Stand-in for the billing service's record of a paid purchase; part of the billing stand-in (see
 * BillingHelper), which never makes one: no purchase is paid.
 */
package unnamed;

public class PurchaseRecord {
}
