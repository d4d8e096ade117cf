/* Stand-in for a Facebook status post (see FacebookApi). */
package unnamed;

public class FacebookStatusPost {
    public static class Builder {
        public Builder setMessage(String message) {
            return this;
        }

        public FacebookStatusPost build() {
            return new FacebookStatusPost();
        }
    }
}
