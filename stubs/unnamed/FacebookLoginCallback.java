/* Stand-in for the Facebook sharing's answer to a sign-in (see FacebookApi); none succeeds. */
package unnamed;

public interface FacebookLoginCallback {
}
