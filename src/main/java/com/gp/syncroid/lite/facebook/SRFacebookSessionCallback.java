/*
 * Notified by FacebookHelper's status callback when the session opens, closes or fails.
 */
package com.gp.syncroid.lite.facebook;

public interface SRFacebookSessionCallback
{
	public void onLoginSuccess();
	public void onLogoutSuccess();
	public void onError(Exception error);
}
