/* Stand-in for the settings of the Facebook sign-in session (see FacebookApi). */
package unnamed;

import com.facebook.SessionDefaultAudience;

/**
 * Builder setters discard every setting; build returns a config holding nothing.
 */
public class FacebookSessionConfig {
    public static class Builder {
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setTag(String tag) {
            return this;
        }

        public Builder setPermissions(PublishPermission[] permissions) {
            return this;
        }

        public Builder setAudience(SessionDefaultAudience audience) {
            return this;
        }

        public Builder setAllowSharing(boolean allow) {
            return this;
        }

        public FacebookSessionConfig build() {
            return new FacebookSessionConfig();
        }
    }
}
