// Stand-in for the Facebook Android SDK 3.x (a sign-in service that cannot be had here): the
// error its dialogs and requests report.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
