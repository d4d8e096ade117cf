/*
 * Stand-in for the Facebook SDK's default audience of a session's posts (the SDK can't be had
 * here).
 */
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
