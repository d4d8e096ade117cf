/* Stand-in for a Facebook photo post (see FacebookApi). */
package unnamed;

import android.graphics.Bitmap;

/**
 * Setters keep nothing; build gives an empty post.
 */
public class FacebookPhotoPost {
    public static class Builder {
        public Builder setBitmap(Bitmap bitmap) {
            return this;
        }

        public Builder setMessage(String message) {
            return this;
        }

        public Builder setPrivacy(FacebookPrivacy privacy) {
            return this;
        }

        public FacebookPhotoPost build() {
            return new FacebookPhotoPost();
        }
    }
}
