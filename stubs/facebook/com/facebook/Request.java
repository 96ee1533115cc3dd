// Stand-in for the Facebook Android SDK 3.x (a sign-in service that cannot be had here): a graph
// request calls back on the main thread with an error response, as there is no server to ask.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    /**
     * Session, parameters and method are ignored; the SDK builds the graph call from them.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new Response(null, new FacebookRequestError("No Facebook server to ask for " + graphPath)));
                }
            }
        });
    }

    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }
}
