/*
 * Stand-in for the billing service's purchase state as the sound screens receive it; part of the
 * billing stand-in (see BillingHelper). No purchase is paid, so none is ever made.
 */
package unnamed;

public class PurchaseStatus {
}
