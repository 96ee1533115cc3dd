/*
 * Receives TwitterHelper's login outcomes; errors arrive as a fixed message string.
 */
package com.gp.syncroid.lite.twitter;

public interface SRTwitterLoginDialogCallback
{
	public void onLoginSuccess();
	public void onLogoutSuccess();
	public void onError(String error);
}
