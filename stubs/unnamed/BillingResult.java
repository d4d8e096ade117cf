/*
 * Stand-in for the in-app billing service's answer to a request (a response code and its message),
 * part of the billing stand-in (see BillingHelper).
 */
package unnamed;

public class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != 0;
    }

    public String getMessage() {
        return message;
    }
}
