/*
 * Stand-in for the Facebook SDK's sign-in session, which can't be had here. Sign-in never
 * succeeds: the active session is always closed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
    private static final Session closed = new Session();

    public static Session getActiveSession() {
        return closed;
    }

    public boolean isClosed() {
        return true;
    }

    /** A sign-in result; none opens the session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
