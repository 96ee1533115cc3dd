// Stand-in for the Facebook Android SDK 3.x (a sign-in service that cannot be had here): the
// error of a graph request.
package com.facebook;

public final class FacebookRequestError {
    private final FacebookException exception;

    FacebookRequestError(String message) {
        exception = new FacebookException(message);
    }

    public FacebookException getException() {
        return exception;
    }
}
