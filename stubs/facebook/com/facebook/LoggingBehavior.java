// Stand-in for the Facebook Android SDK 3.x (a sign-in service that cannot be had here): the
// logging behaviours Settings accepts.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
