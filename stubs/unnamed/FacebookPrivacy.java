/* Stand-in for the audience of a Facebook post (see FacebookApi). */
package unnamed;

public class FacebookPrivacy {
    public enum Audience {
        SELF
    }

    public static class Builder {
        public Builder setAudience(Audience audience) {
            return this;
        }

        public FacebookPrivacy build() {
            return new FacebookPrivacy();
        }
    }
}
