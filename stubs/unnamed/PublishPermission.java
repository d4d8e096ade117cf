/* Stand-in for a Facebook publishing permission asked at sign-in (see FacebookApi). */
package unnamed;

public enum PublishPermission {
    PUBLISH_ACTION
}
