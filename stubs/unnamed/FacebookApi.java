/*
 * Stand-in for the app's Facebook sharing over the Facebook SDK, which can't be had here. Sign-in
 * never succeeds, so nothing is ever posted.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

public class FacebookApi {
    public static FacebookApi getInstance(Activity activity) {
        return new FacebookApi();
    }

    public static void startSession(FacebookSessionConfig config) {
    }

    public boolean isLoggedIn() {
        return false;
    }

    /** Sign-in fails: the user stays signed out. */
    public void login(FacebookLoginCallback callback) {
    }

    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void postStatus(FacebookStatusPost post, FacebookCallback callback) {
    }

    public void postPhoto(FacebookPhotoPost post, boolean upload, FacebookCallback callback) {
    }
}
