// Stand-in for the Facebook Android SDK 3.x (a sign-in service that cannot be had here).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
