/*
 * Stand-in for the billing service's answer about a product request, in the form the sound
 * screens receive it; part of the billing stand-in (see BillingHelper).
 */
package unnamed;

public class SkuInfo extends BillingResult {
    public SkuInfo(BillingResult result) {
        super(result.response, result.message);
    }
}
