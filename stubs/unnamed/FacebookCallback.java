/* Stand-in for the Facebook sharing's answer to a post (see FacebookApi); nothing is posted. */
package unnamed;

public interface FacebookCallback {
}
