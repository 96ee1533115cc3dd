/*
 * Receives Graph and FQL replies: inner JSON on success, else the request error's exception.
 */
package com.gp.syncroid.lite.facebook;

import org.json.JSONObject;

public interface SRFacebookRequestCallback
{
	public void onSuccess(JSONObject response);
	public void onError(Exception error);
}
