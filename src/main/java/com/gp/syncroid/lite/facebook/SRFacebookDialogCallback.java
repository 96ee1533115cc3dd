/*
 * Receives FacebookHelper's feed and request dialog results, passed through unchanged.
 */
package com.gp.syncroid.lite.facebook;

import android.os.Bundle;

public interface SRFacebookDialogCallback
{
	public void onComplete(Bundle values, Exception error);
}
