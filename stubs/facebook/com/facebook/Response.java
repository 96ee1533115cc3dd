// Stand-in for the Facebook Android SDK 3.x (a sign-in service that cannot be had here): the
// outcome of a Request, which here is always an error, as no Facebook server can be reached.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /**
     * Always null here, since Request builds every Response with an error.
     */
    public final GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
