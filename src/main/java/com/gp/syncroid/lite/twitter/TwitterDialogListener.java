/*
 * Receives the login dialog's outcome; TwitterHelper reads the OAuth verifier from onComplete's
 * value as a URL.
 */
package com.gp.syncroid.lite.twitter;

public interface TwitterDialogListener {
    public abstract void onComplete(String value);
    public abstract void onError(String value);
}
